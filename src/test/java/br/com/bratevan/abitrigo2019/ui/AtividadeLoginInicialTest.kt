/*
 * Robolectric tests of the login screen against the fake server: e-mail and password, Facebook,
 * and password recovery. The Facebook user is given through the system properties facebook.id,
 * nome, email and foto, which each test sets before clicking the button. sairDoFacebook clears
 * these properties and logs out after every test, so that nothing carries over into the next one.
 * The helpers fill in the fields and click, wait for an alert and return its title, or wait for
 * the next started activity and take it off the shadow's queue.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import br.com.bratevan.abitrigo2019.AppDeTeste.esperar
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.DBAdapter
import com.facebook.login.LoginManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Log in with e-mail and password, with Facebook, and recover the password. */
@RunWith(RobolectricTestRunner::class)
class AtividadeLoginInicialTest {

    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Getters, so every access uses the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)

    /**
     * Runs after every test; a property left set would feed the same Facebook user into the next
     * test.
     */
    @After fun sairDoFacebook() {
        listOf("facebook.id", "facebook.nome", "facebook.email", "facebook.foto").forEach { System.clearProperty(it) }
        LoginManager.getInstance().logOut()
    }

    private fun abrirLogin() = Robolectric.buildActivity(AtividadeLoginInicial::class.java).setup().get()

    private fun entrar(login: Activity, email: String, senha: String) {
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etSenha).setText(senha)
        login.findViewById<View>(R.id.btEntrar).performClick()
    }

    /** Waits for an alert with this message; returns its title. */
    private fun alerta(mensagem: Int): String {
        val texto = app.getString(mensagem)
        // The answer comes after the request, so this polls for the message first. The assertion
        // then fails with both texts if the wait ran out.
        esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == texto } == true }
        assertEquals(texto, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    }

    private fun proximaTela(tela: Activity): Intent {
        // Uses peek while waiting so the intent is not consumed, then takes it with
        // nextStartedActivity.
        esperar { shadowOf(tela).peekNextStartedActivity() != null }
        return shadowOf(tela).nextStartedActivity
    }

    @Test
    fun entrarComEmailESenha() {
        val login = abrirLogin()
        // The e-mail has spaces around it, and the login must still match user 1.
        entrar(login, " ana@exemplo.com ", "1234")

        val i = proximaTela(login)
        assertEquals(AtividadePrincipal::class.java.name, i.component!!.className)
        // The main screen is started in a new, cleared task, so going back cannot return to the
        // login.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, i.flags)
        assertEquals("1", prefs.getString("idLogin", null))
        // Login stores the user locally with the interests the server gave, kept in order: 1, 5,
        // 7.
        val ana = DBAdapter(app).buscarUsuario("1")!!
        assertEquals("Ana Pereira", ana.nome)
        assertEquals(listOf("1", "5", "7"), ana.listaInteresses.map { it.id })
    }

    @Test
    fun loginRecusado() {
        val login = abrirLogin()
        // A password made only of a space counts as not filled in.
        entrar(login, "ana@exemplo.com", " ")
        assertEquals(app.getString(R.string.Atencao), alerta(R.string.Preenchatodososcampos))

        // A wrong password and an unknown e-mail get the same title and message.
        for ((email, senha) in listOf("ana@exemplo.com" to "abcd", "ze@exemplo.com" to "1234")) {
            // Clears the recorded dialogs so that alerta cannot match the previous attempt's
            // alert, which has the same text.
            ShadowAlertDialog.reset()
            entrar(login, email, senha)
            assertEquals(app.getString(R.string.Usuárionãoencontrado_), alerta(R.string.Verifiqueoseuemaileasuasenha_))
        }
        // After the refusals, no screen was started and the "logado" flag is still false.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(prefs.getBoolean("logado", false))
    }

    @Test
    fun facebookUsuarioConhecidoEntra() {
        // This Facebook id belongs to a user the server already knows, and login resolves it to id
        // "3".
        System.setProperty("facebook.id", "100000000000001")
        System.setProperty("facebook.nome", "Carla Facebook")
        System.setProperty("facebook.email", "carla@exemplo.com")
        val login = abrirLogin()
        login.findViewById<View>(R.id.btConectarComFB).performClick()

        assertEquals(AtividadePrincipal::class.java.name, proximaTela(login).component!!.className)
        assertEquals("3", prefs.getString("idLogin", null))
        assertEquals("Carla Facebook", DBAdapter(app).buscarUsuario("3")!!.nome)
    }

    @Test
    fun facebookUsuarioNovoVaiAoCadastroPreenchido() {
        val foto = servidor.endereco + "/estaticos/foto2.png"
        // An id the server does not know, so login sends the user to registration instead of the
        // main screen.
        System.setProperty("facebook.id", "200000000000002")
        System.setProperty("facebook.nome", "Diego Novo")
        System.setProperty("facebook.email", "diego@exemplo.com")
        System.setProperty("facebook.foto", foto)
        val login = abrirLogin()
        login.findViewById<View>(R.id.btConectarComFB).performClick()

        val i = proximaTela(login)
        assertEquals(AtividadeCadastro1::class.java.name, i.component!!.className)
        assertFalse(prefs.getBoolean("logado", false))
        // The registration screen is built from the intent the login started, so it receives the
        // Facebook data that fills its fields.
        val cadastro = Robolectric.buildActivity(AtividadeCadastro1::class.java, i).setup().get()
        assertEquals("Diego Novo", cadastro.findViewById<EditText>(R.id.etNome1).text.toString())
        assertEquals("diego@exemplo.com", cadastro.findViewById<EditText>(R.id.etEmail1).text.toString())
        // No password field for a Facebook registration.
        assertEquals(View.GONE, cadastro.findViewById<View>(R.id.etSenha1).visibility)

        // the registration goes on without a password and stores the Facebook id and picture
        val u = AtividadeCadastroTest.concluirCadastro(cadastro, interesses = listOf(6))
        assertEquals("FB", u.getString("tipologin"))
        assertEquals("200000000000002", u.getString("idFB"))
        assertEquals(foto, u.getString("foto"))
    }

    @Test
    fun recuperarSenha() {
        val login = abrirLogin()
        login.findViewById<View>(R.id.btRecuperarSenha).performClick()
        // The button must start the recovery screen; it is then built from that intent.
        val i = shadowOf(login).nextStartedActivity
        assertEquals(AtividadeLoginRecuperaSenha::class.java.name, i.component!!.className)
        val tela = Robolectric.buildActivity(AtividadeLoginRecuperaSenha::class.java, i).setup().get()

        // Clears the recorded dialogs before each send so that every alerta waits for the new
        // answer.
        fun enviar(email: String) {
            ShadowAlertDialog.reset()
            tela.findViewById<EditText>(R.id.etEmailRecuperar).setText(email)
            tela.findViewById<View>(R.id.btEnviarRecuperar).performClick()
        }
        // A known e-mail gets the message saying the instructions were sent.
        enviar("bruno@exemplo.com")
        alerta(R.string.Asinstruçõesderecuperaçãodesenhaforamenviadasparaoseuemail_)

        // A blank e-mail, an e-mail with nothing after "@", and an unknown e-mail each get their
        // own alert.
        enviar(" ")
        alerta(R.string.Preencha_o_campo_de_email_)
        enviar("bruno@")
        alerta(R.string.Email_inválido_)
        enviar("ze@exemplo.com")
        assertEquals(app.getString(R.string.Usuárionãoencontrado_), alerta(R.string.Verifiqueoseuemail_))
    }
}
