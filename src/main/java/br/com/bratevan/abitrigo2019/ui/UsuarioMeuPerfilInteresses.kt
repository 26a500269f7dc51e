/*
 * Lets the user pick interests from a fixed list, change the profile photo and send both to the
 * server. onCreateView builds one switch row per interest and pre-checks those the stored user
 * already has. Each switch toggle adds to or removes from listaInteressesSelec, and Save is
 * enabled only while that list is not empty. Photo actions fill urlFotoPerfil and arBitmapFoto,
 * which stay in the fragment until Save. Save packs the ids, user, photo URL and bytes into a
 * DataMeuPerfil and runs TarefaBdVisitantes, which posts them, parses the JSON reply, rewrites the
 * local user record and refreshes the activity's user info.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.DataMeuPerfil
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.ui.UsuarioMeuPerfilDados.ScalingUtilities

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.Profile
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

import org.json.JSONArray

/**
 * Handles clicks on both the Save button and the photo through a single onClick, telling them
 * apart by comparing the clicked view with each view found by id.
 */
class UsuarioMeuPerfilInteresses : Fragment(), View.OnClickListener {

    /**
     * Loaded from the local database by login id in onCreateView and reloaded by atualizaFoto; the
     * Save request takes its id from here.
     */
    var usuario: Usuario? = null
    /**
     * rootview and mcontext are set at the start of onCreateView; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootview: View
    lateinit var mcontext: Context
    /**
     * Kept so the Facebook, album and remove handlers can cancel the dialog that opened them.
     */
    internal var alertDialogDetalhes: AlertDialog? = null
    /**
     * Null until a photo action. A Facebook pick stores a picture URI, a gallery pick stores "",
     * and remove stores "removeu_foto". Only a non-empty value reaches the request.
     */
    var urlFotoPerfil: String? = null
    /**
     * JPEG bytes from a gallery pick, uploaded with the Save request; removing the photo sets it
     * back to null.
     */
    private var arBitmapFoto: ByteArray? = null

