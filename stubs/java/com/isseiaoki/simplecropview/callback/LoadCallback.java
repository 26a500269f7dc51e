/*
 * Stand-in for com.isseiaoki.simplecropview.callback.LoadCallback (SimpleCropView library): a
 * small stand-in written for this app, not the library.
 */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback extends Callback {
    /** The image is loaded and shown. */
    void onSuccess();
}
