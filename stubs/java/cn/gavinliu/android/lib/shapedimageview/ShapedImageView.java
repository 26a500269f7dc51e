/*
 * Stand-in for cn.gavinliu.android.lib.shapedimageview.ShapedImageView (the shaped image view
 * library): a small stand-in written for this app, not the library. A plain ImageView (no shape,
 * no stroke; it reads no XML attributes of its own).
 */
package cn.gavinliu.android.lib.shapedimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ShapedImageView extends AppCompatImageView {

    public ShapedImageView(Context context) {
        super(context);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
