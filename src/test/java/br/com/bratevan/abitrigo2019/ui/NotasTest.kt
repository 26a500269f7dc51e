/*
 * Tests the notes list and editor from each place that opens them, reading results from the
 * screens and from the local database through DBAdapter. notas flattens each stored note into
 * "tipo|nomeExpAtiv|texto", so one string holds the category, the link and the text. escrever
 * waits for the editor, reads its link label (empty when hidden), types, taps OK and pauses.
 * novaNota first taps the add item on the notes list. A linked note stores the id, a hyphen and
 * the name, while the screens show only the name.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Nota
import br.com.bratevan.abitrigo2019.model.DBAdapter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Notes (Notas_fragment, NotasEscreverFragment) tied to an activity, an exhibitor or neither,
 * from every place that opens them: the drawer, an activity's and an exhibitor's details, My event.
 */
@RunWith(RobolectricTestRunner::class)
class NotasTest {

    @get:Rule
    val servidor = ServidorDeTeste()

    private fun abrirPrincipal(): AtividadePrincipal {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        return AppDeTeste.abrirPrincipal()
    }

    /**
     * A fresh DBAdapter reads what the screens saved. An unlinked note has an empty middle field
     * and the category "Outras anotações".
     */
    private fun notas(): List<String> = DBAdapter(RuntimeEnvironment.getApplication()).buscarTodasNotas()
        .map { "${it.tipo}|${it.nomeExpAtiv}|${it.texto}" }

    /** In the editor on screen: shows what the note is tied to, writes [texto], taps OK; returns that label. */
    private fun escrever(principal: AtividadePrincipal, texto: String): String {
        AppDeTeste.esperar(1000) { AppDeTeste.telaAtual(principal) is NotasEscreverFragment }
        val editor = AppDeTeste.telaAtual(principal)!!.requireView()
        val ligada = editor.findViewById<TextView>(R.id.tvNomeExpPrgNota)
        // The label counts only when visible, so an editor for an unlinked note returns an empty
        // string.
        val rotulo = if (ligada.visibility == View.VISIBLE) ligada.text.toString() else ""
        editor.findViewById<EditText>(R.id.etNota).setText(texto)
        shadowOf(principal).clickMenuItem(R.id.menu_ok)
        // The fixed pause lets the save and the return to the previous screen finish before the
        // caller checks the list.
        AppDeTeste.esperar(1000)
        return rotulo
    }

    /** The "new note" of the notes list on screen, with [texto]; returns the editor's label. */
    private fun novaNota(principal: AtividadePrincipal, texto: String): String {
        // The add item belongs to the notes list's menu, so that screen must be on top first.
        AppDeTeste.esperar(1000) { AppDeTeste.telaAtual(principal) is Notas_fragment }
        shadowOf(principal).clickMenuItem(R.id.menu_adicionarNota)
        return escrever(principal, texto)
    }

    private fun textosDaLista(principal: AtividadePrincipal): List<String> {
        val lista = (AppDeTeste.telaAtual(principal) as Notas_fragment).requireView().findViewById<ListView>(R.id.listViewTabela)
        // Texts come from the adapter's items rather than views, so rows need not be laid out.
        return (0 until lista.adapter.count).map { (lista.adapter.getItem(it) as Nota).texto }
    }

    @Test
    fun escreverEditarENaoGravarUmaNotaVazia() {
        val principal = abrirPrincipal()
        AppDeTeste.abrirMenu(principal, "Notas_fragment")
        // Opened from the drawer, the editor shows no link label.
        assertEquals("", novaNota(principal, "Levar o crachá"))
        assertEquals(listOf("Levar o crachá"), textosDaLista(principal))
        assertEquals(listOf("Outras anotações||Levar o crachá"), notas())

        val lista = AppDeTeste.telaAtual(principal)!!.requireView().findViewById<ListView>(R.id.listViewTabela)
        // Tapping a row opens that note with its text filled in. Saving edits it in place, so the
        // list still has one entry.
        lista.performItemClick(lista.adapter.getView(0, null, lista), 0, 0)
        AppDeTeste.esperar(1000)
        assertEquals("Levar o crachá", AppDeTeste.telaAtual(principal)!!.requireView().findViewById<EditText>(R.id.etNota).text.toString())
        escrever(principal, "Levar o crachá e cartões")
        assertEquals(listOf("Levar o crachá e cartões"), textosDaLista(principal))

        // A note of only spaces is not saved: the database still holds just the edited note.
        novaNota(principal, "  ")
        assertEquals(listOf("Outras anotações||Levar o crachá e cartões"), notas())
    }

