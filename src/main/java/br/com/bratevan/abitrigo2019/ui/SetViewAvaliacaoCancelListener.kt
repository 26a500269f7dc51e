/*
 * Discard handler of the rating dialog; it does nothing, so no rating is sent.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.DialogInterface

internal object SetViewAvaliacaoCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
