package br.com.bratevan.abitrigo2019.ui

import android.view.View

import br.com.bratevan.abitrigo2019.bean.Timeline

/**
 * Evento de click no texto Ver comentarios
 */
internal class VerComentariosClickListener(
        private val adapter: InicioFragment.TimelineAdapter,
        private val post: Timeline
) : View.OnClickListener {

    /**
     * Abre os comentarios do post a partir do primeiro
     */
    override fun onClick(view: View) {
            // Position 0 opens the comments from the first one.
            adapter.clicouVerComentarios(post, 0)
    }

}
