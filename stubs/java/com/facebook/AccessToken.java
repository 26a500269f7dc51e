/*
 * Stand-in for com.facebook.AccessToken (the Facebook SDK): a small stand-in written for this
 * app, not the library. See StandInAccount.
 */
package com.facebook;

public class AccessToken {

    static AccessToken current;

    /** The stand-in profile's id (facebook.id). */
    private final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    /** The signed-in stand-in profile's token, or null. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }
}
