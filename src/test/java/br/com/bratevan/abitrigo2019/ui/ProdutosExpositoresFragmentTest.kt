/*
 * Opens the products' catalogue from the drawer, optionally filters it through the toolbar's
 * search field, taps a product by name and checks its details screen, its photo pager and the
 * photo viewer a page opens. The helper abrirProduto does the login and navigation. It leaves the
 * main activity and the listed names in two fields that the tests then read, and each test calls
 * it once, before anything else.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The products' catalogue, a product's details and its photo in the viewer. */
@RunWith(RobolectricTestRunner::class)
class ProdutosExpositoresFragmentTest {

    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Both fields are set only by abrirProduto; reading them before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var principal: AtividadePrincipal
    private lateinit var nomes: List<String>

    /** Products from the drawer, searched for [busca] in the bar if given; taps the one named [nome] and returns its details. */
    private fun abrirProduto(nome: String, busca: String? = null): ProdutoDetalhesFragment {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        principal = AppDeTeste.abrirPrincipal()
        val lv = AppDeTeste.abrirMenu(principal, "ProdutosExpositoresFragment").view!!.findViewById<ListView>(R.id.listview_pesquisas)
        AppDeTeste.esperar { lv.adapter != null }
        if (busca != null) (principal.toolbar!!.menu.findItem(R.id.menu_pesquisa).actionView as SearchView).setQuery(busca, false)
        // The names are read after the query, so they hold only the rows the search left.
        nomes = (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as ProdutoExpositor).nomeProduto!! }
        // A name that is not in the list gives -1 here, and getView(-1) then fails instead of
        // tapping a row.
        val i = nomes.indexOf(nome)
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, 0)
        AppDeTeste.esperar(1000)
        return AppDeTeste.telaAtual(principal) as ProdutoDetalhesFragment
    }

    private fun paginas(detalhes: ProdutoDetalhesFragment) = detalhes.view!!.findViewById<ViewPager>(R.id.viewPagerdestaques)

    private fun texto(detalhes: ProdutoDetalhesFragment, id: Int) = detalhes.view!!.findViewById<TextView>(id).text.toString()

    @Test
    fun catalogoDetalhesEFotoAmpliada() {
        var detalhes = abrirProduto("Special flour type 1")
        assertEquals(listOf("Special flour type 1", "Spiral mixer", "Wholemeal flour"), nomes)
        assertEquals("Moinho Exemplo", texto(detalhes, R.id.tvEmpresa))
        assertEquals("A10", texto(detalhes, R.id.tvEstande))
        assertEquals("Wheat flour for baking.", texto(detalhes, R.id.tvPerfil))
        assertEquals(4, paginas(detalhes).adapter!!.count) // two photos and the carousel's two ends

        // The page tagged 1 carries the first photo, produto1.png, as the next asserts show.
        paginas(detalhes).findViewWithTag<View>(1).performClick()
        AppDeTeste.esperar(1000)
        val foto = AppDeTeste.telaAtual(principal) as VisualizadorDeFoto
        assertEquals(servidor.endereco + "/estaticos/produto1.png", foto.arguments!!.getString("strFoto"))
        assertTrue(AppDeTeste.esperar { foto.view!!.findViewById<PhotoView>(R.id.photo_view).drawable != null })

        // back on the product, its photos are the same two
        principal.onBackPressed()
        AppDeTeste.esperar(1000)
        // The screen is looked up again after going back instead of reusing the old reference, and
        // its pager must still count 4, not more.
        detalhes = AppDeTeste.telaAtual(principal) as ProdutoDetalhesFragment
        assertEquals(4, paginas(detalhes).adapter!!.count)
    }

    @Test
    fun produtoSemFotoAbreEAFotoVaziaNaoDerrubaOVisualizador() {
        // The search is for the exhibitor, not the product: "máquinas" matches Máquinas
        // Panificação Ltda, whose only product is the Spiral mixer.
        val detalhes = abrirProduto("Spiral mixer", busca = "máquinas") // the company's name, typed with its accent
        assertEquals(listOf("Spiral mixer"), nomes)
        assertEquals("Máquinas Panificação Ltda", texto(detalhes, R.id.tvEmpresa))
        paginas(detalhes).findViewWithTag<View>(0).performClick()
        AppDeTeste.esperar(1000)
        val foto = AppDeTeste.telaAtual(principal) as VisualizadorDeFoto
        // With no photo the viewer still opens, and its PhotoView has no drawable.
        assertNull(foto.view!!.findViewById<PhotoView>(R.id.photo_view).drawable)
    }
}
