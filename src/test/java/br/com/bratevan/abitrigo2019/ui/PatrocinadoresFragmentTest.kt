/*
 * Opens the sponsors table and turns each rendered row into "tier: name" when its section header
 * is visible, or into the name alone otherwise, then checks that order. It then taps the second
 * row and checks the exhibitor details screen it leads to, whose action bar keeps the sponsors'
 * title.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sponsors by tier, and a sponsor's details. */
@RunWith(RobolectricTestRunner::class)
class PatrocinadoresFragmentTest {

    @get:Rule val servidor = ServidorDeTeste()

    @Test
    fun patrocinadoresPorCotaEDetalhes() {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        // view!! fails at once if the screen has no view yet.
        val lv = AppDeTeste.abrirMenu(principal, "PatrocinadoresFragment").view!!.findViewById<ListView>(R.id.listViewTabela)
        AppDeTeste.esperar { lv.adapter != null }

        // tier header (when it changes) and sponsor, in tier order; exhibitors without a tier aren't sponsors
        val linhas = (0 until lv.adapter.count).map { i ->
            val linha = lv.adapter.getView(i, null, lv)
            // A header is visible only where the tier changes, so row 0 reads "Gold: Moinho
            // Exemplo" and a second Gold sponsor would read as its name alone.
            val secao = linha.findViewById<View>(R.id.section).visibility == View.VISIBLE
            (if (secao) linha.findViewById<TextView>(R.id.tvSecao).text.toString() + ": " else "") +
                linha.findViewById<TextView>(R.id.item_tvNomePa).text
        }
        assertEquals(listOf("Gold: Moinho Exemplo", "Silver: Máquinas Panificação Ltda"), linhas)

        // Row 1 is the Silver sponsor, and its details open as an ExpositoresDetalhesFragment.
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 0)
        AppDeTeste.esperarSemPdfium(1500)
        val detalhes = AppDeTeste.telaAtual(principal) as ExpositoresDetalhesFragment
        assertEquals("Patrocinadores", principal.supportActionBar!!.title.toString())
        assertEquals("Máquinas Panificação Ltda", detalhes.view!!.findViewById<TextView>(R.id.tvEmpresa).text.toString())
        // the header line shows the tier, the extra row the stand
        assertEquals("Silver", detalhes.view!!.findViewById<TextView>(R.id.tvEstande).text.toString())
        assertEquals("B05", detalhes.view!!.findViewById<TextView>(R.id.tvEstandePatrocinio).text.toString())
    }
}
