/*
 * Drives the app under Robolectric the way a user and the push service would. AppDeTeste starts
 * providers, logs in and opens AtividadePrincipal. A push is delivered by starting
 * NotificationExtenderOneSignal with an intent. The tests then read the new-notification count
 * from the drawer badge and from the home screen, expecting the server to supply three
 * notifications. Each test calls AppDeTeste.esperar after a push or a click, because the screens
 * are only checked once the asynchronous loading has settled.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.push.NotificationExtenderOneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push notifications (OneSignal stand-in), the notifications list and one notification's page. */
@RunWith(RobolectricTestRunner::class)
class NotificacoesTest {
    @get:Rule val servidor = ServidorDeTeste()

    /**
     * Runs create and then startCommand on the service with startId 1. The test that replays a
     * tapped notification uses startId 2. The "body" extra carries the text that the duplicate
     * check in the first test compares.
     */
    private fun chegaPush(texto: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationExtenderOneSignal::class.java)
            .putExtra("body", texto).putExtra("titulo", "Abitrigo")
        Robolectric.buildService(NotificationExtenderOneSignal::class.java, intent).create().startCommand(0, 1)
    }

    /** The count the drawer's Notifications row shows ("" when hidden). */
    private fun contagemNoMenu(principal: AtividadePrincipal): String {
        val lista = principal.mDrawerList!!
        // first throws NoSuchElementException if no row has nomeFragmentAd "GCMFragment", which
        // fails the test. Asking the adapter for a fresh view means the badge reflects the current
        // count.
        val linha = (0 until lista.adapter.count).first { (lista.adapter.getItem(it) as MenuApp).nomeFragmentAd == "GCMFragment" }
        val badge = lista.adapter.getView(linha, null, lista).findViewById<TextView>(R.id.tvNumeroPush)
        return if (badge.visibility == View.VISIBLE) badge.text.toString() else ""
    }

    @Test
    fun pushComOAppAbertoApareceNoInicioEContaUmaVezNoMenu() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        // Loading from the server is asynchronous, so this waits up to 3000 ms for the badge to
        // read "3".
        AppDeTeste.esperar(3000) { contagemNoMenu(principal) == "3" }
        assertEquals("the server's three notifications are new at first", "3", contagemNoMenu(principal))

        // With the app in the foreground, one push shows the home banner and raises both counts
        // from 3 to 4.
        chegaPush("A sala 2 mudou para o auditório")
        AppDeTeste.esperar(300)
        val inicio = AppDeTeste.telaAtual(principal)!!.view!!
        assertEquals(View.VISIBLE, inicio.findViewById<View>(R.id.layoutCnotif).visibility)
        assertEquals("4", inicio.findViewById<TextView>(R.id.tvContagem).text.toString())
        assertEquals("4", contagemNoMenu(principal))

        chegaPush("A sala 2 mudou para o auditório") // the same message again is not counted again
        AppDeTeste.esperar(300)
        assertEquals("4", inicio.findViewById<TextView>(R.id.tvContagem).text.toString())
    }

    @Test
    fun pushAbertoComOAppFechadoAbreOApp() {
        AppDeTeste.logar()
        val app = RuntimeEnvironment.getApplication()
        // closed: the app's process is alive only for the push service, not in the foreground
        val processo = ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName; pkgList = arrayOf(app.packageName)
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(processo))

        chegaPush("Vote no melhor pôster")
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("a system notification is shown", 1, avisos.allNotifications.size)
        // The count of new pushes is kept as a string in the default shared preferences, so one
        // push gives "1".
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("contadorPushsNovos", "0"))

        // the user taps it
        val toque = shadowOf(avisos.allNotifications[0].contentIntent).savedIntent
        Robolectric.buildService(NotificationExtenderOneSignal::class.java, toque).create().startCommand(0, 2)
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(AtividadePrincipal::class.java.name, aberta.component!!.className)

        AppDeTeste.iniciarProvedores()
        val principal = Robolectric.buildActivity(AtividadePrincipal::class.java, aberta).setup().get()
        // This waits longer, and also for the drawer adapter to fill, before expecting 4: the 1
        // push plus the server's 3. The system notification is expected to be gone afterwards.
        AppDeTeste.esperar(8000) { (principal.mDrawerList?.adapter?.count ?: 0) > 0 && contagemNoMenu(principal) == "4" }
        assertEquals("the push and the server's three", "4", contagemNoMenu(principal))
        assertEquals(0, avisos.allNotifications.size)
    }

    @Test
    fun listaDeNotificacoesAbreAQueTemConteudo() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        val tela = AppDeTeste.abrirMenu(principal, "GCMFragment")
        val lista = tela.view!!.findViewById<ListView>(R.id.listViewGCM)
        AppDeTeste.esperar(3000) { lista.adapter.count == 3 }
        val textos = (0 until 3).map { lista.adapter.getView(it, null, lista).findViewById<TextView>(R.id.tvTituloNoticias).text.toString() }
        assertEquals(listOf("Vote for the best paper!", "The opening starts at 8:30 am in the Main Auditorium.", "Welcome to Abitrigo 2019!"), textos)
        assertEquals("opening the list clears the badge", "", contagemNoMenu(principal))

        // the one without content is disabled and opens nothing
        lista.performItemClick(lista.adapter.getView(1, null, lista), 1, 0)
        AppDeTeste.esperar(500)
        assertTrue(AppDeTeste.telaAtual(principal) is GCMFragment)

        lista.performItemClick(lista.adapter.getView(0, null, lista), 0, 0)
        AppDeTeste.esperar(1000)
        val detalhes = AppDeTeste.telaAtual(principal)!!
        assertTrue(detalhes is GCMDetalhesFragment)
        // Reads the HTML last passed to loadDataWithBaseURL. The item's content is expected at the
        // end of that HTML, and the layoutBarra view is expected to be hidden.
        val html = shadowOf(detalhes.view!!.findViewById<WebView>(R.id.wbConteudoDT)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.endsWith("<p>Voting is open until the closing.</p>"))
        assertFalse(detalhes.view!!.findViewById<View>(R.id.layoutBarra).isShown)
    }

    @Test
    fun listaAbertaAntesDeHaverNotificacoesGuardadasMostraAsDoServidor() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        AppDeTeste.esperar(3000) { contagemNoMenu(principal) == "3" }
        // After the first load, deletes the rows tagged "Push" from TabelaJsons. The list then has
        // to fetch the notifications from the server again and store them, which the test checks
        // at the end.
        principal.openOrCreateDatabase("abitrigo2019App", Context.MODE_PRIVATE, null).use { it.delete("TabelaJsons", "tag = ?", arrayOf("Push")) }
        val lista = AppDeTeste.abrirMenu(principal, "GCMFragment").view!!.findViewById<ListView>(R.id.listViewGCM)
        AppDeTeste.esperar(3000) { lista.adapter.count == 3 }
        assertEquals(3, lista.adapter.count)
        assertTrue("and they are stored", DBAdapter(principal).buscarJson("Push").isNotEmpty())
    }
}
