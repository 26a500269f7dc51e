package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent

internal class UsuarioMeuEventoSetarTela11 internal constructor(private val setarTela: UsuarioMeuEventoSetarTela1) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val sharedPref = setarTela.evento.mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
        val sharedPrefEditor = sharedPref.edit()
        // Only the logged-in flag is cleared; the other UsuarioInfo values stay.
        sharedPrefEditor.putBoolean("logado", false)

        sharedPrefEditor.apply()
        val home = Intent(setarTela.evento.mcontext!!, AtividadeLoginInicial::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot reach the logged-in
        // screens after logout.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        setarTela.evento.startActivity(home)
    }
}
