package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.widget.ListView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.DBAdapter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * "Happening now" lists the activities whose time includes now, from the programme the app
 * has stored. The event is on 16 and 17/09/2019 (a year the app fixes), so the test sets "now" as
 * the app reads it (Calendar.getInstance, see AppDeTeste.comAgora).
 */
@RunWith(RobolectricTestRunner::class)
class AcontecendoAgoraFragmentTest {

    @get:Rule
    val servidor = ServidorDeTeste()

    /**
     * An adapter that is still null counts as an empty list; each row is read back as a Programa
     * title.
     */
    private fun titulos(tela: AcontecendoAgoraFragment): List<String?> {
        val lista = tela.requireView().findViewById<ListView>(R.id.listViewAgora)
        return (0 until (lista.adapter?.count ?: 0)).map { (lista.adapter.getItem(it) as Programa).titulo }
    }

    @Test
    fun atividadesQueAcontecemAgora() {
        val principal = AppDeTeste.comAgora("16/09/2019 10:30") {
            AppDeTeste.iniciarProvedores()
            AppDeTeste.logar()
            val principal = AppDeTeste.abrirPrincipal()
            // the attendee has seen the programme: the app stored it
            AppDeTeste.abrirMenu(principal, "ProgramacaoFragment")
            // Waits until the stored programme JSON is non-empty, because "happening now" reads
            // only what is stored and would otherwise list nothing.
            AppDeTeste.esperar(5000) { DBAdapter(RuntimeEnvironment.getApplication()).buscarJson("Programacao").isNotEmpty() }

            val agora = AppDeTeste.abrirMenu(principal, "AcontecendoAgoraFragment") as AcontecendoAgoraFragment
            // the panel (10:30-12:30) once, without its sub-activities; not the opening (08:30-10:00)
            assertEquals(listOf("Panel: the wheat market"), titulos(agora))
            val lista = agora.requireView().findViewById<ListView>(R.id.listViewAgora)
            // The click goes through the list's item listener for row 0, the same path a tap
            // takes.
            lista.performItemClick(lista.adapter.getView(0, null, lista), 0, 0)
            AppDeTeste.esperar(2000)
            assertEquals("Panel: the wheat market", (AppDeTeste.telaAtual(principal) as ProgramaDetalhesFragment).programa!!.titulo)
            principal
        }
        // Reuses the screen returned above; only "now" moves, and the programme is already stored,
        // so no server wait is needed.
        AppDeTeste.comAgora("16/09/2019 10:15") { // between the opening and the panel
            val agora = AppDeTeste.abrirMenu(principal, "AcontecendoAgoraFragment") as AcontecendoAgoraFragment
            assertEquals(emptyList<String>(), titulos(agora))
            assertEquals(View.VISIBLE, agora.requireView().findViewById<View>(R.id.tvSemAtividade).visibility)
        }
    }
}
