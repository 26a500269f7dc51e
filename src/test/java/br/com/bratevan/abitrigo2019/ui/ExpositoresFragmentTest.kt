/*
 * Exercises the exhibitors list and its details under Robolectric. abrirExpositores seeds the
 * providers, logs in and zeroes the advert counter in the default shared preferences. It then
 * opens the screen from the drawer and waits for the list's adapter. The list's first row is a
 * highlights carousel (view type 0), so linhas turns it into the marker "destaques" and reads
 * names from the other rows. The first test follows clicks into details, the in-app browser, the
 * document popups and the floor plan. The second feeds search text straight to onQueryTextChange,
 * then reopens the screen from altered stored JSON.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.ImageMap
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Exhibitors — list, highlights, favourite, search; details with contacts, site, documents, booth. */
@RunWith(RobolectricTestRunner::class)
class ExpositoresFragmentTest {

    /**
     * endereco is the base address that the site, document and PDF assertions expect.
     */
    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Set by abrirExpositores, so anything that reads it must run after that call.
     */
    private lateinit var principal: AtividadePrincipal

    /** Exhibitors from the drawer, the advert counter as after a visit that showed one (so none now). */
    private fun abrirExpositores(): ExpositoresFragment {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        // commit writes synchronously, so the value is stored before the activity opened next
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("mostrarAnuncio", 0).commit()
        principal = AppDeTeste.abrirPrincipal()
        val tela = AppDeTeste.abrirMenu(principal, "ExpositoresFragment") as ExpositoresFragment
        // Only the adapter's presence is awaited, not its contents.
        AppDeTeste.esperar { lista(tela).adapter != null }
        return tela
    }

    private fun lista(tela: ExpositoresFragment) = tela.view!!.findViewById<ListView>(R.id.listView)

    /** The rows as shown: the highlights carousel, then the exhibitors' names. */
    private fun linhas(tela: ExpositoresFragment): List<String> {
        val lv = lista(tela)
        // getView gets no convertView, so each row is inflated fresh and the list need not be laid
        // out for its names to be read.
        return (0 until lv.adapter.count).map {
            if (lv.adapter.getItemViewType(it) == 0) "destaques"
            else lv.adapter.getView(it, null, lv).findViewById<TextView>(R.id.item_tvNomeExp).text.toString()
        }
    }

    private fun texto(tela: androidx.fragment.app.Fragment, id: Int) = tela.view!!.findViewById<TextView>(id).text.toString()

