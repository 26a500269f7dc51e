package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.CustomInicio
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TimelineApoio
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import dmax.dialog.SpotsDialog
import java.util.ArrayList

class InicioFragment : Fragment(), DelegateAtividadePrincipal,
    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private var linearLayoutVertical: LinearLayout?=null

    private var mDialog: SpotsDialog? = null
    private var aP: AtividadePrincipal? = null
    lateinit var mcontext: Context
    private var datasource: DBAdapter? = null
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
    internal var adapterTimeline: TimelineAdapter? = null
    internal var rootView: View? = null
    private var viewListaTimeline: View? = null

    internal var viewdestaques: RelativeLayout? = null
    private var viewAA: ConstraintLayout? = null
    private var viewbanner : RelativeLayout?=null
    private var viewConexoesSug : ConstraintLayout?=null
    private var numPostsMostrados: Int = 0
    private var listaTodasAtiv: ArrayList<Programa>? = null
    private var listaAA: ArrayList<Programa>? = null
    private var voltouParaInicio: String? = null

    private var tarefaUsuarios: TarefaBDUsuarios? = null

    private var tarefaTimeline: TarefaBDTimeline? = null
    private var tarefaCurtirPost: TimelineApoio.TarefaBDCurtirPost? = null
    private var tarefaReqInicial: TarefaBDRequisicaoInicial? = null
    private var tarefaAtualizarPosts: TarefaAtualizarPosts? = null
    private var tarefaApagarPost: TarefaApagarPost? = null

    private var arrayListTelaInicial: ArrayList<CustomInicio>? = null

    internal var han: Handler? = null
    internal var r: Runnable? = null
    internal var arrayListDestaques : ArrayList<Destaques>?=null
    internal var listaPosts  = ArrayList<Timeline>()
    private var listaUsuarios  = ArrayList<Usuario>()
    private var objectMapper = ObjectMapper()

    /**
     * Remove the item from adapter
     * @param viewHolder RecyclerView Item ViewHolder
     * @param direction Direction which item has been swiped
     * @param position position of the swiped item
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is ViewHolder) {
            // The item is read from listaPosts before removeItem, so the Snackbar can hand the
            // same object and index back to restoreItem or to TarefaApagarPost.
            val deletedPost = listaPosts!![viewHolder.adapterPosition]
            val deletedIndex = viewHolder.adapterPosition

            // Captured by both Snackbar lambdas; the undo action clears it before the dismiss
            // callback runs, which is what keeps an undone swipe from being deleted on the server.
            var apagar = true
            // Removendo post do adapter
            adapterTimeline!!.removeItem(viewHolder.adapterPosition)

            Snackbar.make(this.requireView().findViewById(R.id.layoutIFC), getString(R.string.Postremovido), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.DESFAZER)) {
                    // Caso o usuário desfaça, apenas voltar e add o item.
                    apagar = false
                    adapterTimeline!!.restoreItem(deletedPost, deletedIndex)
                }.setActionTextColor(Color.YELLOW)
                .addCallback(object : Snackbar.Callback() {
                    // Runs for every dismissal kind, including the one caused by pressing the
                    // action, so the decision rests on apagar rather than on event.
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        // Chamar tarefa post de apagar post caso o usuário não desfaça.
                        if (tarefaApagarPost == null) {
                            // While tarefaApagarPost is non-null no later swipe starts another
                            // delete task; this fragment never sets it back to null.
                            if (apagar) {
                                tarefaApagarPost = TarefaApagarPost(this@InicioFragment, deletedPost, deletedIndex)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaApagarPost
                            }
                        }
                    }
                })
                .show()
        }
    }

    fun setVoltouParaInicio(voltouParaInicio: String?) {
        this.voltouParaInicio = voltouParaInicio
    }

    fun getVoltouParaInicio(): String? {
        return voltouParaInicio
    }

    fun getTarefaCurtirPost(): TimelineApoio.TarefaBDCurtirPost? {
        return tarefaCurtirPost
    }

    fun setTarefaCurtirPost(tarefaCurtirPost: TimelineApoio.TarefaBDCurtirPost?) {
        this.tarefaCurtirPost = tarefaCurtirPost
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.inicio_fragment, container, false)
        setHasOptionsMenu(true)

        aP = activity as AtividadePrincipal?
        aP!!.mDrawerToggle!!.setDrawerIndicatorEnabled(true)
        aP!!.title = resources.getString(R.string.INÍCIO)
        aP!!.toolbar!!.visibility = View.VISIBLE

        // A view só é montada na primeira criação; nas seguintes a mesma é reaproveitada.
        if (rootView == null) {
            rootView = view
            mcontext = activity!!
            datasource = DBAdapter(mcontext)
            // Lets objectMapper read responses whose JSON carries fields the beans do not declare.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            linearLayoutVertical = rootView!!.findViewById(2131362338)
            viewbanner = rootView!!.findViewById(2131362771)
            ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
        }

        // Both flags in MeuSingleton are one-shot: they are reset right after being acted on so a
        // later return to this screen does not reload again.
        if (MeuSingleton.instance.veioDaTelaInicialOuMenu) {
            atualizarFragment()
            chamarBdRequisicaoInicial()
            MeuSingleton.instance.veioDaTelaInicialOuMenu = false
        } else {
            atualizaLayoutNotificacao()
        }

        if (MeuSingleton.instance.usuarioPostou) {
            clicouRefreshTelaInicial()
            MeuSingleton.instance.usuarioPostou = false
        } else if (MeuSingleton.instance.idPost1 != null) {
            tarefaAtualizarPosts = TarefaAtualizarPosts(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaAtualizarPosts
        }

        chamarTracker()
        return rootView
    }

    override fun onStop() {
        super.onStop()

        // The same listener reference must be passed as was added, otherwise removal has no
        // effect.
        rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).viewTreeObserver.removeOnScrollChangedListener(scrollListener)

        // Cancelando as tarefas que ainda estiverem em execução
        if (tarefaTimeline != null) {
            // Only tasks still running are cancelled; finished or pending ones are left as they
            // are. tarefaAtualizarPosts and tarefaApagarPost are not touched here.
            if (tarefaTimeline!!.status == AsyncTask.Status.RUNNING) {
                tarefaTimeline!!.cancel(true)
            }
        }
        if (tarefaReqInicial != null) {
            if (tarefaReqInicial!!.status == AsyncTask.Status.RUNNING) {
                tarefaReqInicial!!.cancel(true)
            }
        }
        if (tarefaUsuarios != null) {
            if (tarefaUsuarios!!.status == AsyncTask.Status.RUNNING) {
                tarefaUsuarios!!.cancel(true)
            }
        }
        if (tarefaCurtirPost != null) {
            if (tarefaCurtirPost!!.status == AsyncTask.Status.RUNNING) {
                tarefaCurtirPost!!.cancel(true)
            }
        }
        if (han != null) {
            // Drops any pending post of r so it cannot run after the fragment stops.
            han!!.removeCallbacks(r)
        }
    }

    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)

        // A null tarefaReqInicial means no initial request has been started by this fragment yet,
        // so the full load is triggered; otherwise only the first-request notice is hidden.
        if (tarefaReqInicial == null) {
            atualizarFragment()
            chamarBdRequisicaoInicial()
        } else {
            rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
        }
    }

    private fun chamarTracker() {
        val instance = FirebaseAnalytics.getInstance(mcontext)
        instance.setCurrentScreen(activity as AtividadePrincipal, mcontext.resources.getString(R.string.INÍCIO), "atividadeprincipal")
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides every menu entry except the one at index 10, leaving the refresh action handled in
        // onOptionsItemSelected.
        for (i in 0 until menu.size()) {
            if (i != 10) {
                menu.getItem(i).isVisible = false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_atualizar) {
            clicouRefreshTelaInicial()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun clicouRefreshTelaInicial() {
        if (ConexaoInternet(mcontext).isOnline) {
            // Prevents a second initial request while one is stored; the stored task is never
            // cleared here, so after the first one this check blocks further refreshes.
            if (tarefaReqInicial == null) {
                chamarBdRequisicaoInicial()
            }
        } else {
            ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC))
        }
    }

    private fun chamarBdRequisicaoInicial() {
        // The notice appears only when online, but the task below is started either way.
        if (ConexaoInternet(mcontext).isOnline) {
            ClasseApoio(mcontext).mostrarAvisoBarraSuperior(
                rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC),
                mcontext.resources.getString(R.string.Atualizando___)
            )
        }
        tarefaReqInicial = TarefaBDRequisicaoInicial(this)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDRequisicaoInicial
    }

}
