/*
 * Stand-in for com.isseiaoki.simplecropview.CropImageView (SimpleCropView library): a small
 * stand-in written for this app, not the library.
 *
 * An ImageView (fit centre) with a crop frame kept in the image's pixels: the whole image after a
 * load. In FREE mode a drag over the view draws a new frame from where the finger went down to
 * where it is; a tap (a frame under 8 px a side) puts the frame back to the whole image. Outside
 * the frame the picture is dimmed, the frame has a white border.
 * load(uri).execute(cb) reads the image through the ContentResolver (file:, content:, android.resource:),
 * scaled down by powers of two to at most 2048 px a side, and shows it. crop(uri).execute(cb)
 * cuts the frame out of the loaded image; with a non-null Uri it also writes it there (PNG when
 * the Uri's path ends in .png, else JPEG at 90), replacing what was there (file: Uris are
 * written directly, others through the ContentResolver). Both run a moment
 * later on the main thread (posted to its Looper) and answer through the callback.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends AppCompatImageView {

    /**
     * Only FREE here; the library also has fixed-ratio and circle modes.
     */
    public enum CropMode { FREE }

    private static final int MAX_SIDE = 2048;
    private static final float MIN_FRAME = 8f;

    private CropMode cropMode = CropMode.FREE;
    private Bitmap image;
    private final RectF frame = new RectF();
    private float downX, downY;
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only this constructor exists; the library also has (Context) and (Context, AttributeSet,
     * int).
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public CropMode getCropMode() {
        return cropMode;
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
    }

    public LoadRequest load(Uri source) {
        return new LoadRequest(this, source);
    }

    /** saveUri null: only the Bitmap is returned. */
    public CropRequest crop(Uri saveUri) {
        return new CropRequest(this, saveUri);
    }

    void loadNow(Uri source) throws IOException {
        if (source == null) throw new IOException("no image Uri");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(source, options);
        if (bitmap == null) throw new IOException("not an image: " + source);
        image = bitmap;
        frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        setImageBitmap(bitmap);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(source);
        if (in == null) throw new IOException("cannot open " + source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    Bitmap cropNow(Uri saveUri) throws IOException {
        if (image == null) throw new IllegalStateException("no image loaded");
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int right = Math.min(image.getWidth(), Math.round(frame.right));
        int bottom = Math.min(image.getHeight(), Math.round(frame.bottom));
        if (right - left < 1 || bottom - top < 1) {
            left = 0; top = 0; right = image.getWidth(); bottom = image.getHeight();
        }
        Bitmap cropped = Bitmap.createBitmap(image, left, top, right - left, bottom - top);
        if (saveUri != null) {
            OutputStream out = "file".equals(saveUri.getScheme())
                    ? new FileOutputStream(saveUri.getPath())
                    : getContext().getContentResolver().openOutputStream(saveUri, "wt");
            if (out == null) throw new IOException("cannot write " + saveUri);
            try {
                String path = saveUri.getPath();
                boolean png = path != null && path.toLowerCase().endsWith(".png");
                cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        }
        return cropped;
    }

    /** Image pixels to view pixels and back, through the ImageView's drawing matrix. */
    private Matrix imageToView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null || cropMode != CropMode.FREE) return super.onTouchEvent(event);
        Matrix inverse = new Matrix();
        if (!imageToView().invert(inverse)) return super.onTouchEvent(event);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        float x = Math.max(0, Math.min(image.getWidth(), p[0]));
        float y = Math.max(0, Math.min(image.getHeight(), p[1]));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                frame.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && (frame.width() < MIN_FRAME || frame.height() < MIN_FRAME)) {
                    frame.set(0, 0, image.getWidth(), image.getHeight());
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        RectF onView = new RectF();
        imageToView().mapRect(onView, frame);
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.addRect(onView, Path.Direction.CW);
        canvas.drawPath(dim, dimPaint);
        canvas.drawRect(onView, borderPaint);
    }
}
