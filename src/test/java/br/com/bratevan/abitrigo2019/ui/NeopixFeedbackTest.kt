/*
 * Opens a content page from the drawer, taps its feedback button and drives the feedback form
 * through the toolbar. temOK sets the text and reports whether the OK menu item is visible. enviar
 * fills the e-mail, taps OK and waits for a newer alert dialog whose message is not the progress
 * text, then returns that message. The final dialog's neutral button leads back to the content
 * page.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.widget.EditText
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Send feedback from the Neopix page; no send action for an empty text, the e-mail is checked. */
@RunWith(RobolectricTestRunner::class)
class NeopixFeedbackTest {
    @get:Rule val servidor = ServidorDeTeste()

    @Test
    fun enviarFeedback() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        val neopix = AppDeTeste.abrirMenu(principal, "ConteudoFragment", 1) // slug "NX"
        neopix.view!!.findViewById<android.view.View>(R.id.btFeedback).performClick()
        AppDeTeste.esperar(800)
        val tela = AppDeTeste.telaAtual(principal)!!
        assertTrue(tela is NeopixFeedback_Fragment)
        val texto = tela.view!!.findViewById<EditText>(R.id.feedback)
        fun temOK(escrito: String): Boolean {
            texto.setText(escrito)
            AppDeTeste.esperar(300) // the toolbar menu is rebuilt on the next frame
            return principal.toolbar!!.menu.findItem(R.id.menu_ok)?.isVisible == true
        }
        fun enviar(email: String): String {
            // Remembering the latest dialog lets the wait tell a new dialog from one left by an
            // earlier call.
            val antes = ShadowAlertDialog.getLatestAlertDialog()
            tela.view!!.findViewById<EditText>(R.id.etEmailFeedback).setText(email)
            shadowOf(principal).clickMenuItem(R.id.menu_ok)
            fun mensagem() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // (the "sending" progress dialog comes first when the e-mail is accepted)
            AppDeTeste.esperar(3000) { ShadowAlertDialog.getLatestAlertDialog() !== antes && mensagem() != principal.getString(R.string.Enviando___) }
            return mensagem()
        }

        assertFalse("empty text: no send action", temOK(""))
        // Text of spaces only counts as empty, so OK stays hidden.
        assertFalse(temOK("   "))
        assertTrue(temOK("Gostei muito do aplicativo"))

        // An empty e-mail, one without a domain and a well-formed one each yield a different
        // message. Only the last reaches the thank-you text.
        assertEquals(principal.getString(R.string.Preencha_o_campo_de_email_), enviar(""))
        assertEquals(principal.getString(R.string.Email_inválido_), enviar("ana@"))
        assertEquals(principal.getString(R.string.Agradecemos_a_sua_participação), enviar("ana@exemplo.com"))
        // The neutral button closes the thank-you dialog and leaves the feedback screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AppDeTeste.esperar(500)
        assertTrue(AppDeTeste.telaAtual(principal) is ConteudoFragment)
    }
}
