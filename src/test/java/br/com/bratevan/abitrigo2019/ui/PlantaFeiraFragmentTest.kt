package br.com.bratevan.abitrigo2019.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import br.com.bratevan.abitrigo2019.AppDeTeste
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.ServidorDeTeste
import br.com.bratevan.abitrigo2019.model.ImageMap
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The floor plan; tapping a booth shows its name, tapping the name opens the exhibitor. */
@RunWith(RobolectricTestRunner::class)
class PlantaFeiraFragmentTest {

    @get:Rule val servidor = ServidorDeTeste()

    /** A tap at (x, y), then the view drawn as the screen would draw it. */
    private fun tocar(mapa: ImageMap, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Both events share the down time t and the same point. The UP comes 50 ms later, so the
        // view sees a tap, not a drag.
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The name label is placed when the view is drawn, so the next tap can hit it.
        mapa.draw(Canvas(Bitmap.createBitmap(mapa.width, mapa.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun tocarNoEstandeENoNomeAbreOExpositor() {
        // the app just started: no exhibitor screen was opened before the floor plan
        MeuSingleton.getInstance().listExpositoresTotais = null
        AppDeTeste.iniciarProvedores()
        AppDeTeste.logar()
        val principal = AppDeTeste.abrirPrincipal()
        val mapa = AppDeTeste.abrirMenu(principal, "PlantaFeiraFragment").view!!.findViewById<ImageMap>(R.id.mImageMap)
        assertTrue(AppDeTeste.esperar { mapa.visibility == View.VISIBLE && mapa.drawable != null })
        // An extra second lets the image settle at its size before the pixel coordinates below are
        // used.
        AppDeTeste.esperar(1000)

        // planta.png at its pixel size: booth B05 is the area 150,100 - 250,180; its name shows just above it
        tocar(mapa, 200f, 140f)
        // y = 90 is above the booth's top edge (100), so this tap can only hit the name label.
        tocar(mapa, 200f, 90f)
        AppDeTeste.esperarSemPdfium(1500)
        val detalhes = AppDeTeste.telaAtual(principal) as ExpositoresDetalhesFragment
        assertEquals("Máquinas Panificação Ltda", detalhes.view!!.findViewById<TextView>(R.id.tvEmpresa).text.toString())
    }
}
