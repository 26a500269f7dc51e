/*
 * Logs the user out after confirmation: clears the logado flag in the UsuarioInfo preferences and
 * restarts at AtividadeLoginInicial.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent

internal class SairConfirmListener internal constructor(private val sairClick: SairClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val sharedPref = sairClick.evento.mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        sharedPrefEditor.putBoolean("logado", false)

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        sharedPrefEditor.apply()
        val home = Intent(sairClick.evento.mcontext!!, AtividadeLoginInicial::class.java)
        // CLEAR_TASK together with NEW_TASK drops the existing task, so Back cannot return to the
        // logged-in screens.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        sairClick.evento.startActivity(home)
    }
}
