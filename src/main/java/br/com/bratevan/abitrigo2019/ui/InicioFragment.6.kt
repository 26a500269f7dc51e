package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference

class InicioFragment : Fragment(), DelegateAtividadePrincipal, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    var adapterTimeline: TimelineAdapter? = null

    private var tarefaUsuarios: TarefaBDUsuarios? = null        // http task
    private var numPostsMostrados = 0                           // numero de posts mostrados

    // array que guarda as postagens//
    var listaPosts = ArrayList<Timeline>()
    private  var listaUsuarios = ArrayList<Usuario>()
    private var objectMapper = ObjectMapper()

    // tarefa em segundo plano que busca os usuarios no servidor
    class TarefaBDUsuarios(fragment: InicioFragment) :
        AsyncTask<Unit, Unit, String>() {
        private var fragmentW: WeakReference<InicioFragment>? = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit): String {

            // preparo dos parâmetros
            val parametrosPost = LinkedHashMap<String, String>()
            parametrosPost["condicao"] = "buscaUsuarios"
            parametrosPost["tabela"] = "abitrigo2019_visitantes"
            parametrosPost["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
            parametrosPost["tabela_interesses"] = "abitrigo2019_interesses"
            return ConexaoServidor.executaHttpPostParametros("http://www.servidor-app.example/app/config/visitantes2018v2.php",
                parametrosPost, fragmentW!!.get()!!.mcontext)
        }

        override fun onCancelled() {
            super.onCancelled()
            if (fragmentW!!.get()!!.tarefaUsuarios != null){
                fragmentW!!.get()!!.tarefaUsuarios = null
            }
        }

        // ao termino da tarefa
        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)
            val fragment = fragmentW!!.get()!!
            if (resultadoServidor != "erro" && resultadoServidor != "Você não está conectado à internet") {
                val apoio = ClasseApoio(fragment.mcontext)
                fragment.listaUsuarios = apoio.listarUsuarios(resultadoServidor!!, true)
                if (fragment.adapterTimeline != null) {
                    fragment.adapterTimeline!!.notifyDataSetChanged()
                }
                // atualiza a lista de usuarios no banco local
                try {
                    val userJson = fragment.objectMapper.writeValueAsString(fragment.listaUsuarios)

                    val adapter = DBAdapter(fragment.mcontext)
                    val dados = adapter.buscarJson("Usuarios")
                    adapter.manipularJson(arrayOf(if (dados.size == 0) "" else dados[0], userJson, "Usuarios"))
                    MeuSingleton.getInstance().listaUsuarios = fragment.listaUsuarios
                } catch (e: JsonProcessingException) {
                    e.printStackTrace()
                }

                fragment.tarefaUsuarios = null
            }
        }


    }
    // adaptador de posts
    inner class TimelineAdapter(context: Context) :
        RecyclerView.Adapter<ViewHolder>() {

        // ultimo holder preenchido
        private var holder: ViewHolder? = null
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var atualizarItens = false
        private var atualizarItemCurtidas = false
        var nCurtidas: String? = null

        override fun getItemCount(): Int {
            return listaPosts.size
        }

        // infla o layout do item
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = inflater.inflate(R.layout.timeline_postitem, parent, false)
            return ViewHolder(v)
        }

        // carrega mais uma vez posts para o adaptador//
        fun carregouMais(nPosts: Int, lista: ArrayList<Timeline>){
            listaPosts = lista
            for (i in 0 + nPosts until listaPosts.size ){
                notifyItemChanged(i)
            }
            getRecyclerItemTouchHelper()
        }

        fun atualizaItemCurtidas(position: Int, nCurtidas: String){
            this.nCurtidas = nCurtidas
            atualizarItemCurtidas = true
            notifyItemChanged(position, atualizarItemCurtidas)
        }

        fun atualizaItensCurtidasComentarios( position: Int ){
            atualizarItens = true
            notifyItemChanged(position, atualizarItens)
        }

        // remove item from recyclerview
        fun removeItem(position: Int) {
            listaPosts.removeAt(position)
            // notifying the adapter about the removed item
            numPostsMostrados = listaPosts.size
            notifyItemRemoved(position)
        }

        // restoring item
        fun restoreItem(item: Timeline, position: Int) {
            listaPosts.add(position, item)
            // notifying the adapter about the inserted item
            numPostsMostrados = listaPosts.size
            notifyItemInserted(position)
        }

        // preenche dados
        override fun onBindViewHolder(mholder: ViewHolder, position: Int, payloads: List<Any>) {
            holder = mholder      // recebe o holder atual
            if (atualizarItens) { // atualizar curtidas e comentários
                val post: Timeline = listaPosts[position]
                setarCurtidas(position, post)
                setarComentarios(position, post)
            } else {
                if (atualizarItemCurtidas) {
                    val post: Timeline = listaPosts[position]
                    setarCurtidas(position, post)
                } else {
                    super.onBindViewHolder(holder!!, position, payloads)
                }
            }
        }

    }

    // modelo de holder baseado nos itens da postagem
    class ViewHolder     // The actual View for your item
        (view: View) : RecyclerView.ViewHolder(view) {
        val layoutContent: ConstraintLayout = view.findViewById(R.id.layoutContent)

        val ivFotoUsuario: ShapedImageView = view.findViewById(R.id.ivFotoUsuario)
        val tvIniciaisNome: TextView = view.findViewById(R.id.tvIniciaisNomeUsPost)
        val tvNome: TextView = view.findViewById(R.id.tvNomeUsPost)
        val tvCargoEmpresa: TextView = view.findViewById(R.id.tvCargoEmpresaUsPost)

        val tvTempoPassado: TextView = view.findViewById(R.id.tvTempoPassado)
        val tvTexto: TextView = view.findViewById(R.id.tvTexto)

        val btCurtir: ImageButton = view.findViewById(R.id.btCoracao)
        val btNumCurtidas: Button = view.findViewById(R.id.btNumCurtidas)

        val ivFotoPost: ImageView = view.findViewById(R.id.ivPost)

        val btComentarios: Button = view.findViewById(R.id.btComentarios)

        val cmt0: ConstraintLayout
        val cmt1: ConstraintLayout

        init {
            cmt0 = view.findViewById(R.id.cmt1)
            cmt1 = view.findViewById(R.id.cmt2)
        }

    }


}
