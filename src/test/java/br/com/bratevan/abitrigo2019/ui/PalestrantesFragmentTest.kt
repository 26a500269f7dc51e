/*
 * Opens the speakers screen from the drawer, checks the order of the names and that each row's
 * initials badge is painted in its speaker's colour, then taps a speaker, reads the sessions in
 * his popup and follows one of them to its details. Each check first waits for the list the screen
 * fills from the test server. The popup is found as the application's latest popup window and the
 * details as the current screen.
 */
package br.com.bratevan.abitrigo2019.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Programa
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The speakers, each with a popup of his sessions that opens their details. */
@RunWith(RobolectricTestRunner::class)
class PalestrantesFragmentTest {

    @get:Rule
    val servidor = ServidorDeTeste()

    /**
     * Reads every adapter position as a Programa; speakers are held in that type too, so names and
     * session titles come from the same helper.
     */
    private fun itens(lista: ListView): List<Programa> = (0 until lista.adapter.count).map { lista.adapter.getItem(it) as Programa }

    @Test
    fun palestrantesESuasSessoes() {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        val tela = AppDeTeste.abrirMenu(principal, "PalestrantesFragment")
        val lista = tela.requireView().findViewById<ListView>(R.id.listview)
        // The adapter is null until it is set, so a missing one counts as zero rows.
        AppDeTeste.esperar(5000) { (lista.adapter?.count ?: 0) > 0 }
        assertEquals(listOf("Julia Nakamura", "Marina Costa", "Pedro Martins", "Roberto Alves"), itens(lista).map { it.nome })
        // each speaker's initials keep their own colour once the next rows are drawn
        val iniciais = (0 until 3).map { lista.adapter.getView(it, null, lista).findViewById<TextView>(R.id.tvIniciaisNomePales).background as LayerDrawable }
        // Each colour is compared as an int: Color.parseColor("#FF0000") gives 0xFFFF0000, which
        // must equal the colour of the layer with id shape.
        assertEquals(itens(lista).take(3).map { Color.parseColor(it.corLabel) },
            iniciais.map { (it.findDrawableByLayerId(R.id.shape) as GradientDrawable).color!!.defaultColor })

        // Position 2 is Pedro Martins, third in the sorted list.
        lista.performItemClick(lista.adapter.getView(2, null, lista), 2, 0)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        assertEquals("Moinho Exemplo", popup.findViewById<TextView>(R.id.tvempresapalestrante).text.toString())
        // his talk, and the round table whose sub-activity he speaks in (not the programme's first group)
        val sessoes = popup.findViewById<ListView>(R.id.listviewPales)
        assertEquals(listOf("Sustainability in the wheat industry", "Round table: flour quality"), itens(sessoes).map { it.titulo })

        sessoes.performItemClick(sessoes.adapter.getView(1, null, sessoes), 1, 0)
        AppDeTeste.esperar(2000)
        val detalhes = AppDeTeste.telaAtual(principal) as ProgramaDetalhesFragment
        assertEquals("Round table: flour quality", detalhes.programa!!.titulo)
    }
}
