/*
 * Handles the confirm button of the send-question dialog. When the device is offline, it shows the
 * no-internet notice in the fragment's layoutmaster layout and stops. Otherwise it sends the
 * question with the fragment, its programa and the typed text.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.View
import android.widget.RelativeLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.ConexaoInternet

internal class PopupEnviarPerguntaConfirmListener(val outer : PopupEnviarPerguntaOnClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (!ConexaoInternet(outer.fragment.mcontext!!).isOnline) {
            ConexaoInternet(outer.fragment.mcontext!!).mostrarAvisoSemInternet(outer.fragment.rootView.findViewById<View>(R.id.layoutmaster) as RelativeLayout)
            return
        }
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks rather than
        // queueing it serially.
        ProgramaDetalhesFragment.TarefaBdPerguntas(outer.fragment, outer.fragment.programa!!, outer.et.text.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
