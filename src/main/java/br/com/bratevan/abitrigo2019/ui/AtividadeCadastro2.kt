/*
 * Second signup screen: it takes a user object passed as JSON from the previous step, plus an
 * optional profile photo given either as a URL or as JPEG bytes. The user can type additional info
 * (up to 400 characters, with a live countdown) and choose, replace or remove the photo. A new
 * photo can come from the gallery (scaled by ScalingUtilities to a 100x100 JPEG) or from the
 * Facebook Graph API. The fields usuario, arBitmapFoto and urlFotoPerfil are shared state that the
 * photo handlers change and that onClick forwards to AtividadeCadastro3.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.hanks.lineheightedittext.LineHeightEditText
import com.squareup.picasso.Picasso
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.ByteArrayOutputStream
import java.io.IOException

class AtividadeCadastro2 : Activity(), View.OnClickListener {

    internal var alertDialogDetalhes: AlertDialog? = null
    internal var ivFoto: ImageView? = null
    internal var usuario: Usuario? = null
    /**
     * JPEG bytes of the current photo. They come from the intent or from a gallery pick, are set
     * to null when the photo is removed, and are forwarded only when non-null.
     */
    private var arBitmapFoto: ByteArray? = null
    /**
     * Photo source marker. It holds a remote URL (from the intent or Facebook), "" after a gallery
     * pick, or "removeu_foto" after removal, and is forwarded whenever non-null.
     */
    internal var urlFotoPerfil: String? = null
    private var context: Context? = null
    private var btnProximaEtapa: Button? = null
    /**
     * Default avatar. Its bitmap is compared with sameAs against the ImageView's bitmap to decide
     * whether a real photo is showing.
     */
    private var fotopadrao: Drawable? = null
    /**
     * Request code, left at 0. It is used both to launch the gallery and to match the result in
     * onActivityResult.
     */
    private var resultgallery: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this
        // Loaded before the layout because the onClick comparisons rely on it. Those comparisons
        // cast it to BitmapDrawable.
        fotopadrao = VerificaDrawable().getDrawable(context, R.drawable.foto_padrao)
        setContentView(R.layout.atividade_cadastro2)

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        mFirebaseAnalytics.setCurrentScreen(this, "Cadastro etapa 2", null)

        title = context!!.getString(R.string.Criarconta)

        ivFoto = findViewById<ShapedImageView>(R.id.ivFoto2)
        ivFoto!!.setOnClickListener(this)

        // Unknown JSON fields are ignored. If this extra is absent, usuario stays null and the
        // later usuario!! calls in onClick throw.
        if (intent.hasExtra("usuario")) {
            val mapper = ObjectMapper()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            this.usuario = mapper.readValue(intent.getStringExtra("usuario"), Usuario::class.java)
        }

        if (intent.hasExtra("urlFotoPerfil")) {
            this.urlFotoPerfil = intent.getStringExtra("urlFotoPerfil")

            // An empty URL means no remote photo, so Picasso is only asked to load a non-empty
            // one.
            if (this.urlFotoPerfil!!.isNotEmpty()) {
                Picasso.get().load(this.urlFotoPerfil)
                        .placeholder(VerificaDrawable().getDrawable(this.context, R.drawable.foto_padrao))
                        .into(this.ivFoto)
            }
        }

        // Incoming bytes are decoded straight into the ImageView; the same array is kept so it can
        // be forwarded unchanged.
        if (intent.hasExtra("arBitmapFoto")) {
            this.arBitmapFoto = intent.getByteArrayExtra("arBitmapFoto")

            val bitmap = BitmapFactory.decodeByteArray(arBitmapFoto, 0, arBitmapFoto!!.size)

            ivFoto!!.setImageBitmap(bitmap)
        }

        btnProximaEtapa = findViewById(R.id.btnProximo)
        btnProximaEtapa!!.setOnClickListener(this)

        val ethobbie = findViewById<View>(R.id.etInfos) as LineHeightEditText
        ethobbie.addTextChangedListener(GenericTextWatcher(findViewById(R.id.etInfos)))
        // This cap of 400 matches the constant in calcularTamanhoInformacoesAdicionais, so the
        // counter reaches 0 exactly at the limit.
        ethobbie.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(400))

        val activityRootView = window.decorView.findViewById<View>(android.R.id.content)
        // Estimates the keyboard height as root height minus the bottom of the visible frame.
        // Anything above 15% of the root counts as open. For example, a root of 2000 with visible
        // bottom 1200 gives 800, which exceeds 300, so the button is hidden.
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            activityRootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = activityRootView.rootView.height

            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > screenHeight * 0.15) {
                // keyboard is opened
                this@AtividadeCadastro2.btnProximaEtapa!!.visibility = View.GONE
            } else {
                // keyboard is closed
                this@AtividadeCadastro2.btnProximaEtapa!!.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Handles two clicks: the next-step button forwards the data, and any other view (only the
     * photo is registered) opens photo selection.
     */
    override fun onClick(v: View) {
        if (v === btnProximaEtapa) {

            val fecharTeclado = FecharTeclado(this)

            // Copies the typed text into usuario before it is serialized, so the next step
            // receives it.
            usuario!!.infosadicionais = (findViewById<View>(R.id.etInfos) as LineHeightEditText).text.toString()

            val intent = Intent(this, AtividadeCadastro3::class.java)

            val mapper = ObjectMapper()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            // Re-serialized under the same "usuario" key that onCreate reads, so the next screen
            // can parse it the same way.
            intent.putExtra("usuario", mapper.writeValueAsString(usuario))
            if (arBitmapFoto != null) {
                intent.putExtra("arBitmapFoto", arBitmapFoto)
            }
            if (urlFotoPerfil != null) {
                intent.putExtra("urlFotoPerfil", urlFotoPerfil)
            }
            startActivity(intent)
        } else {

            // Goes straight to the gallery only when tipologin is empty and the default avatar is
            // still showing; otherwise it shows the options dialog. tipologin must be non-null,
            // and the drawable must be a BitmapDrawable for the casts to succeed.
            if (usuario!!.tipologin!!.isEmpty() &&
                    (ivFoto!!.drawable as BitmapDrawable).bitmap
                            .sameAs((fotopadrao as BitmapDrawable).bitmap)) {
                // Set before leaving for the gallery; onActivityResult clears it 5 seconds after
                // returning.
                MeuSingleton.getInstance().appFoiParaBackground = true
                val i = Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(i, resultgallery)
            } else {
                val claDetalhes = AlertDialog.Builder(this)
                val viewPopup = View.inflate(context, R.layout.alertacustomizado_abriralbum, null)

                claDetalhes.setView(viewPopup)

                // "Remove photo" is offered only when the displayed bitmap differs from the
                // default avatar.
                viewPopup.findViewById<LinearLayout>(R.id.layoutRemoverFoto).visibility =
                        if ((ivFoto!!.drawable as BitmapDrawable).bitmap.sameAs((fotopadrao as BitmapDrawable).bitmap))
                            View.GONE
                        else
                            View.VISIBLE

                // The Facebook option appears only for tipologin "FB" and only when the remove
                // option is hidden, meaning the default avatar is showing.
                viewPopup.findViewById<LinearLayout>(R.id.layoutFB).visibility =
                        if (usuario!!.tipologin.equals("FB") && viewPopup.findViewById<LinearLayout>(R.id.layoutRemoverFoto).visibility == View.GONE)
                            View.VISIBLE
                        else
                            View.GONE

                viewPopup.findViewById<LinearLayout>(R.id.layoutFB).setOnClickListener {

                    // Asks the Graph API for the current user's large picture; the URL is read
                    // from picture.data.url. If the response has no "picture" key, nothing changes
                    // and the dialog stays open.
                    val parameters = Bundle()
                    parameters.putString("fields", "picture.type(large)")
                    GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "me",
                            parameters,
                            HttpMethod.GET,
                            GraphRequest.Callback { response ->
                                if (response != null) {
                                    try {

                                        val data = response.jsonObject
                                        if (data.has("picture")) {
                                            val urlAux = data.getJSONObject("picture").getJSONObject("data").getString("url")
                                            // The URL is stored both in the field (forwarded as
                                            // urlFotoPerfil) and in usuario.foto (forwarded inside
                                            // the JSON).
                                            urlFotoPerfil = urlAux
                                            usuario!!.foto = urlFotoPerfil

                                            Picasso.get().load(usuario!!.foto)
                                                    .error(VerificaDrawable().getDrawable(this@AtividadeCadastro2, R.drawable.foto_padrao))
                                                    .into(ivFoto)

                                            alertDialogDetalhes!!.cancel()
                                        }
                                    } catch (ex: Exception) {
                                        // Any parse failure, including a null jsonObject, is
                                        // reported with the no-internet notice and closes the
                                        // dialog.
                                        ex.printStackTrace()
                                        val conexaoInternet = ConexaoInternet(this@AtividadeCadastro2)
                                        conexaoInternet.mostrarAvisoSemInternet(findViewById<ConstraintLayout>(R.id.layoutCadastro2)!!)

                                        alertDialogDetalhes!!.cancel()
                                    }
                                }
                            }
                    ).executeAsync()
                }

                viewPopup.findViewById<LinearLayout>(R.id.layoutAlbum).setOnClickListener {
                    // Same gallery launch as the direct path above, but here the dialog is also
                    // cancelled.
                    MeuSingleton.getInstance().appFoiParaBackground = true
                    val i = Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(i, resultgallery)
                    alertDialogDetalhes!!.cancel()
                }

                viewPopup.findViewById<LinearLayout>(R.id.layoutRemoverFoto).setOnClickListener {
                    // Marks the removal for the next screen, which receives this non-null value,
                    // and drops the local bytes so they are not forwarded.
                    urlFotoPerfil = "removeu_foto"
                    arBitmapFoto = null
                    Picasso.get().load(R.drawable.foto_padrao).into(ivFoto)
                    alertDialogDetalhes!!.cancel()
                }

                // The click listeners reach the dialog through this field, so it must be assigned
                // before any of them can run; they only run after show().
                alertDialogDetalhes = claDetalhes.create()
                alertDialogDetalhes!!.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or null data changes nothing, but the background flag is still reset
        // below.
        if (requestCode == resultgallery) {

            if (data != null && resultCode == RESULT_OK) {

                val targetUri = data.data

                try {

                    // First decodes a subsampled bitmap at least about 100x100, then center-crops
                    // and scales it to exactly 100x100.
                    var foto = ScalingUtilities.decodeStream(this, targetUri, 100, 100,
                            ScalingUtilities.ScalingLogic.CROP)
                    val foto_s = ScalingUtilities.createScaledBitmap(foto, 100, 100,
                            ScalingUtilities.ScalingLogic.CROP)

                    // The subsampled source is no longer needed once the scaled copy exists, so it
                    // is recycled to free its memory.
                    if (foto != null) {
                        foto!!.recycle()
                        foto = null
                    }

                    val classeApoio = ClasseApoio(this)
                    // Passes the scaled bitmap and the picked URI to ClasseApoio.rotateBitmap; the
                    // returned bitmap is what gets compressed.
                    val newBitmap = classeApoio.rotateBitmap(foto_s, targetUri!!)

                    val stream = ByteArrayOutputStream()
                    // Compressed at quality 90. The bytes become arBitmapFoto and are decoded
                    // again for display, so the ImageView shows exactly what is forwarded.
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)

                    newBitmap.recycle()

                    this.arBitmapFoto = stream.toByteArray()

                    val bitmap = BitmapFactory.decodeByteArray(arBitmapFoto, 0, arBitmapFoto!!.size)

                    // Clears any previous URL so the local bytes are the photo source; the next
                    // onCreate skips loading an empty URL.
                    this.urlFotoPerfil = ""

                    ivFoto!!.setImageBitmap(bitmap)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Runs on the main thread's Handler 5000 ms after the result, whether or not a photo
            // was picked.
            Handler().postDelayed({ MeuSingleton.getInstance().appFoiParaBackground = false },5000)
        }
    }

    /**
     * Returns the characters left out of 400 as text; for example, 120 typed gives "280".
     */
    private fun calcularTamanhoInformacoesAdicionais(nCaracteres: Int): String {
        val retorno = (400 - nCaracteres).toString()

        return retorno
    }

    private inner class GenericTextWatcher(private val view: View) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The watcher is attached only to etInfos, so this check matches on each change and
            // refreshes the counter.
            if (view === findViewById<View>(R.id.etInfos)) {
                val tvContagemCaracteres = findViewById<TextView>(R.id.tvContagemCaracteres)
                tvContagemCaracteres.text = calcularTamanhoInformacoesAdicionais(s.toString().length)
            }
        }

        override fun afterTextChanged(s: Editable) {}
    }

    object ScalingUtilities {

        internal enum class ScalingLogic {
            CROP,
            FIT
        }

        /**
         * Makes two passes over the URI: first reading bounds only to compute inSampleSize, then
         * reopening the stream and decoding for real. Returns null on IOException.
         */
        internal fun decodeStream(context: Context, selectedImage: Uri?, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Bitmap? {
            try {
                //Decode image size only to check size
                var `is` = context.contentResolver.openInputStream(selectedImage!!)
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(`is`, null, options)
                options.inJustDecodeBounds = false
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic)

                if (`is` != null) {
                    `is`.close()
                }

                `is` = context.contentResolver.openInputStream(selectedImage)

                return BitmapFactory.decodeStream(`is`, null, options)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Draws the source rectangle into the destination rectangle on a new ARGB_8888 bitmap with
         * filtering. The output is as large as the destination rectangle, so 100x100 for CROP. The
         * input must be non-null.
         */
        internal fun createScaledBitmap(unscaledBitmap: Bitmap?, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Bitmap {
            val srcRect = calculateSrcRect(unscaledBitmap!!.width, unscaledBitmap!!.height, dstWidth, dstHeight, scalingLogic)
            val dstRect = calculateDstRect(unscaledBitmap!!.width, unscaledBitmap!!.height, dstWidth, dstHeight, scalingLogic)
            val scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(scaledBitmap)
            canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, Paint(Paint.FILTER_BITMAP_FLAG))

            return scaledBitmap
        }

        /**
         * Uses integer ratios along the axis that keeps both sides at or above the target. For
         * CROP, 4000x3000 into 100x100 gives aspect 1.33 > 1, so 3000/100 = 30. BitmapFactory
         * rounds a sample size down to a power of two (16), giving 250x187. A source smaller than
         * the target yields 0, which decodes at full size.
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

        /**
         * For CROP, takes a centered region with the target's aspect ratio. For example, 250x187
         * into 1:1 gives width 187 and left (250-187)/2 = 31, so Rect(31,0,218,187). FIT uses the
         * whole source.
         */
        private fun calculateSrcRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Rect {
            if (scalingLogic == ScalingLogic.CROP) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    val srcRectWidth = (srcHeight * dstAspect).toInt()
                    val srcRectLeft = (srcWidth - srcRectWidth) / 2
                    Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight)
                } else {
                    val srcRectHeight = (srcWidth / dstAspect).toInt()
                    val scrRectTop = (srcHeight - srcRectHeight) / 2
                    Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight)
                }
            } else {
                return Rect(0, 0, srcWidth, srcHeight)
            }
        }

        /**
         * CROP fills the whole target. FIT keeps the source aspect within the target, so 200x100
         * into 100x100 gives Rect(0,0,100,50).
         */
        private fun calculateDstRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scalingLogic: ScalingLogic): Rect {
            if (scalingLogic == ScalingLogic.FIT) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    Rect(0, 0, dstWidth, (dstWidth / srcAspect).toInt())
                } else {
                    Rect(0, 0, (dstHeight * srcAspect).toInt(), dstHeight)
                }
            } else {
                return Rect(0, 0, dstWidth, dstHeight)
            }
        }
    }
}
