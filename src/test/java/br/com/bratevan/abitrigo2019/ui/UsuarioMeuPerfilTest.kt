/*
 * Drives the profile screen end to end under Robolectric against the test server. abrirPerfil logs
 * in, opens the main activity, taps the profile button on the "UsuarioMeuEvento" screen and
 * returns the first pager tab, storing principal and perfil for the other helpers. aba and campo
 * read tabs and fields from that stored state, so abrirPerfil must run first. noServidor re-reads
 * the user over HTTP by logging in, and escolherFoto answers the gallery pick. The tests check
 * that data, password, photo and interests reach both the server and the local database, and how
 * the form rules and a server failure behave.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ui.UsuarioMeuPerfil

/** My event → My profile: data, password and photo; interests. */
@RunWith(RobolectricTestRunner::class)
class UsuarioMeuPerfilTest {
    /**
     * One rule instance per test; noServidor builds its request URL from its endereco.
     */
    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Set by abrirPerfil; noServidor passes it as the context, and escolherFoto uses its content
     * resolver and its started activities.
     */
    private lateinit var principal: AtividadePrincipal
    /**
     * The profile fragment found after tapping btMeuCadastro; it is reassigned when the screen is
     * reopened, and aba reads its pager.
     */
    private lateinit var perfil: UsuarioMeuPerfil

    /**
     * Order matters: providers and login come before the main activity opens. The wait gives the
     * navigation time before telaAtual is cast, and the cast throws if another screen is current.
     */
    private fun abrirPerfil(): UsuarioMeuPerfilDados {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        principal = AppDeTeste.abrirPrincipal()
        AppDeTeste.abrirMenu(principal, "UsuarioMeuEvento").requireView().findViewById<View>(R.id.btMeuCadastro).performClick()
        AppDeTeste.esperar(1000)
        perfil = AppDeTeste.telaAtual(principal) as UsuarioMeuPerfil
        return aba(0) as UsuarioMeuPerfilDados
    }

    /**
     * Takes a fragment from the pager's TabsAdapter by position; callers cast position 0 to
     * UsuarioMeuPerfilDados and position 1 to UsuarioMeuPerfilInteresses.
     */
    private fun aba(n: Int) = (perfil.requireView().findViewById<ViewPager>(R.id.viewpagermeuperfildados).adapter as UsuarioMeuPerfil.TabsAdapter).getItem(n)

    /**
     * Finds an EditText by id in the data tab's rootview.
     */
    private fun campo(f: UsuarioMeuPerfilDados, id: Int) = f.rootview.findViewById<EditText>(id)

    /** The user as the server has it, by logging in with [senha]. */
    private fun noServidor(senha: String): JSONObject =
        JSONArray(ConexaoServidor.executaHttpPostParametros(servidor.endereco + "/app/config/visitantes2018v2.php",
            linkedMapOf("condicao" to "buscaCadastroLogin", "emaillogin" to "ana@exemplo.com", "senha" to senha), principal)).getJSONObject(0)

