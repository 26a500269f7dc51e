package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.bratevan.abitrigo2019.R

/* limita a largura do tvAtividade à largura do tvTitulo
        * depois que o layout é medido */
class InformacoesGlobalLayoutListener(private val viewInfos : ConstraintLayout) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs after layout, when tvTitulo has its measured width. Before that, width is zero.
     */
    override fun onGlobalLayout() {
        val tvtitulo = viewInfos.findViewById<View>(R.id.tvTitulo) as TextView
        val largura: Int = tvtitulo.width
        val tvAtividade = viewInfos.findViewById<View>(R.id.tvAtividade) as TextView
        tvAtividade.maxWidth = largura

        // Remover o Listener após a alteração
        viewInfos.getViewTreeObserver().removeOnGlobalLayoutListener(this)
    }
}
