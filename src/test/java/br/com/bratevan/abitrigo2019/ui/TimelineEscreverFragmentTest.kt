/*
 * Drives the post-writing screen end to end against the test server. Each test logs in, opens the
 * home screen, taps into the writer, fills it in and sends it, then checks both the home timeline
 * and what the server stored. abrirEscrever, enviarVisivel and enviar wrap the steps of opening
 * the writer, checking the Send menu and sending, then waiting for the result. tirarFoto walks the
 * whole camera chain by hand: each activity Robolectric builds gets the intent launched by the
 * screen before it, and results are passed back up. fotosNaGaleria is the only state kept between
 * calls, so each photo taken in a test gets its own media-store address.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import com.selleria.camera.view.CropPhoto
import com.selleria.camera.view.TakePhotoActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Write a post, with text only or with a photo from the camera module; it shows on the home timeline. */
@RunWith(RobolectricTestRunner::class)
class TimelineEscreverFragmentTest {

    /**
     * The rule supplies the server that every request here goes to; its endereco is also the
     * prefix expected in the stored photo URLs.
     */
    @get:Rule
    val servidor = ServidorDeTeste()

    /**
     * Pre-incremented before use, so the first picture of a test is registered under the
     * media-store address ending in /1 and the second under /2, keeping the two photos of one test
     * apart.
     */
    private var fotosNaGaleria = 0

    /** Taps "No que você está pensando agora?" above the timeline. */
    private fun abrirEscrever(inicio: InicioFragment): TimelineEscreverFragment {
        val principal = inicio.activity as AtividadePrincipal
        inicio.requireView().findViewById<View>(R.id.headerComentarioVT).performClick()
        // The current screen is read and cast only after the wait, so a tap that never reaches the
        // writer fails on the cast below.
        AppDeTeste.esperar(2000) { AppDeTeste.telaAtual(principal) is TimelineEscreverFragment }
        return AppDeTeste.telaAtual(principal) as TimelineEscreverFragment
    }

    private fun enviarVisivel(principal: AtividadePrincipal): Boolean {
        // Visibility is read only after a 200 ms wait, giving the text change time to reach the
        // toolbar menu before Send is checked.
        AppDeTeste.esperar(200)
        return principal.toolbar!!.menu.findItem(R.id.menu_enviar).isVisible
    }

    private fun enviar(inicio: InicioFragment, texto: String) {
        val principal = inicio.activity as AtividadePrincipal
        shadowOf(principal).clickMenuItem(R.id.menu_enviar)
        // Identity (===) on the home fragment plus the top post's text means the wait ends only
        // once the writer has gone back to this same home screen and the new post is at the top;
        // 8000 ms is the longest wait in the file.
        AppDeTeste.esperar(8000) { AppDeTeste.telaAtual(principal) === inicio && textos(inicio).firstOrNull() == texto }
    }

    /**
     * The tests treat the first timeline entry returned from offset 0 as the post just sent, so
     * its "foto" field shows what the server kept.
     */
    private fun ultimoPostNoServidor(): JSONObject =
        JSONArray(pedirAoServidor("condicao" to "buscar_timeline", "limiteInicial" to 0)).getJSONObject(0).getJSONArray("timeline").getJSONObject(0)

    /**
     * The photo button as a user goes through it with the device's camera app: the permission is granted, the camera
     * writes a [largura] x [altura] picture where TakePhotoActivity asked, CropPhoto's "done" is tapped and the
     * device's media store keeps the picture it inserts; each screen's result goes back to the one that opened it.
     */
    private fun tirarFoto(principal: AtividadePrincipal, escrever: TimelineEscreverFragment, largura: Int, altura: Int) {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted before the tap, as a user would grant it, so the button's
        // started-for-result intent can be read right after.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        escrever.requireView().findViewById<ImageButton>(R.id.btFoto).performClick()
        val paraFoto = shadowOf(principal).nextStartedActivityForResult
        // TakePhotoActivity is built from the very intent the button launched, so it gets the same
        // extras; the camera intent it launches is then read from it.
        val tirar = Robolectric.buildActivity(TakePhotoActivity::class.java, paraFoto.intent).setup().get()
        val camera = shadowOf(tirar).nextStartedActivityForResult
        val saida = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the picture as a quality-90 JPEG to the file named by the output Uri's last
        // segment under cacheDir/fotos. This happens before RESULT_OK is delivered, so the file
        // exists when TakePhotoActivity handles the result.
        File(tirar.cacheDir, "fotos/" + saida.lastPathSegment).outputStream().use {
            Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(tirar).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        val paraRecorte = shadowOf(tirar).nextStartedActivityForResult
        // Both registrations must exist before CropPhoto is built. The output stream gives the
        // media-store insert somewhere to write, and the size hints make Robolectric decode that
        // address as largura x altura, for example 640 x 480.
        val naGaleria = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + ++fotosNaGaleria)
        shadowOf(app.contentResolver).registerOutputStream(naGaleria, ByteArrayOutputStream())
        ShadowBitmapFactory.provideWidthAndHeightHints(naGaleria, largura, altura)
        val recorte = Robolectric.buildActivity(CropPhoto::class.java, paraRecorte.intent).setup().get()
        AppDeTeste.esperar(300)
        recorte.findViewById<ImageButton>(R.id.buttonDone).performClick()
        AppDeTeste.esperar(300)
        // Results travel back in the order the screens were opened: the crop's result first goes
        // to TakePhotoActivity, then TakePhotoActivity's goes to the main activity. Each screen
        // gets the result of the one it launched before handing its own on.
        shadowOf(tirar).receiveResult(paraRecorte.intent, shadowOf(recorte).resultCode, shadowOf(recorte).resultIntent)
        shadowOf(principal).receiveResult(paraFoto.intent, shadowOf(tirar).resultCode, shadowOf(tirar).resultIntent)
        AppDeTeste.esperar(300)
    }