    /** Taps the photo and answers the gallery with an image (straight to the gallery, or through the dialog's "album"). */
    private fun escolherFoto(f: UsuarioMeuPerfilDados) {
        // The URI only has to match the one registered with the content resolver and returned in
        // the result intent.
        val imagem = Uri.parse("content://media/external/images/media/7")
        // Encodes a blank 160×120 RGB image as JPEG with the JVM's ImageIO, so the app reads real
        // image bytes from the URI.
        val jpeg = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Each open of the URI gets a fresh stream over the same bytes, so repeated reads work.
        shadowOf(principal.contentResolver).registerInputStreamSupplier(imagem) { jpeg.inputStream() }
        // The tap may open a chooser dialog. If one is showing, the next line taps its album
        // option to reach the gallery; otherwise the gallery is asked directly.
        f.ivFoto.performClick()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<View>(R.id.layoutAlbum)?.performClick()
        // The pending start-for-result must be an ACTION_PICK. receiveResult then answers that
        // same intent with RESULT_OK and the image URI.
        val pedido = shadowOf(principal).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pedido.intent.action)
        shadowOf(principal).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(imagem))
    }

    /**
     * Saves name, company, password and photo, then interests, then reopens the profile and saves
     * again, checking each save against noServidor and the local DBAdapter.
     */
    @Test
    fun editarDadosSenhaFotoEInteresses() {
        val dados = abrirPerfil()
        campo(dados, R.id.etNome21).setText("Ana Pereira Lima")
        campo(dados, R.id.etEmpresa21).setText("Moinho Novo")
        // noServidor later logs in with this new password, so every later lookup also proves it
        // was saved.
        campo(dados, R.id.etSenha21).setText("trigo2019")
        escolherFoto(dados)
        val salvar = dados.rootview.findViewById<View>(R.id.btnSalvar21)
        // Save is clickable only while the form passes its checks.
        assertTrue(salvar.isClickable)
        salvar.performClick()
        // Waits up to 5 s for any toast, then requires it to be the profile-updated message.
        AppDeTeste.esperar(5000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(principal.getString(R.string.Perfil_atualizado), ShadowToast.getTextOfLatestToast())

        val ana = noServidor("trigo2019")
        assertEquals("Ana Pereira Lima", ana.getString("nome"))
        assertEquals("Moinho Novo", ana.getString("empresa"))
        // The photo value is checked only for containing the server's photo folder path.
        assertTrue(ana.getString("foto").contains("/app/fotos/"))
        // the drawer header and the stored user follow
        assertEquals("Ana Pereira Lima", principal.findViewById<TextView>(R.id.tvNomeUsuarioMenu).text.toString())
        // The stored user "1" must hold the same photo value the server returned.
        assertEquals(ana.getString("foto"), DBAdapter(principal).buscarUsuario("1")!!.foto)

        // interests: Regulation off, Sustainability on
        perfil.requireView().findViewById<TabLayout>(R.id.tablayout).getTabAt(1)!!.select()
        // The wait after selecting tab 1 lets the interests fragment build its rows.
        AppDeTeste.esperar(500)
        val interesses = aba(1) as UsuarioMeuPerfilInteresses
        // Each child of layoutContent is one interest row with a titulo and a switchinteresse.
        // chave picks the first row whose title matches, and throws NoSuchElementException if none
        // does.
        val chaves = interesses.rootview.findViewById<LinearLayout>(R.id.layoutContent)
        fun chave(titulo: String) = (0 until chaves.childCount).map { chaves.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.titulo).text == titulo }.findViewById<SwitchCompat>(R.id.switchinteresse)
        // Regulation starts on, so one click turns it off; one click turns Sustainability on.
        assertTrue(chave("Regulation").isChecked)
        chave("Regulation").performClick()
        chave("Sustainability").performClick()
        // Clearing toasts makes the wait below end on this save's toast, not the earlier one.
        ShadowToast.reset()
        interesses.rootview.findViewById<View>(R.id.btnSalvar).performClick()
        AppDeTeste.esperar(5000) { ShadowToast.getTextOfLatestToast() != null }
        // After the change the server holds ids 5, 6 and 7 in that order, and the local user's
        // interest ids must match.
        assertEquals("[\"5\",\"6\",\"7\"]", noServidor("trigo2019").getJSONArray("interesses").toString())
        assertEquals(listOf("5", "6", "7"), DBAdapter(principal).buscarUsuario("1")!!.listaInteresses.map { it.id })

        // opened again, the password shows masked and saving keeps it
        principal.onBackPressed()
        // Back returns to the previous screen, whose btMeuCadastro reopens the profile.
        AppDeTeste.esperar(1000)
        AppDeTeste.telaAtual(principal)!!.requireView().findViewById<View>(R.id.btMeuCadastro).performClick()
        AppDeTeste.esperar(1000)
        perfil = AppDeTeste.telaAtual(principal) as UsuarioMeuPerfil
        val denovo = aba(0) as UsuarioMeuPerfilDados
        // The reopened form shows a fixed mask, not the password.
        assertEquals("*********", campo(denovo, R.id.etSenha21).text.toString())
        campo(denovo, R.id.etCidade21).setText("Campinas")
        ShadowToast.reset()
        denovo.rootview.findViewById<View>(R.id.btnSalvar21).performClick()
        AppDeTeste.esperar(5000) { ShadowToast.getTextOfLatestToast() != null }
        // Logging in with the same password still works after saving with the mask shown.
        assertEquals("Campinas", noServidor("trigo2019").getString("cidade"))
    }

    /**
     * Save stays off for an empty name (with its field error), a bad e-mail, a short password or no
     * interest; the gallery's answer clears the "app went to the background" mark 5 s later;
     * a server failure shows the warning and keeps the stored user.
     */
    @Test
    fun regrasDoFormularioEFalhaDoServidor() {
        val dados = abrirPerfil()
        val salvar = dados.rootview.findViewById<View>(R.id.btnSalvar21)
        val nome = campo(dados, R.id.etNome21)
        // A valid password is entered first, so save starts clickable with the data loaded from
        // the stored user.
        campo(dados, R.id.etSenha21).setText("trigo2019")
        assertTrue(salvar.isClickable)
        // A blank name plus a lost-focus event makes the field error appear; the test calls the
        // listener directly instead of moving focus.
        nome.setText(" ")
        nome.onFocusChangeListener.onFocusChange(nome, false)
        assertFalse(salvar.isClickable)
        assertEquals(principal.getString(R.string.Campoobrigatório),
            dados.rootview.findViewById<TextInputLayout>(R.id.input_layout_nome).error.toString())
        // Each rule is checked alone: the other fields stay valid while one is broken.
        nome.setText("Ana")
        campo(dados, R.id.etEmail21).setText("ana@")
        assertFalse(salvar.isClickable)
        campo(dados, R.id.etEmail21).setText("ana@exemplo.com")
        // Five characters are refused here, while the nine-character password is accepted.
        campo(dados, R.id.etSenha21).setText("abc12")
        assertFalse(salvar.isClickable)
        campo(dados, R.id.etSenha21).setText("trigo2019")
        assertTrue(salvar.isClickable)

        // Picking the photo sets appFoiParaBackground. Waiting up to 6 s covers the 5 s after
        // which it is expected to clear.
        escolherFoto(dados)
        assertTrue(MeuSingleton.instance.appFoiParaBackground)
        AppDeTeste.esperar(6000) { !MeuSingleton.instance.appFoiParaBackground }
        assertFalse(MeuSingleton.instance.appFoiParaBackground)

        // Points the app's server setting at a port where the save is expected to fail, as the
        // warning check below requires.
        System.setProperty("servidor", "http://127.0.0.1:1")
        salvar.performClick()
        val aviso = principal.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_)
        // The warning is searched for as text anywhere in the data tab's view tree, through
        // textos.
        assertTrue(AppDeTeste.esperar(5000) { textos(dados.rootview).contains(aviso) })
        // The stored name is still the one loaded at login, so a failed save changes nothing
        // locally.
        assertEquals("Ana Pereira", DBAdapter(principal).buscarUsuario("1")!!.nome)

        perfil.requireView().findViewById<TabLayout>(R.id.tablayout).getTabAt(1)!!.select()
        AppDeTeste.esperar(500)
        val interesses = (aba(1) as UsuarioMeuPerfilInteresses).rootview
        val chaves = interesses.findViewById<LinearLayout>(R.id.layoutContent)
        // With every switch turned off, the interests save button must be disabled.
        for (i in 0 until chaves.childCount) chaves.getChildAt(i).findViewById<SwitchCompat>(R.id.switchinteresse).isChecked = false
        assertFalse(interesses.findViewById<View>(R.id.btnSalvar).isEnabled)
    }

    /**
     * Collects the text of every TextView under v, depth first; leaves that are not TextViews add
     * nothing.
     */
    private fun textos(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
}
