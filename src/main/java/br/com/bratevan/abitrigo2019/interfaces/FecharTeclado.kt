/*
 * Hides the soft keyboard from the activity's focused view; building the object does the work.
 */
package br.com.bratevan.abitrigo2019.interfaces

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Fecha o teclado virtual aberto na tela da activity.
 */
class FecharTeclado(activity: Activity?) {

    init {
        val view = activity?.currentFocus
        // With no focused view, or a null activity, nothing is hidden.
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
