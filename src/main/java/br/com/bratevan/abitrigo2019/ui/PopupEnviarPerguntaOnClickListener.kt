/*
 * Asks the user to confirm before a question is sent. Each click builds an alert with Discard and
 * Yes buttons. Discard goes to PopupEnviarPerguntaCancelListener, and Yes goes to
 * PopupEnviarPerguntaConfirmListener, which reads fragment and et back from this object.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.view.View

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.LineEditText

internal class PopupEnviarPerguntaOnClickListener(val fragment : ProgramaDetalhesFragment, val et: LineEditText) : View.OnClickListener {
    override fun onClick(v: View) {
        // fragment.mcontext must be non-null here, or the !! throws.
        val builder = AlertDialog.Builder(fragment.mcontext!!)
        builder.setMessage(fragment.mcontext!!.resources.getString(R.string.Desejaenviarsuaperguntaagora))
        builder.setTitle(fragment.mcontext!!.resources.getString(R.string.Alerta))
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setNeutralButton(fragment.mcontext!!.resources.getString(R.string.Descartar), PopupEnviarPerguntaCancelListener)
        builder.setPositiveButton(fragment.mcontext!!.resources.getString(R.string.Sim), PopupEnviarPerguntaConfirmListener(this))

        builder.create()
        builder.show()
    }
}
