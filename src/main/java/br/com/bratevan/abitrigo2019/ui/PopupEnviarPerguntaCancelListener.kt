/*
 * Handles the discard button of the send-question dialog by cancelling it, sending nothing.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.DialogInterface

internal object PopupEnviarPerguntaCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
