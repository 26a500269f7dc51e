/*
 * Stand-in for com.isseiaoki.simplecropview.CropRequest (SimpleCropView library): a small
 * stand-in written for this app, not the library. See CropImageView.
 */
package com.isseiaoki.simplecropview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.isseiaoki.simplecropview.callback.CropCallback;

public class CropRequest {

    private final CropImageView view;
    private final Uri saveUri;

    CropRequest(CropImageView view, Uri saveUri) {
        this.view = view;
        this.saveUri = saveUri;
    }

    /** Crops later on the main thread (writing to the save Uri when there is one); then onSuccess(bitmap) or onError(e). */
    public void execute(final CropCallback callback) {
        // Crops and writes on the main thread; the library uses a background executor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped;
                try {
                    cropped = view.cropNow(saveUri);
                } catch (Exception e) {
                    if (callback != null) callback.onError(e);
                    return;
                }
                if (callback != null) callback.onSuccess(cropped);
            }
        });
    }
}
