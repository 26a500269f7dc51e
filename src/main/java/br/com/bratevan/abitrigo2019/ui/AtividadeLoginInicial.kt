/*
 * Login screen for email/password and Facebook sign-in, plus a notice about push messages that
 * arrived before sign-in. A button tap starts one of two background tasks that post to the server
 * and read its reply: a JSON array whose first object carries the user's "id", or one of a few
 * fixed strings. On success, each task marks the user as logged in under "UsuarioInfo", saves the
 * user to the local database if not there yet, and calls irAtividadePrincipal. Push state is
 * shared through MeuSingleton: the receiver and onResume raise or load a counter, and the dialog's
 * answer becomes the "push_de_login" extra on the main-screen intent.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal

import dmax.dialog.SpotsDialog

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashMap

import org.json.JSONArray

/**
 * Handles its own button clicks and text-field focus changes, so each widget in inicializarWidgets
 * registers this instance as its listener.
 */
class AtividadeLoginInicial : Activity(), View.OnFocusChangeListener, View.OnClickListener {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var etSenha: EditText? = null
    private var etEmail: EditText? = null
    private var layoutMaster: View? = null
    private var dialog: AlertDialog? = null
    private var btEntrar: Button? = null
    private var btRecuperarSenha: Button? = null
    private var btCadastrar: Button? = null
    private var btFacebook: ImageButton? = null
    /**
     * Set to this activity in onCreate. The tasks and Facebook callbacks cast it back to
     * AtividadeLoginInicial to show dialogs.
     */
    lateinit var mcontext: Context
    private var callbackManager: CallbackManager? = null
    /**
     * Guards registerReceiver, which runs from both onCreate and onResume. Without the flag, the
     * same receiver would be registered twice before the first onPause.
     */
    private var isReceiverRegistered: Boolean = false
    /**
     * Last push text seen by the receiver, used to ignore a repeated broadcast of the same
     * message. It starts as "", so the first non-null message always counts.
     */
    private var pushMsg: String? = ""
    private var activityStarted = false
    private var datasource: DBAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activityStarted && intent != null) {
            val intent = intent
            if (intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) {
                finish()
                return
            }
        }
        // Set before anything else runs, so the reorder-to-front check above only acts on an
        // instance that has already gone through onCreate.
        activityStarted = true
        setContentView(R.layout.atividade_login_inicial)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Must exist before the Facebook login starts: onActivityResult forwards results to it,
        // and registerCallback in onClick attaches to it.
        callbackManager = CallbackManager.Factory.create()

        OneSignal.idsAvailable { userId, registrationId ->
            var message = "OneSignal UserID:\n$userId\n\n"

            message += if (registrationId != null)
                "Google Registration Id:\n$registrationId"
            else
                "Google Registration Id:\nCould not subscribe for push"
        }

        this.mcontext = this
        // Built from the application context, so the adapter does not hold a reference to this
        // activity.
        datasource = DBAdapter(applicationContext)

        registerReceiver()

        inicializarWidgets()


        //criar uma variável para comparação. Se ela estiver zerada, atribuir o valor height da activity nela. Assim, se o teclado fechar, ela será igual à activity.

        val alturaInicial = intArrayOf(0)

        // Runs on every layout pass. The first pass records the full height, for example 1800 px.
        // When the keyboard opens the view shrinks, for example to 1000 px, and focus is kept.
        // When the keyboard closes, the height is back to 1800 or more, so focus is cleared and
        // onFocusChange hides the text cursor.
        layoutMaster!!.viewTreeObserver.addOnGlobalLayoutListener {
            val altura = layoutMaster!!.height
            //se a altura voltou à inicial (teclado fechado), tirar o foco.
            if (alturaInicial[0] == 0 || altura >= alturaInicial[0]) {
                layoutMaster!!.clearFocus()
            }
            //caso seja a primeira vez, significa que o teclado não está visível e o height se manterá até solicitação dele por um EditText.
            if (alturaInicial[0] == 0) {
                alturaInicial[0] = layoutMaster!!.height
            }
        }

    }

    /**
     * Runs on every return to the screen. It re-registers the receiver that onPause removed and
     * shows any push that arrived while the activity was not in the foreground.
     */
    override fun onResume() {
        super.onResume()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setCurrentScreen(this, "Login Inicial", null)

        registerReceiver()
        val prefs = PreferenceManager.getDefaultSharedPreferences(mcontext)
        val editor = prefs.edit()
        // The counter is stored as a string preference, defaulting to "0". parseInt throws if the
        // stored value is not a number.
        MeuSingleton.getInstance().contadorPushMsgs = Integer.parseInt(prefs.getString("contadorPushsNovos", "0")!!)
        // The flag is reset before the dialog opens, so the same pending push is announced only
        // once across later resumes.
        if (prefs.getBoolean("chegouPush", false)) {
            editor.putBoolean("chegouPush", false)
            editor.apply()
            OneSignal.clearOneSignalNotifications()
            mostrarAlertaNotificacao()
        }

    }

    /**
     * Pairs with registerReceiver: clearing the flag lets the next onResume register the receiver
     * again.
     */
    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(meuBroadcastReveiver)
        isReceiverRegistered = false
        super.onPause()
    }

    private fun registerReceiver() {
        if (!isReceiverRegistered) {
            // Listens only to in-app local broadcasts with the "registrationComplete" action. It
            // does not receive system broadcasts.
            LocalBroadcastManager.getInstance(this).registerReceiver(meuBroadcastReveiver,
                    IntentFilter("registrationComplete"))
            isReceiverRegistered = true
        }
    }

    /**
     * Looks up every widget, attaches listeners and sets rounded backgrounds. onCreate calls it
     * after setContentView; every findViewById here returns null before that.
     */
    private fun inicializarWidgets() {
        layoutMaster = findViewById(R.id.layoutMasterLogin)

        btEntrar = findViewById(R.id.btEntrar)
        btEntrar!!.setOnClickListener(this)

        //fundo arredondado do botao
        val arredondadoBotao = ContextCompat.getDrawable(mcontext, R.drawable.borda_arredondada_azul_50) as LayerDrawable
        // The layer with id "shape" is the tinted layer. Both casts fail with an exception if the
        // drawable resource changes its structure.
        val shapeDrawableBotao = arredondadoBotao.findDrawableByLayerId(R.id.shape) as GradientDrawable
        shapeDrawableBotao.setColor(Color.parseColor("#f15243"))

        btEntrar!!.background = arredondadoBotao

        //fundo arredondado dos editext
        val arredondado = ContextCompat.getDrawable(mcontext, R.drawable.borda_arredondada_azul_50) as LayerDrawable
        val shapeDrawable = arredondado.findDrawableByLayerId(R.id.shape) as GradientDrawable
        // The eight-digit hex is ARGB, so the leading 1A gives the field background only a low
        // alpha over white.
        shapeDrawable.setColor(Color.parseColor("#1Affffff"))

        etSenha = findViewById(R.id.etSenha)
        // Both text fields get the same drawable instance, so any later change to it shows on
        // both.
        etSenha!!.background = arredondado
        etSenha!!.onFocusChangeListener = this

        etEmail = findViewById(R.id.etEmail)
        etEmail!!.background = arredondado
        etEmail!!.onFocusChangeListener = this

        btRecuperarSenha = findViewById(R.id.btRecuperarSenha)
        btRecuperarSenha!!.setOnClickListener(this)

        btCadastrar = findViewById(R.id.btCadastrar)
        btCadastrar!!.setOnClickListener(this)

        btFacebook = findViewById<View>(R.id.btConectarComFB) as ImageButton
        btFacebook!!.setOnClickListener(this)

    }

    /**
     * Shows the cursor only in the field that has focus. The cast assumes that only the two
     * EditTexts registered in inicializarWidgets send focus events.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        (v as EditText).isCursorVisible = hasFocus
    }

    /**
     * Dispatches on which widget was tapped: the two navigation buttons open their screens,
     * btEntrar runs the password login and btFacebook runs the Facebook login.
     */
    override fun onClick(v: View) {
        var c: Class<*>? = null
        if (v == btRecuperarSenha || v == btCadastrar) {
            if (v == btRecuperarSenha) {
                c = AtividadeLoginRecuperaSenha::class.java
            } else if (v == btCadastrar) {
                c = AtividadeCadastro1::class.java
            }
            startActivity(Intent(this, c))

        } else if (v == btEntrar) {
            val string = arrayOf(etEmail!!.text.toString().replace(" ", ""), etSenha!!.text.toString().replace(" ", ""))

            // Shows a warning instead of starting the task when either value is empty after the
            // spaces are removed.
            if (!string[0].isNotEmpty() || !string[1].isNotEmpty()) {
                AlertDialogSimples(
                        this,
                        resources.getString(R.string.Atencao),
                        resources.getString(R.string.Preenchatodososcampos))
            } else {
                // Runs on the shared thread pool rather than the default serial executor, so it
                // does not wait behind other AsyncTasks in the app.
                TarefaBdLogin(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, string)
            }
        } else if (v == btFacebook) {

            // The connection check happens before the button is disabled, so when offline the
            // button stays usable and only the no-internet notice is shown.
            if (!ConexaoInternet(mcontext).isOnline()) {
                val conexaoInternet = ConexaoInternet(mcontext)
                conexaoInternet.mostrarAvisoSemInternet(findViewById<View>(R.id.layoutMasterLogin) as RelativeLayout)
            } else {
                (v as ImageButton).isEnabled = false
                // The button has just been disabled, and every outcome below turns it back on:
                // cancel, error, and both the success and failure paths of the graph request. This
                // blocks repeated taps while a login is pending.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))
                // Attaches to the callbackManager that onActivityResult feeds. The login result
                // reaches this callback only through that forwarding.
                LoginManager.getInstance().registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // After login, fetches the user's own graph object with the token just
                        // granted, because the email comes from that object and not from the login
                        // result.
                        val request = GraphRequest.newMeRequest(
                                loginResult.accessToken
                        ) { `object`, response ->
                            try {
                                // Builds a 200x200 picture URI, and reads id and name from the
                                // current Profile rather than from the graph response.
                                val perfil = Profile.getCurrentProfile().getProfilePictureUri(200, 200)
                                val cp = Profile.getCurrentProfile()

                                val usuario = Usuario()
                                usuario.idFB = cp.id
                                usuario.nome = cp.name
                                usuario.foto = perfil.toString()
                                usuario.senha = ""
                                usuario.tipologin = "FB"
                                // Throws if the response has no "email" field. The catch below
                                // then shows the login-failed alert.
                                usuario.emaillogin = `object`.getString("email")

                                v.isEnabled = true
                                // The order is nome, emaillogin, tipologin, foto, idFB.
                                // TarefaBdLoginFB reads these by index 0 to 4, so the two must
                                // change together.
                                val string = arrayOf(usuario.nome.toString(), usuario.emaillogin.toString(), usuario.tipologin.toString(), usuario.foto.toString(), usuario.idFB.toString())
                                TarefaBdLoginFB(mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, string)

                            } catch (e: Exception) {
                                // Any exception in building the user ends here: the button is
                                // enabled again and a generic alert is shown.
                                println(e.message)
                                v.isEnabled = true
                                AlertDialogSimples(
                                        mcontext as AtividadeLoginInicial,
                                        resources.getString(R.string.Alerta),
                                        resources.getString(R.string.Houve_um_problema_com_o_login__Por_favor_tente_mais_tarde_))
                            }
                        }

                        val parameters = Bundle()

                        // Limits the graph response to these three fields. The callback above
                        // reads only "email" from it.
                        parameters.putString("fields", "id, name, email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        v.isEnabled = true
                    }

                    override fun onError(error: FacebookException) {
                        v.isEnabled = true
                        // Logs out of Facebook when a token is still present, so the next tap
                        // starts a new login.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut()
                        }
                        AlertDialogSimples(
                                mcontext as AtividadeLoginInicial,
                                resources.getString(R.string.Alerta),
                                resources.getString(R.string.Houve_um_problema_com_o_login__Por_favor_tente_mais_tarde_))
                    }
                })
            }

        }
    }


    /**
     * Forwards every result to the Facebook callbackManager. Without this, the callback registered
     * in onClick would never run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Picks the singular text when exactly one push is counted and the plural text for any other
     * count, then sets the counter to zero. For example, a count of 1 gives the
     * single-notification text, and 3 gives the plural one.
     */
    private fun mostrarAlertaNotificacao() {
        val mensagem: String
        if (MeuSingleton.getInstance().contadorPushMsgs == 1)
            mensagem = resources.getString(R.string.Vocêrecebeuumanovanotificação_Façaseuloginparavisualizála_)
        else
            mensagem = resources.getString(R.string.Vocêrecebeunovasnotificações_Façaseuloginparavisualizálas_)
        MeuSingleton.getInstance().contadorPushMsgs = 0

        // Both buttons only record the user's choice in deLoginParaGcmFrag. irAtividadePrincipal
        // reads it after a later successful login.
        AlertDialog.Builder(mcontext)
                .setTitle(resources.getString(R.string.Aviso))
                .setMessage(mensagem)
                .setPositiveButton("Ok") { dialog, which ->
                    MeuSingleton.getInstance().deLoginParaGcmFrag = true
                    dialog.cancel()
                }
                .setNegativeButton(resources.getString(R.string.Cancelar)) { dialog, which ->
                    MeuSingleton.getInstance().deLoginParaGcmFrag = false
                    dialog.cancel()
                }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    /**
     * Reacts to local broadcasts that carry the push-text extra whose key is the key_msg_gcm
     * string resource. Intents without that extra are ignored.
     */
    private val meuBroadcastReveiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(resources.getString(R.string.key_msg_gcm))) {
                val extras = intent.extras
                val message = extras!!.getString(resources.getString(R.string.key_msg_gcm))

                // Counts and shows a message only when it differs from the last one seen. For
                // example, the same text broadcast twice raises the counter once.
                if (pushMsg != message) {
                    if (message != null) {
                        MeuSingleton.getInstance().contadorPushMsgs = MeuSingleton.getInstance().contadorPushMsgs + 1
                        mostrarAlertaNotificacao()
                    }
                }
                // Updated even when the message is null or unchanged, so the next comparison is
                // always against the latest broadcast.
                pushMsg = message
            }
        }
    }


