/*
 * Shows either the users who liked a post or comment, or the comments on a post, in a single
 * RecyclerView. Which one it shows depends on which list arrives in the fragment arguments.
 * onCreateView reads the arguments and loads the cached user list from the local database. It then
 * attaches AdapterCurtidas when the likes list is non-empty, otherwise AdapterCMT, and scrolls to
 * a remembered or clicked row. Each onResume starts a TarefaRequisicaoBD that queries the server;
 * when the reply is a non-empty JSON array it replaces the list already on screen and refreshes
 * its adapter, and onStop cancels a request that is still running. Tapping a row stores its index
 * in MeuSingleton.itemScroll before opening that user's details, so the next onCreateView can
 * scroll back to it.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.ComentarioTimeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TimelineApoio

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference

import org.json.JSONArray

class DetalhesTimelineFragment : Fragment(){
    /**
     * Set to the host activity in onCreateView; adapters, listeners and the background task all
     * read it, so touching it before onCreateView throws.
     */
    lateinit var mcontext: Context
    private var datasource: DBAdapter? = null
    private var rootView: View? = null
    private var listaComentarios: ArrayList<ComentarioTimeline> = arrayListOf()
    private var listaUsuarios: ArrayList<Usuario> = arrayListOf()
    private var listaCurtidas : ArrayList<Usuario> = arrayListOf()
    private var adaptercmt: AdapterCMT? = null
    private var adaptercurtidas: AdapterCurtidas? = null
    private var meuUsuario :Usuario? = null
    /**
     * Current server request, started in onResume; the task clears this field itself when it
     * finishes or is cancelled.
     */
    private var tarefaRequisicaoBD: TarefaRequisicaoBD? = null
    /**
     * Non-null while a like request for a comment is in flight; clicouBtCoracao starts a new one
     * only when this is null, and tarefaCurtirTerminou resets it.
     */
    var tarefaCurtirComentario : TimelineApoio.TarefaBDCurtirPost? = null

    private var id_post = 0
    /**
     * A non-zero value means the screen lists the likes of one comment; it changes the server
     * condition and the analytics screen name.
     */
    private var id_comentario_curtidas = 0
    private var fazerPostagem= false
    /**
     * Row to scroll to on open, used only when greater than zero.
     */
    private var indexPathComentarioClicado = 0

    /**
     * Shared with TarefaRequisicaoBD; onCreateView configures it to ignore JSON properties that
     * Usuario does not declare.
     */
    private var objectMapper  = ObjectMapper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootView =  inflater.inflate(R.layout.recyclerview_fragment, container, false)
        setHasOptionsMenu(true)

        // Throws if the fragment is not attached to an activity.
        mcontext = activity!!

        datasource = DBAdapter(mcontext)
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // The logged-in user; both adapters dereference it with !!, so binding rows fails if no
        // matching row exists in the local database.
        meuUsuario = datasource!!.buscarUsuario(ClasseApoio(context).idDeLogin())

        // The host must be an AtividadePrincipal, otherwise this cast throws; the drawer indicator
        // is hidden and the title cleared for this detail screen.
        val atividadePrincipal= (activity as AtividadePrincipal)
        atividadePrincipal.mDrawerToggle!!.setDrawerIndicatorEnabled(false)
        atividadePrincipal.title = ""
        atividadePrincipal.toolbar!!.visibility = View.VISIBLE

        rootView!!.findViewById<RecyclerView>(R.id.meuRecyclerView).setBackgroundColor(Color.parseColor("#F1F1F1"))
        rootView!!.setBackgroundColor(VerificaColor().getColor(mcontext, R.color.cinzaWarm_grey))
        val args = arguments!!

        // Both lists are optional; a missing key leaves the list empty, and the emptiness of each
        // list later decides which mode the screen uses.
        if (args.getParcelableArrayList<Parcelable>("listaComentarios") != null){
            listaComentarios = args.getParcelableArrayList("listaComentarios")!!
        }
        if (args.getParcelableArrayList<Parcelable>("listaCurtidas") != null){
            listaCurtidas = args.getParcelableArrayList("listaCurtidas")!!
        }
        id_post = args.getInt("id_post")
        id_comentario_curtidas = args.getInt("id_comentario_curtidas")
        indexPathComentarioClicado = args.getInt("indexPathComentarioClicado")
        listaUsuarios = ArrayList()

        // The element at index 1 of the stored entry is parsed as the JSON user array; it is used
        // to resolve a tapped row to a full user record.
        val listaHash = datasource!!.buscarJson("Usuarios")
        if (listaHash.isNotEmpty()) {
            // The cast assumes Jackson materialises List as an ArrayList.
            listaUsuarios = objectMapper.readValue(listaHash[1], object : TypeReference<List<Usuario>>() {}) as ArrayList<Usuario>
        }

        val meuLayoutManager = LinearLayoutManager(mcontext)
        rootView!!.findViewById<RecyclerView>(R.id.meuRecyclerView).layoutManager = meuLayoutManager

        // Default scroll target is row 0. With a non-empty list, indexOf(last()) returns the first
        // position equal to the last element, which is the last row when entries are distinct (5
        // distinct entries give 4).
        var index = 0
        // Likes take priority: if both lists arrive, only the likes are shown and the comment bar
        // stays hidden.
        if (listaCurtidas.isNotEmpty()){
            adaptercurtidas = AdapterCurtidas(mcontext)
            rootView!!.findViewById<RecyclerView>(R.id.meuRecyclerView).adapter =adaptercurtidas
            index = listaCurtidas.indexOf(listaCurtidas.last())
        }

        else if (listaComentarios.isNotEmpty()){
            adaptercmt = AdapterCMT(mcontext)
            rootView!!.findViewById<RecyclerView>(R.id.meuRecyclerView).adapter=adaptercmt
            index = listaComentarios.indexOf(listaComentarios.last())

            // The write-a-comment bar appears only in comments mode; tapping it opens
            // TimelineEscreverFragment for the same id_post.
            rootView!!.findViewById<ConstraintLayout>(R.id.layoutBtComentarTimeline).visibility = View.VISIBLE
            rootView!!.findViewById<ConstraintLayout>(R.id.layoutBtComentarTimeline).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val args1 = Bundle()
                    args1.putInt("id_post", id_post)
                    ClasseApoio(mcontext).irFragment(TimelineEscreverFragment(),args1)
                }
            })

            rootView!!.findViewById<TextView>(R.id.tvmsg).text = if (fazerPostagem) getString(R.string.Escrevasuamensagemaqui___) else getString(R.string.Escrevaseucomentárioaqui___)
            ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(meuUsuario!!, rootView!!.findViewById(R.id.tvIniciaisNomeRV), rootView!!.findViewById<ShapedImageView>(R.id.ivFotoRV))
            // The initials view is hidden whenever fotoOuIniciaisDoUsuario leaves its text empty.
            rootView!!.findViewById<TextView>(R.id.tvIniciaisNomeRV).visibility = if (rootView!!.findViewById<TextView>(R.id.tvIniciaisNomeRV).text.isEmpty()) View.GONE  else View.VISIBLE
        }

        // itemScroll holds the tag of a row tapped before navigating away; it is consumed once
        // here and cleared, so later openings fall back to the clicked or last row.
        if (MeuSingleton.getInstance().itemScroll != null){
            smoothSnapToPosition(rootView!!.findViewById<RecyclerView>(R.id.meuRecyclerView), Integer.parseInt( MeuSingleton.getInstance().itemScroll!!))
            MeuSingleton.getInstance().itemScroll = null
        }
        else {
            // Example: with indexPathComentarioClicado 0 and 12 distinct comments, the target is
            // index 11, the last row.
            smoothSnapToPosition(rootView!!.findViewById<RecyclerView>(R.id.meuRecyclerView), if (indexPathComentarioClicado > 0) indexPathComentarioClicado else index)
        }

        return rootView!!
    }

    /**
     * Builds a LinearSmoothScroller whose snap preference, SNAP_TO_START by default, aligns the
     * target row's start with the list's start; nothing happens if the RecyclerView has no layout
     * manager yet.
     */
    private fun smoothSnapToPosition( recyclerView: RecyclerView, position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
        val smoothScroller = object : LinearSmoothScroller( mcontext ) {
            override fun getVerticalSnapPreference(): Int = snapMode
            override fun getHorizontalSnapPreference(): Int = snapMode
        }

        smoothScroller.targetPosition = position
        recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
    }

    override fun onResume() {
        super.onResume()
        // Analytics screen name, for example "COMENTÁRIOS do post de id: 7"; a non-zero comment id
        // replaces it with the comment-likes form.
        var listaAfetada = if (listaCurtidas.isNotEmpty()) "CURTIDAS" else "COMENTÁRIOS"
        listaAfetada += " do post de id: ${id_post}"
        if (id_comentario_curtidas != 0) listaAfetada = "CURTIDAS do comentário de id: ${id_comentario_curtidas}"
        FirebaseAnalytics.getInstance(mcontext).setCurrentScreen(activity as AtividadePrincipal, listaAfetada, "atividadeprincipal")

        // A fresh request runs on every resume, on the thread pool so it does not queue behind
        // other AsyncTasks; the cast recovers the concrete type from executeOnExecutor.
        tarefaRequisicaoBD = TarefaRequisicaoBD(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaRequisicaoBD
    }

    override fun onStop() {
        super.onStop()
        // Only a running task is cancelled; its onCancelled callback then clears the field.
        if (tarefaRequisicaoBD != null) if (tarefaRequisicaoBD!!.status === AsyncTask.Status.RUNNING) tarefaRequisicaoBD!!.cancel(true)
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        // Clears the menu so no options items show on this screen.
        menu.clear()
    }

    /**
     * Row views for the likes list; a nested (not inner) class, so it holds no reference to the
     * fragment.
     */
    class ViewHolder(meuView: View) : RecyclerView.ViewHolder(meuView) {

        val tvNomeUsuario: TextView = meuView.findViewById(R.id.item_tvNomeUsuario)
        val tvEmpresaUsuario: TextView = meuView.findViewById(R.id.item_tvEmpresaUsuario)
        val ivUsuario: ShapedImageView = meuView.findViewById(R.id.ivFoto)
        val linha: View = meuView.findViewById(R.id.linha)
        val btn3dots: ImageButton = meuView.findViewById(R.id.tresdots)
        val tvIniciaisNome :TextView = meuView.findViewById(R.id.tvIniciaisNome)
        val layout :ConstraintLayout = meuView.findViewById(R.id.relativeLayoutUsuarios)
    }

    /**
     * Reads listaCurtidas from the fragment on every call, so reassigning that field and calling
     * notifyDataSetChanged shows the new list.
     */
    private inner class AdapterCurtidas(context: Context) : RecyclerView.Adapter<ViewHolder>() {


        private val mInflater: LayoutInflater = LayoutInflater.from(context)
        private var holder: ViewHolder? = null

        override fun getItemCount(): Int {
            return listaCurtidas.size
        }

        // Creates a new custom view holder to hold the view to display in
        // the RecyclerView
        override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.usuarios_conexoes_item, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            this.holder = holder
            val usuario = listaCurtidas[position]

            // Likes rows have no menu button, and the divider's right margin is removed.
            holder.btn3dots.visibility = View.INVISIBLE
            val paramsLinha = holder.linha.layoutParams as ConstraintLayout.LayoutParams
            paramsLinha.setMargins(paramsLinha.leftMargin,paramsLinha.topMargin,0, paramsLinha.bottomMargin)

            // Every row gets the selectable grey background except the logged-in user's row, which
            // is plain white.
            holder.layout.background = VerificaDrawable().getDrawable(mcontext,R.drawable.listas_selectorcinza_fundobranco)
            if (meuUsuario!!.id == usuario.id){
                holder.layout.setBackgroundColor(VerificaColor().getColor(mcontext, R.color.branco))
            }

            holder.tvNomeUsuario.text=usuario.nome
            // Both cargo and empresa give "cargo - empresa", only one gives that value, and
            // neither gives an empty text that hides the view; a null field throws.
            var textoEM =   if (usuario.cargo!!.isNotEmpty()) (if (usuario.empresa!!.isNotEmpty()) usuario.cargo!! +" - "+ usuario.empresa!! else usuario.cargo!!)
            else (if (usuario.empresa!!.isNotEmpty()) usuario.empresa!! else "")

            holder.tvEmpresaUsuario.text= textoEM
            holder.tvEmpresaUsuario.visibility = if (holder.tvEmpresaUsuario.text.isEmpty()) View.GONE else View.VISIBLE
            ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(usuario, holder.tvIniciaisNome, holder.ivUsuario)

            holder.tvIniciaisNome.visibility = if (holder.tvIniciaisNome.text.isEmpty()) View.GONE   else View.VISIBLE

            // The position stored as a tag becomes the scroll target after returning from the
            // user's details.
            holder.layout.tag = position
            holder.layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    // Tapping one's own row does nothing, and so does tapping a user missing from
                    // the cached listaUsuarios.
                    if (meuUsuario!!.id!! != usuario.id!!){
                        val userclicado : Usuario? = listaUsuarios.firstOrNull{it.id!! ==  usuario.id!! }
                        if (userclicado != null){
                            MeuSingleton.getInstance().itemScroll = v.tag.toString()
                            val args = Bundle()
                            args.putParcelable("user", userclicado)
                            ClasseApoio(mcontext).irFragment(UsuarioConexoesDetalhes(),args)
                        }
                    }
                }
            })

        }
    }

    inner class ViewHolderCMT(meuView: View) : RecyclerView.ViewHolder(meuView) {
        val tvComentario: TextView = meuView.findViewById(R.id.tvComentario)
        val tvNomeUsuario: TextView = meuView.findViewById(R.id.tvnomeC)
        val ivUsuario: ShapedImageView = meuView.findViewById(R.id.ivfotoC)
        val tvIniciaisNome :TextView = meuView.findViewById(R.id.tvIniciaisNomeC)
        val tvTempoPassado :TextView = meuView.findViewById(R.id.tvTempoPassado)
        val layout :ConstraintLayout = meuView.findViewById(R.id.layoutComentarios)

        val btCurtir: ImageButton = meuView.findViewById(R.id.btCoracao)
        val btNumCurtidas: Button = meuView.findViewById(R.id.btNumCurtidas)

    }

    /**
     * The full bind reads views from the holder field rather than its own parameter; the payload
     * overload sets that field before delegating to it.
     */
    private inner class AdapterCMT(context: Context) : RecyclerView.Adapter<ViewHolderCMT>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var holder: ViewHolderCMT? = null
        private var mView: View? = null
        var nCurtidas:String? = null
        private var atualizarItemCurtidas = false

        /**
         * Passes a non-empty payload so RecyclerView calls the payload overload, which refreshes
         * only the like button and count instead of rebinding the whole row.
         */
        fun atualizaItemCurtidas(position: Int, nCurtidas: String){
            this.nCurtidas = nCurtidas
            atualizarItemCurtidas = true
            notifyItemChanged(position, atualizarItemCurtidas)
        }

        override fun getItemCount(): Int {
            return listaComentarios.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderCMT {
            mView = inflater.inflate(R.layout.timeline_comentarioitem, parent, false)
            return ViewHolderCMT(mView!!)
        }


        override fun onBindViewHolder(mholder: ViewHolderCMT, position: Int, payloads: MutableList<Any>) {
            holder = mholder
            // Payload present: a partial update of the like controls only. No payload: super
            // delegates to the full two-argument bind.
            if(payloads.isNotEmpty()) {
                val cmt = listaComentarios[position]
                atualizarCurtidas(position, cmt)
            }
            else super.onBindViewHolder(holder!!, position, payloads)
        }

        override fun onBindViewHolder(viewHolder: ViewHolderCMT, position: Int) {
            val cmt = listaComentarios[position]
            val mholder = holder!!


            val params = mholder.tvComentario.layoutParams as ConstraintLayout.LayoutParams
            // Only the first comment gets a 15 dp top margin; the others get zero.
            params.setMargins(params.leftMargin,ClasseApoio(mcontext).dipToPixels((if (position == 0) 15F else 0F)).toInt(), params.rightMargin,params.bottomMargin)

            val visitanteComentario = cmt.visitanteComentario!!
            mholder.tvNomeUsuario.text = visitanteComentario.nome
            mholder.tvTempoPassado.text=TimelineApoio(mcontext).handleTimer(cmt.data!!)
            // Comment text is stored encoded and is decoded by TimelineApoio before display.
            mholder.tvComentario.text=TimelineApoio(mcontext).decodeFromNonLossyAscii(cmt.texto!!)

            ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(visitanteComentario, holder!!.tvIniciaisNome, holder!!.ivUsuario)
            mholder.tvIniciaisNome.visibility = if ( mholder.tvIniciaisNome.text.isEmpty()) View.GONE   else View.VISIBLE


            atualizarCurtidas(position, cmt)


            mholder.layout.tag = position
            mholder.layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    if (meuUsuario!!.id!! != visitanteComentario.id!!){
                        val userclicado : Usuario? = listaUsuarios.firstOrNull{it.id!! ==  visitanteComentario.id!! }
                        if (userclicado != null){
                            MeuSingleton.getInstance().itemScroll = v.tag.toString()
                            val args = Bundle()
                            args.putParcelable("user", userclicado)
                            ClasseApoio(mcontext).irFragment(UsuarioConexoesDetalhes(),args)
                        }
                    }
                }
            })

        }

        /**
         * A new TimelineApoio is made per bind: it configures the like button and count for this
         * comment and position, and receives a delegate that closes over that position.
         */
        fun atualizarCurtidas(position: Int, cmt: ComentarioTimeline){

            val timelineApoio = TimelineApoio(mcontext)

            timelineApoio.setBotaoCurtida(holder!!.btCurtir, holder!!.btNumCurtidas, position, null, cmt, null)

            timelineApoio.setListener(object : TimelineApoio.TimelineApoioDelegate {
                override fun resultadoCurtirPost(meuUsuario: Usuario, nCurtidas: String) {}
                // Toggles the logged-in user in the comment's likers list, removing an entry with
                // the same id or adding the user, then refreshes the row with the count reported
                // back.
                override fun resultadoCurtirComentario(meuUsuario: Usuario, nCurtidas: String) {
                    val currentcmt = listaComentarios[position]
                    val meusCurtidoresDeComentario = currentcmt.listaCurtidas!!
                    val oMeuUsuario = meusCurtidoresDeComentario.firstOrNull{ it.id == meuUsuario.id}
                    if (oMeuUsuario != null) meusCurtidoresDeComentario.remove(oMeuUsuario)
                    else meusCurtidoresDeComentario.add(meuUsuario)
                    adaptercmt!!.atualizaItemCurtidas(position, nCurtidas)
                }

                override fun tarefaCurtirTerminou() {
                    if (tarefaCurtirComentario != null){
                        tarefaCurtirComentario = null
                    }}

                // The count view's tag is parsed as the row position; a new instance of this
                // fragment opens in likes mode for that comment.
                override fun clicouNumCurtidas(v: View) {
                    val comentario = listaComentarios[Integer.parseInt(v.tag.toString())]

                    val args = Bundle()
                    args.putParcelableArrayList("listaCurtidas", comentario.listaCurtidas!!)
                    args.putInt("id_comentario_curtidas", comentario.id!!.toInt())
                    ClasseApoio(mcontext).irFragment(DetalhesTimelineFragment(),args)

                }

                // A like request starts only when online and when no other like request is in
                // flight; the post id is passed as 0 and the comment id is passed. In any other
                // case the no-internet notice is shown and the button is re-enabled.
                override fun clicouBtCoracao(v: View) {
                    val mc = mcontext
                    val c = ConexaoInternet(mc)
                    if (c.isOnline() && tarefaCurtirComentario == null){
                        val comentario = listaComentarios[v.tag as Int]
                        tarefaCurtirComentario = TimelineApoio.TarefaBDCurtirPost(timelineApoio,0, comentario.id!!.toInt()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TimelineApoio.TarefaBDCurtirPost
                    }
                    else {
                        ConexaoInternet(mc).mostrarAvisoSemInternet(rootView!!.findViewById<RelativeLayout>(R.id.layoutRecyclerGenerico))
                        v.isEnabled = true}}
            })
        }

    }

    /**
     * Holds the fragment through a WeakReference so a finished request does not keep it alive;
     * each callback dereferences it with !!.
     */
    class TarefaRequisicaoBD(fragment: DetalhesTimelineFragment) : AsyncTask<Unit, Unit, String>() {

        private val fragmentW: WeakReference<DetalhesTimelineFragment> = WeakReference(fragment)
        override fun doInBackground(vararg params: Unit?): String? {
            val fragment = fragmentW.get()!!

            // Condition: comment likes when id_comentario_curtidas is non-zero, otherwise post
            // likes when the likes list is non-empty, otherwise comments.
            var condicao = if (fragment.listaCurtidas.isNotEmpty()) "buscarCurtidas" else "buscarComentarios"
            condicao = if (fragment.id_comentario_curtidas != 0) "buscarCurtidasDeComentario" else condicao
            // LinkedHashMap keeps the parameters in insertion order when they are posted.
            val parametrosDePost = LinkedHashMap<String, Any>()
            parametrosDePost["condicao"] = condicao
            parametrosDePost["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            parametrosDePost["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            parametrosDePost["tabelaUsuarios"] = "abitrigo2019_visitantes"
            parametrosDePost["id_post"] = fragment.id_post
            parametrosDePost["id_comentario"] = fragment.id_comentario_curtidas

            // Returns the server's raw response text, which onPostExecute interprets.
            return ConexaoServidor.executaHttpPostParametros("http://www.servidor.example/app/config/telainicial2019v2.php", parametrosDePost, fragment.mcontext)

        }


        /**
         * On cancellation only the fragment's task reference is cleared; the lists are left
         * untouched.
         */
        override fun onCancelled() {
            super.onCancelled()
            acabouRequisicao()
        }

        private fun acabouRequisicao(){
            val fragment = fragmentW.get()!!
            if (fragment.tarefaRequisicaoBD !== null) {
                 fragment.tarefaRequisicaoBD = null
            }
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)

            // Two sentinel strings count as failure. Any other text is parsed as a JSON array, and
            // JSONArray throws if the text is not one.
            if (resultadoServidor == "erro" || resultadoServidor == "Você não está conectado à internet") {
                acabouRequisicao()
            }
            else {
                val fragment = fragmentW.get()!!
                val arrayRetornoDoServidor = JSONArray(resultadoServidor)

                // Only the list already on screen is replaced, and only when the reply holds at
                // least one entry; an empty array keeps the old data.
                if (fragment.listaCurtidas.isNotEmpty() && arrayRetornoDoServidor.length() > 0) {

                    // A new list is assigned, and each JSON object is deserialised into a Usuario
                    // with the shared mapper.
                    fragment.listaCurtidas= arrayListOf()
                    for (k in 0 until arrayRetornoDoServidor.length()) {
                        val legendaJson = arrayRetornoDoServidor.getJSONObject(k)
                        val visitante = fragment.objectMapper.readValue(legendaJson.toString(), Usuario::class.java)
                        fragment.listaCurtidas.add(visitante)
                    }
                    fragment.adaptercurtidas!!.notifyDataSetChanged()
                }
                else if (fragment.listaComentarios.isNotEmpty() && arrayRetornoDoServidor.length() > 0){

                    // The comments are rebuilt from the array by TimelineApoio; the adapter reads
                    // the fragment field, so notifyDataSetChanged picks up the new list.
                    fragment.listaComentarios = TimelineApoio(fragment.mcontext).setListaComentariosDeJsonArray(arrayRetornoDoServidor)
                    fragment.adaptercmt!!.notifyDataSetChanged()
                }

                // Clears the task reference after a successful update, just as the failure and
                // cancel paths do.
                acabouRequisicao()
            }
        }
    }


}
