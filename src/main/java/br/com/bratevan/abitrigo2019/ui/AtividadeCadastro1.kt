/*
 * First signup step: collects the profile fields and an optional photo, validates them, and hands
 * everything to AtividadeCadastro2 as Intent extras, with the Usuario serialized to JSON by
 * Jackson. usuario.tipologin sets the rules: empty means e-mail signup, which needs a password,
 * while "FB" means the data came in the "usuario" extra and the password field is hidden. Tapping
 * the photo either opens the gallery at once or shows a popup with album, remove and Facebook
 * choices. A gallery pick comes back through onActivityResult as 100x100 JPEG bytes in
 * arBitmapFoto, and urlFotoPerfil tells the next step where the photo came from.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream

/**
 * Cadastro etapa 1: dados do usuario (nome, e-mail, senha, empresa, cargo, telefone, site, cidade,
 * pais) e a foto. Vindo do login pelo Facebook, chega com o extra "usuario" ja preenchido.
 * Segue para a AtividadeCadastro2 com os extras "usuario", "urlFotoPerfil" e "arBitmapFoto".
 */
class AtividadeCadastro1 : Activity(), View.OnClickListener {

    /**
     * Kept in a field so the popup's click listeners can cancel it.
     */
    internal var alertDialogDetalhes: AlertDialog? = null
    internal var ivFoto: ImageView? = null
    internal var usuario: Usuario? = null
    /**
     * Null until set; it holds the Facebook photo URL, "" after a gallery pick, or "removeu_foto"
     * after removal, and is sent on only when non-null.
     */
    internal var urlFotoPerfil: String? = null
    internal var layoutmaster: ConstraintLayout? = null
    /**
     * JPEG bytes of the gallery photo; cleared when the photo is removed.
     */
    private var arBitmapFoto: ByteArray? = null
    private var context: Context? = null
    private var btnProximaEtapa: Button? = null
    /**
     * Compared bitmap to bitmap with ivFoto's drawable to tell whether the default picture is
     * still showing.
     */
    private var fotopadrao: Drawable? = null
    /**
     * Request code for the gallery, 0; onActivityResult matches on it.
     */
    private var resultgallery: Int = 0

    private var etNome: EditText? = null
    private var etEmail: EditText? = null
    private var etSenha: EditText? = null
    private var etEmpresa: EditText? = null
    private var etCargo: EditText? = null
    private var etTelefone: EditText? = null
    private var etSite: EditText? = null
    private var etCidade: EditText? = null
    private var etPais: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this
        // onClick casts this to BitmapDrawable, so the resource has to decode to one.
        fotopadrao = VerificaDrawable().getDrawable(context, R.drawable.foto_padrao)
        setContentView(R.layout.atividade_cadastro1)

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        mFirebaseAnalytics.setCurrentScreen(this, "Cadastro etapa 1", null)

        title = context!!.getString(R.string.Criarconta)

        layoutmaster = findViewById(R.id.layoutCadastro1)

        ivFoto = findViewById<ShapedImageView>(R.id.ivFoto1)
        ivFoto!!.setOnClickListener(this)

        etNome = findViewById(R.id.etNome1)
        etEmail = findViewById(R.id.etEmail1)
        etSenha = findViewById(R.id.etSenha1)
        etEmpresa = findViewById(R.id.etEmpresa1)
        etCargo = findViewById(R.id.etCargo1)
        etTelefone = findViewById(R.id.etTelefone1)
        etSite = findViewById(R.id.etSite1)
        etCidade = findViewById(R.id.etCidade1)
        etPais = findViewById(R.id.etPais1)

        btnProximaEtapa = findViewById(R.id.btnProximo1)
        btnProximaEtapa!!.setOnClickListener(this)

        // Cadastro por e-mail: tipologin vazio. Vindo do Facebook (extra "usuario" com nome,
        // emaillogin, foto e idFB), o tipologin e "FB" e a senha nao e pedida.
        usuario = Usuario()
        // Defaults for e-mail signup, replaced below when a Facebook user arrives.
        usuario!!.tipologin = ""
        usuario!!.idFB = ""

