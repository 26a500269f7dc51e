/*
 * Stand-in for com.isseiaoki.simplecropview.callback.Callback (SimpleCropView library): a small
 * stand-in written for this app, not the library.
 */
package com.isseiaoki.simplecropview.callback;

public interface Callback {
    void onError(Throwable e);
}
