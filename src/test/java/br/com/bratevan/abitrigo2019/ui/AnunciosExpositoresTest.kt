/*
 * Robolectric tests that open the Exhibitors screen from the main screen's drawer and check which
 * exhibitor advert is shown over the list, and where tapping that advert leads. Before each test,
 * iniciar sets up the providers and a logged-in user, and each test then builds the main activity
 * itself. The helpers anuncio and entrarNosExpositores read the fragment on screen through
 * AppDeTeste.telaAtual. The advert chosen depends on the read flags in the local database, so the
 * second test writes one flag through DBAdapter before the main screen opens.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.model.DBAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An exhibitor's advert over the exhibitors' list, one exhibitor's at a time until each was
 * seen (TabelaAnunciosExpositores), every fourth visit; and the video advert of an exhibitor's details.
 */
@RunWith(RobolectricTestRunner::class)
class AnunciosExpositoresTest {

    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Declared lateinit because each test assigns it only after its own database seeding; reading
     * it earlier throws.
     */
    private lateinit var principal: AtividadePrincipal

    @Before
    fun iniciar() {
        // Runs before every test, so the providers are ready and a user is logged in by the time
        // any test builds the main activity.
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
    }

    /**
     * Returns the current fragment only when it is one of the two advert screens; null means some
     * other screen, such as the list, is showing.
     */
    private fun anuncio() = AppDeTeste.telaAtual(principal).takeIf { it is AnuncioImagemFragment || it is PlayerVideoFragment }

    /** Taps the Exhibitors drawer row; returns the advert shown over the list ("Screen file"), or null. */
    private fun entrarNosExpositores(): String? {
        val menu = principal.mDrawerList!!
        // Finds the drawer row by the fragment it opens rather than by position; first throws if
        // no row opens ExpositoresFragment.
        val i = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuApp).nomeFragmentAd == "ExpositoresFragment" }
        menu.performItemClick(menu.adapter.getView(i, null, menu), i, i.toLong())
        // The result of the wait is ignored, so a visit without an advert just waits out the 1.5 s
        // and then records null.
        AppDeTeste.esperar(1500) { anuncio() != null }
        // Records the advert as class name plus file name. For example, an image advert for
        // .../estaticos/anuncio.png gives "AnuncioImagemFragment anuncio.png", which leaves the
        // server's address out of the comparison.
        val visto = anuncio()?.let { it.javaClass.simpleName + " " + it.arguments!!.getString("urlAnuncio")!!.substringAfterLast('/') }
        // Waits for the list to come back so that the next visit starts from the Exhibitors screen
        // again.
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal) is ExpositoresFragment } // the image goes after 5 s
        return visto
    }

    @Test
    fun umAnuncioPorExpositorACadaQuatroVisitas() {
        principal = AppDeTeste.abrirPrincipal()
        val vistos = (1..5).map { entrarNosExpositores() }
        // Of the five visits, only the first and the fifth show an advert, which is one advert
        // every fourth visit.
        assertEquals(listOf(false, true, true, true, false), vistos.map { it == null })
        // Compared as sets, so the test fixes which two adverts the two visits show but not the
        // order in which they appear.
        assertEquals(setOf("AnuncioImagemFragment anuncio.png", "AnuncioImagemFragment destaque2.png"), setOf(vistos[0], vistos[4]))
    }

    @Test
    fun anuncioLevaAoExpositorEOVideoDosDetalhes() {
        // exhibitor 2's advert was already seen, so exhibitor 1's shows
        DBAdapter(RuntimeEnvironment.getApplication()).salvaOuAtualizaAnuncioExp("S", "2", servidor.endereco + "/estaticos/destaque2.png")
        // The main screen is opened only after the seed, so it already sees exhibitor 2's advert
        // marked as read ("S").
        principal = AppDeTeste.abrirPrincipal()
        val menu = principal.mDrawerList!!
        val i = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuApp).nomeFragmentAd == "ExpositoresFragment" }
        menu.performItemClick(menu.adapter.getView(i, null, menu), i, i.toLong())
        AppDeTeste.esperar(1500) { anuncio() != null }
        val anuncio = AppDeTeste.telaAtual(principal) as AnuncioImagemFragment
        assertEquals(servidor.endereco + "/estaticos/anuncio.png", anuncio.arguments!!.getString("urlAnuncio"))
        // Showing exhibitor 1's advert must also mark it as read in the local table.
        assertEquals("S", DBAdapter(RuntimeEnvironment.getApplication()).temAnuncio("1")!!.leu)

        // the advert opens its exhibitor; back goes to the list
        anuncio.view!!.findViewById<View>(R.id.imgAnuncio).performClick()
        AppDeTeste.esperarSemPdfium(1000)
        val detalhes = AppDeTeste.telaAtual(principal) as ExpositoresDetalhesFragment
        assertEquals("Moinho Exemplo", detalhes.view!!.findViewById<TextView>(R.id.tvEmpresa).text.toString())
        principal.onBackPressed()
        AppDeTeste.esperar(1000)
        // After going back, the list is taken from whatever fragment is now current.
        val lv = AppDeTeste.telaAtual(principal)!!.view!!.findViewById<ListView>(R.id.listView)

        // an exhibitor's details with a video advert: its button plays it
        lv.performItemClick(lv.adapter.getView(2, null, lv), 2, 0)
        AppDeTeste.esperarSemPdfium(1000)
        val botao = AppDeTeste.telaAtual(principal)!!.view!!.findViewById<ImageButton>(R.id.btAnuncioTipo2)
        assertEquals(View.VISIBLE, botao.visibility)
        botao.performClick()
        AppDeTeste.esperar(1000)
        val video = AppDeTeste.telaAtual(principal) as PlayerVideoFragment
        // The video player gets the advert address in the same urlAnuncio argument that the image
        // advert uses.
        assertEquals(servidor.endereco + "/estaticos/anuncio.mp4", video.arguments!!.getString("urlAnuncio"))
    }
}
