/*
 * Robolectric tests of registration, from the login screen's register button through
 * AtividadeCadastro1, 2 and 3, against the fake server. The companion helpers chain the screens.
 * proxima clicks a button, takes the intent it started and builds that activity. ateFinalizar runs
 * steps 2 and 3 and submits, and concluirCadastro also accepts the success dialog and fetches the
 * stored user from the server. These helpers are public, so the login tests reuse them to finish a
 * Facebook registration. Photos come from a simulated gallery result that carries a temporary
 * JPEG.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.AppDeTeste.esperar
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Register in three steps (data; photo and extra info; interests), submit and enter. */
@RunWith(RobolectricTestRunner::class)
class AtividadeCadastroTest {

    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Only the providers are set up here; no user is logged in, because registration starts from
     * the login screen.
     */
    @Before fun provedores() = AppDeTeste.iniciarProvedores()

    companion object {
        // A getter, so every access returns the application of the test that is running now.
        private val app get() = RuntimeEnvironment.getApplication()

        /** Clicks [botao] and opens the screen it starts, as the system would. */
        fun <T : Activity> proxima(tela: Activity, botao: Int, classe: Class<T>): T {
            // Robolectric does not launch started activities by itself, so the next three lines
            // take the intent off the shadow's queue, check its target class, and build and set up
            // a fresh activity from it.
            tela.findViewById<View>(botao).performClick()
            val i = shadowOf(tela).nextStartedActivity
            assertEquals(classe.name, i.component!!.className)
            return Robolectric.buildActivity(classe, i).setup().get()
        }

        /** Steps 2 and 3 after [c1] was filled: [passo2] / [passo3] act on those screens; ticks [interesses] and submits. */
        fun ateFinalizar(c1: AtividadeCadastro1, interesses: List<Int>,
                         passo2: (AtividadeCadastro2) -> Unit = {}, passo3: (AtividadeCadastro3) -> Unit = {}): AtividadeCadastro3 {
            // Each step's hook runs before moving on, so a photo picked at step 2 is already in
            // place when step 3 is built.
            val c2 = proxima(c1, R.id.btnProximo1, AtividadeCadastro2::class.java)
            passo2(c2)
            val c3 = proxima(c2, R.id.btnProximo, AtividadeCadastro3::class.java)
            passo3(c3)
            val itens = c3.findViewById<LinearLayout>(R.id.layoutContent)
            // Saving must be disabled while no interest is ticked.
            assertFalse(c3.findViewById<View>(R.id.btnSalvar).isEnabled)
            // Interest ids count from 1 and map in order to the children of layoutContent; for
            // example, listOf(2, 5) ticks the second and fifth switches. An id beyond the child
            // count makes getChildAt return null, and the call then throws.
            for (id in interesses) itens.getChildAt(id - 1).findViewById<SwitchCompat>(R.id.switchinteresse).isChecked = true
            c3.findViewById<View>(R.id.btnSalvar).performClick()
            return c3
        }

        /** The whole registration from [c1]; answers "Cadastro realizado" and returns the user the server stored. */
        fun concluirCadastro(c1: AtividadeCadastro1, interesses: List<Int>,
                             passo2: (AtividadeCadastro2) -> Unit = {}, passo3: (AtividadeCadastro3) -> Unit = {}): JSONObject {
            val c3 = ateFinalizar(c1, interesses, passo2, passo3)
            val feito = app.getString(R.string.Cadastrorealizado)
            // The success dialog only appears once the server has answered, so this polls until
            // the latest dialog carries that text.
            assertTrue(esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == feito } == true })
            // Pressing the neutral button and then idling the main looper runs the button's
            // handler, which must start the main screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(AtividadePrincipal::class.java.name, shadowOf(c3).nextStartedActivity.component!!.className)
            // The new user's id is read from the "UsuarioInfo" preferences; if none is stored the
            // default is "", no visitor matches, and first throws.
            val id = app.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE).getString("idLogin", "")!!
            return usuarios().first { it.getString("id") == id }
        }

        /** All visitors as the server holds them. */
        fun usuarios(): List<JSONObject> {
            // Posts condicao=buscaUsuarios and parses the answer as a JSON array, one object per
            // visitor.
            val r = JSONArray(ConexaoServidor.executaHttpPostParametros("http://x/app/config/visitantes2018v2.php",
                mapOf("condicao" to "buscaUsuarios"), app))
            return (0 until r.length()).map { r.getJSONObject(it) }
        }
    }

    /**
     * Starts the way a user would: from the login screen, through its register button.
     */
    private fun abrirCadastroPeloLogin(): AtividadeCadastro1 {
        val login = Robolectric.buildActivity(AtividadeLoginInicial::class.java).setup().get()
        return proxima(login, R.id.btCadastrar, AtividadeCadastro1::class.java)
    }

    /**
     * Name, e-mail and password vary between tests; company and city are always the same.
     */
    private fun preencher(c1: Activity, nome: String, email: String, senha: String) {
        c1.findViewById<EditText>(R.id.etNome1).setText(nome)
        c1.findViewById<EditText>(R.id.etEmail1).setText(email)
        c1.findViewById<EditText>(R.id.etSenha1).setText(senha)
        c1.findViewById<EditText>(R.id.etEmpresa1).setText("Moinho Sul")
        c1.findViewById<EditText>(R.id.etCidade1).setText("Porto Alegre")
    }

    /** Taps the photo: the gallery is asked for a picture and answers with a small JPEG. */
    private fun escolherDaGaleria(tela: Activity, foto: Int) {
        // The click must start an ACTION_PICK for a result. A 160×120 JPEG is then written to a
        // temporary file and returned as the result's data URI.
        tela.findViewById<View>(foto).performClick()
        val pedido = shadowOf(tela).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pedido.intent.action)
        val arquivo = File.createTempFile("galeria", ".jpg").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", arquivo)
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
    }

    /** Taps the photo again and picks "remove photo" in the dialog. */
    private fun removerFoto(tela: Activity, foto: Int) {
        tela.findViewById<View>(foto).performClick()
        // The option to remove the photo must be visible in the dialog before it is clicked.
        val remover = ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.layoutRemoverFoto)
        assertEquals(View.VISIBLE, remover.visibility)
        remover.performClick()
    }

    @Test
    fun cadastroEmTresPassosComFotoEntraNaPrincipal() {
        val c1 = abrirCadastroPeloLogin()
        // The name ends with a space, and the server must store it trimmed, as "Elisa Rocha".
        preencher(c1, "Elisa Rocha ", "elisa@exemplo.com", "segredo1")
        val u = concluirCadastro(c1, listOf(2, 5), passo2 = {
            escolherDaGaleria(it, R.id.ivFoto2)
            it.findViewById<EditText>(R.id.etInfos).setText("Panificação artesanal")
        })

        // The server already holds three visitors (see emailJaCadastradoERecusado), so the new one
        // gets id "4".
        assertEquals("4", u.getString("id"))
        assertEquals("Elisa Rocha", u.getString("nome"))
        assertEquals("Moinho Sul", u.getString("empresa"))
        assertEquals("Panificação artesanal", u.getString("infosadicionais"))
        // The ticked switches 2 and 5 are stored as a JSON array of strings.
        assertEquals("""["2","5"]""", u.getJSONArray("interesses").toString())
        val foto = URL(u.getString("foto")).readBytes()
        // The stored photo must be a real JPEG: more than 100 bytes, beginning with the FF D8
        // start-of-image marker.
        assertTrue(foto.size > 100 && foto[0] == 0xFF.toByte() && foto[1] == 0xD8.toByte())
        // An e-mail registration leaves tipoLogin empty, unlike the "FB" stored for Facebook
        // users.
        assertEquals("", app.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE).getString("tipoLogin", null))
    }

    @Test
    fun fotoRemovidaNaoSobeEEscolhidaNoPasso3Sobe() {
        // Registers one user with the given step hooks and returns the stored photo field. Each
        // call needs its own e-mail, since a repeated e-mail is refused.
        fun fotoGuardada(email: String, passo2: (AtividadeCadastro2) -> Unit, passo3: (AtividadeCadastro3) -> Unit): String {
            val c1 = abrirCadastroPeloLogin()
            preencher(c1, "Fabio Lima", email, "segredo2")
            return concluirCadastro(c1, listOf(1), passo2, passo3).getString("foto")
        }
        // picked at step 2, then removed at step 2 or at step 3
        assertEquals("", fotoGuardada("fabio@exemplo.com", { escolherDaGaleria(it, R.id.ivFoto2); removerFoto(it, R.id.ivFoto2) }, {}))
        assertEquals("", fotoGuardada("gina@exemplo.com", { escolherDaGaleria(it, R.id.ivFoto2) }, { removerFoto(it, R.id.ivFoto) }))
        // none at step 2, picked at step 3 (its photo shows the default picture, which opens the gallery)
        assertTrue(fotoGuardada("hugo@exemplo.com", {}, { escolherDaGaleria(it, R.id.ivFoto) }).endsWith(".jpg"))
    }

    @Test
    fun emailJaCadastradoERecusado() {
        val c1 = abrirCadastroPeloLogin()
        preencher(c1, "Outra Ana", "ana@exemplo.com", "segredo1")
        // Stops at ateFinalizar, because no success dialog comes for a repeated e-mail.
        val c3 = ateFinalizar(c1, listOf(3))
        val texto = app.getString(R.string.Emailjácadastrado_)
        assertTrue(esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == texto } == true })
        // The refusal starts no screen, and the server still holds its three visitors.
        assertNull(shadowOf(c3).nextStartedActivity)
        assertEquals(3, usuarios().size)
    }

    @Test
    fun passo1RecusaDadosIncompletos() {
        val c1 = abrirCadastroPeloLogin()
        // Each case breaks one rule on the same screen: a blank name, an e-mail without a domain
        // suffix, and a five-character password. Each must show its own alert.
        for ((dados, mensagem) in listOf(
            listOf(" ", "h@exemplo.com", "segredo1") to R.string.Preenchatodososcampos,
            listOf("Hugo", "h@exemplo", "segredo1") to R.string.Email_inválido_,
            listOf("Hugo", "h@exemplo.com", "12345") to R.string.Asenhadeveconterde6a15caracteres_)) {
            preencher(c1, dados[0], dados[1], dados[2])
            c1.findViewById<View>(R.id.btnProximo1).performClick()
            assertEquals(app.getString(mensagem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        }
        // After all three refusals, step 2 was never started.
        assertNull(shadowOf(c1).nextStartedActivity)
    }
}