    /**
     * The content of the most recent popup window in the application, so each document or map
     * click changes what this returns.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

    @Test
    fun listaDestaqueFavoritoEDetalhesComContatosSiteDocumentosEEstande() {
        val tela = abrirExpositores()
        // only visible ("S") exhibitors, under the highlights carousel
        assertEquals(listOf("destaques", "Moinho Exemplo", "Máquinas Panificação Ltda", "Laboratório Grão Certo"), linhas(tela))

        // the first highlight opens its exhibitor
        val destaques = lista(tela).getChildAt(0).findViewById<ViewPager>(R.id.viewPagerdestaques)
        // The highlight page is found by its integer tag rather than by child index.
        destaques.findViewWithTag<View>(1).performClick()
        AppDeTeste.esperarSemPdfium(1000)
        assertEquals("Moinho Exemplo", texto(AppDeTeste.telaAtual(principal)!!, R.id.tvEmpresa))
        principal.onBackPressed()
        AppDeTeste.esperar(1000)

        // favourite an exhibitor from its row
        val lv = lista(AppDeTeste.telaAtual(principal) as ExpositoresFragment)
        // Position 2 is the second exhibitor because position 0 is the carousel. Its heart stores
        // the favourite locally, checked by the id "2".
        lv.adapter.getView(2, null, lv).findViewById<ImageButton>(R.id.cbVisitar).performClick()
        assertTrue(DBAdapter(RuntimeEnvironment.getApplication()).expositorEhFavorito("2"))

        // details: contacts
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 0)
        AppDeTeste.esperarSemPdfium(1500)
        // Position 1, clicked just above, is the first exhibitor under the carousel, whose
        // contacts are checked here.
        val detalhes = AppDeTeste.telaAtual(principal) as ExpositoresDetalhesFragment
        assertEquals("Carlos Lima", texto(detalhes, R.id.tvContato))
        assertEquals("contato@moinho.example", texto(detalhes, R.id.tvEmail))
        assertEquals("+55 11 5555-0101", texto(detalhes, R.id.tvtelefone))

        // the site opens in the app's browser
        detalhes.view!!.findViewById<View>(R.id.layoutSite).performClick()
        AppDeTeste.esperar(500)
        // The browser screen is found by its fragment tag and receives the page address as its
        // "url" argument.
        val web = principal.supportFragmentManager.findFragmentByTag("webview")!!
        assertEquals(servidor.endereco + "/estaticos/pagina.html", web.arguments!!.getString("url"))
        principal.onBackPressed()
        AppDeTeste.esperar(500)

        // documents: an image, and a PDF that can be handed to a PDF app
        detalhes.view!!.findViewById<View>(R.id.btdoc2).performClick()
        // btdoc2 is an image document, so the popup's image view is the one shown.
        assertEquals(View.VISIBLE, popup().findViewById<View>(R.id.ivDoc).visibility)
        principal.onBackPressed()
        detalhes.view!!.findViewById<View>(R.id.btdoc1).performClick()
        assertEquals(View.VISIBLE, popup().findViewById<PDFView>(R.id.pdfDoc).visibility)
        // The save button hands the PDF to another app. The next started activity is an
        // ACTION_VIEW intent typed application/pdf whose data is the document's address on the
        // server.
        popup().findViewById<View>(R.id.btSalvarPdf).performClick()
        val pdf = shadowOf(principal).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", pdf.type)
        assertEquals(servidor.endereco + "/estaticos/documento.pdf", pdf.dataString)
        principal.onBackPressed()

        // the booth on the floor plan
        detalhes.view!!.findViewById<View>(R.id.btmapa).performClick()
        val mapa = popup().findViewById<ImageMap>(R.id.ivMapa)
        // The map view turns visible after the click returns, so the test waits for that before
        // checking that a drawable was set.
        AppDeTeste.esperar { mapa.visibility == View.VISIBLE }
        assertNotNull(mapa.drawable)
    }

    @Test
    fun buscaSemAcentoNemRepeticaoEUmSoDestaqueNaoEscondeOPrimeiro() {
        // var because tela is replaced below when the screen is reopened from the drawer.
        var tela = abrirExpositores()
        // typed as a Brazilian user types, and the first exhibitor (repeated under the carousel) once
        tela.onQueryTextChange("Grão")
        assertEquals(listOf("Laboratório Grão Certo"), linhas(tela))
        // Lower-case input finds the capitalised name, so matching ignores case.
        tela.onQueryTextChange("moinho")
        assertEquals(listOf("Moinho Exemplo"), linhas(tela))
        tela.onQueryTextChange("xyz")
        // A query with no match shows the no-results text.
        assertEquals(View.VISIBLE, tela.view!!.findViewById<View>(R.id.tvSemResultados).visibility)
        // The empty query restores the full list before the stored data is changed.
        tela.onQueryTextChange("")

        // with one highlight (the stored list, the server unreachable) the first exhibitor still shows
        val db = DBAdapter(RuntimeEnvironment.getApplication())
        val guardado = db.buscarJson("Expositores")
        // Rewrites the stored exhibitors JSON with the "destaqueOrdem" of "2" emptied, leaving one
        // highlight fewer in the saved list.
        db.manipularJson(arrayOf(guardado[0], guardado[1].replace("\"destaqueOrdem\":\"2\"", "\"destaqueOrdem\":\"\""), "Expositores"))
        // The server rule is shut down by hand and the "servidor" property pointed elsewhere, so
        // the reopened screen has only the stored JSON.
        servidor.after()
        System.setProperty("servidor", "http://127.0.0.1:1")
        tela = AppDeTeste.abrirMenu(principal, "ExpositoresFragment") as ExpositoresFragment
        // The expected rows equal the first test's: the carousel still leads and the first
        // exhibitor appears once below it.
        assertEquals(listOf("destaques", "Moinho Exemplo", "Máquinas Panificação Ltda", "Laboratório Grão Certo"), linhas(tela))
    }
}
