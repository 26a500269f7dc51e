/*
 * Opens the papers screen from the drawer against the test server. It checks the list, an
 * accent-aware search, one paper's details with its PDF link, and, after going back, a paper
 * without a PDF. The local helpers look the list up on the current screen every time, so they keep
 * working after the screen is rebuilt on return.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Trabalho
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Scientific papers from the server: list, details, PDF through the Docs viewer. */
@RunWith(RobolectricTestRunner::class)
class TrabalhosTest {
    @get:Rule val servidor = ServidorDeTeste()

    @Test
    fun listaDetalhesEPdf() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        AppDeTeste.abrirMenu(principal, "Trabalhos_Fragment") // slug "trabalhos"
        fun lista(): ListView {
            val l = AppDeTeste.telaAtual(principal)!!.view!!.findViewById<ListView>(R.id.listView)
            // The list is given up to 3000 ms to get its adapter, since it may not be set when the
            // screen first shows.
            AppDeTeste.esperar(3000) { l.adapter != null }
            return l
        }
        fun abrir(posicao: Int): View {
            // Clicks by position, with no item view and id 0.
            lista().performItemClick(null, posicao, 0)
            AppDeTeste.esperar(800)
            return AppDeTeste.telaAtual(principal)!!.view!!
        }
        fun titulos() = lista().let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as Trabalho).titulo } }
        assertEquals(listOf("Qualidade do glúten em trigos nacionais", "Fermentação natural em pães industriais", "Micotoxinas no trigo"), titulos())

        // a word typed with its accents finds the paper
        val busca = (principal.toolbar!!.menu.findItem(R.id.menu_pesquisa).actionView as SearchView)
        busca.setQuery("fermentação", false)
        assertEquals(listOf("Fermentação natural em pães industriais"), titulos())
        // An empty query restores all three titles, which the position-based opens below rely on.
        busca.setQuery("", false)

        var detalhes = abrir(0)
        assertEquals("A. Silva, B. Souza", detalhes.findViewById<TextView>(R.id.tvAutores).text.toString())
        assertEquals("Comparação da força de glúten entre cultivares.", detalhes.findViewById<TextView>(R.id.tvResumo).text.toString())
        detalhes.findViewById<View>(R.id.btVerTrabalho).performClick()
        AppDeTeste.esperar(800)
        val pdf = AppDeTeste.telaAtual(principal)!!.view!!.findViewById<WebView>(R.id.webPDF)
        // The WebView's last URL is the viewer address with the server's PDF URL appended
        // unencoded.
        assertEquals("https://docs.google.com/viewer?url=" + servidor.endereco + "/estaticos/documento.pdf", shadowOf(pdf).lastLoadedUrl)

        // back on the list (now from MeuSingleton.listTrabalhos), a paper without PDF has no button
        repeat(2) { principal.onBackPressed(); AppDeTeste.esperar(500) }
        detalhes = abrir(2)
        assertEquals("Micotoxinas no trigo", detalhes.findViewById<TextView>(R.id.tvTitulo).text.toString())
        assertEquals(View.GONE, detalhes.findViewById<View>(R.id.btVerTrabalho).visibility)
    }
}
