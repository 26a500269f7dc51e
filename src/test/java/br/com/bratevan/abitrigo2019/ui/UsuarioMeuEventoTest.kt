/*
 * Exercises My event and logging out against the test server. principal() logs in, clears the
 * cached attendees and waits until the home screen reloads them. abrirMeuEvento taps the drawer
 * header and waits for whatever readiness check the caller passes. Favourites, notes and
 * exhibitors are put straight into DBAdapter before My event opens, so the screen is built from
 * them; texto and titulos read its TextViews. The logout test also checks the stored login flag
 * and the splash screen that follows.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** My event, and logging out. */
@RunWith(RobolectricTestRunner::class)
class UsuarioMeuEventoTest {
    @get:Rule val servidor = ServidorDeTeste()

    private fun principal(): AtividadePrincipal {
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        // Cleared so the wait can only pass once the home screen has fetched the attendees anew.
        MeuSingleton.instance.listaUsuarios = null
        val principal = AppDeTeste.abrirPrincipal()
        // the home screen brings the attendees
        check(AppDeTeste.esperar(10000) { MeuSingleton.instance.listaUsuarios != null })
        return principal
    }

    /** Taps the drawer header, as the user opens My event, and waits until its lists are [prontas]. */
    private fun abrirMeuEvento(principal: AtividadePrincipal, prontas: (View) -> Boolean = ::cartoesDeExpositores): View {
        principal.findViewById<View>(R.id.layoutViewME).performClick()
        // as? turns any other screen shown during the transition into null, so the check stays
        // false until My event is current and its view meets prontas; the default waits only for
        // the exhibitor cards.
        AppDeTeste.esperar(6000) { (AppDeTeste.telaAtual(principal) as? UsuarioMeuEvento)?.view?.let(prontas) == true }
        return AppDeTeste.telaAtual(principal)!!.requireView()
    }

    /**
     * An adapter on the exhibitor pager is taken as the cards being built.
     */
    private fun cartoesDeExpositores(v: View) = v.findViewById<ViewPager>(R.id.viewPagerEF).adapter != null