//------------------------TASKS ASSINCRONAS-----------------------------

    private fun irAtividadePrincipal(activity: AtividadeLoginInicial) {
        // Dismisses any dialog held in the activity's own field, then closes the keyboard before
        // leaving.
        dialog?.dismiss()

        FecharTeclado(activity)

        val i = Intent(activity, AtividadePrincipal::class.java)
        // Starts the main screen as a new task and clears the old one, so Back from there does not
        // return to this login screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Passes the user's "Ok" on the push dialog to the main screen as an extra, then resets
        // the flag so the next login does not pass it again.
        if (MeuSingleton.getInstance().deLoginParaGcmFrag == true && MeuSingleton.getInstance().deLoginParaGcmFrag == true) {
            i.putExtra("push_de_login", "sim")
            MeuSingleton.getInstance().deLoginParaGcmFrag = false
        }

        activity.startActivity(i)
    }

    /**
     * Email/password login. It shows a blocking progress dialog, posts the credentials in the
     * background, then handles the server reply on the main thread. It expects an array of exactly
     * two strings, email then password.
     */
    class TarefaBdLogin internal constructor(context: Context) : AsyncTask<Array<String>, Unit, String>() {
        /**
         * Holds the activity weakly, so a pending task does not keep a finished activity in
         * memory. When the reference is gone, onPreExecute and onPostExecute do nothing.
         */
        private var contextRef: WeakReference<Context>? = null
        private var mDialog: AlertDialog? = null
        private var array: Array<String>? = null

        init {
            this.contextRef = WeakReference(context)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val context = this.contextRef!!.get()
            if (context != null) {
                // Not cancelable, so the user cannot dismiss it while the request is in progress.
                // Each branch of onPostExecute dismisses it.
                val dlg = SpotsDialog.Builder()
                        .setContext(context)
                        .setMessage(context.resources.getString(R.string.Aguarde___))
                        .setCancelable(false)
                        .build()

                dlg.show()
                mDialog = dlg
            }
        }

        /**
         * Sends table names, the operation name "buscaCadastroLogin" and the two credentials as
         * POST parameters, and returns the server's reply text as it is.
         */
        override fun doInBackground(vararg params: Array<String>): String {
            this.array = params[0]

            // A LinkedHashMap keeps the parameters in the order they are inserted here.
            val map = LinkedHashMap<String, String>()
            map["tabela"] = "abitrigo2019_visitantes"
            map["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
            map["tabela_interesses"] = "abitrigo2019_interesses"
            map["condicao"] = "buscaCadastroLogin"
            map["emaillogin"] = this.array!![0]
            map["senha"] = this.array!![1]

            return ConexaoServidor.executaHttpPostParametros(
                    "https://www.eventos-app.example/app/config/visitantes2018v2.php",
                    map,
                    this.contextRef!!.get()!!)
        }

        /**
         * Sorts the reply into one of four cases: the fixed string "erro", the fixed no-internet
         * text, an empty string (user not found), or a JSON array describing the user.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val context = this.contextRef!!.get()

            if (context != null) {
                if (s == "erro") {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                        mDialog = null
                    }
                    AlertDialogSimples(
                            context as AtividadeLoginInicial,
                            context.resources.getString(R.string.Aviso),
                            context.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                } else if (s == "Você não está conectado à internet") {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                        mDialog = null
                    }
                    AlertDialogSimples(
                            context as AtividadeLoginInicial,
                            context.resources.getString(R.string.Semacessoàinternet),
                            context.resources.getString(R.string.Verifiquesuaconexãocomainternet_))
                } else if (s!!.isEmpty()) {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                        mDialog = null
                    }
                    AlertDialogSimples(
                            context as AtividadeLoginInicial,
                            context.resources.getString(R.string.Usuárionãoencontrado_),
                            context.resources.getString(R.string.Verifiqueoseuemaileasuasenha_))
                } else {

                    // Reads the id from the first object. If the reply is not JSON or has no "id",
                    // the dialog closes, an alert is shown, and the method returns before anything
                    // is stored.
                    var idLogin = ""
                    try {
                        val jsonArray = JSONArray(s)
                        idLogin = jsonArray.getJSONObject(0).getString("id")

                    } catch (e: Exception) {
                        mDialog?.dismiss()
                        mDialog = null
                        AlertDialogSimples(
                                context as AtividadeLoginInicial,
                                context.resources.getString(R.string.Aviso),
                                context.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                        return
                    }

                    // The "logado" flag and "idLogin" are written under "UsuarioInfo" before the
                    // local database is checked.
                    val sp = context.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                    val editor = sp.edit()
                    editor.putBoolean("logado", true)
                    editor.putString("idLogin", idLogin)
                    editor.apply()

                    //consultar se o usuario ja existe no banco
                    val datasource = DBAdapter(context)
                    // A user already stored locally is kept as it is, and the server data is not
                    // copied over it. Only a user that is not found locally is built from the
                    // reply.
                    val usuario = datasource.buscarUsuario(idLogin) //se o "usuario" == null, significa que ele ainda não foi salvo ou não está conectado

                    // Every field below uses getString, which throws if the key is missing. No
                    // try/catch wraps this block.
                    if (usuario == null) {

                        val jObj = JSONArray(s).getJSONObject(0)

                        val user = Usuario()
                        user.nome = jObj.getString("nome")
                        user.emaillogin = jObj.getString("emaillogin")
                        // (same file) The password is saved as "0" rather than the typed value.
                        user.senha = "0"
                        user.empresa = jObj.getString("empresa")
                        user.cargo = jObj.getString("cargo")
                        user.id = jObj.getString("id")
                        user.tipologin = jObj.getString("tipologin")
                        user.foto = jObj.getString("foto")
                        user.site = jObj.getString("site")
                        user.telefone = jObj.getString("telefone")
                        user.cidade = jObj.getString("cidade")
                        user.pais = jObj.getString("pais")
                        user.infosadicionais = jObj.getString("infosadicionais")

                        val listaInteresses = ArrayList<Interesses>()
                        // "interesses" is a string that itself holds a JSON array of ids. For
                        // example, "[\"3\",\"7\"]" gives the ids 3 and 7.
                        val arr = JSONArray(jObj.getString("interesses"))
                        for (i in 0 until arr.length()) {
                            val itemInteresse = arr.getString(i)
                            // Each id is matched against the interests from ClasseApoio. The first
                            // interest with an equal id is added, and ids with no match are
                            // dropped.
                            for (index in ClasseApoio(null).listarInteresses()) {
                                if (index.id == itemInteresse) {
                                    listaInteresses.add(index)
                                    break
                                }
                            }
                        }
                        user.listaInteresses = listaInteresses

                        datasource.inserirUsuario(user)

                    }
                    //se já existe, deixar assim.

                    //caso de certo, logar o usuario na sharedpreferences
                    editor.putBoolean("logado", true)
                    editor.putString("idLogin", idLogin)
                    editor.apply()

                    (context as AtividadeLoginInicial).irAtividadePrincipal(context)
                    // Dismissed after the main screen has been started.
                    mDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Facebook login check. It posts the profile data to the server, which either returns the user
     * as a JSON array or returns "ir para tela Cadastro" when no account exists. The second case
     * opens the sign-up screen instead of logging in.
     */
    class TarefaBdLoginFB internal constructor(context: Context) : AsyncTask<Array<String>, Unit, String>() {
        private var contextRef: WeakReference<Context>? = null
        private var mDialog: AlertDialog? = null
        private var array: Array<String>? = null

        init {
            this.contextRef = WeakReference(context)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val context = this.contextRef!!.get()
            if (context != null) {
                val dlg = SpotsDialog.Builder()
                        .setContext(context)
                        .setMessage(context.resources.getString(R.string.Aguarde___))
                        .setCancelable(false)
                        .build()

                dlg.show()
                mDialog = dlg
            }
        }

        /**
         * Expects the five-element array built in onClick, in the order nome, emaillogin,
         * tipologin, foto, idFB. Each index is mapped to its own parameter name below.
         */
        override fun doInBackground(vararg params: Array<String>): String {
            this.array = params[0]
            val map = LinkedHashMap<String, String>()
            map["tabela"] = "abitrigo2019_visitantes"
            map["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
            map["tabela_interesses"] = "abitrigo2019_interesses"
            map["condicao"] = "verificaCadastroFB"
            map["tipologin"] = this.array!![2]
            map["emaillogin"] = this.array!![1]
            map["nome"] = this.array!![0]
            map["urlfoto"] = this.array!![3]
            map["idFB"] = this.array!![4]

            return ConexaoServidor.executaHttpPostParametros(
                    "https://www.eventos-app.example/app/config/visitantes2018v2.php",
                    map,
                    this.contextRef!!.get()!!)
        }

        /**
         * A null reply does nothing beyond skipping all branches; the progress dialog stays open
         * in that case.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val context = this.contextRef!!.get()
            if (context != null) {
                if (s != null) {
                    if (s == "erro") {
                        mDialog?.dismiss()
                        mDialog = null
                        AlertDialogSimples(
                                context,
                                context.resources.getString(R.string.Aviso),
                                context.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                    } else if (s == "Você não está conectado à internet") {
                        mDialog?.dismiss()
                        mDialog = null
                        AlertDialogSimples(
                                context,
                                context.resources.getString(R.string.Semacessoàinternet),
                                context.resources.getString(R.string.Verifiquesuaconexãocomainternet_))
                    } else {

                        // Parse errors are ignored, so idLogin stays "" when the reply is not a
                        // user array, for example "ir para tela Cadastro". The local lookup then
                        // runs with that empty id.
                        var idLogin = ""
                        try {
                            val j = JSONArray(s)
                            idLogin = j.getJSONObject(0).getString("id")
                        } catch (ignored: Exception) {
                        }

                        var usuario: Usuario? = null
                        var proceguir = true

                        //consultar se o usuario ja existe no banco
                        val datasource = DBAdapter(context)
                        // A user found locally skips the whole block below, and proceguir stays
                        // true, so login goes ahead with the stored data.
                        usuario = datasource.buscarUsuario(idLogin) //se o "usuario" diferente de null, significa que ele já está cadastrado e não preciso salvar denovo.

                        if (usuario == null) {

                            // Any other non-empty reply is treated as the user's JSON array and
                            // saved locally. If parsing fails, proceguir is set to false and login
                            // stops without an alert.
                            if (s != "ir para tela Cadastro" && s.isNotEmpty()) {

                                try {
                                    //o usuario não esta salvo, mas existe no BD do servidor.
                                    val j = JSONArray(s).getJSONObject(0)

                                    val user = Usuario()
                                    user.nome = j.getString("nome")
                                    user.emaillogin = j.getString("emaillogin")
                                    user.senha = "0"
                                    user.empresa = j.getString("empresa")
                                    user.cargo = j.getString("cargo")
                                    user.id = j.getString("id")
                                    user.tipologin = j.getString("tipologin")
                                    user.foto = j.getString("foto")
                                    user.site = j.getString("site")
                                    user.telefone = j.getString("telefone")
                                    user.cidade = j.getString("cidade")
                                    user.pais = j.getString("pais")
                                    user.infosadicionais = j.getString("infosadicionais")

                                    val listaInteresses = ArrayList<Interesses>()
                                    val arr = JSONArray(j.getString("interesses"))
                                    for (i in 0 until arr.length()) {
                                        val itemInteresse = arr.getString(i)
                                        for (index in ClasseApoio(null).listarInteresses()) {
                                            if (index.id == itemInteresse) {
                                                listaInteresses.add(index)
                                                break
                                            }
                                        }
                                    }
                                    user.listaInteresses = listaInteresses

                                    datasource.inserirUsuario(user)

                                } catch (e: Exception) {
                                    //falha ao ler os dados do usuario. Não prosseguir.
                                    proceguir = false

                                }

                            } else if (s == "ir para tela Cadastro") { // não cadastrado: encaminhar para AtividadeCadastro1.

                                // Only name, email, photo and Facebook id are filled in, and the
                                // user is passed to AtividadeCadastro1 as a JSON string in the
                                // "usuario" extra.
                                val u = Usuario()
                                u.nome = this.array!![0]
                                u.emaillogin = this.array!![1]
                                u.foto = this.array!![3]
                                u.idFB = this.array!![4]

                                val mapper = ObjectMapper()
                                // This flag only affects reading JSON. writeValueAsString below
                                // serializes the object and does not use it.
                                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                                val usuarioSerializado = mapper.writeValueAsString(u)

                                val i = Intent(context as AtividadeLoginInicial, AtividadeCadastro1::class.java)
                                i.putExtra("usuario", usuarioSerializado)
                                context.startActivity(i)
                                proceguir = false
                            } else {
                                // An empty reply also stops here: nothing is stored and no screen
                                // is opened.
                                proceguir = false
                            }

                        }

                        // Reached with proceguir true either when the user was already stored
                        // locally or when the server data was saved just above.
                        if (proceguir) {

                            //caso de certo, logar o usuario na sharedpreferences
                            val sp = context.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                            val editor = sp.edit()
                            editor.putBoolean("logado", true)
                            editor.putString("idLogin", idLogin)
                            editor.apply()

                            (context as AtividadeLoginInicial).irAtividadePrincipal(context)

                        }
                    }
                    // Runs in every non-null case, so the progress dialog closes whether login
                    // went on, went to sign-up, or stopped.
                    mDialog?.dismiss()
                    mDialog = null
                }
            }
        }
    }
}
