/*
 * Robolectric tests of the content screens opened from the drawer: a page found by slug, with its
 * carousel and site button; tabs in two levels that end in an HTML text with a button; the in-app
 * browser, by slug or by URL; and the banner. Each test calls principal(), which sets up the
 * providers, logs in and opens the main screen. It then opens screens with AppDeTeste.abrirMenu.
 * The helpers read what a WebView loaded through its Robolectric shadow, either as a URL or as
 * HTML data.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Content pages (by slug, two-level tabs, HTML text, in-app browser) and the rotating banner. */
@RunWith(RobolectricTestRunner::class)
class ConteudoTest {
    @get:Rule val servidor = ServidorDeTeste()

    private fun principal(): AtividadePrincipal {
        // Providers and login must be ready before the main activity is built.
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        return AppDeTeste.abrirPrincipal()
    }

    /**
     * The last URL loaded into the screen's webView; null if nothing was loaded.
     */
    private fun urlCarregada(tela: Fragment) = shadowOf(tela.view!!.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /**
     * The HTML last passed to loadDataWithBaseURL on the text screen's WebView.
     */
    private fun html(tela: Fragment) = shadowOf(tela.view!!.findViewById<WebView>(R.id.wbConteudoDT)).lastLoadDataWithBaseURL.data

    private fun tocar(lista: ListView, posicao: Int) {
        // Taps the row at this position, then waits 800 ms for the screen it opens.
        lista.performItemClick(lista.adapter.getView(posicao, null, lista), posicao, 0)
        AppDeTeste.esperar(800)
    }

    @Test
    fun paginaPorSlugComCarrosselEBotaoDoSite() {
        val principal = principal()
        val tela = AppDeTeste.abrirMenu(principal, "ConteudoFragment") // slug "sobre"
        // The bar shows the page's own title, not the row's.
        assertEquals("About the event", principal.supportActionBar!!.title)
        val html = shadowOf(tela.view!!.findViewById<WebView>(R.id.wbConteudo)).lastLoadDataWithBaseURL.data
        // The HTML is the assertion's message, so a failure shows the page that was rendered.
        assertTrue(html, html.endsWith("<p>International wheat congress and suppliers fair, September 16-17, 2019.</p>"))
        // Two pages in the carousel.
        assertEquals(2, tela.view!!.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)

        // the site button opens the page's site in the app's browser
        shadowOf(principal).clickMenuItem(R.id.menu_botao)
        AppDeTeste.esperar(4000) // the carousel's timer runs on after the page was left
        val web = AppDeTeste.telaAtual(principal)!!
        assertTrue(web is WebFragment)
        // The site button opens the page's site in the app's WebFragment.
        assertEquals(servidor.endereco + "/estaticos/pagina.html", urlCarregada(web))

        // A new screen is opened while the carousel's timer is still running, and it must still be
        // the current screen 4 s later.
        AppDeTeste.abrirMenu(principal, "TabFragment")
        AppDeTeste.esperar(4000)
        assertTrue(AppDeTeste.telaAtual(principal) is TabFragment)
    }

    @Test
    fun abasEmDoisNiveisETextoComBotao() {
        val principal = principal()
        val nivel1 = AppDeTeste.abrirMenu(principal, "TabFragment") // slug "infos"
        var lista = nivel1.view!!.findViewById<ListView>(R.id.listViewObjetos)
        // Level one lists two groups by their tituloNivel1.
        assertEquals(listOf("Lodging", "Food"), (0 until lista.adapter.count).map { (lista.adapter.getItem(it) as Tab).tituloNivel1 })

        tocar(lista, 0)
        val nivel2 = AppDeTeste.telaAtual(principal)!!
        lista = nivel2.view!!.findViewById(R.id.listViewObjetos)
        assertEquals(listOf("Partner Hotel A", "Partner Hotel B"), (0 until lista.adapter.count).map { (lista.adapter.getItem(it) as Tab).tituloNivel2 })
        // At level two, the bar shows the chosen group's level-one title.
        assertEquals("Lodging", principal.supportActionBar!!.title)

        tocar(lista, 0)
        val texto = AppDeTeste.telaAtual(principal)!!
        assertTrue(texto is DetalhesTextoCssFragment)
        assertTrue(html(texto).endsWith("<p>15% off for attendees.</p>"))
        val botao = texto.view!!.findViewById<TextView>(R.id.btInscricao)
        // The text's button is labelled "Book" and opens the same page in the in-app browser.
        assertEquals("Book", botao.text.toString())
        botao.performClick(); AppDeTeste.esperar(800)
        assertEquals(servidor.endereco + "/estaticos/pagina.html", urlCarregada(AppDeTeste.telaAtual(principal)!!))

        // back to level 1, where a group without a second level opens its text at once
        repeat(3) { principal.onBackPressed(); AppDeTeste.esperar(500) }
        // After three backs the level-one list is current again, still with its two groups.
        lista = AppDeTeste.telaAtual(principal)!!.view!!.findViewById(R.id.listViewObjetos)
        assertEquals(2, lista.adapter.count)
        // The second group, "Food", has no level two, so tapping it goes straight to its text.
        tocar(lista, 1)
        assertTrue(html(AppDeTeste.telaAtual(principal)!!).endsWith("<p>Lunch at the convention centre restaurant.</p>"))
    }

    @Test
    fun navegadorPorSlugSemSiteEPorUrl() {
        val principal = principal()
        // The index chooses among the drawer rows that open a WebFragment; row 0 has no site, so
        // nothing is loaded.
        val aoVivo = AppDeTeste.abrirMenu(principal, "WebFragment", 0) // slug "TS", no site yet
        assertNull(urlCarregada(aoVivo))
        // The notice must be the only TextView among layoutWebView's direct children; single
        // throws if there is none or more than one.
        val aviso = aoVivo.view!!.findViewById<ViewGroup>(R.id.layoutWebView).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
            .filterIsInstance<TextView>().single()
        assertEquals(principal.getString(R.string.Transmissãoonlineestarádisponívelembreve), aviso.text.toString())

        // Row 1 opens a WebFragment that loads its URL directly.
        val site = AppDeTeste.abrirMenu(principal, "WebFragment", 1) // url
        assertEquals(servidor.endereco + "/estaticos/pagina.html", urlCarregada(site))
    }

    @Test
    fun bannerAbreSeuLink() {
        val principal = principal()
        val tela = AppDeTeste.abrirMenu(principal, "ConteudoFragment")
        val banner = tela.view!!.findViewById<ViewGroup>(R.id.viewbanner)
        // The banner must be visible on the content page before it is tapped.
        assertEquals(View.VISIBLE, banner.visibility)
        banner.getChildAt(0).performClick() // the banner's image (the other child is its close button)
        AppDeTeste.esperar(800)
        val web = AppDeTeste.telaAtual(principal)!!
        assertTrue(web is WebFragment)
        assertEquals(servidor.endereco + "/estaticos/pagina.html", urlCarregada(web))
        // A banner link leaves the bar title empty.
        assertEquals("", principal.supportActionBar!!.title)
    }
}