        if (intent.hasExtra("usuario")) {
            val mapper = ObjectMapper()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // Replaces the default Usuario entirely; fields the class lacks are ignored instead of
            // failing the parse.
            usuario = mapper.readValue(intent.getStringExtra("usuario"), Usuario::class.java)
            usuario!!.tipologin = "FB"

            etNome!!.setText(usuario!!.nome)
            etEmail!!.setText(usuario!!.emaillogin)
            // Facebook users enter no password here, and validation skips it for them.
            etSenha!!.visibility = View.GONE

            // A foto do Facebook vai adiante como urlFotoPerfil
            if (!usuario!!.foto.isNullOrEmpty()) {
                urlFotoPerfil = usuario!!.foto
                // The placeholder shows the default photo until Picasso finishes loading.
                Picasso.get().load(urlFotoPerfil)
                        .placeholder(VerificaDrawable().getDrawable(context, R.drawable.foto_padrao))
                        .into(ivFoto)
            }
        }
    }

    override fun onClick(v: View) {
        // Only the button and ivFoto get this listener, so any other view is the photo tap.
        if (v === btnProximaEtapa) {

            val nome = etNome!!.text.toString()
            // Spaces are removed from the e-mail and password, so "abc 123" counts as six
            // characters; the name keeps its spaces and is only checked for being blank.
            val email = etEmail!!.text.toString().replace(" ", "")
            val senha = etSenha!!.text.toString().replace(" ", "")

            // Campos obrigatorios: nome, e-mail valido e, no cadastro por e-mail, a senha de 6 a 15
            // caracteres.
            if (nome.replace(" ", "").isEmpty() || email.isEmpty() || (usuario!!.tipologin!!.isEmpty() && senha.isEmpty())) {
                // Checks run in order and only the first failure is shown: required fields, then
                // e-mail format, then a password length of 6 to 15 for e-mail signup; a
                // 5-character password fails the last check.
                AlertDialogSimples(this, resources.getString(R.string.Atencao), resources.getString(R.string.Preenchatodososcampos))
            } else if (!ClasseApoio(null).isValidEmail(email)) {
                AlertDialogSimples(this, resources.getString(R.string.Atencao), resources.getString(R.string.Email_inválido_))
            } else if (usuario!!.tipologin!!.isEmpty() && (senha.length < 6 || senha.length > 15)) {
                AlertDialogSimples(this, resources.getString(R.string.Atencao), resources.getString(R.string.Asenhadeveconterde6a15caracteres_))
            } else {

                FecharTeclado(this)

                usuario!!.nome = nome
                usuario!!.emaillogin = email
                // A Facebook user's password is always sent empty.
                usuario!!.senha = if (usuario!!.tipologin!!.isEmpty()) senha else ""
                usuario!!.empresa = etEmpresa!!.text.toString()
                usuario!!.cargo = etCargo!!.text.toString()
                usuario!!.telefone = etTelefone!!.text.toString()
                usuario!!.site = etSite!!.text.toString()
                usuario!!.cidade = etCidade!!.text.toString()
                usuario!!.pais = etPais!!.text.toString()
                usuario!!.infosadicionais = ""
                // idFB may be null after the Facebook extra is deserialized; it is sent on as an
                // empty string.
                if (usuario!!.idFB == null) {
                    usuario!!.idFB = ""
                }

                val intent = Intent(this, AtividadeCadastro2::class.java)

                val mapper = ObjectMapper()
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

                intent.putExtra("usuario", mapper.writeValueAsString(usuario))
                // Photo extras are optional; the next step gets neither when no photo was picked
                // or loaded.
                if (arBitmapFoto != null) {
                    intent.putExtra("arBitmapFoto", arBitmapFoto)
                }
                if (urlFotoPerfil != null) {
                    intent.putExtra("urlFotoPerfil", urlFotoPerfil)
                }
                startActivity(intent)
            }
        } else {

            // Sem login pelo Facebook e com a foto padrao, abre direto a galeria.
            if (usuario!!.tipologin!!.isEmpty() &&
                    (ivFoto!!.drawable as BitmapDrawable).bitmap
                            .sameAs((fotopadrao as BitmapDrawable).bitmap)) {
                // An e-mail user still showing the default picture goes straight to the gallery;
                // the flag is set before the app is left for it.
                MeuSingleton.getInstance().appFoiParaBackground = true
                val i = Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(i, resultgallery)
            } else {
                // Otherwise a popup offers the album, remove and Facebook-photo options.
                val claDetalhes = AlertDialog.Builder(this)
                val viewPopup = View.inflate(context, R.layout.alertacustomizado_abriralbum, null)

                claDetalhes.setView(viewPopup)

                // Remove shows only when a non-default picture is on screen.
                viewPopup.findViewById<LinearLayout>(R.id.layoutRemoverFoto).visibility =
                        if ((ivFoto!!.drawable as BitmapDrawable).bitmap.sameAs((fotopadrao as BitmapDrawable).bitmap))
                            View.GONE
                        else
                            View.VISIBLE

                // The Facebook option shows only for Facebook users whose picture is the default,
                // for example after removing it; it reads the remove option's visibility set just
                // above, so that order matters.
                viewPopup.findViewById<LinearLayout>(R.id.layoutFB).visibility =
                        if (usuario!!.tipologin.equals("FB") && viewPopup.findViewById<LinearLayout>(R.id.layoutRemoverFoto).visibility == View.GONE)
                            View.VISIBLE
                        else
                            View.GONE

                viewPopup.findViewById<LinearLayout>(R.id.layoutFB).setOnClickListener(CliqueFotoListener(this))

                // The same gallery request as the direct path, after which the popup closes.
                viewPopup.findViewById<LinearLayout>(R.id.layoutAlbum).setOnClickListener {
                    MeuSingleton.getInstance().appFoiParaBackground = true
                    val i = Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(i, resultgallery)
                    alertDialogDetalhes!!.cancel()
                }

                viewPopup.findViewById<LinearLayout>(R.id.layoutRemoverFoto).setOnClickListener {
                    // The marker string tells the next step that the photo was removed; the bytes
                    // are dropped and the default picture is reloaded.
                    urlFotoPerfil = "removeu_foto"
                    arBitmapFoto = null
                    Picasso.get().load(R.drawable.foto_padrao).into(ivFoto)
                    alertDialogDetalhes!!.cancel()
                }

                // Created after the listeners are attached; they read alertDialogDetalhes only
                // when clicked, by which time it is set.
                alertDialogDetalhes = claDetalhes.create()
                alertDialogDetalhes!!.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == resultgallery) {

            // A cancelled or empty pick changes nothing, but the delayed post below still runs.
            if (data != null && resultCode == RESULT_OK) {

                val targetUri = data.data

                try {
                    // Mesmo tratamento da AtividadeCadastro2: recorte 100x100, rotacao e JPEG.
                    val foto = AtividadeCadastro2.ScalingUtilities.decodeStream(this, targetUri, 100, 100,
                            AtividadeCadastro2.ScalingUtilities.ScalingLogic.CROP)
                    // The picked image is decoded and cropped to 100x100, and the decoded original
                    // is recycled once the scaled copy exists.
                    val foto_s = AtividadeCadastro2.ScalingUtilities.createScaledBitmap(foto, 100, 100,
                            AtividadeCadastro2.ScalingUtilities.ScalingLogic.CROP)
                    foto?.recycle()

                    // Orientation is corrected by ClasseApoio.rotateBitmap using the picked
                    // image's URI.
                    val newBitmap = ClasseApoio(this).rotateBitmap(foto_s, targetUri!!)

                    val stream = ByteArrayOutputStream()
                    // JPEG at quality 90; the bitmap is recycled after compressing, so the preview
                    // below is decoded from the same bytes that will be sent.
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    newBitmap.recycle()

                    this.arBitmapFoto = stream.toByteArray()

                    // URL vazia: a foto vem dos bytes da galeria
                    this.urlFotoPerfil = ""

                    ivFoto!!.setImageBitmap(BitmapFactory.decodeByteArray(arBitmapFoto, 0, arBitmapFoto!!.size))

                } catch (e: Exception) {
                    // A failure before the bytes are stored leaves the previous photo, bytes and
                    // URL unchanged.
                    e.printStackTrace()
                }
            }

            // Posted five seconds after every gallery return, whether a photo was picked or not.
            Handler().postDelayed(ResetBackgroundFlag, 5000)
        }
    }
}
