/*
 * Stand-in for com.isseiaoki.simplecropview.callback.CropCallback (SimpleCropView library): a
 * small stand-in written for this app, not the library.
 */
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback extends Callback {
    /** The part of the image inside the crop frame. */
    void onSuccess(Bitmap cropped);
}