    private fun texto(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * One title per child row, read from each row's tvpalestra.
     */
    private fun titulos(lista: ViewGroup) = (0 until lista.childCount).map { texto(lista.getChildAt(it), R.id.tvpalestra) }

    @Test
    fun meuEventoMostraCartaoConexoesNotasFavoritosEVerMais() {
        val principal = principal()
        // the programme and the exhibitors are cached by their screens
        AppDeTeste.abrirMenu(principal, "ProgramacaoFragment")
        AppDeTeste.abrirMenu(principal, "ExpositoresFragment")
        val db = DBAdapter(principal)
        // Activities 5 then 1 and exhibitors 3 then 2 are favourited out of id order; the two
        // notes and one attendee favourite fill the remaining parts of the screen.
        db.clicouAtividadeFavoritar("5"); db.clicouAtividadeFavoritar("1")
        db.clicouExpositorFavoritar("3"); db.clicouExpositorFavoritar("2")
        db.inserirNota("Falar com o moinho", "16/09/2019", "10:00:00", "", "Outras anotações")
        db.inserirNota("Levar cartões", "16/09/2019", "11:00:00", "", "Outras anotações")
        db.clicouVisitanteFavoritar("2")

        // Waits for all four parts at once: the exhibitor cards, a connection count of "1", the
        // notes pager and at least one activity row. This keeps the assertions below from reading
        // a half-built screen.
        val v = abrirMeuEvento(principal) { cartoesDeExpositores(it) && texto(it, R.id.tvnumeroconexoes) == "1" &&
            it.findViewById<ViewPager>(R.id.viewPagerNotas).adapter != null && it.findViewById<ViewGroup>(R.id.layoutVerticalAF).childCount > 0 }
        assertEquals("Ana Pereira", texto(v, R.id.tvnomeusuario))
        assertEquals("1", texto(v, R.id.tvnumeroconexoes))
        assertEquals("2", texto(v, R.id.tvnumeroexpfav))
        val conexoes = v.findViewById<ListView>(R.id.listViewTabelaM)
        assertEquals(listOf("Bruno Santos"), (0 until conexoes.adapter.count).map { (conexoes.adapter.getItem(it) as Usuario).nome })
        assertEquals(listOf("Official opening", "Sustainability in the wheat industry"), titulos(v.findViewById(R.id.layoutVerticalAF)))
        assertEquals(2, v.findViewById<ViewPager>(R.id.viewPagerNotas).adapter!!.count)
        assertEquals(2, v.findViewById<ViewPager>(R.id.viewPagerEF).adapter!!.count)

        // "see more" activities and exhibitors
        v.findViewById<View>(R.id.btVerTodasAF).performClick()
        AppDeTeste.esperar(1000)
        val verMaisAtiv = AppDeTeste.telaAtual(principal) as TabelaVerMaisFragment
        assertEquals(2, verMaisAtiv.requireView().findViewById<ListView>(R.id.listViewTabela).adapter.count)
        principal.onBackPressed()
        AppDeTeste.esperar(1000)
        // After going back, My event is opened again through the header before the exhibitors'
        // "see more" is tapped.
        abrirMeuEvento(principal).findViewById<View>(R.id.btVerTodasEF).performClick()
        AppDeTeste.esperar(1000)
        val expos = (AppDeTeste.telaAtual(principal) as TabelaVerMaisFragment).requireView().findViewById<ListView>(R.id.listViewTabela).adapter
        // Sorted because the test does not fix the order of the list.
        assertEquals(listOf("Laboratório Grão Certo", "Máquinas Panificação Ltda"), (0 until expos.count).map { (expos.getItem(it) as Expositor).empresa!! }.sorted())
    }

    /** The exhibitor cards show the ten newest favourites, not all of them. */
    @Test
    fun cartoesDeExpositoresSaoOsDezMaisRecentes() {
        val principal = principal()
        val db = DBAdapter(principal)
        // Eleven exhibitors, one more than the cards show, are loaded through manipularJson and
        // then favourited in id order, 1 to 11.
        val expositores = (1..11).map { Expositor().apply { id = "$it"; empresa = "Empresa $it"; nomeContato = "Contato $it"; logotipo = "" } }
        db.manipularJson(arrayOf("", ObjectMapper().writeValueAsString(expositores), "Expositores"))
        for (e in expositores) db.clicouExpositorFavoritar(e.id!!)

        val tela = abrirMeuEvento(principal)
        assertEquals("11", texto(tela, R.id.tvnumeroexpfav)) // the count is of all of them
        val adaptador = tela.findViewById<ViewPager>(R.id.viewPagerEF).adapter!!
        assertEquals(10, adaptador.count)
        // Page 0 is built on a fresh ViewPager without scrolling; its contact is the exhibitor
        // favourited last, so the newest comes first.
        val pagina = adaptador.instantiateItem(ViewPager(principal), 0) as View
        assertEquals("Contato 11", texto(pagina, R.id.tvExpo))
    }

    /** "Sair" asks first; Cancel keeps the session, Yes goes to the login and the splash then leads there too. */
    @Test
    fun sairPedeConfirmacaoEVoltaAoLogin() {
        val principal = principal()
        AppDeTeste.abrirMenu(principal, "UsuarioMeuEvento").requireView().findViewById<View>(R.id.btSair).performClick()
        val prefs = principal.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)

        var dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(principal.getString(R.string.Desejarealmentesair), shadowOf(dialogo).message)
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDeTeste.esperar(300)
        // Each getBoolean default is the opposite of the expected value, so a missing "logado" key
        // also fails: true here means the flag is still stored as true.
        assertTrue(prefs.getBoolean("logado", false))
        assertEquals(null, shadowOf(principal).nextStartedActivity)

        AppDeTeste.telaAtual(principal)!!.requireView().findViewById<View>(R.id.btSair).performClick()
        dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDeTeste.esperar(300)
        // Here a missing key would read as true, so false means the logout stored false.
        assertFalse(prefs.getBoolean("logado", true))
        assertEquals(AtividadeLoginInicial::class.java.name, shadowOf(principal).nextStartedActivity.component!!.className)

        val splash = Robolectric.buildActivity(AtividadeSplash::class.java).setup().get()
        // The splash gets 3 seconds of main-looper time before its next activity is read; with the
        // flag now false, it also starts the login screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(AtividadeLoginInicial::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
