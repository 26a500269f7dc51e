/*
 * Stand-in for com.hanks.lineheightedittext.LineHeightEditText (the line-height EditText
 * library): a small stand-in written for this app, not the library. A plain EditText (the
 * framework's android:lineSpacingExtra / lineSpacingMultiplier still apply).
 */
package com.hanks.lineheightedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LineHeightEditText extends AppCompatEditText {

    public LineHeightEditText(Context context) {
        super(context);
    }

    public LineHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineHeightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
