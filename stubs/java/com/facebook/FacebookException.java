/*
 * Stand-in for com.facebook.FacebookException (the Facebook SDK): a small stand-in written for
 * this app, not the library. (The stand-in itself never reports one.)
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
