/*
 * Shows a list of timeline posts in a RecyclerView and sends taps on a post to profile, detail or
 * video screens. The inner adapter takes its row count and every bound value from the fragment's
 * listaPosts, looked up by the holder's current adapter position. Each bind fills the texts,
 * starts the image loads and attaches click listeners. The listeners check whether FirebaseAuth
 * has a signed-in user before choosing what to open. Because the adapter is an inner class, it
 * reads listaPosts and mcontext straight from the fragment, so mcontext must be assigned before
 * any row is bound or clicked.
 */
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

    /**
     * Single source of rows for the adapter: getItemCount returns its size and every bind and
     * click indexes into it, so an empty list yields no rows.
     */
    var listaPosts: ArrayList<Timeline> = arrayListOf()

    var adapterTimeline: TimelineAdapter? = null

    private var viewListaTimeline: View? = null

    private var tarefaTimeline: TarefaBDTimeline? = null

    /**
     * Declared inner so binding and click handlers can reach the fragment's listaPosts, mcontext
     * and getString without passing them in.
     */
    inner class TimelineAdapter : RecyclerView.Adapter<ViewHolder>(){

        private var holder: ViewHolder? = null

        override fun getItemCount(): Int {
            return listaPosts.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.timeline_adapter_layout,parent,false))
        }

        /**
         * Reads the post through holder.adapterPosition rather than the position argument. Any
         * exception in the try block, for example a null tempoEpochPost or id hitting !!, stops
         * binding at that step and is swallowed, so fields set later in this method keep whatever
         * the recycled view already showed.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            try{

                // The avatar and name listeners behave the same way: with no signed-in user they
                // show the login warning, otherwise they open the profile info for the post's
                // id_user.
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

                // The timestamp label is the "publicado" string, a space, and the text
                // tempoTelaPrincipal builds from tempoEpochPost converted to Long.
                val tempoPost = getString(R.string.publicado) + " "+ ClasseApoio(mcontext!!)
                    .tempoTelaPrincipal(listaPosts[holder.adapterPosition].tempoEpochPost!!.toLong() )
                holder.tvTempoPost?.text = tempoPost

                holder.tvTituloPost?.text = listaPosts[holder.adapterPosition].titulo
                holder.tvConteudoPost?.text = listaPosts[holder.adapterPosition].conteudo
                // When nome is null, the name TextView is left unchanged rather than cleared.
                if(listaPosts[holder.adapterPosition].nome!=null) {
                    holder.tvNomePost?.text = listaPosts[holder.adapterPosition].nome
                }
                holder.btNumComentarios?.text =listaPosts[holder.adapterPosition].getNumComentarios()
                holder.btNumCurtidasComentarios?.text =listaPosts[holder.adapterPosition].getNumCurtidasComentarios()

                // The progress bar is made visible before every image load, and the same bar is
                // handed to loadImage together with the target ImageView.
                holder.imgPostProgressBar?.visibility = View.VISIBLE
                val compactComImageMsg = CompactComImageMsg(mcontext!!)

                // The placeholder avatar is set first so a recycled row never shows the previous
                // post's profile photo; verificarDownloadFotoPerfil below is only called when
                // link_foto_perfil is non-null.
                holder.imgPerfilPost?.setImageResource(R.drawable.ic_account_circle_white_24dp)

                // The video marker starts hidden and becomes visible only when link_video_thumb is
                // non-null. The item click later reads this visibility to decide whether to open
                // the video screen.
                holder.imgVideoPost?.visibility=View.GONE

                // Both branches call loadImage; a post without foto passes an explicit null for
                // the image source.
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

                // Hands the like state to setarCurtidas using the row position and its post.
                setarCurtidas(holder.adapterPosition,listaPosts[holder.adapterPosition])

                //************ AO CLICAR *************
                holder.btVerComentarios?.setOnClickListener{
                    clicouVerComentarios(listaPosts[holder.adapterPosition],holder.adapterPosition)
                }

                // Before navigating, stores the ids of the first and last posts in the list and
                // clears the veioDaTelaInicialOuMenu flag in MeuSingleton. The bundle carries the
                // tapped post's id as an Int under "id_post".
                holder.itemView.setOnClickListener {
                    MeuSingleton.getInstance()
                        .setIdPost2(listaPosts.first().id!!)
                    MeuSingleton.getInstance().setIdPost1(listaPosts.last().id!!)
                    MeuSingleton.getInstance()
                        .setVeioDaTelaInicialOuMenu(false)

                    val bundle = Bundle()
                    bundle.putInt("id_post", listaPosts[holder.adapterPosition].id!!.toInt())

                    // Signed-out users always get DetalhesTimelineFragment, even for a video post.
                    // Signed-in users get VideoPostFragment with "videoPost" added to the bundle
                    // only when the video marker was made visible during binding.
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
    }

    /**
     * Requires a non-null itemView because of the !! below. It looks up each child view once at
     * construction, so onBindViewHolder only assigns values and listeners to fields that
     * findViewById has already resolved.
     */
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
}
