/*
 * On confirm, closes the rating dialog and sends the star count on the thread pool. The count is
 * parsed from the button's tag, which must hold integer text.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.DialogInterface
import android.os.AsyncTask

internal class SetViewAvaliacaoConfirmListener(val outer : SetViewAvaliacaoOnClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        ProgramaDetalhesFragment.TarefaBdAvaliacao(outer.fragment, outer.fragment.programa!!, Integer.parseInt(outer.bt.tag.toString())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
