package br.com.bratevan.abitrigo2019.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.CompactComImageMsg
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TimelineApoio
import com.google.firebase.auth.FirebaseAuth
import de.hdodenhof.circleimageview.CircleImageView
import dmax.dialog.SpotsDialog
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashMap
import org.json.JSONArray

class InicioFragment : Fragment(), DelegateAtividadePrincipal, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    var rootView: View? = null

    lateinit var mcontext: Context

    private var numPostsMostrados: Int = 0
    private var mDialog: SpotsDialog? = null

    var listaPosts: ArrayList<Timeline> = arrayListOf()

    var adapterTimeline: TimelineAdapter? = null

    private var viewListaTimeline: View? = null

    private var tarefaTimeline: TarefaBDTimeline? = null

    inner class TimelineAdapter : RecyclerView.Adapter<ViewHolder>(){

        private var holder: ViewHolder? = null

        override fun getItemCount(): Int {
            return listaPosts.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.timeline_adapter_layout,parent,false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try{

                holder.imgPerfilPost?.setOnClickListener{
                    if(FirebaseAuth.getInstance().currentUser==null){
                        ClasseApoio(mcontext!!).mostrarAvisoSemLoginFacebook()
                    }else{
                        ClasseApoio(mcontext!!).mostrarInfoPerfilUsuario(mcontext!! as Activity,listaPosts[holder.adapterPosition].id_user)
                    }
                }

                holder.tvNomePost?.setOnClickListener{
                    if(FirebaseAuth.getInstance().currentUser==null){
                        ClasseApoio(mcontext!!).mostrarAvisoSemLoginFacebook()
                    }else{
                        ClasseApoio(mcontext!!).mostrarInfoPerfilUsuario(mcontext!! as Activity,listaPosts[holder.adapterPosition].id_user)
                    }
                }

                val tempoPost = getString(R.string.publicado) + " "+ ClasseApoio(mcontext!!)
                    .tempoTelaPrincipal(listaPosts[holder.adapterPosition].tempoEpochPost!!.toLong() )
                holder.tvTempoPost?.text = tempoPost

                holder.tvTituloPost?.text = listaPosts[holder.adapterPosition].titulo
                holder.tvConteudoPost?.text = listaPosts[holder.adapterPosition].conteudo
                if(listaPosts[holder.adapterPosition].nome!=null) {
                    holder.tvNomePost?.text = listaPosts[holder.adapterPosition].nome
                }
                holder.btNumComentarios?.text =listaPosts[holder.adapterPosition].getNumComentarios()
                holder.btNumCurtidasComentarios?.text =listaPosts[holder.adapterPosition].getNumCurtidasComentarios()

                holder.imgPostProgressBar?.visibility = View.VISIBLE
                val compactComImageMsg = CompactComImageMsg(mcontext!!)

                holder.imgPerfilPost?.setImageResource(R.drawable.ic_account_circle_white_24dp)

                holder.imgVideoPost?.visibility=View.GONE

                if(listaPosts[holder.adapterPosition].foto!=null) {
                    compactComImageMsg.loadImage(
                        holder.imgPost,
                        holder.imgPostProgressBar,
                        listaPosts[holder.adapterPosition].foto
                    )

                }else{
                    compactComImageMsg.loadImage(
                        holder.imgPost,
                        holder.imgPostProgressBar,
                        null
                    )

                }

                if(listaPosts[holder.adapterPosition].link_video_thumb!=null) {
                    holder.imgVideoPost?.visibility=View.VISIBLE
                }

                if(listaPosts[holder.adapterPosition].link_foto_perfil!=null) {
                    ClasseApoio(mcontext!!).verificarDownloadFotoPerfil(
                        listaPosts[holder.adapterPosition].link_foto_perfil,
                        holder.imgPerfilPost!!)
                }

                setarCurtidas(holder.adapterPosition,listaPosts[holder.adapterPosition])

                //************ AO CLICAR *************
                holder.btVerComentarios?.setOnClickListener{
                    clicouVerComentarios(listaPosts[holder.adapterPosition],holder.adapterPosition)
                }

                holder.itemView.setOnClickListener {
                    MeuSingleton.getInstance()
                        .setIdPost2(listaPosts.first().id!!)
                    MeuSingleton.getInstance().setIdPost1(listaPosts.last().id!!)
                    MeuSingleton.getInstance()
                        .setVeioDaTelaInicialOuMenu(false)

                    val bundle = Bundle()
                    bundle.putInt("id_post", listaPosts[holder.adapterPosition].id!!.toInt())

                    if(FirebaseAuth.getInstance().currentUser==null){
                        ClasseApoio(mcontext!!).irFragment(DetalhesTimelineFragment(), bundle)
                    }else {

                        if(holder.imgVideoPost?.visibility==View.VISIBLE){
                            bundle.putString("videoPost", listaPosts[holder.adapterPosition].videoPost)
                            ClasseApoio(mcontext!!).irFragmentArguments(VideoPostFragment(), bundle)
                        }else {
                            ClasseApoio(mcontext!!).irFragment(DetalhesTimelineFragment(), bundle)
                        }
                    }
                }

            }catch (e: Exception){
            }
        }

        private var nCurtidas: String? = null

        fun clicouVerComentarios(post: Timeline,indexPathComentarioClicado: Int){
            MeuSingleton.getInstance()
                .setIdPost2(listaPosts.first().id)
            MeuSingleton.getInstance().setIdPost1(listaPosts.last().id)
            MeuSingleton.getInstance()
                .setVeioDaTelaInicialOuMenu(false)


            if(post.getListaComentarios()!!.isEmpty()){
                val bundle = Bundle()
                bundle.putInt("id_post",post.id!!.toInt())
                ClasseApoio(mcontext!!).irFragment(TimelineEscreverFragment(), bundle)
            }else{
                MeuSingleton.getInstance()
                    .setVeioDaTelaInicialOuMenu(false)
                val bundle = Bundle()
                bundle.putInt("id_post",post.id!!.toInt())
                bundle.putInt("indexPathComentarioClicado",indexPathComentarioClicado)
                bundle.putParcelableArrayList("listaComentarios",post.getListaComentarios()!!)

                ClasseApoio(mcontext!!).irFragment(DetalhesTimelineFragment(),bundle)
            }
        }

        fun setarCurtidas(p1: Int, post: Timeline) {
            val apoio = TimelineApoio(mcontext!!)
            apoio.setBotaoCurtida(holder!!.btCurtir
                ,holder!!.btNumCurtidas,p1
                ,post,null,nCurtidas)
            nCurtidas = null
            apoio.setListener(object : TimelineApoio.TimelineApoioDelegate {
                override fun curtiuPost(numCurtidas: String?) {
                    nCurtidas = numCurtidas
                    notifyItemChanged(p1)
                }
            })
        }
    }

    class ViewHolder (itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        var tvTempoPost: TextView? = null
        var tvTituloPost: TextView? = null
        var tvConteudoPost: TextView? = null
        var tvNomePost: TextView? = null
        var btNumCurtidas: TextView? = null

        var btNumComentarios: TextView? = null
        var btNumCurtidasComentarios: TextView? = null

        var btCurtir: ImageButton? = null
        var btVerComentarios: Button? = null
        var imgPerfilPost: CircleImageView? = null
        var imgPost: ImageView? = null
        var imgVideoPost: ImageView? = null


        var imgPostProgressBar: ProgressBar? = null

        init {

            tvTempoPost= itemView!!.findViewById(R.id.tvTempoPost)
            tvTituloPost= itemView.findViewById(R.id.tvTituloPost)
            tvConteudoPost= itemView.findViewById(R.id.tvConteudoPost)
            tvNomePost= itemView.findViewById(R.id.tvNomePost)
            btNumCurtidas= itemView.findViewById(R.id.btNumCurtidas)
            btNumComentarios= itemView.findViewById(R.id.btNumComentarios)
            btNumCurtidasComentarios= itemView.findViewById(R.id.btNumCurtidasComentarios)
            btCurtir= itemView.findViewById(R.id.btCurtir)
            btVerComentarios= itemView.findViewById(R.id.btVerComentarios)
            imgPerfilPost= itemView.findViewById(R.id.imgPerfilPost)
            imgPost= itemView.findViewById(R.id.imgPost)
            imgVideoPost= itemView.findViewById(R.id.imgVideoPost)
            imgPostProgressBar = itemView.findViewById(R.id.imgPostProgressBar)
        }
    }

    @SuppressLint("StaticFieldLeak")
    class CarregarPosts constructor(fragment: InicioFragment) : AsyncTask<String?, Unit, Unit>() {

        private var fragmentW: WeakReference<InicioFragment>? = null

            init {
                this.fragmentW = WeakReference(fragment)
            }

        override fun doInBackground(vararg params: String?) {
            try {
                val resultadoDoServer = params[0]
                val jArrayPrincipal = JSONArray(resultadoDoServer)
                val joPrincipal = jArrayPrincipal.getJSONObject(0)
                val jaPosts = joPrincipal.getJSONArray("timeline")
                if (jaPosts.length() > 0) {
                    for (i in 0 until jaPosts.length()) {
                        val joTM = jaPosts.getJSONObject(i)
                        var repeat = false
                        fragmentW!!.get()!!.listaPosts.forEach {
                            if(it.id==joTM.getString("id")){
                                repeat = true
                            }
                        }
                        if(repeat){
                            continue
                        }
                        fragmentW!!.get()!!.listaPosts.add(
                            fragmentW!!.get()!!.setPost(joTM))
                    }

                }

            }catch (e: Exception){
                fragmentW!!.get()!!.tarefaTimeline = null
                if(fragmentW!!.get()!!.mDialog!=null) {
                    fragmentW!!.get()!!.mDialog!!.dismiss()
                    fragmentW!!.get()!!.mDialog = null
                }
            }
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            Handler().postDelayed({
                fragmentW!!.get()!!.adapterTimeline!!.carregouMais(
                    fragmentW!!.get()!!.numPostsMostrados,fragmentW!!.get()!!.listaPosts)
                fragmentW!!.get()!!.numPostsMostrados = fragmentW!!.get()!!.listaPosts.size

                fragmentW!!.get()!!.tarefaTimeline = null
                fragmentW!!.get()!!.viewListaTimeline!!.findViewById<View>(R.id.loadItemsLayout_listView)
                    .visibility = View.GONE

            }, 1000)
        }
    }

    @SuppressLint("StaticFieldLeak")
    class TarefaBDTimeline constructor(fragment: InicioFragment, loadMore: Boolean) : AsyncTask<Unit, Unit, String?>() {
        private var fragmentW: WeakReference<InicioFragment>? = null
        private var loadMoreW: WeakReference<Boolean>? = null

        init {
            this.fragmentW = WeakReference(fragment)
            this.loadMoreW = WeakReference(loadMore)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentW!!.get()!!.viewListaTimeline!!.findViewById<View>(R.id.loadItemsLayout_listView)
                .visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Unit): String? {

            val campos = LinkedHashMap<String,Any>()

            campos["condicao"] = "buscar_timeline"
            campos["limiteInicial"] = fragmentW!!.get()!!.numPostsMostrados
            campos["tabelaTimeline"] = "abitrigo2019_timeline"
            campos["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            campos["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            campos["tabelaUsuarios"] = "abitrigo2019_visitantes"

            return ConexaoServidor.executaHttpPostParametros(
                "http://www.appservidor.example/app/config/telainicial2019v2.php", campos,fragmentW!!.get()!!.mcontext!!)
        }

        override fun onCancelled() {
            super.onCancelled()
            if(fragmentW!!.get()!!.tarefaTimeline!=null) {
                fragmentW!!.get()!!.tarefaTimeline = null
            }
        }

        private fun acabouRequisicao(){
            Handler().postDelayed({
                fragmentW!!.get()!!.tarefaTimeline = null
                fragmentW!!.get()!!.viewListaTimeline!!.findViewById<View>(R.id.loadItemsLayout_listView)
                    .visibility = View.GONE
            }, 1000)
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)
            when (resultadoServidor) {
                "erro" -> {
                    ClasseApoio(fragmentW!!.get()!!.mcontext!!).mostrarAvisoBarraSuperior(
                        fragmentW!!.get()!!.rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC),fragmentW!!.get()!!.getString(R.string.Falha_na_conexão_com_o_servidor))
                    acabouRequisicao()
                }
                "Voc\u00ea n\u00e3o est\u00e1 conectado \u00e0 internet" -> {
                    ConexaoInternet(fragmentW!!.get()!!.mcontext!!)
                        .mostrarAvisoSemInternet(fragmentW!!.get()!!.rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC))
                    acabouRequisicao()
                }
                else -> {
                    CarregarPosts(fragmentW!!.get()!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,resultadoServidor)
                    acabouRequisicao()
                }
            }
        }
    }
}
