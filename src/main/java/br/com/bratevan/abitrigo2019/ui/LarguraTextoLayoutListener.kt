/*
 * Runs once after an Acontecendo Agora item is laid out: it converts the given width from dp to
 * pixels, and if the activity text view is already at least that wide, stretches it to match its
 * parent.
 */
package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio

/**
 * Configurar largura dos textview das atividades em Acontecendo Agora
 */
class LarguraTextoLayoutListener(
        private val adapter: InicioFragment.PagerAcontecendoAgoraAdapter,
        private val larguraviewAA: Float,
        private val view: View
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val larguraAtual = ClasseApoio(adapter.fragment.mcontext).dipToPixels(larguraviewAA)

        val tvAtiv = view.findViewById<TextView>(R.id.tvAtivAA)

        if (tvAtiv.width >= larguraAtual) {
            val parms = view.findViewById<TextView>(R.id.tvAtivAA).getLayoutParams() as ViewGroup.MarginLayoutParams
            parms.width = ViewGroup.LayoutParams.MATCH_PARENT
            tvAtiv.layoutParams = parms
        }
        // Unregistered after the first pass, because setting the width starts a new layout that
        // would otherwise call this again.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this)
    }

}
