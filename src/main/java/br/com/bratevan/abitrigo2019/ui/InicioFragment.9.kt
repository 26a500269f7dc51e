package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import org.json.JSONArray
import java.lang.ref.WeakReference

class InicioFragment : Fragment(), DelegateAtividadePrincipal, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    lateinit var mcontext: Context
    var rootView: View? = null

    private var adapterTimeline: TimelineAdapter? = null
    var listaPosts: ArrayList<Timeline> = ArrayList()
    private var tarefaAtualizarPosts: InicioFragment.TarefaAtualizarPosts? = null
    private var tarefaApagarPost: InicioFragment.TarefaApagarPost? = null

    class TarefaApagarPost(fragment: InicioFragment, deletedPost: Timeline, deletedIndex: Int) : AsyncTask<Unit, Unit, String>() {

        private val fragmentW = WeakReference(fragment)
        private val deletedPostW = WeakReference(deletedPost)
        private val deletedIndexW = WeakReference(deletedIndex)

        override fun doInBackground(vararg params: Unit): String? {
            val fragment = fragmentW.get()!!

            val conteudoApagarPost: MutableMap<String?, String?> = LinkedHashMap()
            conteudoApagarPost["condicao"] = "apagarPost"
            conteudoApagarPost["tabelaTimeline"] = "abitrigo2019_timeline"
            conteudoApagarPost["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            conteudoApagarPost["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            // Id do autor do post
            conteudoApagarPost["id_visitante"] = deletedPostW.get()!!.usuarioPost!!.id!!
            // Id do post
            conteudoApagarPost["id_post"] = deletedPostW.get()!!.id!!

            return ConexaoServidor.executaHttpPostParametros("http://www.app-server.example/app/config/telainicial2019v2.php", conteudoApagarPost, fragment.mcontext)
        }

        override fun onCancelled() {
            super.onCancelled()
            acabouRequisicao()
        }

        private fun acabouRequisicao() {
            val fragment = fragmentW.get()!!
            if (fragment.tarefaApagarPost != null) {
                fragment.tarefaApagarPost = null
            }
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)
            val fragment = fragmentW.get()!!

            when (resultadoServidor) {
                "Você não está conectado à internet" -> {
                    val avisosSemConexao = ConexaoInternet(fragment.mcontext)
                    avisosSemConexao.mostrarAvisoSemInternet(fragment.rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC))
                    // Fazer o post voltar para a timeline
                    fragment.adapterTimeline!!.restoreItem(deletedPostW.get()!!, deletedIndexW.get()!!)
                }
                "erro" -> {
                    // Mostrar aviso de erro no servidor
                    val classeApoio = ClasseApoio(fragment.mcontext)
                    classeApoio.mostrarAvisoBarraSuperior(fragment.rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC), fragment.getString(R.string.Falha_na_conexão_com_o_servidor))
                    // Fazer o post voltar para a timeline
                    fragment.adapterTimeline!!.restoreItem(deletedPostW.get()!!, deletedIndexW.get()!!)

                }
            }
            acabouRequisicao()
        }

    }

    class TarefaAtualizarPosts(fragment: InicioFragment) : AsyncTask<Unit, Unit, String>() {

        private val fragmentW = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit): String? {
            val fragment = fragmentW.get()!!

            val idPost1 = MeuSingleton.getInstance().idPost1!!.toInt()
            val idPost2 = MeuSingleton.getInstance().idPost2!!.toInt()

            val conteudo1: MutableMap<String?, Any?> = LinkedHashMap()
            conteudo1["condicao"] = "busca_timeline_requerida"
            conteudo1["tabelaTimeline"] = "abitrigo2019_timeline"
            conteudo1["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            conteudo1["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            conteudo1["tabelaUsuarios"] = "abitrigo2019_visitantes"
            conteudo1["id1"] = idPost1
            conteudo1["id2"] = idPost2

            return ConexaoServidor.executaHttpPostParametros("http://www.app-server.example/app/config/telainicial2019v2.php", conteudo1, fragment.mcontext)
        }

        override fun onCancelled() {
            super.onCancelled()
            val fragment = fragmentW.get()!!
            if (fragment.tarefaAtualizarPosts != null) {
                fragment.tarefaAtualizarPosts = null
            }
        }

        private fun acabouRequisicao() {
            val fragment = fragmentW.get()!!
            fragment.tarefaAtualizarPosts = null
            MeuSingleton.getInstance().idPost1 = null
            MeuSingleton.getInstance().idPost2 = null
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)

            when (resultadoServidor) {
                "Você não está conectado à internet" -> {
                    acabouRequisicao()
                    return
                }
                "erro" -> {
                    acabouRequisicao()
                    return
                }
                else -> {
                    val fragment = fragmentW.get()!!
                    val joComentariosDePosts = JSONArray(resultadoServidor)
                    val joPostsSimples = joComentariosDePosts.getJSONObject(0)
                    val jaTimeline = joPostsSimples.getJSONArray("timeline")

                    val listPost = ArrayList<Timeline>()
                    for (i in 0 until jaTimeline.length()) {

                        listPost.add(fragmentW.get()!!.setPost(jaTimeline.getJSONObject(i)))
                    }

                    fragment.listaPosts = listPost

                    // Carregar os comentarios e curtidas
                    for (i in fragment.listaPosts.indices) {
                        fragment.adapterTimeline!!.atualizaItensCurtidasComentarios(i)
                    }

                    fragment.getRecyclerItemTouchHelper()

                }
            }
            acabouRequisicao()
        }
    }

}
