/*
 * Stand-in for com.facebook.FacebookCallback (the Facebook SDK): a small stand-in written for
 * this app, not the library.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