    @Test
    fun postarTextoEFotoAparecemNoInicio() {
        AppDeTeste.logar()
        val inicio = abrirInicio()
        val principal = inicio.activity as AtividadePrincipal

        var escrever = abrirEscrever(inicio)
        val texto = escrever.requireView().findViewById<EditText>(R.id.texto)
        texto.setText("   ")
        assertFalse(enviarVisivel(principal)) // only blanks: nothing to send
        texto.setText("Bom dia! Pães às 10h no estande")
        assertTrue(enviarVisivel(principal))
        enviar(inicio, "Bom dia! Pães às 10h no estande")
        assertEquals("Ana Pereira", post(inicio, 0).tvNome.text.toString())
        // A text-only post leaves the timeline's photo view INVISIBLE, which keeps its space,
        // rather than GONE.
        assertEquals(View.INVISIBLE, post(inicio, 0).ivFotoPost.visibility)

        escrever = abrirEscrever(inicio)
        tirarFoto(principal, escrever, 640, 480)
        // The photo preview shows in the writer, and Send is visible before any text is typed on
        // this second writer.
        assertEquals(View.VISIBLE, escrever.requireView().findViewById<ImageView>(R.id.ivFotoPost).visibility)
        assertTrue(enviarVisivel(principal))
        escrever.requireView().findViewById<EditText>(R.id.texto).setText("Nosso estande")
        enviar(inicio, "Nosso estande")
        assertEquals(View.VISIBLE, post(inicio, 0).ivFotoPost.visibility)
        // The home list's own model must carry a photo URL under the test server's /app/fotos/
        // path, so the photo shown is addressed on the server and not on the device.
        assertTrue(inicio.listaPosts[0].foto!!.startsWith(servidor.endereco + "/app/fotos/"))
        assertEquals(3 + 1, timeline(inicio).adapter!!.itemCount)
    }

    @Test
    fun fotoRemovidaNaoVaiEAEnviadaEAMesmaReduzidaQueSeMostra() {
        AppDeTeste.logar()
        val inicio = abrirInicio()
        val principal = inicio.activity as AtividadePrincipal

        var escrever = abrirEscrever(inicio)
        tirarFoto(principal, escrever, 1200, 900)
        // Removing the photo taken just before must make the server store an empty string for
        // "foto".
        escrever.requireView().findViewById<ImageButton>(R.id.btRemoverFoto).performClick()
        escrever.requireView().findViewById<EditText>(R.id.texto).setText("Sem foto afinal")
        enviar(inicio, "Sem foto afinal")
        assertEquals("", ultimoPostNoServidor().getString("foto"))

        escrever = abrirEscrever(inicio)
        tirarFoto(principal, escrever, 1200, 900)
        // The bitmap shown in the writer is compared with the image read back from the server's
        // URL. Both must have the same size, and the 1200 x 900 shot (1,080,000 pixels) must have
        // shrunk to at most 250 * 1000 / 4 = 62,500 pixels.
        val mostrada = (escrever.requireView().findViewById<ImageView>(R.id.ivFotoPost).drawable as BitmapDrawable).bitmap
        escrever.requireView().findViewById<EditText>(R.id.texto).setText("Com foto")
        enviar(inicio, "Com foto")
        val enviada = ImageIO.read(URL(ultimoPostNoServidor().getString("foto")))
        assertEquals(listOf(mostrada.width, mostrada.height), listOf(enviada.width, enviada.height))
        assertTrue(enviada.width * enviada.height <= 250 * 1000 / 4)
    }
}
