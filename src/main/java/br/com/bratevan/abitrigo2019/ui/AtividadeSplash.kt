/*
 * Shows the splash layout, waits a fixed delay, then opens the next activity and closes itself. If
 * Constantes.splash2Habilitado is set, it goes to a second splash screen. Otherwise it goes to the
 * main screen only when the stored login flag is true and the database finds a user for the login
 * id; in any other case it goes to the initial login screen.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.Constantes
import br.com.bratevan.abitrigo2019.model.DBAdapter

class AtividadeSplash : Activity() {
    private lateinit var  context: Context

    /**
     * Delay in milliseconds: 3000 gives 3 seconds before the redirect runs.
     */
    private val splashtimeout = 3000
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atividade_splash)
        context = this

        try {
            Handler().postDelayed({
                var c: Class<*>? = null
                if (Constantes.splash2Habilitado) c = AtividadeSplash2::class.java else {

                    //Verifica se o usuário já está logado
                    val sharedPreferences = getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                    val logado = sharedPreferences.getBoolean("logado", false)
                    // Both checks must pass: a true "logado" flag with no matching user row still
                    // leads to AtividadeLoginInicial.
                    c = if (DBAdapter(context).buscarUsuario(ClasseApoio(context).idDeLogin()) != null && logado) AtividadePrincipal::class.java else AtividadeLoginInicial::class.java
                }
                val i = Intent(this@AtividadeSplash, c)
                startActivity(i)
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish()
            }, splashtimeout.toLong())
        } catch (e: java.lang.Exception) {
        }
    }
}
