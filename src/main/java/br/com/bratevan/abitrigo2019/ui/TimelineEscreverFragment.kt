/*
 * Lets the user write either a new timeline post with an optional photo or a comment on an
 * existing post, depending on the boolean argument "fazerPostagem". onCreateView reads the
 * arguments, loads the logged-in user from the local database and wires the text watcher and the
 * photo buttons. A captured photo comes back through onActivityResult, where it is rotated,
 * downscaled and JPEG-compressed into byteArrayFoto. Typing or adding a photo sets mostrarMenuItem
 * and invalidates the menu, so onPrepareOptionsMenu reveals the send item. Choosing send starts
 * one TarefaBDComentarioOuPost, which posts the text, user id and photo bytes and, once finished
 * or cancelled, clears tarefaComentar so a new send can start.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TimelineApoio

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.selleria.camera.CameraApplication
import com.selleria.camera.model.PermissionsModel
import com.selleria.camera.view.TakePhotoActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.hanks.lineheightedittext.LineHeightEditText

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

class TimelineEscreverFragment : Fragment() {

    internal lateinit var mcontext: Context
    private lateinit var rootView: View
    private var datasource: DBAdapter? = null
    private var meuUsuario: Usuario? = null
    /**
     * Non-null while a send is running; onOptionsItemSelected refuses to start a second task until
     * acabouRequisicao resets this to null.
     */
    private var tarefaComentar: TarefaBDComentarioOuPost? = null
    /**
     * JPEG bytes of the attached photo that are sent with the request; null means no photo is
     * uploaded.
     */
    private var byteArrayFoto: ByteArray? = null
    private var etTexto: EditText? = null
    /**
     * Decides whether onPrepareOptionsMenu shows the send item; starts false, so the menu is empty
     * until there is text or a photo.
     */
    private var mostrarMenuItem: Boolean? = false

    var fazerPostagem = false
    var id_post = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.timeline_escrever, container, false)

        mcontext = activity!!

        datasource = DBAdapter(mcontext)

        meuUsuario = datasource!!.buscarUsuario(ClasseApoio(mcontext).idDeLogin())

        val atividade = activity as AtividadePrincipal
        val mDrawerToggle = atividade.mDrawerToggle
        // The drawer toggle must already exist on AtividadePrincipal, because the non-null
        // assertion throws otherwise.
        mDrawerToggle!!.isDrawerIndicatorEnabled = false
        atividade.title = ""
        // Without this call the options menu callbacks below would not run, and the send item
        // could never be shown.
        setHasOptionsMenu(true)

        val args = arguments

        fazerPostagem = args!!.getBoolean("fazerPostagem", false)
        // For a new post this is read as well and stays 0 when the key is missing; it is only sent
        // when commenting.
        id_post = arguments!!.getInt("id_post")

        // The camera button exists only for new posts, so comments are always text only.
        rootView.findViewById<ImageButton>(R.id.btFoto).visibility = if (fazerPostagem) View.VISIBLE else View.GONE

        etTexto = rootView.findViewById<LineHeightEditText>(R.id.texto)
        etTexto!!.requestFocus()
        etTexto!!.addTextChangedListener(GenericTextWatcher(etTexto!!))
        etTexto!!.hint = getString(if (fazerPostagem) R.string.Escrevasuamensagemaqui___ else R.string.Escrevaseucomentárioaqui___)

        ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(meuUsuario!!, rootView.findViewById<TextView>(R.id.tvIniciaisNome), rootView.findViewById<ShapedImageView>(R.id.ivfoto))
        // The initials view is hidden when fotoOuIniciaisDoUsuario leaves it empty.
        rootView.findViewById<TextView>(R.id.tvIniciaisNome).visibility = if (rootView.findViewById<TextView>(R.id.tvIniciaisNome).text.isEmpty()) View.GONE else View.VISIBLE

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        // For comments the screen name includes the post id, for example "COMENTAR no post de id:
        // 42".
        mFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal, if (fazerPostagem) "POSTAR" else "COMENTAR no post de id: " + id_post, "atividadeprincipal")

        val imm = (activity as FragmentActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the soft keyboard open so the user can type into the focused field at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

        rootView.findViewById<ImageButton>(R.id.btFoto).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Closes the keyboard before leaving for the camera screen.
                fecharTeclado()

                val pm = PermissionsModel(mcontext)
                pm.checkCameraPermission(object : PermissionsModel.PermissionListener {
                    override fun onPermission(result: Boolean) {

                        if (result) {
                            val intent = Intent(activity, TakePhotoActivity::class.java)
                            startActivityForResult(intent, TakePhotoActivity.REQUEST_CAPTRUE_CODE)

                            // Sets the shared singleton flag appFoiParaBackground once the camera
                            // activity has been launched.
                            MeuSingleton.getInstance().appFoiParaBackground = true
                        } else {
                            // When the permission is refused, no camera is opened and a warning is
                            // shown at the top of the layout.
                            ClasseApoio(mcontext).mostrarAvisoBarraSuperior(view!!.findViewById<RelativeLayout>(R.id.layoutMaster), "É necessário a permissão deste recurso.")
                        }
                    }
                })
            }
        })

        rootView.findViewById<ImageButton>(R.id.btRemoverFoto).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Clearing both the preview and byteArrayFoto means the next send carries no
                // photo; mostrarMenuItem is left unchanged until the text changes again.
                rootView.findViewById<ImageView>(R.id.ivFotoPost).setImageBitmap(null)
                byteArrayFoto = null
                rootView.findViewById<ImageView>(R.id.ivFotoPost).visibility = View.GONE
                rootView.findViewById<ImageButton>(R.id.btRemoverFoto).visibility = View.GONE
            }
        })


        return rootView
    }

    /**
     * Reads the photo's ORIENTATION column through the camera library's context and rotates by
     * that many degrees, for example 90 gives a portrait bitmap from a landscape one. Any
     * exception, such as an empty cursor, falls back to the unrotated bitmap.
     */
    private fun rotateBitmap(origin: Bitmap, photoUri: Uri): Bitmap {


        var retVal: Bitmap

        try {

            val commonCtx = CameraApplication.getCommonLibContext()
            val cursor = commonCtx.contentResolver.query(photoUri, arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null)
            cursor!!.moveToFirst()

            val orientation = cursor.getInt(0)


            cursor.close()

            if (orientation != 0) {
                val matrix = Matrix()
                matrix.postRotate(orientation.toFloat())
                retVal = Bitmap.createBitmap(origin, 0, 0, origin.width, origin.height, matrix, true)

            } else {
                retVal = origin

            }

        } catch (e: Exception) {
            retVal = origin
        }

        return retVal
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 1111 is handled; any other result, including a cancelled capture,
        // leaves the screen unchanged.
        if (resultCode == 1111) {

            val path = data!!.getStringExtra(TakePhotoActivity.RESULT_PHOTO_PATH)

            val uri = if (path != null) Uri.parse(path) else Uri.parse(data.getStringExtra(TakePhotoActivity.RESULT_PHOTO_PATH))

            val imageBitmap = MediaStore.Images.Media.getBitmap(mcontext.contentResolver, uri)

            var bitmapRotacionado = rotateBitmap(imageBitmap, uri)

            val stream = ByteArrayOutputStream()

            // Caps the bitmap at about 250,000 bytes before compression, then encodes it as JPEG
            // at quality 85.
            val scaledBitmap = scaleBitmap(bitmapRotacionado, (250 * 1000).toLong())
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)

            byteArrayFoto = stream.toByteArray()

            rootView.findViewById<ImageView>(R.id.ivFotoPost).setImageBitmap(scaledBitmap)

            rootView.findViewById<ImageView>(R.id.ivFotoPost).visibility = View.VISIBLE
            rootView.findViewById<ImageButton>(R.id.btRemoverFoto).visibility = View.VISIBLE


            // habilitar menu enviar
            if (path!!.length > 0) {
                // Turning on the send item here lets a post with only a photo be sent.
                mostrarMenuItem = true
                activity!!.invalidateOptionsMenu()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Treats each pixel as 4 bytes, so maxBytes 250000 allows 62,500 pixels. A 1000x800 image
     * (800,000 pixels) gets ratio sqrt(62500/800000) ≈ 0.2795 and becomes 279x223. Images already
     * within the limit are returned as they are.
     */
    fun scaleBitmap(input: Bitmap, maxBytes: Long): Bitmap {
        // get size of area
        val origWidth = input.width
        val origHeight = input.height
        val area = (origWidth * origHeight).toLong()
        val maxArea = maxBytes / 4
        if (area <= maxArea) {
            return input
        }

        // Taken a square root of ratio to scale proportionally both width and height
        val ratio = Math.sqrt(maxArea.toDouble() / area.toDouble())
        // Flooring keeps the result at or below maxArea.
        val finalWidth = Math.floor(origWidth * ratio).toInt()
        val finalHeight = Math.floor(origHeight * ratio).toInt()

        // Create scaled bitmap and return
        return Bitmap.createScaledBitmap(input, finalWidth, finalHeight, true)
    }

    override fun onStop() {
        super.onStop()

        // Hides the keyboard and stops a running upload. cancel(true) leads to onCancelled, which
        // clears tarefaComentar.
        fecharTeclado()

        if (tarefaComentar != null) {
            if (tarefaComentar!!.status === AsyncTask.Status.RUNNING) {
                tarefaComentar!!.cancel(true)
            }
        }

    }

    /**
     * Hides every item the activity added, then reveals only the one at index 12 when
     * mostrarMenuItem is true. The menu must therefore hold at least 13 items while that flag is
     * set.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val size = menu.size()

        for (i in 0 until size) {
            val item = menu.getItem(i)
            item.isVisible = false
        }

        if (mostrarMenuItem!!) {
            val item = menu.getItem(12)
            item.isVisible = true
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.menu_enviar && tarefaComentar == null) {
            // The null check stops repeated taps from starting parallel uploads. The task runs on
            // the shared thread pool rather than the serial executor.
            tarefaComentar = TarefaBDComentarioOuPost(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDComentarioOuPost
        }

        // The keyboard is hidden for any menu item, not only for send.
        fecharTeclado()

        return super.onOptionsItemSelected(item)
    }

    internal fun fecharTeclado() {

        val inputManager = (activity as FragmentActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(etTexto!!.windowToken, 0)
    }

    /**
     * Classe que trata o evento de digitar e se tiver pelo menos um caractere habilita o botão enviar.
     */
    private inner class GenericTextWatcher(private val view: View) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        /**
         * Only ASCII spaces are removed before the length check, so a text made only of spaces
         * counts as empty, while newlines or tabs still count as content. While a photo preview is
         * visible the send item stays enabled whatever the text.
         */
        override fun afterTextChanged(editable: Editable) {

            if (view == etTexto) {

                val escondeu = etTexto!!.text.toString().replace(" ", "").length > 0

                if (rootView.findViewById<ImageView>(R.id.ivFotoPost).visibility == View.VISIBLE) {
                    mostrarMenuItem = true
                } else if (escondeu != mostrarMenuItem) {
                    mostrarMenuItem = escondeu
                }

                activity!!.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference so that the running task does not keep it alive.
     */
    class TarefaBDComentarioOuPost(fragment: TimelineEscreverFragment) : AsyncTask<Unit, Unit, String>() {
        private val fragmentW: WeakReference<TimelineEscreverFragment>

        init {
            this.fragmentW = WeakReference(fragment)
        }

        override fun doInBackground(vararg units: Unit): String? {

            val fragment = fragmentW.get()

            val params = LinkedHashMap<String, String>()
            // The text is passed through encodeToNonLossyAscii before it is sent.
            params["comentario"] = TimelineApoio(fragment!!.mcontext).encodeToNonLossyAscii(fragment.etTexto!!.text.toString())
            params["id_visitante"] = fragment.meuUsuario!!.id!!

            // Posts name the timeline table and the app folder; comments name the comments table
            // and the target id_post. The "condicao" value tells the two requests apart.
            if (fragment.fazerPostagem) {
                params["tabelaTimeline"] = "abitrigo2019_timeline"
                params["pastaapp"] = "abitrigo2019"
                params["condicao"] = "postar"
            } else {
                params["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
                params["condicao"] = "comentar"
                params["id_post"] = fragment.id_post.toString()
            }

            // Runs on the background thread, so the network call does not block the UI; the photo
            // bytes may be null.
            val resultadoServidor = ConexaoServidor.executaHttpPostParametrosImagemStrings("http://www.servidor-app.example/app/config/telainicial2019v2.php", params, fragment.byteArrayFoto, fragment.mcontext)

            return resultadoServidor
        }

        override fun onCancelled() {
            super.onCancelled()
            acabouRequisicao()
        }

        /**
         * Resetting tarefaComentar lets the user retry after an error, a cancellation or an
         * unrecognised reply.
         */
        private fun acabouRequisicao() {

            val fragment = fragmentW.get()

            if (fragment!!.tarefaComentar != null) {
                fragment.tarefaComentar = null
            }
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)

            val fragment = fragmentW.get()!!

            // "erro" shows a connection failure message, and the exact no-internet string shows
            // the offline notice. A reply containing "sucesso" closes the screen. Any other reply
            // leaves the screen open without a message.
            if (resultadoServidor == "erro") {

                ClasseApoio(fragment.mcontext).mostrarAvisoBarraSuperior(fragment.rootView.findViewById<RelativeLayout>(R.id.layoutMaster), fragment.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))

            } else if (resultadoServidor == "Você não está conectado à internet") {

                ConexaoInternet(fragment.mcontext).mostrarAvisoSemInternet(fragment.rootView.findViewById<RelativeLayout>(R.id.layoutMaster))

            } else {

                if (resultadoServidor!!.contains("sucesso")) {

                    if (fragment.fazerPostagem)
                        // Records in the singleton that the user has just posted; this is not set
                        // for comments.
                        MeuSingleton.getInstance().usuarioPostou = true

                    // Popping the back stack returns to the previous screen after a successful
                    // send.
                    fragment.activity!!.getSupportFragmentManager().popBackStack()
                }
            }

            acabouRequisicao()
        }
    }
}
