package br.com.bratevan.abitrigo2019.ui

import android.view.View

import br.com.bratevan.abitrigo2019.bean.ComentarioTimeline
import br.com.bratevan.abitrigo2019.bean.Timeline

/**
 * Evento de click para os itens da lista de comentarios
 */
internal class ComentarioClickListener(
        private val adapter: InicioFragment.TimelineAdapter,
        private val listaMostrarCMT: ArrayList<*>,
        private val post: Timeline
) : View.OnClickListener {

    /**
     * Abre os comentarios do post na posicao do comentario clicado
     */
    override fun onClick(view: View) {
        // The tag holds the comment's position in the shown list, not in the full list.
        val position = view.tag as Int

        //recuperar o comentario selecionado apartir da posicao
        val comentario = listaMostrarCMT[position] as ComentarioTimeline

        //Recuperar a posicao verdadeira na lista de comentarios
        val resultado = post.listaComentarios!!.firstOrNull { it.id == comentario.id }

        // Gives -1 when the comment is no longer in the post's full list.
        val verdadeiraposicao = post.listaComentarios!!.indexOf(resultado)

        adapter.clicouVerComentarios(post, verdadeiraposicao)
    }

}
