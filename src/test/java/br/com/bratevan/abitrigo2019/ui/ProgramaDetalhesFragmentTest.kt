/*
 * Drives the activity details screen in Portuguese. Each test opens an activity from the drawer's
 * programme under a fixed "now" and checks one part of the screen: speakers, sub-activities,
 * briefing and the room-map popup; a speaker's popup leading to another session; star ratings;
 * sending a question and reading it back; liking a sub-activity twice. The helper abrirDetalhes
 * logs in and opens the main activity only on its first call and keeps it in principal, so a test
 * that opens details twice, as the rating test does, stays in one session. Popups are read as the
 * application's latest popup window, dialogs as the latest alert dialog.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Activity details (speakers and their popup, sub-activities, briefing, room map), rating with
 * stars, asking a question and reading the questions. In Portuguese: the room map is the content
 * row titled as the room. "Now" is set with AppDeTeste.comAgora: the app opens the programme on
 * today's day, and rating and questions open from one minute before the activity starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class ProgramaDetalhesFragmentTest {

    @get:Rule
    val servidor = ServidorDeTeste()

    /**
     * This is a getter, so the application is fetched on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Null until the first abrirDetalhes; every later call in the same test reuses it.
     */
    private var principal: AtividadePrincipal? = null

    /** From the drawer's programme (today's day), the details of the day's [n]-th activity. */
    private fun abrirDetalhes(n: Int): ProgramaDetalhesFragment {
        if (principal == null) {
            AppDeTeste.iniciarProvedores()
            AppDeTeste.logar()
            principal = AppDeTeste.abrirPrincipal()
            // the home screen has brought the attendees (questions show their colour)
            AppDeTeste.esperar(5000) { MeuSingleton.instance.listaUsuarios?.isNotEmpty() == true }
        }
        val programacao = AppDeTeste.abrirMenu(principal!!, "ProgramacaoFragment")
        val lista = programacao.requireView().findViewById<ListView>(R.id.listView)
        // Waits until row n exists below any header: on a day with one highlights header, n = 1
        // needs more than 2 rows and taps position 2.
        AppDeTeste.esperar(5000) { (lista.adapter?.count ?: 0) > n + lista.headerViewsCount }
        val posicao = n + lista.headerViewsCount
        lista.performItemClick(lista.adapter.getView(posicao, null, lista), posicao, 0)
        // The cast below runs only once the current screen is a ProgramaDetalhesFragment; before
        // that it would throw ClassCastException.
        AppDeTeste.esperar(3000) { AppDeTeste.telaAtual(principal!!) is ProgramaDetalhesFragment }
        return AppDeTeste.telaAtual(principal!!) as ProgramaDetalhesFragment
    }

    private fun itens(lista: ListView): List<Programa> = (0 until lista.adapter.count).map { lista.adapter.getItem(it) as Programa }

    /** Taps the [n]-th row of a list inside the details (its speakers, its sub-activities). */
    private fun tocar(lista: ListView, n: Int) = lista.performItemClick(lista.adapter.getView(n, null, lista), n, 0)

    /** The speaker popup's sessions, as titles. */
    private fun sessoesDoPopup(): List<String?> =
        itens(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.listviewPales)).map { it.titulo }

    @Test
    fun detalhesComPalestrantesSubatividadesBriefingEMapaDaSala() = AppDeTeste.comAgora("16/09/2019 08:00") {
        // On 16/09 the day's second activity is the panel.
        val painel = abrirDetalhes(1).requireView()
        assertEquals("Painel: o mercado do trigo", painel.findViewById<TextView>(R.id.tvTitulo).text.toString())
        assertEquals(listOf("Marina Costa"), itens(painel.findViewById(R.id.listViewTabela)).map { it.nome })
        val subatividades = painel.findViewById<ListView>(R.id.listviewSubAtv)
        assertEquals(listOf("Cenário econômico", "Tendências de consumo"), itens(subatividades).map { it.subtitulo })
        assertEquals(View.VISIBLE, painel.findViewById<View>(R.id.layoutwebbriefing).visibility) // an HTML briefing

        painel.findViewById<ImageButton>(R.id.btmapa).performClick()
        val mapa = shadowOf(app).latestPopupWindow
        assertTrue(mapa.isShowing)
        assertNotNull(mapa.contentView.findViewById<View>(R.id.photo_view))
        // The map popup is closed before going on, so the speaker popup opened later is the latest
        // one that sessoesDoPopup reads.
        mapa.contentView.findViewById<Button>(R.id.btnXmapa).performClick()

        // Tapping a sub-activity opens another ProgramaDetalhesFragment, whose sub-title field
        // holds the sub-activity's name.
        tocar(subatividades, 0)
        AppDeTeste.esperar(2000)
        val sub = AppDeTeste.telaAtual(principal!!) as ProgramaDetalhesFragment
        assertEquals("Cenário econômico", sub.requireView().findViewById<TextView>(R.id.tvTituloSub).text.toString())
        val palestrantes = sub.requireView().findViewById<ListView>(R.id.listViewTabela)
        assertEquals(listOf("Roberto Alves"), itens(palestrantes).map { it.nome })
        // his popup: the panel he speaks in (twice, in both sub-activities) listed once
        tocar(palestrantes, 0)
        assertEquals(listOf("Painel: o mercado do trigo"), sessoesDoPopup())
    }

    /** A speaker of another group's sub-activity gets that group, not the programme's first. */
    @Test
    fun popupDoPalestranteListaAsSessoesDele() = AppDeTeste.comAgora("17/09/2019 08:00") {
        val sustentabilidade = abrirDetalhes(0).requireView()
        val palestrantes = sustentabilidade.findViewById<ListView>(R.id.listViewTabela)
        assertEquals(listOf("Pedro Martins"), itens(palestrantes).map { it.nome })
        tocar(palestrantes, 0)
        // Pedro Martins speaks in both the round table and the sustainability talk, listed in this
        // order.
        assertEquals(listOf("Mesa-redonda: qualidade da farinha", "Sustentabilidade na indústria do trigo"), sessoesDoPopup())

        val sessoes = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(R.id.listviewPales)
        // Row 0 of the popup is the round table, whose details list that group's own
        // sub-activities.
        tocar(sessoes, 0)
        AppDeTeste.esperar(2000)
        val mesa = AppDeTeste.telaAtual(principal!!) as ProgramaDetalhesFragment
        assertEquals(listOf("Moagem e rendimento", "Análise laboratorial"),
            itens(mesa.requireView().findViewById(R.id.listviewSubAtv)).map { it.subtitulo })
    }

    /** Before the activity starts there's nothing to rate. */
    @Test
    fun avaliarComEstrelasMostraAMediaDoServidor() {
        AppDeTeste.comAgora("17/09/2019 08:30") {
            // At 08:30 the stars are absent, so findViewById returns null.
            assertNull(abrirDetalhes(0).requireView().findViewById<View>(R.id.btStar1))
        }
        // another attendee rated it 2
        ConexaoServidor.executaHttpPostParametros("http://x/app/config/avaliacao_atividades2018.php",
            mapOf("condicao" to "inserir", "avaliacao" to 2, "atividade_id" to "5"), app)
        AppDeTeste.comAgora("17/09/2019 10:00") {
            val tela = abrirDetalhes(0).requireView()
            // Star 4, confirmed in the dialog, sends this user's rating.
            tela.findViewById<ImageButton>(R.id.btStar4).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val media = tela.findViewById<TextView>(R.id.tvnumeroavaliacao)
            AppDeTeste.esperar(3000) { media.text.isNotEmpty() }
            // The server averages both ratings: (2 + 4) / 2 = 3.0.
            assertEquals("3.0", media.text.toString())
            // The local database keeps this user's rating for activity 5 as the string 4.
            assertEquals("4", DBAdapter(app).buscarAtividadeAvaliada("5"))
            val estrelas = listOf(R.id.btStar1, R.id.btStar2, R.id.btStar3, R.id.btStar4, R.id.btStar5)
            // The stars up to the chosen one are selected: four of five.
            assertEquals(listOf(true, true, true, true, false), estrelas.map { tela.findViewById<ImageButton>(it).isSelected })
        }
    }

    @Test
    fun perguntarAoPalestranteELerAsPerguntas() = AppDeTeste.comAgora("17/09/2019 10:00") {
        val detalhes = abrirDetalhes(0)
        detalhes.requireView().findViewById<View>(R.id.layoutEnviarPergunta).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        val texto = popup.findViewById<EditText>(R.id.etPergunta)
        val enviar = popup.findViewById<Button>(R.id.btEnviarPergunta2)
        // Typing and then clearing leaves the field empty after a change, which is the case the
        // next assert checks.
        texto.setText("?")
        texto.setText("")
        assertFalse(enviar.isEnabled) // an empty question can't be sent
        texto.setText("Qual o custo da certificação?")
        assertTrue(enviar.isEnabled)
        enviar.performClick()
        // The confirmation dialog's positive button completes the sending.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wait ends when the see-all button exists in the details; its tvpergunta then shows
        // the question just sent.
        AppDeTeste.esperar(4000) { detalhes.view?.findViewById<View>(R.id.btVerTodasEF) != null }
        assertEquals("Qual o custo da certificação?", detalhes.requireView().findViewById<TextView>(R.id.tvpergunta).text.toString())

        detalhes.requireView().findViewById<Button>(R.id.btVerTodasEF).performClick()
        AppDeTeste.esperar(3000)
        // See all opens a PerguntasFragment that lists the activity's questions with their
        // authors.
        val perguntas = AppDeTeste.telaAtual(principal!!) as PerguntasFragment
        AppDeTeste.esperar(3000) { perguntas.view?.findViewById<TextView>(R.id.tvpergunta) != null }
        assertEquals("Qual o custo da certificação?", perguntas.requireView().findViewById<TextView>(R.id.tvpergunta).text.toString())
        assertEquals("Ana Pereira", perguntas.requireView().findViewById<TextView>(R.id.tvnome).text.toString())
    }

    /** A sub-activity is liked and unliked more than once. */
    @Test
    fun curtirUmaSubatividadeMaisDeUmaVez() = AppDeTeste.comAgora("17/09/2019 08:00") {
        val subatividades = abrirDetalhes(1).requireView().findViewById<ListView>(R.id.listviewSubAtv)
        // getChildAt takes the row the list actually shows, so the taps and the counter below act
        // on the same view.
        val moagem = subatividades.getChildAt(0)
        val curtidas = moagem.findViewById<TextView>(R.id.tvCurtidas)
        moagem.findViewById<View>(R.id.layoutBotaoCurtir).performClick()
        // Liking sets the counter to 1, and liking again sets it back to 0.
        AppDeTeste.esperar(3000) { curtidas.text == "1" }
        moagem.findViewById<View>(R.id.layoutBotaoCurtir).performClick()
        AppDeTeste.esperar(3000) { curtidas.text == "0" }
        assertEquals("0", curtidas.text.toString())
        // Sub-activity 8 is no longer marked as liked in the local database.
        assertFalse(DBAdapter(app).atividadeEstaCurtida("8"))
    }
}
