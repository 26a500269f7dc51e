/*
 * Cancels the logout dialog when its negative button is pressed.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.DialogInterface

internal object SairCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()

    }
}
