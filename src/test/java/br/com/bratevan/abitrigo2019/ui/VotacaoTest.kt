/*
 * Walks the voting flow against the test server: the list of votings, one voting's works, a vote,
 * and the list again after going back. votacoes re-reads the current screen's ListView and waits
 * for its adapter, because each navigation replaces the fragment. textos builds each row through
 * the adapter to read its texts, so rows need not be on screen. Reopening a voted voting must show
 * the saved answer.
 */
package br.com.bratevan.abitrigo2019.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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

/** Pick a voting, pick a work, vote once; the voting then shows as voted. */
@RunWith(RobolectricTestRunner::class)
class VotacaoTest {
    /**
     * One rule instance per test, serving the votings and taking the vote.
     */
    @get:Rule val servidor = ServidorDeTeste()

    /**
     * getView with no convertView builds a row for each position, so every item is read, whether
     * visible or not.
     */
    private fun textos(lista: ListView, id: Int) =
        (0 until lista.adapter.count).map { lista.adapter.getView(it, null, lista).findViewById<TextView>(id).text.toString() }

    @Test
    fun votarUmaVezEAVotacaoFicaVotada() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        val naoVotou = principal.getString(R.string.Vocênãovotouainda)
        val jaVotou = principal.getString(R.string.Vocêjávotou)
        fun votacoes(): ListView {
            // The adapter may be set after the view exists, so the wait below polls for up to 3 s
            // until it is.
            val lista = AppDeTeste.telaAtual(principal)!!.view!!.findViewById<ListView>(R.id.listViewTabela)
            AppDeTeste.esperar(3000) { lista.adapter != null }
            return lista
        }
        AppDeTeste.abrirMenu(principal, "Votacao1Fragment")
        var lista = votacoes()
        assertEquals(listOf("Melhor trabalho científico", "Melhor pôster"), textos(lista, R.id.tvSessao))
        assertEquals(listOf(naoVotou, naoVotou), textos(lista, R.id.tvStatusAtivacao))

        // Position 1 is the second voting; the test passes a null view.
        lista.performItemClick(null, 1, 0)
        AppDeTeste.esperar(800)
        var tela = AppDeTeste.telaAtual(principal)!!.view!!
        val trabalhos = tela.findViewById<ListView>(R.id.listViewTabela)
        assertEquals(listOf("(P01) Armazenagem de grãos em silos", "(P02) Micotoxinas no trigo"), textos(trabalhos, R.id.tvtitulo))
        val votar = tela.findViewById<View>(R.id.btnVotar)
        votar.performClick() // no work picked: nothing is sent
        AppDeTeste.esperar(800)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.scrVotacaoRealizada).visibility)

        // The second work is picked by passing its row view, and the vote is then sent.
        trabalhos.performItemClick(trabalhos.getChildAt(1), 1, 0)
        votar.performClick()
        // Waits up to 3 s for the answer panel. The panel also hides the vote button and shows the
        // chosen title without its code prefix.
        AppDeTeste.esperar(3000) { tela.findViewById<View>(R.id.scrVotacaoRealizada).visibility == View.VISIBLE }
        assertEquals(View.GONE, votar.visibility)
        assertEquals("Micotoxinas no trigo", tela.findViewById<TextView>(R.id.tvResposta).text.toString())
        // the answer covers the works' list below it
        assertEquals(Color.WHITE, (tela.findViewById<View>(R.id.scrVotacaoRealizada).background as ColorDrawable).color)

        principal.onBackPressed()
        AppDeTeste.esperar(800)
        lista = votacoes()
        // The second voting's status comes back from the server, so the wait polls until it reads
        // as voted.
        AppDeTeste.esperar(3000) { textos(lista, R.id.tvStatusAtivacao)[1] == jaVotou }
        assertEquals(listOf(naoVotou, jaVotou), textos(lista, R.id.tvStatusAtivacao))

        // the voted voting opens on its answer, with no button to vote again
        lista.performItemClick(null, 1, 0)
        AppDeTeste.esperar(800)
        tela = AppDeTeste.telaAtual(principal)!!.view!!
        // On reopening, the panel is already visible and shows the saved choice.
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.scrVotacaoRealizada).visibility)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.btnVotar).visibility)
        assertEquals("Micotoxinas no trigo", tela.findViewById<TextView>(R.id.tvResposta).text.toString())
    }
}
