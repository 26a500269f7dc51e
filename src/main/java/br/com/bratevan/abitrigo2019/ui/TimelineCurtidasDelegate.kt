package br.com.bratevan.abitrigo2019.ui

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TimelineApoio

/**
 * Delegate das acoes de curtir os posts da timeline
 * (chamado pela tarefa Async de curtir em background)
 */
class TimelineCurtidasDelegate(
        private val adapter: InicioFragment.TimelineAdapter,
        private val position: Int,
        private val apoio: TimelineApoio
) : TimelineApoio.TimelineApoioDelegate {

    override fun resultadoCurtirComentario(meuUsuario: Usuario, nCurtidas: String) {
        //sem acao para os posts
    }

    /**
     * Salva ou remove o usuario da lista de curtidas do post e atualiza o numero de curtidas na sua view
     */
    override fun resultadoCurtirPost(meuUsuario: Usuario, nCurtidas: String) {
        // position is fixed when the delegate is created, so the post list must not be reordered
        // while the request is running.
        val postToUp = adapter.fragment.listaPosts[position] as Timeline

        // The like state is toggled: a user already in the list is removed, otherwise added.
        val resultado = postToUp.listaCurtidas!!.firstOrNull { it.id == meuUsuario.id }

        // Verifica se o usuario ja curtiu ou nao a postagem
        if (resultado != null) {
            postToUp.listaCurtidas!!.remove(resultado)
        } else {
            postToUp.listaCurtidas!!.add(meuUsuario)
        }

        //atualizar a lista de curtidas deste post no adapter
        adapter.fragment.adapterTimeline!!.atualizaItemCurtidas(position, nCurtidas) //atualiza numero de curtidas no item na posicao position
    }

    /**
     * clicou no numero de curtidas abre tela de detalhes do post e tambem a lista de pessoas que curtiram
     */
    override fun clicouNumCurtidas(view: View) {
        // Saves the ids of the first and last loaded posts before leaving the screen; an empty
        // list throws here.
        MeuSingleton.instance.idPost2 = adapter.fragment.listaPosts.first().id // id do primeiro post da lista
        MeuSingleton.instance.idPost1 = adapter.fragment.listaPosts.last().id // id do ultimo post da lista
        MeuSingleton.instance.veioDaTelaInicialOuMenu = false // define q vc não esta vindo de um evento de clique em timeline em inicio ou menu

        //chama tela detalhes timeline
        val postSelecionado = adapter.fragment.listaPosts[view.tag.toString().toInt()] as Timeline

        // chama tela com as curtidas
        val bundle = Bundle()
        bundle.putParcelableArrayList("listaCurtidas", postSelecionado.listaCurtidas!!)
        // The post id must be a numeric string.
        bundle.putInt("id_post", postSelecionado.id!!.toInt())
        ClasseApoio(adapter.fragment.mcontext).irFragment(DetalhesTimelineFragment(), bundle)
    }

    /**
     * Clicou no icone de coracao, salva no servidor as curtidas
     */
    override fun clicouBtCoracao(view: View) {
        //conferir se a conexao com a internet esta disponivel
        if (ConexaoInternet(adapter.fragment.mcontext).isOnline && adapter.fragment.tarefaCurtirPost == null) {
            val post = adapter.fragment.listaPosts[view.tag as Int] as Timeline
            adapter.fragment.tarefaCurtirPost = TimelineApoio.TarefaBDCurtirPost(apoio,
                    post.id!!.toInt(), 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TimelineApoio.TarefaBDCurtirPost
        } else {
            //exibir a mensagem de erro devido à falta de internet.
            ConexaoInternet(adapter.fragment.mcontext).mostrarAvisoSemInternet(adapter.fragment.rootView!!.findViewById<View>(R.id.layoutIFC) as RelativeLayout)
            // Turns the button back on, as it is expected to be disabled when tapped; this also
            // happens when a request is already running.
            view.isEnabled = true //se n estiver com a internet
        }
    }

    /**
     * Chamada quando a tarefa de curtir o post termina, libera a tarefa
     */
    override fun tarefaCurtirTerminou() {
        // Clearing the task allows the next like request to start.
        if (adapter.fragment.tarefaCurtirPost != null) {
            adapter.fragment.tarefaCurtirPost = null
        }
    }
}
