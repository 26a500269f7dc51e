/*
 * Stand-in for com.isseiaoki.simplecropview.LoadRequest (SimpleCropView library): a small
 * stand-in written for this app, not the library. See CropImageView.
 */
package com.isseiaoki.simplecropview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.isseiaoki.simplecropview.callback.LoadCallback;

public class LoadRequest {

    private final CropImageView view;
    private final Uri source;

    LoadRequest(CropImageView view, Uri source) {
        this.view = view;
        this.source = source;
    }

    /** Loads later on the main thread; then onSuccess() or onError(e). */
    public void execute(final LoadCallback callback) {
        // Decodes on the main thread; the library decodes on a background executor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    view.loadNow(source);
                } catch (Exception e) {
                    if (callback != null) callback.onError(e);
                    return;
                }
                if (callback != null) callback.onSuccess();
            }
        });
    }
}
