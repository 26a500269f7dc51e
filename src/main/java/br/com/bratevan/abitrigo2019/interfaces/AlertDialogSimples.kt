package br.com.bratevan.abitrigo2019.interfaces

import android.app.AlertDialog
import android.content.Context

/**
 * Mostra um alerta com titulo, mensagem e o botao OK.
 */
class AlertDialogSimples(context: Context?, titulo: String?, mensagem: String?) {

    /**
     * Building the object shows the dialog at once. OK has no listener and only closes it.
     */
    init {
        AlertDialog.Builder(context)
            .setTitle(titulo)
            .setMessage(mensagem)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
