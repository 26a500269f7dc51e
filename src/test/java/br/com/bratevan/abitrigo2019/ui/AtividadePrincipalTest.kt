/*
 * Robolectric tests of the main activity. After login it runs a chain of loads from the fake
 * server, which fills the drawer, the header's name and photo, and the content and banner lists in
 * MeuSingleton. The chain ends by storing numPushsSqlite in the default preferences, and the tests
 * wait on that key as the sign that it finished. The expected menu rows are read from the menu
 * JSON file under stubs/servidor/dados. One test opens every drawer row, one runs with the stored
 * menu and no server, and one checks that a resume reruns the chain without changing the screen
 * shown.
 */
package br.com.bratevan.abitrigo2019.ui

import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.widget.ImageView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.AppDeTeste.esperar
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The main screen loads its drawer, header and data from the server; every row opens its screen. */
@RunWith(RobolectricTestRunner::class)
class AtividadePrincipalTest {

    @get:Rule val servidor = ServidorDeTeste()

    @Before fun provedores() = AppDeTeste.iniciarProvedores()

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Read relative to the test's working directory; its row order must match the drawer's.
     */
    private val menu = JSONArray(File("stubs/servidor/dados/abitrigo2019_menuapp.json").readText())

    /** Screens that put their own title in the bar instead of the row's (en-US: the rows' English titles). */
    private val tituloProprio = mapOf("InicioFragment" to R.string.INÍCIO, "ProgramacaoFragment" to R.string.Programação,
        "PalestrantesFragment" to R.string.Palestrantes, "AcontecendoAgoraFragment" to R.string.Acontecendoagora,
        "ExpositoresFragment" to R.string.Expositores, "GCMFragment" to R.string.NOTIFICAÇÕES,
        "Votacao1Fragment" to R.string.Escolhaumaatividade, "Notas_fragment" to R.string.Minhasanotações,
        "UsuarioMeuEvento" to R.string.Meueventotitulo)

    @Test
    fun menuCabecalhoECadaLinhaAbreSuaTela() {
        // The stored name differs from the server's "Ana Pereira", so the header check below shows
        // the name was refreshed from the server.
        AppDeTeste.logar(nome = "Ana (guardada)")
        val principal = AppDeTeste.abrirPrincipal()
        assertTrue(esperar { prefs.contains("numPushsSqlite") })   // the chain's last step
        assertEquals("Ana Pereira", principal.findViewById<TextView>(R.id.tvNomeUsuarioMenu).text)
        // Waits until the header photo has been downloaded and decoded to a 64-pixel-wide bitmap.
        assertTrue(esperar { (principal.findViewById<ImageView>(R.id.ivFotoUsuarioMenu).drawable as BitmapDrawable).bitmap.width == 64 })
        // Eight content items and two banners must have been loaded into the singleton by the end
        // of the chain.
        assertEquals(8, MeuSingleton.getInstance().listConteudo!!.size)
        assertEquals(2, MeuSingleton.getInstance().listaBanners!!.size)
        assertEquals("3", prefs.getString("numPushsSqlite", null))

        val lista = principal.mDrawerList!!
        assertEquals(menu.length(), lista.adapter.count)
        for (pos in 0 until lista.adapter.count) {
            val linha = menu.getJSONObject(pos)
            val tela = (lista.adapter.getItem(pos) as MenuApp).nomeFragmentAd
            val item = lista.adapter.getView(pos, null, lista)
            // Each drawer row shows the tituloMenuEn of its JSON row.
            assertEquals(linha.getString("tituloMenuEn"), item.findViewById<TextView>(R.id.tvTituloMenu).text)
            lista.performItemClick(item, pos, pos.toLong())
            // Waits until that row's fragment is current and resumed, then another 300 ms so it
            // can set the bar title.
            esperar(3000) { AppDeTeste.telaAtual(principal)?.let { it.javaClass.simpleName == tela && it.isResumed } == true }
            esperar(300)
            assertEquals(linha.getString("nomeFragmentAd"), AppDeTeste.telaAtual(principal)!!.javaClass.simpleName)
            val titulo = tituloProprio[tela]?.let { app.getString(it) } ?: linha.getString("tituloBarraEn")
            // The screen name is the assertion's message, so a failure names the row that broke.
            assertEquals(tela, titulo, principal.supportActionBar!!.title)
        }
    }

    @Test
    fun semConexaoOMenuGuardadoBasta() {
        AppDeTeste.logar()
        // Seeds the local menu table with the same JSON and marks the menu as saved once, so the
        // drawer can be built from the database.
        DBAdapter(app).manipularJson(arrayOf("", menu.toString(), "MenuApp"))
        prefs.edit().putBoolean("salvouAoMenosUmaVezJsonMenu", true).commit()
        System.setProperty("servidor", "http://127.0.0.1:9")   // nothing answers there: every request gives "erro"

        val principal = AppDeTeste.abrirPrincipal()
        esperar(1500)
        // With every request failing, the drawer still has every row and the header still shows
        // the stored name.
        assertEquals(menu.length(), principal.mDrawerList!!.adapter.count)
        assertEquals("Ana Pereira", principal.findViewById<TextView>(R.id.tvNomeUsuarioMenu).text)
    }

    @Test
    fun plantaDaFeiraAbertaQuandoACadeiaTermina() {
        AppDeTeste.logar()
        // The controller is kept so that the activity can be paused and resumed later.
        val controle = Robolectric.buildActivity(AtividadePrincipal::class.java).setup()
        // The check that follows confirms the activity is not finishing after back was pressed.
        controle.get().onBackPressed()   // before the start screen is put in, back does nothing
        assertFalse(controle.get().isFinishing)
        // Lets the first chain finish before a screen is chosen from the drawer.
        esperar { prefs.contains("numPushsSqlite") }
        AppDeTeste.abrirMenu(controle.get(), "PlantaFeiraFragment")

        // The key is removed so that waiting for it again detects the new run of the chain.
        prefs.edit().remove("numPushsSqlite").commit()
        controle.pause().resume()   // every resume runs the chain again; its end tells the visible screen
        assertTrue(esperar { prefs.contains("numPushsSqlite") })
        // Once the rerun has ended, the fair map screen must still be the one shown.
        assertTrue(AppDeTeste.telaAtual(controle.get()) is PlantaFeiraFragment)
    }
}
