package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * A PDF document from the menu. PDFFragment downloads the content row's site and hands the
 * stream to AndroidPdfViewer's PDFView, which reads it whole and gives the bytes to pdfium. pdfium's
 * native library is built for Android and can't load on this host, so the document is not drawn
 * here: the test checks that the downloaded file reached pdfium (a failed download would reach
 * it as a null stream and fail with a NullPointerException instead).
 */
@RunWith(RobolectricTestRunner::class)
class PDFFragmentTest {
    @get:Rule val servidor = ServidorDeTeste()

    @Test
    fun manualDoMenuChegaAoVisualizador() {
        AppDeTeste.iniciarProvedores(); AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        AppDeTeste.abrirMenu(principal, "PDFFragment") // slug "manual", site = /estaticos/documento.pdf
        // PDFView logs its failure under its own tag. The test waits up to 5 s for that entry.
        AppDeTeste.esperar(5000) { ShadowLog.getLogsForTag("PDFView").isNotEmpty() }

        assertEquals("Exhibitor manual", principal.supportActionBar!!.title)
        // single() requires exactly one PDFView entry: a second error would fail here.
        val erro = ShadowLog.getLogsForTag("PDFView").single().throwable
        // The error comes from pdfium's in-memory open, so the downloaded bytes reached it.
        assertTrue(erro.toString(), erro is UnsatisfiedLinkError && erro.message!!.contains("nativeOpenMemDocument"))
    }
}
