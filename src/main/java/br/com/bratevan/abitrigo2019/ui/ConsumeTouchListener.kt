/*
 * Touch listener that returns true for every event, so the event is consumed and the view ignores
 * touches.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch( view:View,  event:MotionEvent):Boolean {
        // Consume event
        return true
    }
}