    /**
     * Default photo; also compared pixel by pixel with the shown image to tell whether a real
     * photo is displayed.
     */
    private var fotopadrao: Drawable? = null
    private var datasource: DBAdapter? = null
    /**
     * Currently selected interests; starts as the stored user's list and is changed by every
     * switch toggle.
     */
    private var listaInteressesSelec: ArrayList<Interesses>? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootview = inflater.inflate(R.layout.usuario_meu_perfil_interesses_fragment, container, false)
        // activity!! throws if the fragment is not attached when the view is created.
        mcontext = activity!!
        val vd = VerificaDrawable()
        fotopadrao = vd.getDrawable(mcontext, R.drawable.foto_padrao)
        datasource = DBAdapter(mcontext)
        // The following usuario!! assumes the local database returns a user for the current login
        // id.
        usuario = datasource!!.buscarUsuario(ClasseApoio(mcontext).idDeLogin())
        listaInteressesSelec = usuario!!.listaInteresses
        // Rows are added to layoutContent in the order the full interest list returns them.
        for (interesses in ClasseApoio(null).listarInteresses()) {
            val item = View.inflate(context, R.layout.item_interesse, null) as ConstraintLayout?
            rootview.findViewById<LinearLayout>(R.id.layoutContent).addView(item)
            val titulo =
                item!!.findViewById<TextView>(R.id.titulo)
            titulo.text = interesses.tituloInteresse
            // Pre-selection matches interests by title, not by id.
            for (c in listaInteressesSelec!!) {
                if (c.tituloInteresse.equals(interesses.tituloInteresse)) {
                    val aSwitch = item.findViewById<SwitchCompat>(R.id.switchinteresse)
                    // Checked before the listener is attached, so the initial state does not run
                    // the add branch and put a duplicate entry in the list.
                    aSwitch.setChecked(true)
                    break
                }
            }
            // The listener has not run yet, so the initial colors are applied here by hand.
            switchColor(
                item.findViewById<SwitchCompat>(R.id.switchinteresse).isChecked,
                item.findViewById<SwitchCompat>(R.id.switchinteresse)
            )
            // Toggling recolors the switch, updates the selection list and then re-evaluates the
            // Save button.
            item.findViewById<SwitchCompat>(R.id.switchinteresse)
                .setOnCheckedChangeListener { compoundButton, b ->
                    switchColor(
                        b,
                        item.findViewById<SwitchCompat>(R.id.switchinteresse)
                    )
                    // Checking appends the interest object from the full list; unchecking removes
                    // the first selected entry whose title equals this row's title text.
                    if (b) {
                        listaInteressesSelec!!.add(interesses)
                    } else if (!b) {
                        for (c in listaInteressesSelec!!) {
                            if (c.tituloInteresse!! == item.findViewById<TextView>(R.id.titulo).text) {
                                listaInteressesSelec!!.remove(c)
                                // Stops right after the removal so the loop does not keep
                                // iterating over the list it just changed.
                                break
                            }
                        }
                    }
                    // For example, with one interest checked, unchecking it leaves size 0 and
                    // disables Save.
                    rootview.findViewById<Button>(R.id.btnSalvar).setEnabled(listaInteressesSelec!!.size > 0)
                }
        }
        if (rootview.findViewById<Button>(R.id.btnSalvar) != null) {
            rootview.findViewById<Button>(R.id.btnSalvar).setEnabled(listaInteressesSelec!!.size > 0)
        }
        rootview.findViewById<Button>(R.id.btnSalvar).setOnClickListener(this)
        rootview.findViewById<ShapedImageView>(R.id.ivFoto)
            .setOnClickListener(this)
        rootview.findViewById<Button>(R.id.btnSalvar)
            .setEnabled(listaInteressesSelec!!.size > 0 || false)
        // Shows the stored photo or the default as soon as the view exists.
        atualizaFoto()
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        // The cast makes this screen report throw ClassCastException if the host activity is not
        // AtividadePrincipal.
        mFirebaseAnalytics.setCurrentScreen(
            activity as AtividadePrincipal,
            "Perfil Interesses",
            "atividadeprincipal"
        )
        return rootview
    }

    /**
     * Runs only when a user was loaded. It re-reads the user from the database, then loads a
     * non-empty foto URL with Picasso using the default drawable as placeholder, or otherwise
     * shows the default directly. foto!! throws if the stored foto is null.
     */
    fun atualizaFoto() {
        if (usuario != null) {
            usuario = datasource!!.buscarUsuario(ClasseApoio(mcontext).idDeLogin())
            if (usuario!!.foto!!.length > 0) {
                Picasso.get().load(usuario!!.foto)
                    .placeholder(
                        VerificaDrawable().getDrawable(
                            mcontext,
                            R.drawable.foto_padrao
                        )
                    )
                    .into(rootview.findViewById<ShapedImageView>(R.id.ivFoto))
            } else {
                rootview.findViewById<ShapedImageView>(R.id.ivFoto)
                    .setImageDrawable(fotopadrao)
            }
        }
    }

    /**
     * Tints the thumb with one of two color resources and the track with one of two fixed ARGB
     * values, both by MULTIPLY, depending on isChecked. context!! throws if the fragment is
     * detached.
     */
    private fun switchColor(isChecked: Boolean, aSwitch: SwitchCompat) {
        aSwitch.getThumbDrawable().setColorFilter(
            if (isChecked) VerificaColor().getColor(
                context!!,
                R.color.corAzulPadrao
            ) else VerificaColor().getColor(context!!, R.color.cinzaMedioMais),
            PorterDuff.Mode.MULTIPLY
        )
        aSwitch.getTrackDrawable().setColorFilter(
            if (isChecked) Color.parseColor("#4D0d87de") else Color.parseColor("#4D979797"),
            PorterDuff.Mode.MULTIPLY
        )
    }

    override fun onClick(v: View?) {
        Log.i("tag8", listaInteressesSelec!!.toString())
        if (v == rootview.findViewById<Button>(R.id.btnSalvar)) {
            // Offline: a notice is shown in the layout and nothing is sent.
            if (!ConexaoInternet(mcontext).isOnline) {
                val conexaoInternet = ConexaoInternet(mcontext)
                conexaoInternet.mostrarAvisoSemInternet(rootview.findViewById<ConstraintLayout>(R.id.layoutMeuPerfilInteresses))
            } else {
                FecharTeclado(activity as FragmentActivity)
                var str = ArrayList<String>()
                // Ids are joined with "|", so selected ids 3 and 7 give "3|7". An empty list would
                // give "", but Save is disabled in that case.
                for (gc in listaInteressesSelec!!) {
                    str.add(gc.id.toString())
                }
                val textolimpo = str.joinToString("|")
                val dataMeuPerfil = DataMeuPerfil()
                dataMeuPerfil.user = usuario
                dataMeuPerfil.strIdsInterPHP = textolimpo
                // The photo fields go as they stand: null if the photo was never touched, or the
                // values set by the last photo action.
                dataMeuPerfil.urlFotoPerfil = urlFotoPerfil
                dataMeuPerfil.arBitmapFoto = arBitmapFoto
                // The task copies strSenha but never adds it to the request parameters.
                dataMeuPerfil.strSenha = ""
                dataMeuPerfil.datasorce = datasource!!
                val tarefaBdVisitantes = TarefaBdVisitantes(
                    mcontext,
                    this@UsuarioMeuPerfilInteresses
                )
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind
                // other AsyncTasks on the default serial executor.
                tarefaBdVisitantes.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    dataMeuPerfil
                )
            }
        } else if (v == rootview.findViewById<ShapedImageView>(R.id.ivFoto)) {
            // A user with an empty tipologin who still shows the default photo goes straight to
            // the gallery with no dialog. Both casts assume the drawables are BitmapDrawables.
            if (usuario!!.tipologin!!.isEmpty()) {
                if ((rootview.findViewById<ShapedImageView>(R.id.ivFoto).getDrawable() as BitmapDrawable)
                        .getBitmap().sameAs((fotopadrao as BitmapDrawable).bitmap)
                ) {
                    // Flag set before leaving for the gallery; onActivityResult clears it 5
                    // seconds after the result arrives.
                    MeuSingleton.instance.appFoiParaBackground = true
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // The same request code must be checked in onActivityResult, or the picked
                    // image is ignored.
                    startActivityForResult(intent, 1234) //1234 é o requestCode utilizado. (padrão)
                    return
                }
            }
            val alertDialogBuilder =
                AlertDialog.Builder(mcontext)
            val dialogView =
                View.inflate(context, R.layout.alertacustomizado_abriralbum, null)
            alertDialogBuilder.setView(dialogView)
            // "Remove photo" is hidden when the default photo is already shown.
            dialogView.findViewById<LinearLayout>(R.id.layoutRemoverFoto)
                .visibility =
                if ((rootview.findViewById<ShapedImageView>(R.id.ivFoto).getDrawable() as BitmapDrawable)
                        .getBitmap().sameAs((fotopadrao as BitmapDrawable).bitmap)
                ) View.GONE else View.VISIBLE
            // The Facebook option is shown only when tipologin equals "FB".
            dialogView.findViewById<LinearLayout>(R.id.layoutFB)
                .visibility =
                if (usuario!!.tipologin.equals("FB")) View.VISIBLE else View.GONE
            dialogView.findViewById<LinearLayout>(R.id.layoutFB)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val params = Bundle()
                        // The reply is only checked for a "picture" key. The URL actually used
                        // comes from the current Profile at 200 by 200.
                        params.putString("fields", "picture.type(large)")
                        GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me",
                            params,
                            HttpMethod.GET,
                            GraphRequest.Callback { response ->
                                if (response != null) {
                                    try {
                                        val data = response.getJSONObject()
                                        if (data.has("picture")) {
                                            urlFotoPerfil = Profile.getCurrentProfile()
                                                .getProfilePictureUri(200, 200).toString()
                                            // Only the in-memory user gets the new URL; the
                                            // database is updated once Save succeeds.
                                            usuario!!.foto = urlFotoPerfil
                                            Picasso.get().load(usuario!!.foto)
                                                .placeholder(
                                                    VerificaDrawable().getDrawable(
                                                        mcontext,
                                                        R.drawable.foto_padrao
                                                    )
                                                )
                                                .into(rootview.findViewById<ShapedImageView>(R.id.ivFoto))
                                            alertDialogDetalhes!!.cancel()
                                        }
                                    } catch (ee: java.lang.Exception) {
                                        alertDialogDetalhes!!.cancel()
                                        if (!ConexaoInternet(mcontext).isOnline) {
                                            val apoioSemInternet = ConexaoInternet(mcontext)
                                            apoioSemInternet.mostrarAvisoSemInternet(rootview.findViewById<ConstraintLayout>(R.id.layoutMeuPerfilInteresses))
                                        }
                                    }
                                }
                            }).executeAsync()
                    }
                })
            dialogView.findViewById<LinearLayout>(R.id.layoutAlbum)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        MeuSingleton.instance.appFoiParaBackground = true
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        // Uses the same request code as the direct gallery path above, so
                        // onActivityResult handles both.
                        startActivityForResult(intent, 1234)
                        alertDialogDetalhes!!.cancel()
                    }
                })
            dialogView.findViewById<LinearLayout>(R.id.layoutRemoverFoto)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // This marker is sent as urlfoto on Save. With the bytes cleared, no image
                        // is uploaded.
                        urlFotoPerfil = "removeu_foto"
                        arBitmapFoto = null
                        Picasso.get().load(R.drawable.foto_padrao)
                            .into(rootview.findViewById<ShapedImageView>(R.id.ivFoto))
                        alertDialogDetalhes!!.cancel()
                    }
                })
            // Stored before show so each option handler can cancel this exact dialog.
            alertDialogDetalhes = alertDialogBuilder.create()
            alertDialogDetalhes!!.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1234) { //1234 era o requestCode utilizado
            // Only a result code of -1 with non-null data is processed; otherwise only the delayed
            // flag reset below runs.
            if (intent != null && resultCode == -1) {
                val imageUri = intent.data as Uri
                try {
                    var scaledBitmap: Bitmap
                    //Insere imagem selecionada numa variavel do tipo bitmap
                    var unscaledBitmap =
                        ScalingUtilities.decodeStream(
                            mcontext,
                            imageUri,
                            100,
                            100,
                            ScalingUtilities.ScalingLogic.CROP
                        )
                    scaledBitmap = ScalingUtilities.createScaledBitmap(
                        unscaledBitmap,
                        100,
                        100,
                        ScalingUtilities.ScalingLogic.CROP
                    )
                    // The unscaled bitmap is freed once the scaled copy exists.
                    unscaledBitmap?.recycle()
                    val apoio = ClasseApoio(mcontext)
                    // rotateBitmap gets the source uri along with the bitmap, and its return value
                    // replaces the scaled bitmap.
                    scaledBitmap = apoio.rotateBitmap(scaledBitmap, imageUri)
                    val oStream =
                        ByteArrayOutputStream()
                    // Compressed as JPEG at quality 90. The bytes become the upload payload and
                    // are decoded again so the preview shows exactly what will be sent.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, oStream)
                    scaledBitmap.recycle()
                    arBitmapFoto = oStream.toByteArray()
                    scaledBitmap = BitmapFactory.decodeByteArray(
                        arBitmapFoto,
                        0,
                        arBitmapFoto!!.size
                    )
                    // Empty string, so doInBackground sends no urlfoto; the server receives the
                    // image bytes instead.
                    urlFotoPerfil = ""
                    val imageShaped =
                        requireView().findViewById<ShapedImageView>(R.id.ivFoto)
                    imageShaped.setImageBitmap(scaledBitmap)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            // Runs whenever the request code matches, whether or not an image was picked.
            Handler().postDelayed({ MeuSingleton.instance.appFoiParaBackground = false }, 5000)
        }
    }

    /**
     * A nested, non-inner class holding only weak references, so the running task does not keep
     * the fragment or context alive. onPreExecute shows a blocking dialog, doInBackground posts
     * the profile, and onPostExecute handles the reply.
     */
    class TarefaBdVisitantes(context: Context, fragment: Fragment) :
        AsyncTask<DataMeuPerfil, Void, String>() {
        private var contextRef: WeakReference<Context>? = WeakReference(context)
        private var fragmentN: WeakReference<Fragment>? = WeakReference(fragment)

        private var usuario: Usuario? = null
        private var strIdsInterPHP: String? = null
        private var urlFotoPerfil: String? = null
        private var arBitmapFoto: ByteArray? = null
        private var strSenha: String? = null
        private var datasorce: DBAdapter? = null
        private var mDialog: AlertDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // get()!! throws if the context has already been collected.
            val context = contextRef!!.get()!!
            val dialog = SpotsDialog.Builder().setContext(fragmentN!!.get()!!.activity)
                .setMessage(context.resources.getString(R.string.Enviando___))
                .setCancelable(false).build()
            dialog.show()
            mDialog = dialog
        }

        /**
         * Only the first DataMeuPerfil is read. Its values are kept in fields because
         * onPostExecute needs datasorce and usuario.
         */
        override fun doInBackground(vararg paramsreq: DataMeuPerfil): String? {
            usuario = paramsreq[0].user
            strIdsInterPHP = paramsreq[0].strIdsInterPHP
            urlFotoPerfil = paramsreq[0].urlFotoPerfil
            arBitmapFoto = paramsreq[0].arBitmapFoto

            strSenha = paramsreq[0].strSenha
            datasorce = paramsreq[0].datasorce

            val parametros =
                LinkedHashMap<String, String>()
            // These fixed table, folder and condition values tell the server script which update
            // to perform.
            parametros["tabela"] = "abitrigo2019_visitantes"
            parametros["tabela_relacao"] =
                "abitrigo2019_rel_vis_inter"
            parametros["tabela_interesses"] =
                "abitrigo2019_interesses"
            parametros["pastaapp"] = "abitrigo2019"
            parametros["condicao"] = "atualizaUsuarioInteresses"
            parametros["user_id"] = usuario!!.id!!//idDeLogin
            parametros["strInteressesAndroid"] = strIdsInterPHP!!
            // The gallery pick's "" is skipped, while a Facebook URI or "removeu_foto" is sent.
            if (urlFotoPerfil != null) {
                if (urlFotoPerfil!!.length > 0) {
                    parametros["urlfoto"] = urlFotoPerfil!!
                }
            }
            val context = contextRef!!.get()!!
            // The image bytes may be null when no gallery photo was chosen.
            return ConexaoServidor.executaHttpPostParametrosImagemStrings(
                "http://www.appserver.example/app/config/visitantes2018v2.php",
                parametros, arBitmapFoto, context
            )
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val context = contextRef!!.get()
            // Throws if the fragment has been collected or is not a UsuarioMeuPerfilInteresses.
            val fragmentN = (fragmentN!!.get()!! as UsuarioMeuPerfilInteresses)
            if (context != null) {
                if (result != null) {
                    // Both failure results are exact text matches; each one closes the dialog,
                    // shows a notice in the fragment layout and stops.
                    if (result == "Você não está conectado à internet") {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        val conexaoInternet = ConexaoInternet(context)
                        conexaoInternet.mostrarAvisoSemInternet(fragmentN.rootview.findViewById<ConstraintLayout>(R.id.layoutMeuPerfilInteresses))
                        return
                    } else if (result == "erro") {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        val apoio = ClasseApoio(context)
                        apoio.mostrarAvisoBarraSuperior(
                            fragmentN.rootview.findViewById<ConstraintLayout>(R.id.layoutMeuPerfilInteresses),
                            fragmentN.getString(R.string.Falha_na_conexão_com_o_servidor)
                        )
                        return
                    }
                }
                // Any other result is parsed as a JSON array whose first object holds the saved
                // user.
                try {
                    val blocosjson =
                        JSONArray(result)
                    val c = blocosjson.getJSONObject(0)
                    if (c != null) {
                        // The password comes from the local user, since the reply's fields are not
                        // used for it.
                        val senha = usuario!!.senha!!.toString()
                        val listaInteresses =
                            ArrayList<Interesses>()
                        // "interesses" holds a JSON array of ids. Each id is kept only when it
                        // equals an id in the full list, in server order; unknown ids are dropped.
                        val ja = JSONArray(c.getString("interesses"))
                        for (j in 0 until ja.length()) {
                            val idInteresseSring = ja.getString(j)
                            for (inte in ClasseApoio(null).listarInteresses()) {
                                if (inte.id.equals(idInteresseSring)) {
                                    listaInteresses.add(inte)
                                    break
                                }
                            }
                        }
                        // Rebuilds the "|" format, so ids "3" and "7" become "3|7".
                        var interesses = ""
                        for (u in listaInteresses) {
                            if (interesses.isEmpty()) interesses = interesses + u.id
                            else interesses = "$interesses|" + u.id
                        }
                        // Positional array; its order must match what atualizarUsuario expects.
                        val dados = arrayOf(
                            c.getString("nome"),
                            c.getString("emaillogin"),
                            senha, c.getString("foto"),
                            c.getString("tipologin"),
                            c.getString("id"),
                            c.getString("empresa"),
                            c.getString("cargo"),
                            c.getString("site"),
                            c.getString("telefone"),
                            c.getString("cidade"),
                            c.getString("pais"),
                            c.getString("infosadicionais"),
                            interesses
                        )
                        datasorce!!.atualizarUsuario(dados)
                        // Only nome and foto are filled, enough to refresh the user info shown by
                        // the activity.
                        val u = Usuario()
                        u.nome = c.getString("nome")
                        u.foto = c.getString("foto")
                        (context as AtividadePrincipal).setarInfosDeUsuario(u)
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                        }
                        // The success toast appears only after the database write and the activity
                        // update have both succeeded.
                        Toast.makeText(
                            context,
                            (context as AtividadePrincipal).resources.getString(R.string.Perfil_atualizado),
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                } catch (e: java.lang.Exception) {
                    // Parse or database errors only close the dialog; no message is shown.
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }
                }
            }
        }
    }
}
