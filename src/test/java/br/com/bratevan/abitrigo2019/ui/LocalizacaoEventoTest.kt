/*
 * Opens the venue screen from the drawer and checks each route button by the intent it starts. The
 * intent is read from the activity shadow's next started activity, which is null when nothing was
 * launched. The transit-app button is tried twice, before and after its package is installed in
 * the shadow package manager. The shuttle button is checked by the screen it opens, its title and
 * the HTML it loads.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.webkit.WebView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The venue: routes in Waze, Maps and Moovit (only when installed), and the shuttle info. */
@RunWith(RobolectricTestRunner::class)
class LocalizacaoEventoTest {
    @get:Rule val servidor = ServidorDeTeste()

    @Test
    fun rotasEInformacoesDaVan() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        val tela = AppDeTeste.abrirMenu(principal, "LocalizacaoEventoFragment")
        // nextStartedActivity removes the intent it returns, so each tap's check sees only the
        // intent that tap produced.
        fun tocar(id: Int): Intent? {
            tela.view!!.findViewById<android.view.View>(id).performClick()
            return shadowOf(principal).nextStartedActivity
        }

        assertEquals("https://waze.com/ul?ll=-22.9374693,-47.0721972&navigate=yes", tocar(R.id.btWaze)!!.dataString)
        val maps = tocar(R.id.btGoogle)!!
        assertEquals("google.navigation:q=-22.9374693,-47.0721972", maps.dataString)
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertNull("Moovit not installed: nothing opens", tocar(R.id.btMoovit))
        // Once a package of that name exists in the shadow package manager, the same button starts
        // an intent.
        shadowOf(principal.packageManager).installPackage(PackageInfo().apply { packageName = "com.tranzmate" })
        // Only the prefix is compared, so the value after partner_id is not checked.
        assertTrue(tocar(R.id.btMoovit)!!.dataString!!.startsWith("moovit://nearby?lat=-22.9374693&lon=-47.0721972&partner_id="))

        tela.view!!.findViewById<android.view.View>(R.id.btVan).performClick()
        AppDeTeste.esperar(800)
        val van = AppDeTeste.telaAtual(principal)!!
        assertTrue(van is DetalhesTextoCssFragment)
        assertEquals("Getting there", principal.supportActionBar!!.title)
        // The page is read from the WebView shadow's last loadDataWithBaseURL call, since
        // Robolectric renders no HTML.
        val html = shadowOf(van.view!!.findViewById<WebView>(R.id.wbConteudoDT)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("Free vans leave the partner hotels at 7:30 am and 1 pm."))
    }
}
