/*
 * Password recovery: checks the typed e-mail locally, then TarefaBdRecuperaSenha posts it to the
 * server off the main thread while a non-cancelable progress dialog shows, and turns the reply
 * into one of four alerts. The task holds the activity only through a WeakReference, so each UI
 * step first checks that the activity is still there.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.model.ConexaoServidor

import com.google.firebase.analytics.FirebaseAnalytics

import dmax.dialog.SpotsDialog

import java.lang.ref.WeakReference
import java.util.LinkedHashMap

/**
 * Recuperar senha: pede o e-mail de login e envia ao servidor (condicao recuperaSenha). O servidor
 * responde "sucesso" quando o e-mail esta cadastrado, senao vazio.
 */
class AtividadeLoginRecuperaSenha : Activity(), View.OnClickListener {
    private var etEmail: EditText? = null
    private var btEnviar: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atividade_login_recupera_senha)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setCurrentScreen(this, "Recuperar senha", null)

        etEmail = findViewById(R.id.etEmailRecuperar)

        btEnviar = findViewById(R.id.btEnviarRecuperar)
        btEnviar!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == btEnviar) {
            // Spaces anywhere in the e-mail are removed before it is checked and sent.
            val email = etEmail!!.text.toString().replace(" ", "")

            // An empty field is reported before a bad format, and nothing is sent unless both
            // checks pass.
            if (email.isEmpty()) {
                AlertDialogSimples(
                        this,
                        resources.getString(R.string.Atencao),
                        resources.getString(R.string.Preencha_o_campo_de_email_))
            } else if (!ClasseApoio(null).isValidEmail(email)) {
                AlertDialogSimples(
                        this,
                        resources.getString(R.string.Atencao),
                        resources.getString(R.string.Email_inválido_))
            } else {
                FecharTeclado(this)
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
                // serial queue.
                TarefaBdRecuperaSenha(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email)
            }
        }
    }

//------------------------TASKS ASSINCRONAS-----------------------------

    class TarefaBdRecuperaSenha internal constructor(context: Context) : AsyncTask<String, Unit, String>() {
        /**
         * A task that outlives its activity doesn't keep it in memory; the UI callbacks skip their
         * work when it is gone.
         */
        private var contextRef: WeakReference<Context>? = null
        private var mDialog: AlertDialog? = null

        init {
            this.contextRef = WeakReference(context)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val context = this.contextRef!!.get()
            if (context != null) {
                // Not cancelable, so the user waits for the reply; kept in mDialog so
                // onPostExecute can dismiss it.
                val dlg = SpotsDialog.Builder()
                        .setContext(context)
                        .setMessage(context.resources.getString(R.string.Enviando___))
                        .setCancelable(false)
                        .build()

                dlg.show()
                mDialog = dlg
            }
        }

        override fun doInBackground(vararg params: String): String {
            // The parameters go out in insertion order; params[0] is the e-mail passed to
            // executeOnExecutor.
            val map = LinkedHashMap<String, String>()
            map["tabela"] = "abitrigo2019_visitantes"
            map["condicao"] = "recuperaSenha"
            map["emaillogin"] = params[0]

            return ConexaoServidor.executaHttpPostParametros(
                    "https://www.eventos-app.example/app/config/visitantes2018v2.php",
                    map,
                    this.contextRef!!.get()!!)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val context = this.contextRef!!.get()

            try {
                // Dismissing a dialog whose window is gone throws IllegalArgumentException, which
                // is ignored; mDialog is cleared either way.
                mDialog?.dismiss()
            } catch (e: IllegalArgumentException) {
                // janela da atividade ja nao existe
            }
            mDialog = null

            if (context != null) {
                // An exact "erro" means a connection failure and the exact offline text means no
                // internet; any reply containing "sucesso" means the instructions were sent, so
                // extra text around it is accepted. Anything else, including an empty or null
                // reply, is reported as user not found.
                if (s == "erro") {
                    AlertDialogSimples(
                            context,
                            context.resources.getString(R.string.Aviso),
                            context.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                } else if (s == "Você não está conectado à internet") {
                    AlertDialogSimples(
                            context,
                            context.resources.getString(R.string.Semacessoàinternet),
                            context.resources.getString(R.string.Verifiquesuaconexãocomainternet_))
                } else if (s != null && s.contains("sucesso")) {
                    AlertDialogSimples(
                            context,
                            context.resources.getString(R.string.Aviso),
                            context.resources.getString(R.string.Asinstruçõesderecuperaçãodesenhaforamenviadasparaoseuemail_))
                } else {
                    AlertDialogSimples(
                            context,
                            context.resources.getString(R.string.Usuárionãoencontrado_),
                            context.resources.getString(R.string.Verifiqueoseuemail_))
                }
            }
        }
    }
}
