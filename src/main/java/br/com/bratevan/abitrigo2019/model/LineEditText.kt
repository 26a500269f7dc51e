/*
 * Draws a ruled line under each text line of an EditText, using the field's current text colour,
 * so the field looks like lined paper.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.EditText

class LineEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    private val mRect: Rect
    private val mPaint: Paint

    init {
        mRect = Rect()
        mPaint = Paint()
        mPaint.setStyle(Paint.Style.STROKE)
        mPaint.setColor(currentTextColor)
    }

    override fun onDraw(canvas: Canvas) {
        // The number of lines to draw covers the whole view or all the text, whichever is larger.
        // For example, with height 400 and lineHeight 50 there are 8 lines, and a 10-line text
        // gives 10.
        var count = height / lineHeight
        if (lineCount > count)
            count = lineCount

        val r = mRect
        val paint = mPaint
        var baseline = getLineBounds(0, r)


        for (i in 0 until count) {
            canvas.drawLine(r.left.toFloat(), (baseline + 1).toFloat(), r.right.toFloat(), (baseline + 1).toFloat(), paint)
            baseline += lineHeight

            super.onDraw(canvas)
        }
    }
}
