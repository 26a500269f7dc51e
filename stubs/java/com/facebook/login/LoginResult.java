/*
 * Stand-in for com.facebook.login.LoginResult (the Facebook SDK): a small stand-in written for
 * this app, not the library.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
