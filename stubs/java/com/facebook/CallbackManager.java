/*
 * Stand-in for com.facebook.CallbackManager (the Facebook SDK): a small stand-in written for this
 * app, not the library. It holds the login callback LoginManager.registerCallback gave it; the
 * stand-in's login answers without an activity, so onActivityResult has nothing to handle.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Always false: no activity result belongs to the stand-in. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Used by LoginManager (a second registration replaces the first). */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /** Used by LoginManager when a login ends. */
    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }
}
