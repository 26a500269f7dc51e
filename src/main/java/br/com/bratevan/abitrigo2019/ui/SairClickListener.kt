/*
 * Asks the user to confirm logout in an alert dialog built from evento's context and string
 * resources. Yes hands control to SairConfirmListener, which receives this listener so it can
 * reach evento; Cancel uses the shared SairCancelListener.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.view.View

import br.com.bratevan.abitrigo2019.R

internal class SairClickListener internal constructor(val evento: UsuarioMeuEvento) : View.OnClickListener {

    override fun onClick(v: View) {
        val alertDialogBuilder = AlertDialog.Builder(evento.mcontext)

        // Configura a mensagem e o título
        alertDialogBuilder.setMessage(evento.resources.getString(R.string.Desejarealmentesair))

        alertDialogBuilder.setTitle(evento.resources.getString(R.string.Alerta))
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)

        // configura os botões do dialog
        alertDialogBuilder.setPositiveButton(evento.resources.getString(R.string.Sim), SairConfirmListener(this))
        alertDialogBuilder.setNegativeButton(evento.resources.getString(R.string.Cancelar), SairCancelListener)

        // Cria o AlertDialog
        alertDialogBuilder.create()
        // show() creates the dialog itself and displays it at once.
        alertDialogBuilder.show()
    }
}
