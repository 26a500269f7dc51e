/*
 * Consumes every long click by returning true and performs no action.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View

internal object SetViewBriefingLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return true
    }
}
