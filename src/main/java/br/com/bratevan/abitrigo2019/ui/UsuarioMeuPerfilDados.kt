/*
 * Shows the logged-in user's profile fields and photo for editing, then sends the edited data to a
 * server and stores the server's reply in the local database. onCreateView loads the user through
 * DBAdapter, inflates one of two layouts depending on the SDK level and fills the fields. Text
 * watchers and focus listeners validate name, email and password, and record each passing check as
 * a tag in contagemBotao; the save button is clickable only while three tags are present. Picking
 * a gallery photo produces a 100×100 JPEG kept in byteArrayFoto. Saving copies the fields into
 * usuario and runs TarefaBdVisitantes on the thread pool: it shows a blocking dialog, posts the
 * data, updates DBAdapter from the returned JSON and refreshes the host activity.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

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

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

import org.json.JSONArray

class UsuarioMeuPerfilDados : Fragment(), View.OnFocusChangeListener, View.OnClickListener {
    /**
     * The seven fields that get only the grey/blue tint and the focus listener; name, email and
     * password are kept out because they also have validation and error messages.
     */
    private lateinit var listEditTexts: ArrayList<EditText>
    /**
     * JPEG bytes of the photo picked in onActivityResult; null until a photo is picked and set
     * back to null when the user removes the photo. TarefaBdVisitantes uploads it with the form.
     */
    private var byteArrayFoto: ByteArray? = null
    /**
     * Null until the photo is changed, "" after a gallery pick and "removeu_foto" after removal.
     * TarefaBdVisitantes sends it as urlfoto only when it is non-empty, so after a pick only the
     * bytes go out.
     */
    internal var urlFotoPerfil: String? = null
    /**
     * Default photo. Its bitmap is compared with sameAs against the shown image to decide whether
     * the user still has the default picture, so it must be a BitmapDrawable.
     */
    private var fotopadrao: Drawable? = null
    private var cinzamedio: Int? = null
    private var azulpadrao: Int? = null
    private lateinit var layoutBotaoSalvar: ConstraintLayout
    private lateinit var btnSalvar: Button
    internal var usuario: Usuario? = null
    private lateinit var etCidade: EditText
    private lateinit var etPais: EditText
    private lateinit var etCargo: EditText
    private lateinit var etEmpresa: EditText
    private lateinit var etSite: EditText
    private lateinit var etTelefone: EditText
    private lateinit var etInfosAdicionais: EditText
    private lateinit var tvContagemCaracteres: TextView
    private lateinit var etSenha: EditText
    private lateinit var etEmail: EditText
    private lateinit var etNome: EditText
    /**
     * Tags "tag1", "tag2" and "tag3" mark that name, email and password currently pass their
     * checks. Each tag is added only when absent, so the size never goes past three, and the save
     * button is enabled only at size 3.
     */
    private lateinit var contagemBotao: ArrayList<String>
    private lateinit var datasource: DBAdapter
    internal lateinit var mcontext: Context
    /**
     * The photo-options dialog; every option's click handler cancels it through this field.
     */
    internal var alertDialogDetalhes: AlertDialog? = null
    internal lateinit var rootview: View
    internal lateinit var ivFoto: ImageView

    /**
     * Colours, the drawable and usuario are loaded before any view is bound because the pre-KitKat
     * branch tints backgrounds at once. usuario and its tipologin must be non-null here or the !!
     * dereferences throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mcontext = activity!!

        cinzamedio = VerificaColor().getColor(mcontext, R.color.cinzaMedio)
        azulpadrao = VerificaColor().getColor(mcontext, R.color.corAzulPadrao)
        fotopadrao = VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao)

        contagemBotao = ArrayList()
        datasource = DBAdapter(mcontext)
        // The login id comes from ClasseApoio; later code dereferences the result with !!, so a
        // missing row makes onCreateView fail.
        usuario = datasource.buscarUsuario(ClasseApoio(mcontext).idDeLogin())

        setHasOptionsMenu(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //// Inflate the layout for this fragment
            rootview = inflater.inflate(br.com.bratevan.abitrigo2019.R.layout.usuario_meu_perfil_dados_fragment_21, container, false)

            //// FRAME FOTO
            ivFoto = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.ivFoto21) as ImageView

            //// EDIT TEXTS
            etNome = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etNome21) as EditText
            etEmail = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etEmail21) as EditText
            etSenha = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etSenha21) as EditText
            etEmpresa = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etEmpresa21) as EditText
            etCargo = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etCargo21) as EditText
            etTelefone = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etTelefone21) as EditText
            etSite = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etSite21) as EditText
            etCidade = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etCidade21) as EditText
            etPais = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etPais21) as EditText

            //// ETINFOSADICIONAIS e TEXTVIEW CONTAGEM DE CARACTERES
            etInfosAdicionais = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etInfos21) as EditText
            tvContagemCaracteres = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.tvContagemCaracteres21) as TextView

            //// BOTAO SALVAR
            btnSalvar = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.btnSalvar21) as Button
            layoutBotaoSalvar = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutbotaosalvar21) as ConstraintLayout

            listEditTexts = ArrayList()
            listEditTexts.add(etEmpresa)
            listEditTexts.add(etCargo)
            listEditTexts.add(etCidade)
            listEditTexts.add(etPais)
            listEditTexts.add(etTelefone)
            listEditTexts.add(etSite)
            listEditTexts.add(etInfosAdicionais)

            //// DETECTAR SE FOI LOGADO POR FB
            if (usuario!!.tipologin!!.length > 0) {
                // A non-empty tipologin hides the password input. The user then never gets a
                // password tag from typing, so tag3 is added up front further below.
                val inputLayoutSenha = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.input_layout_senha) as TextInputLayout
                inputLayoutSenha.visibility = View.GONE
            }
        } else {
            //// Inflate the layout for this fragment
            rootview = inflater.inflate(br.com.bratevan.abitrigo2019.R.layout.usuario_meu_perfil_dados_fragment, container, false)

            //// FRAME FOTO
            ivFoto = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.ivFoto16) as ImageView

            //// EDIT TEXTS
            etNome = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etNome16) as EditText
            etEmail = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etEmail16) as EditText
            etSenha = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etSenha16) as EditText
            etEmpresa = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etEmpresa16) as EditText
            etCargo = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etCargo16) as EditText
            etTelefone = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etTelefone16) as EditText
            etSite = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etSite16) as EditText
            etCidade = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etCidade16) as EditText
            etPais = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etPais16) as EditText

            //// ETINFOSADICIONAIS e TEXTVIEW CONTAGEM DE CARACTERES
            etInfosAdicionais = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.etInfos16) as EditText
            tvContagemCaracteres = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.tvContagemCaracteres16) as TextView

            //// BOTAO SALVAR
            btnSalvar = rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.btnSalvar16) as Button
            layoutBotaoSalvar = rootview.findViewById<View>(R.id.layoutbotaosalvar) as ConstraintLayout

            listEditTexts = ArrayList()
            listEditTexts.add(etEmpresa)
            listEditTexts.add(etCargo)
            listEditTexts.add(etCidade)
            listEditTexts.add(etPais)
            listEditTexts.add(etTelefone)
            listEditTexts.add(etSite)
            listEditTexts.add(etInfosAdicionais)

            //// deixa todeos os background cinza
            var background = etNome!!.background
            background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
            etNome!!.background = background
            background = etEmail!!.background
            background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
            etEmail!!.background = background
            background = etSenha!!.background
            background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
            etSenha!!.background = background

            for (et in listEditTexts) {
                background = et.background
                background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
                et.background = background
            }

            //// DETECTAR SE FOI LOGADO POR FB
            if (usuario!!.tipologin!!.length > 0) {
                // Same rule as the other branch, except that the plain EditText is hidden instead
                // of its layout.
                etSenha!!.visibility = View.GONE
            }
        }

        //// OUVINTE EDIT TEXT
        etNome!!.addTextChangedListener(GenericTextWatcher(etNome!!))
        etEmail!!.addTextChangedListener(GenericTextWatcher(etEmail!!))
        etSenha!!.addTextChangedListener(GenericTextWatcher(etSenha!!))
        etInfosAdicionais!!.addTextChangedListener(GenericTextWatcher(etInfosAdicionais!!))

        //// LIMITAR A QUNATIDADE DE CARACTERES DA CAIXA INFORMACOES ADICIONAIS
        etInfosAdicionais!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(400))

        //// FOCUS
        etNome!!.onFocusChangeListener = this
        // This fragment is the single focus listener for all ten fields; onFocusChange tells them
        // apart by reference.
        etEmail!!.onFocusChangeListener = this
        etSenha!!.onFocusChangeListener = this

        for (et in listEditTexts) {
            et.onFocusChangeListener = this
        }

        //// carregar a senha no edittext senha
        var senha = ""
        // The stored senha is a number string, the length of the password, and never the password
        // itself. A non-numeric value makes Integer.parseInt throw. For example, "8" gives a mask
        // of eight asterisks.
        if (usuario!!.tipologin!!.length > 0) {
            // Password users earn tag3 through the watcher when the mask is set below; users with
            // a tipologin have no password to check, so the tag is granted directly.
            contagemBotao.add("tag3")
        } else {
            for (i in 0 until Integer.parseInt(usuario!!.senha)) {
                senha += "*"
            }
            // The watcher on etSenha sees this mask. An eight-star mask lies within 6 to 15
            // characters and earns tag3, while a mask for a stored length of 4 does not, which
            // keeps save disabled until a valid password is typed.
            etSenha!!.setText(senha)
        }

        // These setText calls run after the watchers are attached, so they fire afterTextChanged
        // and seed tag1 and tag2 from the stored name and email. The info field's watcher also
        // refreshes the character counter.
        etNome!!.setText(usuario!!.nome)
        etEmpresa!!.setText(usuario!!.empresa)
        etCargo!!.setText(usuario!!.cargo)
        etEmail!!.setText(usuario!!.emaillogin)
        etTelefone!!.setText(usuario!!.telefone)
        etSite!!.setText(usuario!!.site)
        etCidade!!.setText(usuario!!.cidade)
        etPais!!.setText(usuario!!.pais)
        etInfosAdicionais!!.setText(usuario!!.infosadicionais)

        //// OUVINTE FRAME FOTO
        ivFoto.setOnClickListener(this)

        //// CARREGAR FOTO
        atualizaFoto()

        //// CLICK BOTAO SAVALR
        btnSalvar.setOnClickListener(this)

        //// DETECTA TECLADO ABERTO OU FECHADO
        rootview.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // A keyboard height above 15% of the root height counts as an open keyboard. With a
            // root of 2000 px and a visible bottom of 1200, 800 exceeds 300 and the save bar is
            // hidden; a bottom of 1900 gives 100 and shows it.
            override fun onGlobalLayout() {
                val r = Rect()
                rootview!!.getWindowVisibleDisplayFrame(r)
                val screenHeight = rootview!!.getRootView().getHeight()

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                val keypadHeight = screenHeight - r.bottom

                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    layoutBotaoSalvar!!.visibility = View.GONE
                } else {
                    // keyboard is closed
                    layoutBotaoSalvar!!.visibility = View.VISIBLE
                }
            }
        })

        return rootview
    }

    /**
     * Runs only when usuario is already loaded, and reloads it from the database so the photo URL
     * matches what TarefaBdVisitantes last stored. An empty foto string shows the default
     * drawable; otherwise Picasso loads the URL with that drawable as placeholder.
     */
    fun atualizaFoto() {
        if (usuario != null) {
            usuario = datasource.buscarUsuario(ClasseApoio(mcontext).idDeLogin())

            if (usuario!!.foto!!.length > 0) {
                Picasso.get().load(usuario!!.foto).placeholder(VerificaDrawable().getDrawable(context, R.drawable.foto_padrao)).into(ivFoto)
            } else {
                ivFoto!!.setImageDrawable(fotopadrao)
            }
        }
    }


    /**
     * Logs the screen to Firebase Analytics, which requires the host to be AtividadePrincipal,
     * then restores the save button state from the current tags after returning from the gallery
     * or elsewhere.
     */
    override fun onResume() {
        super.onResume()

        //// used to set the current screen and another screen name that you want to appear
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        mFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal, "Perfil Dados", "atividadeprincipal")

        //// DETECTAR SE FIZ ALTERACAO
        btnSalvar.isClickable = contagemBotao.size == 3 || contagemBotao.size == 3

        // Clickability and text colour always change together: dark grey when disabled and white
        // when enabled.
        if (!btnSalvar.isClickable) {
            btnSalvar.setTextColor(VerificaColor().getColor(mcontext, R.color.cinzaEscuroMenos))
        } else {
            btnSalvar.setTextColor(VerificaColor().getColor(mcontext, R.color.branco))
        }
    }

    /**
     * Only btnSalvar and ivFoto register this listener, so the else branch is the photo tap.
     */
    override fun onClick(v: View?) {
        if (v === btnSalvar) {
            //// verificar conexa com a internet e alertar em caso de pendencia.
            if (!ConexaoInternet(mcontext).isOnline) {
                // Offline, nothing is sent; only a notice is shown inside the root layout of
                // whichever layout was inflated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutMeuPerfilDados_21) as ConstraintLayout)
                } else {
                    ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootview.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutMeuPerfilDados_16) as ConstraintLayout)
                }
            } else {

                FecharTeclado(activity as Activity)

                // usuario takes the raw field texts, so its senha becomes the mask or the typed
                // password; the value actually sent is strSenha below.
                usuario!!.nome = etNome!!.text.toString()
                usuario!!.emaillogin = etEmail!!.text.toString()
                usuario!!.senha = etSenha!!.text.toString()
                usuario!!.empresa = etEmpresa!!.text.toString()
                usuario!!.cargo = etCargo!!.text.toString()
                usuario!!.cidade = etCidade!!.text.toString()
                usuario!!.pais = etPais!!.text.toString()
                usuario!!.telefone = etTelefone!!.text.toString()
                usuario!!.site = etSite!!.text.toString()
                usuario!!.infosadicionais = etInfosAdicionais!!.text.toString()

                /// ENVIA OS INTERESSES DESSE VISITANTE PARA O SERVIDOR
                val strIdsInterPHP = ArrayList<String>()
                // Interest ids are joined with "|", so ids 3 and 7 become "3|7".
                for (interesses in usuario!!.listaInteresses) {
                    strIdsInterPHP.add(java.lang.String.valueOf(interesses.id))
                }

                val datUsuario = DataMeuPerfil()
                datUsuario.user = usuario
                datUsuario.strIdsInterPHP = strIdsInterPHP.joinToString("|")
                datUsuario.urlFotoPerfil = urlFotoPerfil
                datUsuario.arBitmapFoto = byteArrayFoto

                if (usuario!!.tipologin == "FB") {
                    datUsuario.strSenha = ""
                } else {
                    // A text containing six asterisks is taken as the untouched mask and sent as
                    // "", so the server keeps the old password; the length rule of 6 to 15 ensures
                    // a valid mask always has six.
                    datUsuario.strSenha = if (etSenha!!.text.contains("******")) "" else etSenha!!.text.toString()
                }
                // The task holds the context and this fragment through weak references, and runs
                // on the thread-pool executor rather than the serial one.
                datUsuario.datasorce = datasource

                //// 1. lancar a tarefa em segundo plano
                TarefaBdVisitantes(mcontext, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, datUsuario)
            }
        } else {
            //// clicar na foto e alterar
            if (usuario!!.tipologin!!.length == 0) {
                // A password user who still has the default photo goes straight to the gallery
                // without the options dialog. The singleton flag is set before leaving the app and
                // is reset by ResetBackgroundFlag in onActivityResult.
                val bitmap = (ivFoto!!.drawable as BitmapDrawable).bitmap
                val bitmapCompare = (fotopadrao as BitmapDrawable).bitmap

                if (bitmap.sameAs(bitmapCompare)) {
                    MeuSingleton.getInstance().appFoiParaBackground = true
                    val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(photoPickerIntent, 1234)
                    return
                }
            }

            //// MOSTRAR OS ITENS PARA ESCOLHER
            val alertBuilderActionChoice = AlertDialog.Builder(mcontext)
            // Everyone else gets the options dialog: pick from album, remove photo and, for
            // tipologin "FB", an entry that only closes the dialog.
            val m_viewActionChoice = View.inflate(mcontext, R.layout.alertacustomizado_abriralbum, null)
            alertBuilderActionChoice.setView(m_viewActionChoice)

            //// ESCONDER A OPCAO DE LIMPAR SE A FOTO FOR PADRAO
            val bitmap = (ivFoto!!.drawable as BitmapDrawable).bitmap
            // Both drawables must be BitmapDrawable for this comparison; the remove option is
            // offered only when the shown image differs from the default.
            val bitmapCompare = (fotopadrao as BitmapDrawable).bitmap
            val layoutRemoverFoto = m_viewActionChoice.findViewById<View>(R.id.layoutRemoverFoto) as LinearLayout
            layoutRemoverFoto.visibility = if (bitmap.sameAs(bitmapCompare)) View.GONE else View.VISIBLE

            val layoutFB = m_viewActionChoice.findViewById<LinearLayout>(R.id.layoutFB)
            layoutFB.visibility = if (usuario!!.tipologin == "FB") View.VISIBLE else View.GONE
            m_viewActionChoice.findViewById<LinearLayout>(R.id.layoutFB).setOnClickListener {
                alertDialogDetalhes!!.cancel()
            }
            m_viewActionChoice.findViewById<LinearLayout>(R.id.layoutAlbum).setOnClickListener {
                MeuSingleton.getInstance().appFoiParaBackground = true
                val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(photoPickerIntent, 1234)
                alertDialogDetalhes!!.cancel()
            }
            // Removal is local until save: the marker "removeu_foto" is later sent as urlfoto, and
            // byteArrayFoto is cleared so no earlier pick is uploaded.
            m_viewActionChoice.findViewById<LinearLayout>(R.id.layoutRemoverFoto).setOnClickListener {
                urlFotoPerfil = "removeu_foto"
                byteArrayFoto = null
                Picasso.get().load(R.drawable.foto_padrao).into(ivFoto)
                alertDialogDetalhes!!.cancel()
            }

            alertDialogDetalhes = alertBuilderActionChoice.create()
            alertDialogDetalhes!!.show()
        }
    }

    /**
     * On pre-KitKat layouts each focus change first resets the underline to grey and hides the
     * error TextView, then turns it blue on focus or red on an invalid blur. On KitKat and above
     * only the TextInputLayout error is set on blur; the watchers clear it on the next edit.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v === etNome) {
            val background = etNome!!.background

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
                rootview.findViewById<TextView>(R.id.tverronome).visibility = View.GONE
            }

            // On KitKat and above the first test is always false and the second needs a blur, so
            // gaining focus does nothing there.
            if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                background!!.setColorFilter(azulpadrao!!, PorterDuff.Mode.SRC_ATOP)
            } else if (!hasFocus && etNome!!.text.toString().replace(" ", "").length == 0) {
                val strAlerta = resources.getString(R.string.Campoobrigatório)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_nome).isErrorEnabled = true
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_nome).error = strAlerta
                } else {
                    background!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
                    rootview.findViewById<TextView>(R.id.tverronome).visibility = View.VISIBLE
                    rootview.findViewById<TextView>(R.id.tverronome).text = strAlerta
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                etNome!!.background = background
            }
        } else if (v === etEmail) {
            val background = etEmail!!.background

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
                rootview.findViewById<TextView>(R.id.tverroemail).visibility = View.GONE
            }

            if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                background!!.setColorFilter(azulpadrao!!, PorterDuff.Mode.SRC_ATOP)
            } else if (!hasFocus && etEmail!!.text.toString().replace(" ", "").length == 0 || !hasFocus && !ClasseApoio(null).isValidEmail(etEmail!!.text.toString())) {
                val strAlerta = resources.getString(R.string.Emailinválido)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_email).isErrorEnabled = true
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_email).error = strAlerta
                } else {
                    background!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
                    rootview.findViewById<TextView>(R.id.tverroemail).text = strAlerta
                    rootview.findViewById<TextView>(R.id.tverroemail).visibility = View.VISIBLE
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                etEmail!!.background = background
            }
        } else if (v === etSenha) {
            val background = etSenha!!.background

            // Unlike name and email, the password's grey reset and error hiding on old devices
            // happen only on blur.
            if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                background!!.setColorFilter(azulpadrao!!, PorterDuff.Mode.SRC_ATOP)
            } else if (!hasFocus) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    background!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
                    rootview.findViewById<TextView>(R.id.tverrosenha).visibility = View.GONE
                }

                val senha = etSenha!!.text.toString().replace(" ", "")
                // Spaces are removed before counting, so "abc 12" counts 5 and fails, while an
                // eight-star mask counts 8 and passes.
                if (senha.length == 0 || senha.length < 6 || senha.length > 15) {
                    val strAlerta = resources.getString(R.string.Asenhadeveconterde6a15caracteres_)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        rootview.findViewById<TextInputLayout>(R.id.input_layout_senha).isErrorEnabled = true
                        rootview.findViewById<TextInputLayout>(R.id.input_layout_senha).error = strAlerta
                    } else {
                        background!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
                        rootview.findViewById<TextView>(R.id.tverrosenha).text = strAlerta
                        rootview.findViewById<TextView>(R.id.tverrosenha).visibility = View.VISIBLE
                    }
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                etSenha!!.background = background
            }
        } else {
            // The remaining fields get only the tint on old devices and no validation; the loop
            // stops at the first reference match.
            for (editText in listEditTexts) {
                if (editText === v) {
                    val backgroundPlus = editText.background
                    if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        backgroundPlus!!.setColorFilter(azulpadrao!!, PorterDuff.Mode.SRC_ATOP)
                        editText!!.background = backgroundPlus
                    } else if (!hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        backgroundPlus!!.setColorFilter(cinzamedio!!, PorterDuff.Mode.SRC_ATOP)
                        editText!!.background = backgroundPlus
                    }
                    break
                }
            }
        }

        // Focus changes do not touch the tags; this only repaints the button from the current
        // count.
        btnSalvar.isClickable = contagemBotao.size == 3 || contagemBotao.size == 3

        if (!btnSalvar.isClickable) {
            btnSalvar.setTextColor(VerificaColor().getColor(mcontext, R.color.cinzaEscuroMenos))
        } else {
            btnSalvar.setTextColor(VerificaColor().getColor(mcontext, R.color.branco))
        }
    }

    /**
     * One watcher per field, which compares its own view by reference to choose the handling. The
     * two password-free users keep tag3 because their hidden field never changes.
     */
    private inner class GenericTextWatcher(private val view: View) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (view === etInfosAdicionais) {
                // The counter shows the remaining characters, which matches the 400-character
                // length filter on the field: 150 typed shows "250".
                tvContagemCaracteres.text = calcularTamanhoInformacoesAdicionais(s.toString().length)
            }
        }

        override fun afterTextChanged(editable: Editable) {
            // Each edit clears the field's TextInputLayout error, then adds or removes the tag so
            // that the tag is present exactly while the check passes.
            if (view === etNome) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_nome).isErrorEnabled = false
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_nome).error = null
                }
                val nome = etNome!!.text.toString().replace(" ", "")
                // tag1 requires at least one non-space character.
                if (!contagemBotao.contains("tag1") && nome.length > 0) {
                    contagemBotao.add("tag1")
                } else if (contagemBotao.contains("tag1") && nome.length == 0) {
                    contagemBotao.removeAt(contagemBotao.indexOf("tag1"))
                }
            } else if (view === etEmail) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_email).isErrorEnabled = false
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_email).error = null
                }
                val email = etEmail!!.text.toString().replace(" ", "")
                // tag2 requires a non-empty text that ClasseApoio.isValidEmail accepts once spaces
                // are removed.
                if (!contagemBotao.contains("tag2") && email.length > 0 && ClasseApoio(null).isValidEmail(email)) {
                    contagemBotao.add("tag2")
                } else if (contagemBotao.contains("tag2") && (email.length == 0 || !ClasseApoio(null).isValidEmail(email))) {
                    contagemBotao.removeAt(contagemBotao.indexOf("tag2"))
                }
            } else if (view === etSenha) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_senha).isErrorEnabled = false
                    rootview.findViewById<TextInputLayout>(R.id.input_layout_senha).error = null
                }
                val senha = etSenha!!.text.toString().replace(" ", "")
                // tag3 requires 6 to 15 characters once spaces are removed, the same range
                // onFocusChange reports.
                if (!contagemBotao.contains("tag3") && senha.length >= 6 && senha.length <= 15) {
                    contagemBotao.add("tag3")
                } else if (contagemBotao.contains("tag3") && (senha.length < 6 || senha.length > 15)) {
                    contagemBotao.removeAt(contagemBotao.indexOf("tag3"))
                }
            }

            //// DETECTAR SE FIZ ALTERACAO
            btnSalvar.isClickable = contagemBotao.size == 3 || contagemBotao.size == 3

            // Same repaint as in onResume and onFocusChange, run after every edit of a watched
            // field.
            if (!btnSalvar.isClickable) {
                btnSalvar.setTextColor(VerificaColor().getColor(mcontext, R.color.cinzaEscuroMenos))
            } else {
                btnSalvar.setTextColor(VerificaColor().getColor(mcontext, R.color.branco))
            }
        }
    }

    private fun calcularTamanhoInformacoesAdicionais(nCaracteres: Int): String {
        // Returns the remaining count as text and can go below zero only if text bypasses the
        // 400-character filter.
        return Integer.toString(400 - nCaracteres)
    }

    /**
     * Handles only request 1234 from the gallery pick. A cancelled pick or a null intent skips the
     * photo work, yet still schedules the flag reset.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val selectedImageURI = data.data as Uri

                try {

                    // The photo is reduced to 100×100 in three steps: a sampled decode, a centre
                    // crop and then a rotation fix.
                    val targetW = 100
                    val targetH = 100

                    // decodeStream returns null on an IOException; createScaledBitmap then throws
                    // on its !!, and the catch below keeps the previous photo.
                    val mBitmap = ScalingUtilities.decodeStream(mcontext, selectedImageURI, targetW, targetH, ScalingUtilities.ScalingLogic.CROP)
                    val bitmapScalead = ScalingUtilities.createScaledBitmap(mBitmap, targetW, targetH, ScalingUtilities.ScalingLogic.CROP)
                    // The sampled original is recycled once it has been drawn into the 100×100
                    // copy.
                    mBitmap?.recycle()

                    //// ajusta a rotacao
                    val bitmapRotacao = ClasseApoio(mcontext).rotateBitmap(bitmapScalead, selectedImageURI)
                    val stream = ByteArrayOutputStream()
                    bitmapRotacao.compress(Bitmap.CompressFormat.JPEG, 90, stream)

                    // The rotated bitmap is recycled after compression, and the view shows a
                    // bitmap decoded back from the JPEG bytes, so the preview matches what gets
                    // uploaded.
                    bitmapRotacao.recycle()
                    byteArrayFoto = stream.toByteArray()
                    val byteArray = byteArrayFoto
                    val bitmapCarregado = BitmapFactory.decodeByteArray(byteArray, 0, byteArray!!.size)

                    //// mandar para o servidor
                    urlFotoPerfil = ""
                    // urlFotoPerfil is set to "" just before this, so TarefaBdVisitantes omits
                    // urlfoto and the server gets the bytes instead.
                    ivFoto.setImageBitmap(bitmapCarregado)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Handler() binds to the main looper of this callback; ResetBackgroundFlag runs 5000
            // ms later whether or not a photo was chosen.
            val handler = Handler()
            // Define the code block to be executed
            val runnableCode = ResetBackgroundFlag
            // Start the initial runnable task by posting through the handler
            handler.postDelayed(runnableCode, 5000)
        }
    }

    /**
     * Memory-bounded image scaling: decodeStream samples down while decoding, and
     * createScaledBitmap draws the exact crop or fit into the target size.
     */
    object ScalingUtilities {

        internal enum class ScalingLogic {
            CROP,
            FIT
        }

        /**
         * Decodes the content URI at a reduced sample size. A null uri throws at !! instead of
         * returning null; only IOException is caught.
         */
        internal fun decodeStream(context: Context, uri: Uri?, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Bitmap? {
            var inputStream: InputStream? = null
            try {
                val options: BitmapFactory.Options

                inputStream = context.contentResolver.openInputStream(uri!!)
                options = BitmapFactory.Options()
                // The first pass reads only the dimensions into outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true

                BitmapFactory.decodeStream(inputStream, null, options)
                options.inJustDecodeBounds = false
                // BitmapFactory rounds inSampleSize down to a power of two and treats values of 1
                // or less as 1. A 4000×3000 source with CROP gives 30, decoded with 16, about
                // 250×187.
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic)

                inputStream?.close()

                // A fresh stream is opened because the bounds pass consumed the first one.
                return BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri), null, options)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Draws the chosen source window into a new ARGB_8888 bitmap of the destination size, with
         * bitmap filtering for smoother downscaling.
         */
        internal fun createScaledBitmap(unscaledBitmap: Bitmap?, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Bitmap {
            val srcRect = calculateSrcRect(unscaledBitmap!!.width, unscaledBitmap.height, dstWidth, dstHeight, scalingLogic)
            val dstRect = calculateDstRect(unscaledBitmap.width, unscaledBitmap.height, dstWidth, dstHeight, scalingLogic)
            val scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(scaledBitmap)
            canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, Paint(Paint.FILTER_BITMAP_FLAG))

            return scaledBitmap
        }

        /**
         * CROP divides along the side that ends up covering the target, so the sampled image still
         * fills it after cropping; FIT divides along the limiting side. For 4000×3000 into
         * 100×100, CROP gives 30 and FIT gives 40. Integer division gives 0 for sources smaller
         * than the target.
         */
        private fun calculateSampleSize(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Int {
            if (scalingLogic == ScalingLogic.FIT) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    srcWidth / dstWidth
                } else {
                    srcHeight / dstHeight
                }
            } else {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    srcHeight / dstHeight
                } else {
                    srcWidth / dstWidth
                }
            }
        }

        private fun calculateSrcRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Rect {
            if (scalingLogic == ScalingLogic.CROP) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    // A wider source keeps its full height and takes a centred width of the target
                    // aspect: 250×187 into a square gives width 187, left (250−187)/2=31,
                    // Rect(31,0,218,187).
                    val srcRectWidth = (srcHeight.toFloat() * dstAspect).toInt()
                    val srcRectLeft = (srcWidth - srcRectWidth) / 2
                    Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight)
                } else {
                    // A taller or equal-aspect source keeps its full width and takes a centred
                    // height of the target aspect.
                    val srcRectHeight = (srcWidth.toFloat() / dstAspect).toInt()
                    val scrRectTop = (srcHeight - srcRectHeight) / 2
                    Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight)
                }
            } else {
                return Rect(0, 0, srcWidth, srcHeight)
            }
        }

        /**
         * FIT keeps the source aspect inside the target box, so 250×187 into 100×100 gives
         * Rect(0,0,100,74); CROP always fills the whole target.
         */
        private fun calculateDstRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Rect {
            if (scalingLogic == ScalingLogic.FIT) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    Rect(0, 0, dstWidth, (dstWidth.toFloat() / srcAspect).toInt())
                } else {
                    Rect(0, 0, (dstHeight.toFloat() * srcAspect).toInt(), dstHeight)
                }
            } else {
                return Rect(0, 0, dstWidth, dstHeight)
            }
        }
    }

    /**
     * Saves the profile off the main thread: onPreExecute shows a non-cancelable dialog,
     * doInBackground posts the form with the photo bytes, and onPostExecute either shows an error
     * notice or applies the JSON reply to the database and the activity. The context and fragment
     * are held through weak references.
     */
    class TarefaBdVisitantes(context: Context, fragment: Fragment) : AsyncTask<DataMeuPerfil, Void, String>() {
        private val contextRef = WeakReference(context)
        private val fragmentN = WeakReference(fragment)
        private var strSenha: String? = null
        private var strIdsInterPHP: String? = null
        private var urlFotoPerfil: String? = null
        private var byteArrayFoto: ByteArray? = null
        private var usuario: Usuario? = null
        private var datasorce: DBAdapter? = null
        private var mDialog: AlertDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()

            // Both the fragment's activity and the context must still be reachable here, or the !!
            // dereferences throw before the dialog appears.
            val activity = contextRef.get()
            mDialog = SpotsDialog.Builder()
                    .setContext(fragmentN.get()!!.getActivity())
                    .setMessage(activity!!.getResources().getString(R.string.Enviando___))
                    .setCancelable(false).build()
            mDialog!!.show()
        }

        /**
         * The inputs are copied into fields because onPostExecute also needs strSenha, usuario and
         * datasorce.
         */
        override fun doInBackground(vararg paramsreq: DataMeuPerfil): String {
            val d = paramsreq[0]
            usuario = d.user
            strIdsInterPHP = d.strIdsInterPHP
            urlFotoPerfil = d.urlFotoPerfil
            byteArrayFoto = d.arBitmapFoto
            strSenha = d.strSenha
            datasorce = d.datasorce

            val tabela = "abitrigo2019_visitantes"
            val tabela_relacao = "abitrigo2019_rel_vis_inter"
            val tabela_interesses = "abitrigo2019_interesses"
            val pastaapp = "abitrigo2019"

            val params = LinkedHashMap<String, String>()
            params["tabela"] = tabela
            params["tabela_relacao"] = tabela_relacao
            params["tabela_interesses"] = tabela_interesses
            params["pastaapp"] = pastaapp
            params["condicao"] = "atualizaUsuarioDados"
            // Every one of these user fields must be non-null, or the !! throws on the background
            // thread. The nome value is trimmed; the other values are sent as typed.
            params["user_id"] = usuario!!.id.toString()
            params["tipologin"] = usuario!!.tipologin!!
            params["emaillogin"] = usuario!!.emaillogin!!
            params["senha"] = strSenha!!
            params["empresaAndroid"] = usuario!!.empresa!!
            params["cargoAndroid"] = usuario!!.cargo!!
            params["nomeAndroid"] = usuario!!.nome!!.trim()
            params["telefoneAndroid"] = usuario!!.telefone!!
            params["site"] = usuario!!.site!!
            params["empresaAndroid"] = usuario!!.empresa!!
            params["cidadeAndroid"] = usuario!!.cidade!!
            params["paisAndroid"] = usuario!!.pais!!
            params["infosadicionaisAndroid"] = usuario!!.infosadicionais!!
            params["strInteressesAndroid"] = strIdsInterPHP!!

            // Only a non-empty value is sent, so "removeu_foto" reaches the server, while null
            // (unchanged photo) and "" (new bytes) do not.
            if (urlFotoPerfil != null) {
                if (urlFotoPerfil!!.length > 0) {
                    params["urlfoto"] = urlFotoPerfil.toString()
                }
            }

            // The returned body is either one of the sentinel strings handled in onPostExecute or
            // a JSON array describing the saved user.
            return ConexaoServidor.executaHttpPostParametrosImagemStrings("https://www.servidor-eventos.example/app/config/visitantes2018v2.php", params, byteArrayFoto, contextRef.get()!!)
        }

        /**
         * Returns early if the context was collected. Both sentinel branches dismiss the dialog
         * and post their notice in the fragment's root layout, so the fragment must also still
         * exist.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val context = contextRef.get() ?: return

            if (result != null) {
                when (result) {
                    "Você não está conectado à internet" -> {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            ConexaoInternet(context).mostrarAvisoSemInternet((fragmentN.get() as UsuarioMeuPerfilDados?)!!.rootview!!.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutMeuPerfilDados_21) as ConstraintLayout)
                        } else {
                            ConexaoInternet(context).mostrarAvisoSemInternet((fragmentN.get() as UsuarioMeuPerfilDados?)!!.rootview!!.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutMeuPerfilDados_16) as ConstraintLayout)
                        }
                        return
                    }
                    "erro" -> {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            ClasseApoio(context).mostrarAvisoBarraSuperior((fragmentN.get() as UsuarioMeuPerfilDados?)!!.rootview!!.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutMeuPerfilDados_21) as ConstraintLayout, fragmentN.get()!!.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                        } else {
                            ClasseApoio(context).mostrarAvisoBarraSuperior((fragmentN.get() as UsuarioMeuPerfilDados?)!!.rootview!!.findViewById<View>(br.com.bratevan.abitrigo2019.R.id.layoutMeuPerfilDados_16) as ConstraintLayout, fragmentN.get()!!.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                        }
                        return
                    }
                }
            }

            /*
             * Funcionou a ultima tarefa, tudo certo
             * */
            try {
                //// Gerenciar os dados retornados
                val jsonArray = JSONArray(result)
                // Only the first object of the array is used; a null or non-JSON result throws and
                // ends in the catch below.
                val jsonObject = jsonArray.getJSONObject(0)

                if (jsonObject != null) {

                    //// SALVA AS STRINGS DE INTERESSES DO SERVIDOR
                    val arJsonInteresses = JSONArray(jsonObject.getString("interesses"))
                    // The interesses value is itself a JSON array encoded as a string. Its ids are
                    // matched against ClasseApoio.listarInteresses, unknown ids are dropped and
                    // the rest are joined with "|": ["3","9","7"] with 9 unknown gives "3|7".
                    val listInterAux = ArrayList<Interesses>()
                    var ii = 0
                    val tt = arJsonInteresses.length()
                    while (ii < tt) {
                        val idinteressetemp = arJsonInteresses.getString(ii)
                        for (interesses in ClasseApoio(null).listarInteresses()) {
                            if (interesses.id == idinteressetemp) {
                                listInterAux.add(interesses)
                                break
                            }
                        }
                        ii++
                    }

                    var idsInteresses = ""
                    for (interesses in listInterAux) {
                        if (idsInteresses.length == 0) {
                            idsInteresses += "" + interesses.id
                        } else {
                            idsInteresses += "|" + interesses.id
                        }
                    }

                    // The database keeps only the password length. An empty strSenha means the
                    // mask was left untouched, and usuario.senha then holds that mask, so an
                    // eight-star mask stores "8"; a new password "abc12345" also stores "8".
                    val senhaAUx = if (strSenha!!.length == 0) usuario!!.senha!!.length.toString() else "" + strSenha!!.length

                    // The array is positional, so its entry order must stay as it is; apart from
                    // the password length and the interest ids, every value comes from the server
                    // reply.
                    val dadosModificados = arrayOf(jsonObject.getString("nome"), //// NOME DE USUARIO
                            jsonObject.getString("emaillogin"), //// EMAIL
                            if (usuario!!.tipologin!!.length > 0) "0" else senhaAUx, //// SENHA
                            jsonObject.getString("foto"), //// URLFOTOS
                            jsonObject.getString("tipologin"), //// TIPOLOGIN
                            jsonObject.getString("id"), //// IDUSER
                            jsonObject.getString("empresa"), //// EMPRESA
                            jsonObject.getString("cargo"), //// CARGO
                            jsonObject.getString("site"), //// SITE
                            jsonObject.getString("telefone"), //// TELEFONE
                            jsonObject.getString("cidade"), //// CIDADE
                            jsonObject.getString("pais"), //// PAIS
                            jsonObject.getString("infosadicionais"), //// INFOSADICIONAIS
                            idsInteresses) //// IDINTERESSES)

                    //// INSERIR AS MODIFICACOES NO BANCO DE DADOS
                    datasorce!!.atualizarUsuario(dadosModificados)

                    /*
                    * CHAMA OS METODOS DE ATUALIZAR A FOTO E NOME NA PAGINA MEU PERFIL E GALERIA
                    * */
                    val usuarioEnviado = Usuario()
                    // Only the name and photo are passed on, and the context must be an
                    // AtividadePrincipal for this cast.
                    usuarioEnviado.nome = jsonObject.getString("nome")
                    usuarioEnviado.foto = jsonObject.getString("foto")
                    (context as AtividadePrincipal).setarInfosDeUsuario(usuarioEnviado)

                    // The dialog is dismissed only after the database and the activity have been
                    // updated, so the user cannot interact with the screen before then.
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                    }

                    val mostrarmPontosadicionais = context.getResources().getString(R.string.Perfil_atualizado)
                    Toast.makeText(context, mostrarmPontosadicionais, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Any parse or update failure only dismisses the dialog; no message is shown and
                // the local data stays as it was.
                if (mDialog != null) {
                    mDialog!!.dismiss()
                }
            }


        }
    }
}