    @Test
    fun notasDeUmaAtividadeEDeUmExpositor() = AppDeTeste.comAgora("10/08/2019 09:00") {
        val principal = abrirPrincipal()
        val programacao = AppDeTeste.abrirMenu(principal, "ProgramacaoFragment")
        val atividades = programacao.requireView().findViewById<ListView>(R.id.listView)
        // The test waits for programme rows, then taps the first, whose details screen has the
        // notes button.
        AppDeTeste.esperar(5000) { atividades.childCount > 0 }
        atividades.performItemClick(atividades.getChildAt(0), 0, 0)
        AppDeTeste.esperar(2000)
        AppDeTeste.telaAtual(principal)!!.requireView().findViewById<View>(R.id.btnotas).performClick()
        // From an activity's details, the label is the activity's name, and the note is stored as
        // "1-Official opening" under "Programação".
        assertEquals("Official opening", novaNota(principal, "Perguntar sobre a safra"))
        assertEquals(listOf("Perguntar sobre a safra"), textosDaLista(principal))

        val expositores = AppDeTeste.abrirMenu(principal, "ExpositoresFragment").requireView().findViewById<ListView>(R.id.listView)
        AppDeTeste.esperar(5000) { (expositores.adapter?.count ?: 0) > 0 }
        // The exhibitor is found by id "3" rather than by position. The carousel row's item is not
        // an Expositor, so as? gives null there.
        val posicao = (0 until expositores.adapter.count).first { (expositores.adapter.getItem(it) as? Expositor)?.id == "3" }
        expositores.performItemClick(expositores.adapter.getView(posicao, null, expositores), posicao, 0)
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal) is ExpositoresDetalhesFragment }
        AppDeTeste.telaAtual(principal)!!.requireView().findViewById<View>(R.id.btnotas).performClick()
        assertEquals("Laboratório Grão Certo", novaNota(principal, "Pedir o catálogo"))

        // Compared as sets, so the order in which the database returns the two notes does not
        // matter.
        assertEquals(setOf("Programação|1-Official opening|Perguntar sobre a safra", "Expositores|3-Laboratório Grão Certo|Pedir o catálogo"),
            notas().toSet())
    }

    /** The name after the id keeps its own hyphen, in the list and in the editor. */
    @Test
    fun notaDeUmNomeComHifen() {
        val principal = abrirPrincipal()
        DBAdapter(principal).inserirNota("Provar os pães", "17/09/2019", "10:00:00", "9-Mini-oficina de análise sensorial", "Programação")
        val lista = AppDeTeste.abrirMenu(principal, "Notas_fragment").requireView().findViewById<ListView>(R.id.listViewTabela)
        val linha = lista.adapter.getView(0, null, lista)
        // The row shows the name without the "9-" id prefix.
        assertEquals("Mini-oficina de análise sensorial", linha.findViewById<TextView>(R.id.tvnomeExpPrgnota).text.toString())
        lista.performItemClick(linha, 0, 0)
        assertEquals("Mini-oficina de análise sensorial", escrever(principal, "Provar os pães e bolos"))
    }

    /** My event gets the note back (DelegateNotaSalva) and opens it to edit. */
    @Test
    fun notasPeloMeuEvento() {
        val principal = abrirPrincipal()
        val meuEvento = AppDeTeste.abrirMenu(principal, "UsuarioMeuEvento")
        // My event's own button opens the editor with no link.
        meuEvento.requireView().findViewById<View>(R.id.btIncluirNota).performClick()
        escrever(principal, "Visitar o estande 3")
        // After OK the same My event instance is back on top, not a notes list.
        assertEquals(meuEvento, AppDeTeste.telaAtual(principal))
        val pagina = meuEvento.requireView().findViewById<ViewPager>(R.id.viewPagerNotas)
        // The notes pager fills after the save, so the test waits for one page before checking
        // that the notes section shows.
        AppDeTeste.esperar(2000) { pagina.adapter?.count == 1 }
        assertEquals(View.VISIBLE, meuEvento.requireView().findViewById<View>(R.id.layoutMinhasAnotacoes).visibility)

        // Tapping the note's page opens it in the editor. Saving replaces its text rather than
        // adding a note, as the single stored entry shows.
        pagina.getChildAt(0).performClick()
        assertEquals("", escrever(principal, "Visitar os estandes 3 e 4"))
        assertEquals(listOf("Outras anotações||Visitar os estandes 3 e 4"), notas())
    }
}
