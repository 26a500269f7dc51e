/*
 * Runs the third sign-up step: it shows a profile photo and one switch per interest listed by
 * ClasseApoio, and on Finalizar posts the user, the chosen interest IDs and the photo to the
 * server. The Usuario arrives as a JSON extra, with an optional photo URL or JPEG bytes.
 * urlFotoPerfil and arBitmapFoto are shared state: the photo dialog (Facebook, gallery, remove)
 * and onActivityResult change them, and saving reads them. Gallery picks are cropped to 100x100 by
 * ScalingUtilities and re-encoded as JPEG. Saving packs the fields into Data and runs
 * TarefaBdVisitantes, which posts them, stores the returned user in preferences and DBAdapter,
 * then opens AtividadePrincipal.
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
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Interesses
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

import org.json.JSONArray

class AtividadeCadastro3 : Activity(), View.OnClickListener {

    /**
     * Parsed from the "usuario" extra in onCreate. onClick reads its tipologin to choose the photo
     * flow, the Facebook option overwrites its foto, and it is sent to the server on save.
     */
    var usuario: Usuario? = null
    private var context: Context? = null
    private var datasource: DBAdapter? = null
    /**
     * Interests whose switch is on, in the order they were switched on. onClick turns this list
     * into the ID string sent to the server.
     */
    private var listaInteressesSelecionados: ArrayList<Interesses>? = null
    var layoutinteresses: View? = null
    /**
     * Default photo drawable. onClick compares its bitmap pixel by pixel (sameAs) with the shown
     * photo to decide whether the user already has a custom picture.
     */
    private var fotopadrao: Drawable? = null
    /**
     * Request code for the gallery pick. It stays 0, and onActivityResult handles only results
     * carrying this code.
     */
    private var resultgallery: Int = 0
    /**
     * Photo state sent as "urlfoto": a URL from the extra or from Facebook, "" after a gallery
     * pick (so no URL is sent and the bytes are used), or "removeu_foto" after removal.
     */
    var urlFotoPerfil: String? = null
    /**
     * JPEG bytes of the chosen photo, from the extra or from a gallery pick. Set to null when the
     * photo is removed, so no image is uploaded.
     */
    private var arBitmapFoto: ByteArray? = null
    /**
     * Kept as a field so the Facebook, album and remove handlers can close the dialog that onClick
     * built.
     */
    var alertDialogDetalhes: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atividade_cadastro3)

        context = this
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)

        firebaseAnalytics.setCurrentScreen(
            this,
            "Cadastro etapa 3",
            null
        ) //Código para o Analytics

        datasource = DBAdapter(context!!)

        fotopadrao =
            VerificaDrawable().getDrawable(context!!, R.drawable.foto_padrao)

        // The included layout holds the photo, the save button and the interest container, so
        // every lookup below goes through it rather than the activity root.
        layoutinteresses = findViewById(R.id.includedLayout) as View
        layoutinteresses!!.setBackgroundColor(Color.TRANSPARENT)

        // Jackson is told to ignore JSON properties Usuario lacks, so extra fields in the passed
        // JSON don't make readValue throw.
        if (intent.hasExtra("usuario")) {
            val mapper = ObjectMapper()
            mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
            )
            usuario = mapper.readValue<Usuario>(
                intent.getStringExtra("usuario"),
                Usuario::class.java
            )
        }

        if (intent.hasExtra("urlFotoPerfil")) {
            urlFotoPerfil = intent.getStringExtra("urlFotoPerfil")
            // An empty URL skips the Picasso load, and the layout's own image stays. The !!
            // assumes the extra, once present, is not null.
            if (urlFotoPerfil!!.length > 0) {

                Picasso.get().load(urlFotoPerfil).placeholder(
                    VerificaDrawable().getDrawable(
                        context!!,
                        R.drawable.foto_padrao
                    )
                ).into(layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView)
            }
        }

        // Photo bytes from the previous step are decoded and shown directly. No size check is
        // made, so an empty array gives a null bitmap.
        if (intent.hasExtra("arBitmapFoto")) {
            arBitmapFoto = intent.getByteArrayExtra("arBitmapFoto")
            val bmp = BitmapFactory.decodeByteArray(
                arBitmapFoto,
                0,
                arBitmapFoto!!.size
            )

            (layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView).setImageBitmap(
                bmp
            )
        }

        (layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView).setOnClickListener(
            this
        )

        (layoutinteresses!!.findViewById<View>(R.id.btnSalvar) as Button).setOnClickListener(this)

        (layoutinteresses!!.findViewById(R.id.btnSalvar) as Button).text =
            context!!.getString(R.string.Finalizar)

        // Created before any switch listener exists, because every listener adds to or removes
        // from this list.
        listaInteressesSelecionados = ArrayList<Interesses>()

        // Inflates one item_interesse row per interest into layoutContent. Each row's listener
        // captures its own interesse and item.
        for (interesse in ClasseApoio(null).listarInteresses()) {
            val item = View.inflate(context, R.layout.item_interesse, null)
            (layoutinteresses!!.findViewById<View>(R.id.layoutContent) as LinearLayout).addView(item)

            (item.findViewById<View>(R.id.titulo) as TextView).text = interesse.tituloInteresse
            // Tints the switch to match its starting checked state, since the change listener only
            // fires on later toggles.
            switchColor(
                (item.findViewById<View>(R.id.switchinteresse) as SwitchCompat).isChecked,
                item.findViewById<View>(R.id.switchinteresse) as SwitchCompat
            )

            (item.findViewById<View>(R.id.switchinteresse) as SwitchCompat).setOnCheckedChangeListener { buttonView, isChecked ->
                switchColor(
                    isChecked,
                    item.findViewById<View>(R.id.switchinteresse) as SwitchCompat
                )
                // Checking appends the captured interest. The same interest could be appended
                // twice only if the listener fired twice with true.
                if (isChecked) {
                    listaInteressesSelecionados!!.add(interesse)
                } else if (!isChecked) {
                    // Unchecking removes the first selected interest whose title equals this row's
                    // title text, matching by title rather than by object identity.
                    for (i in listaInteressesSelecionados!!) {
                        if ((i.tituloInteresse!! == (item.findViewById<View>(R.id.titulo) as TextView).text)) {
                            listaInteressesSelecionados!!.remove(i)
                            // The break is required: continuing a for-each over the ArrayList
                            // after remove would throw ConcurrentModificationException on the next
                            // step.
                            break
                        }
                    }
                }
                (layoutinteresses!!.findViewById<View>(R.id.btnSalvar) as Button).isEnabled =
                    listaInteressesSelecionados!!.size > 0
            }
        }
    }

    /**
     * Tints the thumb with a color resource and the track with a fixed ARGB color, both with
     * MULTIPLY. Checked uses corAzulPadrao and unchecked uses cinzaMedioMais.
     */
    private fun switchColor(isChecked: Boolean, switch3: SwitchCompat) {
        val thumbDrawable = switch3.getThumbDrawable()
        if (isChecked) {
            thumbDrawable!!.setColorFilter(
                VerificaColor().getColor(context!!, R.color.corAzulPadrao),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            thumbDrawable!!.setColorFilter(
                VerificaColor().getColor(context!!, R.color.cinzaMedioMais),
                PorterDuff.Mode.MULTIPLY
            )
        }

        // The track uses the fixed hex strings, not color resources, so changing the theme colors
        // does not affect it.
        switch3.getTrackDrawable()!!.setColorFilter(
            if (isChecked) Color.parseColor("#4D0d87de") else Color.parseColor("#4D979797"),
            PorterDuff.Mode.MULTIPLY
        )
    }

    /**
     * One handler serves both registered views: the save button, and any other view, which is
     * taken to be the photo.
     */
    override fun onClick(v: View) {

        if (v == layoutinteresses!!.findViewById<View>(R.id.btnSalvar)) {

            // With no connection it only shows the no-internet warning on layoutCadastro3, and
            // nothing is sent.
            if (!ConexaoInternet(this).isOnline()) {
                ConexaoInternet(this)
                    .mostrarAvisoSemInternet(findViewById<ConstraintLayout>(R.id.layoutCadastro3))
            } else {
                // IDs are collected in selection order. With no selection, joinToString gives "".
                val listaIDs = ArrayList<String>()

                for (interesse in listaInteressesSelecionados!!) {
                    listaIDs.add(interesse.id.toString())
                }

                val data = Data()
                data.user = usuario
                // For example, interests with ids 3 and 7 become "3|7".
                data.strIdsInterPHP = listaIDs.joinToString("|")
                data.urlFotoPerfil = urlFotoPerfil
                data.arBitmapFoto = arBitmapFoto

                // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on
                // the serial executor.
                TarefaBdVisitantes(context!!).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, data
                )
            }

        } else {

            // The cast assumes the view currently holds a BitmapDrawable. That is true for
            // setImageBitmap and for images Picasso has delivered.
            val imageView =
                layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView
            val bitmap1 = (imageView.drawable as BitmapDrawable).bitmap
            // A user with an empty tipologin who still has the default photo goes straight to the
            // gallery, with no options dialog.
            if (usuario!!.tipologin!!.length == 0) {
                if (bitmap1.sameAs(
                        (fotopadrao as BitmapDrawable).bitmap
                    )
                ) {
                    // The flag on MeuSingleton is raised before leaving for the gallery.
                    // onActivityResult lowers it again 5 seconds after the result.
                    MeuSingleton.getInstance().appFoiParaBackground = true
                    val i = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    startActivityForResult(i, resultgallery)
                    return
                }
            }

            // Builds the photo options dialog. Which rows it shows depends on whether the photo
            // still equals the default.
            val builder = AlertDialog.Builder(this)
            val view2 = View.inflate(this, R.layout.alertacustomizado_abriralbum, null)
            builder.setView(view2)

            (view2.findViewById<View>(R.id.layoutRemoverFoto) as LinearLayout).visibility =
                if (bitmap1.sameAs((fotopadrao as BitmapDrawable).bitmap)) View.GONE else View.VISIBLE

            // The Facebook option only shows for Facebook logins that still have the default photo
            (view2.findViewById<View>(R.id.layoutFB) as LinearLayout).visibility =
                if ((usuario!!.tipologin == "FB") && (view2.findViewById<View>(R.id.layoutRemoverFoto) as LinearLayout).visibility == View.GONE) View.VISIBLE else View.GONE

            //region abrir facebook
            (view2.findViewById<View>(R.id.layoutFB) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                // Asks the Graph API for the current token's "me" with the large picture field.
                // The reply is handled asynchronously in onCompleted.
                override fun onClick(v: View?) {
                    val parameters = Bundle()
                    parameters.putString("fields", "picture.type(large)")
                    val meRequest = GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "me",
                        parameters,
                        HttpMethod.GET,
                        object : GraphRequest.Callback {
                            // Reads picture.data.url, stores it in both urlFotoPerfil and
                            // usuario.foto, shows it, and closes the dialog. Without a "picture"
                            // key, nothing happens and the dialog stays open.
                            override fun onCompleted(response: GraphResponse?) {
                                if (response != null) {
                                    try {
                                        val jobject = response.jsonObject
                                        if (jobject.has("picture")) {
                                            urlFotoPerfil = jobject.getJSONObject("picture")
                                                .getJSONObject("data").getString("url")
                                            usuario!!.foto = urlFotoPerfil

                                            Picasso.get().load(usuario!!.foto).error(
                                                VerificaDrawable().getDrawable(
                                                    this@AtividadeCadastro3,
                                                    R.drawable.foto_padrao
                                                )
                                            ).into(
                                                layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView
                                            )

                                            alertDialogDetalhes!!.cancel()
                                        }
                                    } catch (e: Exception) {
                                        // Any parsing failure, including a null jsonObject, closes
                                        // the dialog and shows the no-internet warning.
                                        e.printStackTrace()
                                        alertDialogDetalhes!!.cancel()
                                        ConexaoInternet(this@AtividadeCadastro3).mostrarAvisoSemInternet(
                                            findViewById<ConstraintLayout>(R.id.layoutCadastro3)
                                        )
                                    }

                                }
                            }
                        })
                    meRequest.executeAsync()
                }
            })
            //endregion

            //region abrir album
            (view2.findViewById<View>(R.id.layoutAlbum) as LinearLayout).setOnClickListener(object :
                View.OnClickListener {
                // Raises the same flag as the direct gallery path, opens the picker, then closes
                // this dialog.
                override fun onClick(v: View?) {
                    MeuSingleton.getInstance().appFoiParaBackground = true
                    val i = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    startActivityForResult(i, resultgallery)
                    alertDialogDetalhes!!.cancel()
                }
            })
            //endregion

            //region abrir remover foto
            (view2.findViewById<View>(R.id.layoutRemoverFoto) as LinearLayout).setOnClickListener(
                object :
                    View.OnClickListener {
                    // Clears the bytes and sets the "removeu_foto" marker. Being non-empty, the
                    // marker is sent as urlfoto on save.
                    override fun onClick(v: View?) {
                        urlFotoPerfil = "removeu_foto"
                        arBitmapFoto = null

                        Picasso.get().load(R.drawable.foto_padrao).into(
                            layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView
                        )

                        alertDialogDetalhes!!.cancel()
                    }
                })
            //endregion

            alertDialogDetalhes = builder.create()
            alertDialogDetalhes!!.show()
        }
    }

    /**
     * Only the gallery request code is handled. A cancelled pick or missing data skips decoding
     * but still lowers the background flag after the delay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == resultgallery)) {
            if ((data != null) && (resultCode == RESULT_OK)) {
                val selectedImage = data.getData()
                try {
                    // Decodes with a sample size sized for a 100x100 CROP, so a large photo is
                    // never fully loaded into memory.
                    val b1 =
                        ScalingUtilities.decodeStream(this, selectedImage, 100, 100, ScalingUtilities.ScalingLogic.CROP)
                    // Center-crops the sampled bitmap into exactly 100x100.
                    val b2 =
                        ScalingUtilities.createScaledBitmap(b1, 100, 100, ScalingUtilities.ScalingLogic.CROP)
                    // b1 is recycled only after createScaledBitmap has drawn from it into a new
                    // bitmap.
                    if (b1 != null) {
                        b1.recycle()
                    }

                    // ClasseApoio.rotateBitmap is given the picked URI with the cropped bitmap,
                    // and the result is what gets compressed.
                    val bmp = ClasseApoio(this).rotateBitmap(b2, selectedImage!!)

                    val stream = ByteArrayOutputStream()
                    // Encodes as JPEG at quality 90. These bytes are later uploaded and also
                    // passed on by Data.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    bmp.recycle()

                    arBitmapFoto = stream.toByteArray()
                    val bmp2 = BitmapFactory.decodeByteArray(
                        arBitmapFoto,
                        0,
                        arBitmapFoto!!.size
                    )

                    // An empty URL marks the photo as locally picked, so doInBackground sends the
                    // bytes and omits "urlfoto".
                    urlFotoPerfil = ""
                    (layoutinteresses!!.findViewById<View>(R.id.ivFoto) as ShapedImageView).setImageBitmap(
                        bmp2
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The flag is lowered 5000 ms later, not immediately, so it stays raised through the
            // activity's return to the foreground.
            Handler().postDelayed(Runnable {
                MeuSingleton.getInstance().appFoiParaBackground = false
            }, 5000)
        }
    }


    /**
     * Two-step downscale: decodeStream subsamples while decoding, and createScaledBitmap then
     * draws a chosen source region into an exact-size bitmap. CROP fills the target by cutting the
     * longer side, while FIT keeps the whole image inside it.
     */
    internal object ScalingUtilities {
        enum class ScalingLogic {
            CROP, FIT
        }

        /**
         * Returns null on IOException. The !! on the URI throws before the try catches anything
         * else.
         */
        internal fun decodeStream(
            context: Context,
            selectedImage: Uri?,
            dstWidth: Int,
            dstHeight: Int,
            scalingLogic: ScalingLogic
        ): Bitmap? {
            try {
                var inputStream =
                    context.getContentResolver().openInputStream(selectedImage!!)
                val options = BitmapFactory.Options()
                // The first pass reads only the dimensions into options. No pixels are allocated.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, options)

                // The second pass decodes for real, using the sample size worked out from the
                // outWidth and outHeight of the first pass.
                options.inJustDecodeBounds = false
                options.inSampleSize = calculateSampleSize(
                    options.outWidth, options.outHeight, dstWidth,
                    dstHeight, scalingLogic
                )
                if (inputStream != null) {
                    inputStream.close()
                }

                // The stream is reopened because the bounds pass has already consumed the first
                // one.
                inputStream =
                    context.getContentResolver().openInputStream(selectedImage)
                var unscaledBitmap = BitmapFactory.decodeStream(inputStream, null, options)

                return unscaledBitmap
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * The source bitmap is required non-null. Its pixels from srcRect are filtered into a new
         * ARGB_8888 bitmap sized to dstRect.
         */
        internal fun createScaledBitmap(
            unscaledBitmap: Bitmap?, dstWidth: Int,
            dstHeight: Int, scalingLogic: ScalingLogic
        ): Bitmap {
            val srcRect =
                calculateSrcRect(
                    unscaledBitmap!!.width, unscaledBitmap.height, dstWidth,
                    dstHeight, scalingLogic
                )
            val dstRect =
                calculateDstRect(
                    unscaledBitmap.width, unscaledBitmap.height, dstWidth,
                    dstHeight, scalingLogic
                )
            // For CROP the new bitmap is always dstWidth by dstHeight. For FIT one side may be
            // smaller.
            val scaledBitmap = Bitmap.createBitmap(
                dstRect.width(), dstRect.height(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(scaledBitmap)
            // FILTER_BITMAP_FLAG smooths the scaling instead of using nearest-neighbour sampling.
            canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, Paint(Paint.FILTER_BITMAP_FLAG))
            return scaledBitmap
        }

        /**
         * Integer ratio on one axis. FIT divides along the axis that is relatively longer, and
         * CROP along the shorter one, so the cropped side still covers the target. Example:
         * 4000x3000 to 100x100 with CROP has aspect 1.33 > 1, so the result is 3000/100 = 30.
         * BitmapFactory rounds this down to a power of two.
         */
        private fun calculateSampleSize(
            srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int,
            scalingLogic: ScalingLogic
        ): Int {
            // Example for FIT: 4000x3000 to 100x100 gives 4000/100 = 40, so the longer side drives
            // the sampling.
            if (scalingLogic == ScalingLogic.FIT) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if (srcAspect > dstAspect) {
                    srcWidth / dstWidth
                } else {
                    srcHeight / dstHeight
                }
            } else {
                // A source smaller than the target gives 0. BitmapFactory treats any value of 1 or
                // below as no subsampling.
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
         * CROP picks a centered region with the target's aspect ratio. FIT uses the whole source.
         */
        private fun calculateSrcRect(
            srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int,
            scalingLogic: ScalingLogic
        ): Rect {
            if (scalingLogic == ScalingLogic.CROP) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                // A wider source keeps its full height and trims both sides. Example: 300x200 to
                // 100x100 gives width 200 and left (300-200)/2 = 50, so Rect(50,0,250,200).
                return if (srcAspect > dstAspect) {
                    val srcRectWidth = (srcHeight * dstAspect).toInt()
                    val srcRectLeft = (srcWidth - srcRectWidth) / 2
                    Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight)
                } else {
                    // A taller source keeps its full width and trims top and bottom. Example:
                    // 200x300 to 100x100 gives Rect(0,50,200,250).
                    val srcRectHeight = (srcWidth / dstAspect).toInt()
                    val scrRectTop = (srcHeight - srcRectHeight) / 2
                    Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight)
                }
            } else {
                return Rect(0, 0, srcWidth, srcHeight)
            }
        }

        /**
         * CROP always fills the full target. FIT shrinks one side to keep the source aspect, e.g.
         * 300x200 into 100x100 gives Rect(0,0,100,66).
         */
        private fun calculateDstRect(
            srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int,
            scalingLogic: ScalingLogic
        ): Rect {
            if (scalingLogic == ScalingLogic.FIT) {
                val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
                val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

                return if ((srcAspect > dstAspect)) {
                    Rect(0, 0, dstWidth, (dstWidth / srcAspect).toInt())
                } else {
                    Rect(0, 0, (dstHeight * srcAspect).toInt(), dstHeight)
                }
            } else {
                return Rect(0, 0, dstWidth, dstHeight)
            }
        }
    }

    //region tarefa insere visitantes
    inner class Data {
        var user: Usuario? = null
        var strIdsInterPHP: String? = null
        var urlFotoPerfil: String? = null
        var arBitmapFoto: ByteArray? = null
    }

    /**
     * Posts the registration and handles the reply. The context is held weakly so the task does
     * not keep the activity alive, and every UI step first checks that it still exists.
     */
    class TarefaBdVisitantes(context: Context) :
        AsyncTask<Data, Void, String>() {
        private val contextRef: WeakReference<Context>
        /**
         * The "sending" spinner. Each exit path in onPostExecute dismisses it and sets it to null.
         */
        private var mDialog: AlertDialog? = null

        /**
         * Copies of the Data values kept on the task, because onPostExecute reads this.usuario
         * again after the upload.
         */
        private var usuario: Usuario? = null
        private var strIdsInterPHP: String? = null
        private var urlFotoPerfil: String? = null
        private var arBitmapFoto: ByteArray? = null

        init {
            contextRef = WeakReference(context)
        }

        /**
         * Shows a non-cancelable SpotsDialog before the upload. The !! requires the activity to
         * still be alive at this point.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = contextRef.get()

            if (mDialog == null) {

                val builder = SpotsDialog.Builder()
                    .setContext(activity)
                    .setMessage(activity!!.resources.getString(R.string.Enviando___))
                    .setCancelable(false)
                mDialog = builder.build()

                mDialog!!.show()
            }
        }

        /**
         * Only the first Data is used. Every Usuario field used here is required non-null, and a
         * missing one throws on the background thread.
         */
        override fun doInBackground(vararg paramsreq: Data): String? {
            this.usuario = paramsreq[0].user
            this.strIdsInterPHP = paramsreq[0].strIdsInterPHP
            this.urlFotoPerfil = paramsreq[0].urlFotoPerfil
            this.arBitmapFoto = paramsreq[0].arBitmapFoto

            // A LinkedHashMap keeps the order in which the form fields were inserted when the map
            // is passed to ConexaoServidor.
            val multipartContent = LinkedHashMap<String, String>()

            // These entries name the server-side tables, the app folder and the "insereCadastro"
            // action, and go alongside the user fields.
            multipartContent["tabela"] = "abitrigo2019_visitantes"
            multipartContent["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
            multipartContent["tabela_interesses"] = "abitrigo2019_interesses"

            multipartContent["pastaapp"] = "abitrigo2019"
            multipartContent["condicao"] = "insereCadastro"
            multipartContent["tipologin"] = usuario!!.tipologin!!
            multipartContent["emaillogin"] = usuario!!.emaillogin!!
            multipartContent["senha"] = usuario!!.senha!!
            multipartContent["empresaAndroid"] = usuario!!.empresa!!
            multipartContent["cargoAndroid"] = usuario!!.cargo!!
            // Only the name is trimmed. Every other field is sent as typed.
            multipartContent["nomeAndroid"] = usuario!!.nome!!.trim()
            multipartContent["telefoneAndroid"] = usuario!!.telefone!!
            multipartContent["site"] = usuario!!.site!!
            multipartContent["cidadeAndroid"] = usuario!!.cidade!!
            multipartContent["paisAndroid"] = usuario!!.pais!!
            multipartContent["infosadicionaisAndroid"] = usuario!!.infosadicionais!!
            multipartContent["idFB"] = usuario!!.idFB!!
            multipartContent["strInteressesAndroid"] = strIdsInterPHP!!
            // A null or empty URL sends no "urlfoto", leaving the uploaded bytes, if any, as the
            // photo.
            if (urlFotoPerfil != null && urlFotoPerfil!!.length > 0) {
                multipartContent["urlfoto"] = urlFotoPerfil!!
            }
            // Returns the raw response text. onPostExecute tells the known error strings apart
            // from the JSON success payload.
            return ConexaoServidor.executaHttpPostParametrosImagemStrings(
                "https://www.appservidor.example/app/config/visitantes2018v2.php",
                multipartContent,
                arBitmapFoto,
                contextRef.get()!!
            )
        }

        /**
         * Does nothing once the context is gone. Otherwise it matches the three known error
         * strings first, and any other text is parsed as the user JSON.
         */
        override fun onPostExecute(resultado: String?) {
            super.onPostExecute(resultado)

            val context = contextRef.get()

            if (context != null) {
                // Each known error string dismisses the spinner, shows a simple alert, and returns
                // before preferences are touched.
                resultado?.let {
                    when (it) {
                        "usuario ja existe" -> {
                            if (mDialog != null) {
                                mDialog!!.dismiss()
                                mDialog = null
                            }
                            AlertDialogSimples(
                                context as AtividadeCadastro3,
                                context.resources.getString(R.string.Atencao),
                                context.resources.getString(R.string.Emailjácadastrado_)
                            )
                            return
                        }
                        "Você não está conectado à internet" -> {
                            if (mDialog != null) {
                                mDialog!!.dismiss()
                                mDialog = null
                            }
                            AlertDialogSimples(
                                context as AtividadeCadastro3,
                                context.resources.getString(R.string.Semacessoàinternet),
                                context.resources.getString(R.string.Verifiquesuaconexãocomainternet_)
                            )
                            return
                        }
                        "erro" -> {
                            if (mDialog != null) {
                                mDialog!!.dismiss()
                                mDialog = null
                            }
                            AlertDialogSimples(
                                context as AtividadeCadastro3,
                                context.resources.getString(R.string.Aviso),
                                context.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_)
                            )
                            return
                        }
                    }
                }

                // The login keys are blanked before parsing, so they stay empty if the reply is
                // not valid user JSON.
                val prefs = context.getSharedPreferences(
                    "UsuarioInfo", Context.MODE_PRIVATE
                )
                val editor = prefs.edit()
                editor.putString("idLogin", "")
                editor.putString("tipoLogin", "")
                editor.apply()

                try {
                    // Expects a JSON array whose first object holds the saved user. getString
                    // throws if any listed key is missing, and the catch then closes the spinner.
                    val jObj = JSONArray(resultado).getJSONObject(0)
                    if (jObj != null) {
                        val usuario = Usuario()
                        usuario.nome = jObj.getString("nome")
                        usuario.emaillogin = jObj.getString("emaillogin")
                        // Stores the character count of the submitted password, not the password
                        // itself.
                        usuario.senha = this.usuario!!.senha!!.length.toString()
                        usuario.empresa = jObj.getString("empresa")
                        usuario.cargo = jObj.getString("cargo")
                        usuario.id = jObj.getString("id")
                        usuario.tipologin = jObj.getString("tipologin")
                        usuario.foto = jObj.getString("foto")
                        usuario.site = jObj.getString("site")
                        usuario.telefone = jObj.getString("telefone")
                        usuario.cidade = jObj.getString("cidade")
                        usuario.pais = jObj.getString("pais")
                        usuario.infosadicionais = jObj.getString("infosadicionais")

                        val listainteresses = ArrayList<Interesses>()
                        // "interesses" is itself a JSON array string of IDs. Each ID is mapped
                        // back to the local Interesses by id, and unknown IDs are dropped.
                        val arrayMeusInteresses = JSONArray(jObj.getString("interesses"))

                        for (i in 0 until arrayMeusInteresses.length()) {
                            val itemInterese = arrayMeusInteresses.getString(i)
                            for (interesse in ClasseApoio(null).listarInteresses()) {
                                if (interesse.id == itemInterese) {
                                    listainteresses.add(interesse)
                                    break
                                }
                            }
                        }
                        usuario.listaInteresses = listainteresses

                        // Writes the real login id and type over the blanks written before
                        // parsing.
                        editor.putString("idLogin", usuario.id)
                        editor.putString("tipoLogin", usuario.tipologin)
                        editor.apply()

                        val datasource = DBAdapter(context)
                        // The user is inserted into the local database only if no row with this id
                        // exists yet, so repeated saves don't duplicate it.
                        if (datasource.buscarUsuario(usuario.id!!) == null) {
                            datasource.inserirUsuario(usuario)
                        }
                        // Marks the session as logged in only after the user has been stored.
                        editor.putBoolean("logado", true)
                        editor.apply()


                        if (mDialog != null) {
                            if (mDialog != null) {
                                mDialog!!.dismiss()
                                mDialog = null
                            }
                        }

                        val builder = AlertDialog.Builder(context)

                        builder.setTitle((context as AtividadeCadastro3).resources.getString(R.string.Alerta))
                        builder.setMessage(context.resources.getString(R.string.Cadastrorealizado))
                        builder.setIcon(android.R.drawable.ic_dialog_alert)
                        builder.setCancelable(false)
                        // Ok opens AtividadePrincipal as a fresh task, clearing this sign-up flow
                        // from the back stack.
                        builder.setNeutralButton("Ok") { dialog, id ->
                            dialog.cancel()

                            val intent = Intent(context, AtividadePrincipal::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            // When the MeuSingleton flag is set, "push_de_login" is passed on and
                            // the flag is cleared, so it is forwarded only once.
                            if (MeuSingleton.getInstance().deLoginParaGcmFrag && MeuSingleton.getInstance().deLoginParaGcmFrag) {
                                intent.putExtra("push_de_login", "sim")
                                MeuSingleton.getInstance().deLoginParaGcmFrag = false
                            }

                            context.startActivity(intent)
                        }
                        builder.create()
                        builder.show()
                    }
                } catch (e: Exception) {
                    // A parsing failure only closes the spinner: no alert appears and the login
                    // keys stay blank.
                    if (mDialog != null) {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }
                    }
                }
            }
        }

    }
    //endregion
}
