/*
 * Builds the app's home screen as a vertical stack of sections: a highlights carousel, suggested
 * connections, activities happening now and a paged timeline of posts. Each section is drawn from
 * JSON cached in DBAdapter. onCreateView calls atualizarFragment, which reads the cache and calls
 * setarTelaInicial to inflate the sections. TarefaBDRequisicaoInicial then fetches fresh data,
 * rewrites the cache, calls atualizarFragment again and chains TarefaBDUsuarios. Scrolling to the
 * bottom starts TarefaBDTimeline, whose reply CarregarPosts appends to listaPosts, the list that
 * TimelineAdapter, the swipe helper and every task share. Each task keeps only a WeakReference to
 * the fragment, and its non-null field marks it as running, which stops duplicate requests.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.ComentarioTimeline
import br.com.bratevan.abitrigo2019.bean.CustomInicio
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TimelineApoio
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.rd.PageIndicatorView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import dmax.dialog.SpotsDialog
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import kotlinx.android.synthetic.main.inicio_viewacontecendoagora_item.view.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment also receives avisoAtualizacaoAcabou from the activity and swipe events from
 * RecyclerItemTouchHelper. Because rootView is kept after the first build, every field here
 * outlives view recreation and is reused when the user returns to this screen.
 */
class InicioFragment : Fragment(), DelegateAtividadePrincipal,
    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private var linearLayoutVertical: LinearLayout?=null

    private var mDialog: SpotsDialog? = null
    /**
     * The host activity cast from activity in onCreateView; the code assumes the host is always an
     * AtividadePrincipal and that it has a drawer toggle and a toolbar.
     */
    private var aP: AtividadePrincipal? = null
    /**
     * Set to the host activity only on the first onCreateView; any method that runs before that
     * throws UninitializedPropertyAccessException, and the tasks read it from background threads.
     */
    lateinit var mcontext: Context
    /**
     * Local JSON cache. buscarJson returns an array whose index 1 holds the JSON text; writers
     * keep index 0 of the old row and put the key at index 2.
     */
    private var datasource: DBAdapter? = null
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
    /**
     * Created in setarTelaInicial, so it stays null until the cached layout has been drawn once;
     * the tasks check it before notifying.
     */
    internal var adapterTimeline: TimelineAdapter? = null
    /**
     * Non-null means the first build has run; onCreateView returns this same view on later calls
     * instead of the freshly inflated one.
     */
    internal var rootView: View? = null
    /**
     * The timeline section view; TarefaBDRequisicaoInicial pushes new posts into the adapter only
     * when this has been inflated.
     */
    private var viewListaTimeline: View? = null

    internal var viewdestaques: RelativeLayout? = null
    /**
     * viewAA and viewConexoesSug are replaced on each rebuild, and the scroll listener reads them
     * to decide whether the floating header shows.
     */
    private var viewAA: ConstraintLayout? = null
    private var viewbanner : RelativeLayout?=null
    private var viewConexoesSug : ConstraintLayout?=null
    /**
     * Offset sent as limiteInicial for the next page. Every change to listaPosts sets it back to
     * listaPosts.size so the server page starts after the last post shown.
     */
    private var numPostsMostrados: Int = 0
    /**
     * All programme items whose time range contains the current time, filled by
     * temListaDeAtividadesAcontecendoAgora.
     */
    private var listaTodasAtiv: ArrayList<Programa>? = null
    /**
     * The same current items with duplicate ids and subtitled sub-items removed; it backs the
     * activities-happening-now pager and its indicator.
     */
    private var listaAA: ArrayList<Programa>? = null
    private var voltouParaInicio: String? = null

    /**
     * Each task field below is non-null while its task runs. Callers test it before starting a new
     * request, and the tasks reset it to null in onPostExecute or onCancelled.
     */
    private var tarefaUsuarios: TarefaBDUsuarios? = null

    private var tarefaTimeline: TarefaBDTimeline? = null
    internal var tarefaCurtirPost: TimelineApoio.TarefaBDCurtirPost? = null
    private var tarefaReqInicial: TarefaBDRequisicaoInicial? = null
    private var tarefaAtualizarPosts: TarefaAtualizarPosts? = null
    private var tarefaApagarPost: TarefaApagarPost? = null

    /**
     * Ordered section list: highlights sorted with OrdemInicioComparator come first, then the
     * other section entries in server order.
     */
    private var arrayListTelaInicial: ArrayList<CustomInicio>? = null

    /**
     * onStop removes r from this handler.
     */
    internal var han: Handler? = null
    internal var r: Runnable? = null
    /**
     * Highlights padded with one extra entry at each end so the pager can wrap around; see
     * atualizarFragment and PagerDestaquesAdapter.
     */
    internal var arrayListDestaques : ArrayList<Destaques>?=null
    /**
     * Shared list of posts. Tasks replace the whole list, and RecyclerItemTouchHelper gets the
     * reference at construction, so getRecyclerItemTouchHelper is called again after each
     * replacement.
     */
    internal var listaPosts  = ArrayList<Timeline>()
    private var listaUsuarios  = ArrayList<Usuario>()
    /**
     * onCreateView sets it to ignore unknown JSON properties, so server fields without a matching
     * bean property do not stop parsing.
     */
    private var objectMapper = ObjectMapper()

    /**
     * Remove the item from adapter
     * @param viewHolder RecyclerView Item ViewHolder
     * @param direction Direction which item has been swiped
     * @param position position of the swiped item
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        // Only the timeline's own ViewHolder type is handled. The post and its index are read
        // before removal so that undo or a failed request can put it back in the same place.
        if (viewHolder is ViewHolder) {
            val deletedPost = listaPosts!![viewHolder.adapterPosition]
            val deletedIndex = viewHolder.adapterPosition

            // Cleared by the undo action. onDismissed also runs after the action is pressed, so
            // this flag is what keeps an undone swipe from reaching the server.
            var apagar = true
            // Removendo post do adapter
            adapterTimeline!!.removeItem(viewHolder.adapterPosition)

            // The snackbar is anchored on layoutIFC. The server delete starts only once it is
            // dismissed without undo, whether it times out or is replaced.
            Snackbar.make(this.requireView().findViewById(R.id.layoutIFC), getString(R.string.Postremovido), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.DESFAZER)) {
                    // Caso o usuário desfaça, apenas voltar e add o item.
                    apagar = false
                    adapterTimeline!!.restoreItem(deletedPost, deletedIndex)
                }.setActionTextColor(Color.YELLOW)
                .addCallback(object : Snackbar.Callback() {
                    // Starts TarefaApagarPost only when no delete request is already pending and
                    // the user did not undo.
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        // Chamar tarefa post de apagar post caso o usuário não desfaça.
                        if (tarefaApagarPost == null) {
                            if (apagar) {
                                // The task receives the same post and index so it can restore the
                                // item if the server call fails.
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

    /**
     * Lets other code record the like task that onStop cancels while it is running.
     */
    fun setTarefaCurtirPost(tarefaCurtirPost: TimelineApoio.TarefaBDCurtirPost?) {
        this.tarefaCurtirPost = tarefaCurtirPost
    }

    /**
     * Runs on every return to this screen. Toolbar and drawer setup happen on each call, while the
     * cache, the mapper and the banner are set up only on the first one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.inicio_fragment, container, false)
        setHasOptionsMenu(true)

        // The activity title and toolbar are set on each visit because other screens may have
        // changed them.
        aP = activity as AtividadePrincipal?
        aP!!.mDrawerToggle!!.setDrawerIndicatorEnabled(true)
        aP!!.title = resources.getString(R.string.INÍCIO)
        aP!!.toolbar!!.visibility = View.VISIBLE

        // A view só é montada na primeira criação; nas seguintes a mesma é reaproveitada.
        if (rootView == null) {
            // The inflated view is kept, so later calls discard their own inflation and reuse the
            // first view tree with all its sections.
            rootView = view
            mcontext = activity!!
            datasource = DBAdapter(mcontext)
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            // Looked up by a numeric resource id rather than an R constant.
            linearLayoutVertical = rootView!!.findViewById(2131362338)
            viewbanner = rootView!!.findViewById(2131362771)
            // The banner controller is built on the banner view and not stored;
            // avisoAtualizacaoAcabou builds another one after the activity's update.
            ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
        }

        // When the shared flag says the user came from the start screen or the menu, the layout is
        // redrawn from cache and refreshed from the server. The flag is then reset, so a plain
        // back navigation only refreshes the notification badge.
        if (MeuSingleton.instance.veioDaTelaInicialOuMenu) {
            atualizarFragment()
            chamarBdRequisicaoInicial()
            MeuSingleton.instance.veioDaTelaInicialOuMenu = false
        } else {
            atualizaLayoutNotificacao()
        }

        // After the user has posted, a full refresh runs. Otherwise, if clicouVerComentarios
        // stored a range of post ids before leaving, only that range is reloaded.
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

    /**
     * The scroll listener is removed so that no page load can start while the screen is stopped;
     * setarTelaInicial adds it again on the next build.
     */
    override fun onStop() {
        super.onStop()

        rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).viewTreeObserver.removeOnScrollChangedListener(scrollListener)

        // Cancelando as tarefas que ainda estiverem em execução
        if (tarefaTimeline != null) {
            // cancel(true) leads to each task's onCancelled, which resets its field to null so a
            // later refresh is allowed to start.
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
            han!!.removeCallbacks(r)
        }
    }

    /**
     * Called by the activity when its own update is done. The banner is rebuilt, and if no initial
     * request is running, the layout is redrawn from cache and a new request starts; otherwise
     * only the first-load message is hidden.
     */
    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)

        if (tarefaReqInicial == null) {
            atualizarFragment()
            chamarBdRequisicaoInicial()
        } else {
            rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
        }
    }

    /**
     * Reports this screen to Firebase Analytics under the localized INÍCIO title.
     */
    private fun chamarTracker() {
        val instance = FirebaseAnalytics.getInstance(mcontext)
        instance.setCurrentScreen(activity as AtividadePrincipal, mcontext.resources.getString(R.string.INÍCIO), "atividadeprincipal")
    }

    /**
     * Hides every item of the shared menu except the one at index 10.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            if (i != 10) {
                menu.getItem(i).isVisible = false
            }
        }
    }

    /**
     * The refresh item reloads the whole home screen from the server.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_atualizar) {
            clicouRefreshTelaInicial()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts a refresh only when online and no initial request is pending; when offline it only
     * shows the no-internet warning and starts nothing.
     */
    private fun clicouRefreshTelaInicial() {
        if (ConexaoInternet(mcontext).isOnline) {
            if (tarefaReqInicial == null) {
                chamarBdRequisicaoInicial()
            }
        } else {
            ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC))
        }
    }

    /**
     * The "Atualizando" bar shows only when online, but the task starts in either case; its
     * onPostExecute handles the no-connection reply. This method does not check tarefaReqInicial
     * itself, so callers that need one request at a time test it first.
     */
    private fun chamarBdRequisicaoInicial() {
        if (ConexaoInternet(mcontext).isOnline) {
            ClasseApoio(mcontext).mostrarAvisoBarraSuperior(
                rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC),
                mcontext.resources.getString(R.string.Atualizando___)
            )
        }
        tarefaReqInicial = TarefaBDRequisicaoInicial(this)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDRequisicaoInicial
    }

    /**
     * The unread push count is kept as a string preference. Any value other than "0" shows the
     * badge with that text, for example "3"; otherwise the badge is made invisible but keeps its
     * space.
     */
    fun atualizaLayoutNotificacao(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(mcontext)
        val contadorPushsNovos = preferences.getString("contadorPushsNovos", "0")
        if (contadorPushsNovos != "0"){
            rootView!!.findViewById<ConstraintLayout>(R.id.layoutCnotif).visibility = View.VISIBLE
            val tvContagem = rootView!!.findViewById<TextView>(R.id.tvContagem)
            tvContagem.text = contadorPushsNovos
            // Sets the shared flag before going to GCMFragment and asks the activity to update its
            // menu for that screen.
            rootView!!.findViewById<ImageButton>(R.id.btNotificacao).setOnClickListener{
                val bundle = Bundle()
                bundle.putBoolean("MenuIconeAtivo", false)
                MeuSingleton.instance.veioDaTelaInicialOuMenu = true
                ClasseApoio(mcontext).irFragment(GCMFragment(),bundle)
                aP!!.atualizaMenuEmGCMFragment()
            }
        }
        else rootView!!.findViewById<ConstraintLayout>(R.id.layoutCnotif).visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the in-memory model from cache only. If the TelaInicial row is empty,
     * arrayListTelaInicial keeps its old value (null on first run), nothing is drawn and the
     * first-load message stays visible.
     */
    private fun atualizarFragment(){
        val informacoes = datasource!!.buscarJson("TelaInicial")
        if (informacoes.isNotEmpty())
            // The JSON at index 1 is the ordered section list written by
            // TarefaBDRequisicaoInicial.
            arrayListTelaInicial = objectMapper.readValue(informacoes[1], object : TypeReference<ArrayList<CustomInicio>>() {}) as ArrayList<CustomInicio>
        if (arrayListTelaInicial!=null){
            if (arrayListTelaInicial!!.isNotEmpty()){
                rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
                arrayListDestaques = ArrayList()
                for (i in arrayListTelaInicial!!){
                    // Only entries of type "destaques" become carousel pages, in the order the
                    // section list already has.
                    if (i.tipo == "destaques"){
                        val destaques = Destaques()
                        destaques.imagem = i.imagem
                        destaques.label = i.label
                        destaques.nomeFragmentAd = i.nomeFragmentAd
                        destaques.keyinicial = i.keyInicial
                        destaques.valueinicial = i.valueInicial
                        destaques.urlVideo = i.urlVideo

                        arrayListDestaques!!.add(destaques)
                    }
                }
                // append a copy of the first highlight at the end and a copy of the last one at the start
                if (arrayListDestaques!!.isNotEmpty()) {
                    arrayListDestaques!!.add(arrayListDestaques!!.first())
                    // Because the previous line already appended, the last element here is that
                    // copy of the first highlight, so [A,B,C] becomes [A,A,B,C,A]. The real
                    // highlights sit at 1..size-2, and PagerDestaquesAdapter maps the two end
                    // positions to the last and first real ones.
                    arrayListDestaques!!.add(0, arrayListDestaques!![arrayListDestaques!!.size -1 ])
                }
                // The cached timeline replaces listaPosts before the sections are drawn, so the
                // new adapter starts with it.
                val timeline = datasource!!.buscarJson("Timeline")
                if (timeline.isNotEmpty())
                    listaPosts = objectMapper.readValue(timeline[1], object : TypeReference<List<Timeline>>() {}) as ArrayList<Timeline>

                // Drawing happens only when the cached layout has at least one entry.
                setarTelaInicial()
            }
        }
    }

    /**
     * Clears the vertical container and inflates one view per section entry in list order, then
     * always appends the timeline section last. Ends by registering the scroll listener that
     * drives paging and the floating header.
     */
    private fun setarTelaInicial() {
        var vezdestaques = 0
        val jsonUsuario = datasource!!.buscarJson("Usuarios")
        // The cached users are parsed into the shared singleton, and listaUsuarios points at that
        // same list.
        if (jsonUsuario.isNotEmpty()) {
            MeuSingleton.getInstance().listaUsuarios =
                ClasseApoio(mcontext).listarUsuarios(jsonUsuario[1], false)
            listaUsuarios = MeuSingleton.getInstance().listaUsuarios!!
        }
        // Clearing first keeps a rebuild from stacking a second copy of every section.
        rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).removeAllViews()

        var i = 0
        while (i < arrayListTelaInicial!!.size) {
            val inicio = arrayListTelaInicial!![i]
            // Every highlight is its own entry, so only the first one creates the carousel;
            // vezdestaques blocks the rest.
            if (inicio.tipo == "destaques" && vezdestaques == 0) {
                viewdestaques = View.inflate(
                    mcontext,
                    R.layout.inicio_viewdestaque,
                    null
                ) as RelativeLayout?
                rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(
                    viewdestaques
                )
                // Page 1 is the first real highlight, since page 0 is the wrap-around copy of the
                // last one.
                val adapter =
                    PagerDestaquesAdapter(viewdestaques!!.findViewById(R.id.viewPagerdestaques))
                viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques).adapter = adapter
                viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques)
                    .setCurrentItem(1, false)
                han = Handler()
                // advances the highlights pager after the first delay
                Handler().postDelayed({
                    // Posted once, 5000 ms after the build. The lookup goes through the current
                    // viewdestaques, and nothing happens if the pager is not found.
                    val pager = viewdestaques?.findViewById<ViewPager>(R.id.viewPagerdestaques)
                    if (pager != null) {
                        pager.currentItem = pager.currentItem + 1
                    }
                }, 5000)
                vezdestaques++
                viewdestaques!!.findViewById<ImageButton>(R.id.btslidedir)
                    .setOnClickListener { viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques).setCurrentItem(viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques).currentItem + 1) }
                viewdestaques!!.findViewById<ImageButton>(R.id.btslideesq)
                    .setOnClickListener { viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques).setCurrentItem(viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques).currentItem - 1) }
            }
            if (inicio.tipo == "conexoes") {
                viewConexoesSug = View.inflate(
                    mcontext,
                    R.layout.inicio_viewconexoessugeridas,
                    null
                ) as ConstraintLayout?
                val listaSugestoes = ClasseApoio(mcontext).montarArrayRandomVisitantes(3, true)
                var poszin = 0
                for (u in listaSugestoes) {
                    var iv: ImageView? = null
                    when (poszin) {
                        0 -> iv = viewConexoesSug!!.findViewById(R.id.ivFoto1)
                        1 -> iv = viewConexoesSug!!.findViewById(R.id.ivFoto2)
                        2 -> iv = viewConexoesSug!!.findViewById(R.id.ivFoto3)
                    }
                    // An empty photo URL shows the default picture instead of a request. Loaded
                    // photos skip Picasso's memory cache, so changed photos show on the next
                    // build.
                    if (u.foto!!.isNotEmpty()) {
                        Picasso.get().load(u.foto).memoryPolicy(MemoryPolicy.NO_CACHE)
                            .placeholder(
                                VerificaDrawable().getDrawable(
                                    context,
                                    R.drawable.foto_padrao
                                )
                            ).into(iv)
                    } else {
                        iv!!.setImageDrawable(
                            VerificaDrawable().getDrawable(
                                context,
                                R.drawable.foto_padrao
                            )
                        )
                    }
                    poszin++
                }
                rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(
                    viewConexoesSug
                )
                // Tapping the section opens the connections screen on tab 1 and sets the shared
                // flag so the home screen rebuilds on return.
                viewConexoesSug!!.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putInt("tabconexões", 1)
                    MeuSingleton.getInstance().veioDaTelaInicialOuMenu = true
                    ClasseApoio(mcontext).irFragment(UsuarioConexoes(), bundle)
                }
            }
            if (inicio.tipo == "acontecendo_agora") {
                // This call also fills listaAA; when no activity is current, the section is not
                // inflated at all.
                if (temListaDeAtividadesAcontecendoAgora()) {
                    viewAA = View.inflate(
                        mcontext,
                        R.layout.inicio_viewacontecendoagora,
                        null
                    ) as ConstraintLayout?
                    rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewAA)
                    val adapter = PagerAcontecendoAgoraAdapter()
                    viewAA!!.findViewById<ViewPager>(R.id.viewPagerAA).adapter = adapter
                    // Each page is 0.48 of the pager width (getPageWidth), so up to two activities
                    // fit on screen; with two or fewer, touches are consumed to stop any
                    // scrolling.
                    if (listaAA!!.size <= 2) {
                        // a single page only, so swiping is blocked
                        viewAA!!.findViewById<ViewPager>(R.id.viewPagerAA)
                            .setOnTouchListener { _, _ -> true }
                    }
                    viewAA!!.findViewById<ViewPager>(R.id.viewPagerAA).addOnPageChangeListener(
                        object : ViewPager.OnPageChangeListener {
                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {

                            }

                            // Maps the selected page to an indicator dot, two activities per dot.
                            // With 5 items, positions 0..4 give dots 0,0,1,2,2: position 3 equals
                            // size-2 and is pushed to dot 2. With 4 items, position/2 gives
                            // 0,0,1,1.
                            override fun onPageSelected(position: Int) {
                                var pos: Int
                                if (listaAA!!.size % 2 > 0) {
                                    pos =
                                        if (position == listaAA!!.size - 2) position / 2 + 1 else position / 2
                                } else {
                                    pos = position / 2
                                }
                                viewAA!!.findViewById<PageIndicatorView>(R.id.viewPagerIndicator)
                                    .setSelection(pos)
                            }

                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                    // two activities per indicator page
                    val pagesAA = listaAA!!.size % 2
                    viewAA!!.findViewById<PageIndicatorView>(R.id.viewPagerIndicator).count =
                        if (pagesAA > 0) listaAA!!.size / 2 + 1 else listaAA!!.size / 2
                    viewAA!!.findViewById<PageIndicatorView>(R.id.viewPagerIndicator).selection = 0
                }
            }

            i++
        }
        // The timeline section always comes after every other section, whatever the list order.
        viewListaTimeline =
            View.inflate(mcontext, R.layout.inicio_viewtimeline, null)
        rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewListaTimeline)
        // Two compose headers are filled the same way: the floating one in rootView that the
        // scroll listener shows or hides, and the one at the top of the timeline section.
        setarHeaderComentar(
            rootView!!.findViewById(R.id.ivFotoHeader),
            rootView!!.findViewById(R.id.tvIniciaisNomeHeader),
            rootView!!.findViewById(R.id.tvMsgHeader),
            rootView!!.findViewById(R.id.headerComentarioIF)
        )
        setarHeaderComentar(
            viewListaTimeline!!.findViewById(R.id.ivFotoVT),
            viewListaTimeline!!.findViewById(R.id.tvIniciaisNomeVT),
            viewListaTimeline!!.findViewById(R.id.tvMsgVT),
            viewListaTimeline!!.findViewById(R.id.headerComentarioVT)
        )
        // A new adapter is made on each rebuild; item animations are turned off for partial
        // updates.
        adapterTimeline = TimelineAdapter(mcontext)
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).itemAnimator = null
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).adapter =
            adapterTimeline
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).layoutManager =
            LinearLayoutManager(mcontext)
        // With nested scrolling off, the outer NestedScrollView scrolls the whole page, which the
        // bottom detection below relies on.
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).isNestedScrollingEnabled =
            false
        getRecyclerItemTouchHelper()
        // Brings the paging offset in line with the cached posts now shown.
        numPostsMostrados = listaPosts.size
        scrollListener = ViewTreeObserver.OnScrollChangedListener {
            val view = rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio)
            // Distance from the bottom of the scroll content to the bottom of the visible area.
            // For example, a content bottom of 3000 with height 1200 and scrollY 1800 gives 0,
            // meaning the end has been reached.
            val diff =
                view.getChildAt(rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).childCount - 1).bottom - (rootView!!.findViewById<NestedScrollView>(
                    R.id.scrollViewInicio
                ).height + rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio)
                    .scrollY)
            // A page request starts only at the exact bottom and only when no initial or page
            // request is running, so fast scrolling does not send duplicates.
            if (diff == 0 && tarefaReqInicial == null && tarefaTimeline == null) {
                tarefaTimeline = TarefaBDTimeline(this, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDTimeline
            }
            val scrollBounds = Rect()
            rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).getHitRect(scrollBounds)
            // The floating header is hidden while the "acontecendo agora" section, or the
            // connections section if that one is absent, is on screen. When neither has been
            // inflated, the header stays visible.
            val view2 = if (viewAA == null) viewConexoesSug else viewAA
            if (view2 != null && view2.getLocalVisibleRect(scrollBounds)) {
                rootView!!.findViewById<ConstraintLayout>(R.id.headerComentarioIF).visibility =
                    View.GONE
            } else {
                rootView!!.findViewById<ConstraintLayout>(R.id.headerComentarioIF).visibility =
                    View.VISIBLE
            }
        }
        rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).viewTreeObserver.addOnScrollChangedListener(
            scrollListener
        )
        // Returns to the top after a rebuild, then refreshes the notification badge.
        rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).scrollTo(0, 0)
        atualizaLayoutNotificacao()
    }

    /**
     * Allows a left swipe only (no drag directions) and attaches a new helper holding the current
     * listaPosts reference. It must be called again whenever listaPosts is replaced, or swipes
     * would act on the old list.
     */
    private fun getRecyclerItemTouchHelper() {

        val itemTouchHelperCallback = RecyclerItemTouchHelper(mcontext, 0, ItemTouchHelper.LEFT, listaPosts, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(viewListaTimeline!!.findViewById(R.id.recycleViewTimeline) as RecyclerView)
    }

    /**
     * Shows the logged-in user's photo or initials and the prompt text; tapping opens
     * TimelineEscreverFragment in posting mode. The user row must exist in the local database, or
     * the !! throws.
     */
    private fun setarHeaderComentar(imageview: ImageView, textViewIniciais: TextView, textViewMsg: TextView, constraintHeaderComentar: ConstraintLayout) {
        val usuario = datasource!!.buscarUsuario(ClasseApoio(mcontext).idDeLogin())
        ClasseApoio(mcontext).fotoOuIniciaisDoUsuario(usuario!!, textViewIniciais, imageview)

        // An empty initials view means a photo was set, so the initials are removed from layout.
        if (textViewIniciais.text.isEmpty()) {
            textViewIniciais.visibility = View.GONE
        }
        else{
            textViewIniciais.visibility = View.VISIBLE
        }
        textViewMsg.text = getString(R.string.Noquevocêestápensandoagora_)
        constraintHeaderComentar.setOnClickListener {

            val b = Bundle()
            b.putBoolean("fazerPostagem", true)
            ClasseApoio(mcontext).irFragment(TimelineEscreverFragment(), b)
        }


    }

    /**
     * Reads the cached programme and keeps every item whose time range contains now in
     * listaTodasAtiv. listaAA gets only items whose subtitle is empty or equal to the title, one
     * per id. For example, two current entries with id "7" add one item, and an item titled "X"
     * with subtitle "Y" is left out. Malformed cached JSON surfaces as an IOException from
     * Jackson.
     */
    @Throws(IOException::class)
    private fun temListaDeAtividadesAcontecendoAgora(): Boolean {

        var listaTodosItens = arrayListOf<Programa>()
        val ss = datasource!!.buscarJson("Programacao")
        if (ss.isNotEmpty()){
            listaTodosItens = objectMapper.readValue(ss[1], object : TypeReference<List<Programa>>() {}) as ArrayList<Programa>
        }
        var listaIdsTitulo = ArrayList<String>()
        listaAA = arrayListOf<Programa>()
        if (listaTodosItens.isNotEmpty()){
            listaTodasAtiv = arrayListOf<Programa>()

            for (item in listaTodosItens) {
                if (ClasseApoio(null).dataAtualNoIntervalo(item)) {
                    listaTodasAtiv!!.add(item)
                    // A null subtitle or title throws here through !!, so the cache must carry
                    // both fields.
                    if (item.subtitulo!!.isNotEmpty() && (item.subtitulo!! == item.titulo!!)){
                        if (!listaIdsTitulo.contains(item.id)) {
                            listaIdsTitulo.add(item.id!!)
                            item.let { listaAA!!.add(it) }
                        }
                    }else
                    if (item.subtitulo!!.isEmpty()){
                        if (!listaIdsTitulo.contains(item.id!!)) {
                            listaIdsTitulo.add(item.id!!)
                            item.let { listaAA!!.add(it) }
                        }

                    }
                }
            }
        }

        return listaAA!!.size > 0
    }



    /**
     * Serves the padded highlights list. instantiateItem maps the two end pages onto the opposite
     * real highlights, and the listener added in init jumps from those ends back into the real
     * range, so the carousel loops.
     */
    inner class PagerDestaquesAdapter(pager: ViewPager) : PagerAdapter() {
        val fragment: InicioFragment get() = this@InicioFragment
        private var mLayoutInflater: LayoutInflater =
            mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return arrayListDestaques!!.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * With a padded size of 5, position 0 draws index 3 (the last real highlight), position 4
         * draws index 1 (the first real one) and positions 1 to 3 draw themselves.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = mLayoutInflater.inflate(R.layout.inicio_viewdestaque_item, container, false)
            var positionNova : Int


            if (position == 0){
                positionNova = arrayListDestaques!!.size -2

            }else
            if (position == arrayListDestaques!!.size - 1){
                positionNova = 1

            }else
            positionNova = position
            val destaque = arrayListDestaques!![positionNova]
                // A highlight that has a video shows the thumbnail button, which opens
                // PlayerVideoFragment with urlVideo. Without a video, the image
                // loads into ivimgdestaque, falling back to the detail-screen background on error.
                if(destaque.urlVideo!=null && destaque.urlVideo!!.isNotEmpty()){
                    view.findViewById<ImageButton>(R.id.btThumb).visibility =
                        View.VISIBLE
                    Picasso.get().load(destaque.imagem).fit().centerInside().error(R.color.transparente)
                        .into(view.findViewById<ImageButton>(R.id.btThumb))
                    view.findViewById<ImageButton>(R.id.btThumb).setOnClickListener(DestaqueVideoClickListener(this, destaque))
                }
                else{
                    view.findViewById<ImageButton>(R.id.btThumb).visibility =
                        View.GONE
                    Picasso.get().load(destaque.imagem).error(VerificaDrawable().getDrawable(mcontext, R.drawable.fundo_teladetalhes))
                        .into(view.findViewById<ImageView>(R.id.ivimgdestaque))
                }
                view.findViewById<TextView>(R.id.tvtitulodestaque).text = destaque.label

                // The pager height follows a 375:280 width-to-height ratio of the screen width.
                // For example, 1080 px wide gives 1080*280/375 = 806 px. It is reapplied to the
                // container on every page.
                val metrics = mcontext.resources.displayMetrics
                val imgwidth = metrics.widthPixels
                val imgheight = imgwidth * ClasseApoio(mcontext).dipToPixels(280F) / ClasseApoio(mcontext).dipToPixels(375F)
                val params: ViewGroup.LayoutParams = container.layoutParams
                params.width = imgwidth
                params.height = imgheight.toInt()
                container.layoutParams = params
                    container.addView(view)

            // Image taps open a screen only when the highlight names a fragment; otherwise they do
            // nothing.
            view.findViewById<ImageView>(R.id.ivimgdestaque).setOnClickListener {
                if (destaque.nomeFragmentAd!!.isNotEmpty()) {
                    DestaqueFragmentClickListener(this, destaque).onClick(it)
                }


            }
            return view
        }

        /**
         * Pages are removed as the pager drops them; isViewFromObject matches a page by identity
         * with the view returned from instantiateItem.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        init {

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {}

                // The first and last pages repeat the opposite ends, so jump back to loop around
                override fun onPageScrollStateChanged(state: Int) {
                    // At rest on page 0 the pager jumps without animation to ultima-1, and at rest
                    // on ultima it jumps to 1. With count 5, 0 goes to 3 and 4 goes to 1, and each
                    // pair shows the same highlight, so the jump cannot be seen.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        val ultima = count - 1
                        if (pager.currentItem == 0) {
                            pager.setCurrentItem(ultima - 1, false)
                        } else if (pager.currentItem == ultima) {
                            pager.setCurrentItem(1, false)
                        }
                    }
                }
            })
        }
    }

    /**
     * One carousel page, copied field by field from a "destaques" CustomInicio entry in
     * atualizarFragment.
     */
    inner class Destaques {
        var keyinicial: String? = null
        var valueinicial: String? = null
        var label: String? = null
        var imagem: String? = null
        var nomeFragmentAd: String? = null
        var urlVideo: String? = null
    }

    /**
     * Builds one Timeline from a server post. Jackson maps the top-level fields, the author comes
     * from dicUsuario, likes come from arCurtidas as Usuario objects, and comments go through
     * TimelineApoio. A missing key throws JSONException. CarregarPosts calls this on a background
     * thread.
     */
    @Throws(IOException::class, JSONException::class)
    private fun setPost(joTM: JSONObject): Timeline {

        val t = objectMapper.readValue(joTM.toString(), Timeline::class.java)
        var jo: JSONObject? = null

        jo = joTM.getJSONObject("dicUsuario")
        t.usuarioPost = objectMapper.readValue(jo.toString(), Usuario::class.java)
        val jaCur = joTM.getJSONArray("arCurtidas")
        val listaCur = arrayListOf<Usuario>()
        for (j1 in 0 until jaCur.length()) {
            jo = jaCur.getJSONObject(j1)
            val u = objectMapper.readValue(jo.toString(), Usuario::class.java)
            listaCur.add((u))
        }
        t.listaCurtidas = listaCur
        val jaComentarios = joTM.getJSONArray("arComentarios")
        t.listaComentarios = TimelineApoio(mcontext).setListaComentariosDeJsonArray(jaComentarios)
        return t
    }

    /**
     * One page per current activity, each 0.48 of the pager width so two show side by side; the
     * activity name label gets a rounded background in the activity's colour.
     */
    inner class PagerAcontecendoAgoraAdapter: PagerAdapter() {
        val fragment: InicioFragment get() = this@InicioFragment
        private var mLayoutInflater: LayoutInflater

        init {
            mLayoutInflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int = listaAA!!.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mLayoutInflater.inflate(R.layout.inicio_viewacontecendoagora_item, container, false)
            val prog = listaAA!![position]

            var ativ = prog?.tipoatividade
            item.tvAtivAA.text = ativ

            var titulo = prog?.titulo
            item.tvTituloAA.text = titulo

            var horario = prog?.horario
            item.tvHorarioAA.text = horario

            var local = prog?.sala
            item.tvLocalAA.text = local

            // The width is converted to dp, then the 58 dp of margins (14+14+23+7) is removed and
            // the rest halved. A 360 dp screen gives (360-58)/2 = 151 dp per item.
            val displayMetrics = mcontext.resources.displayMetrics
            val dpWidth = displayMetrics.widthPixels
            var dpWidthReal = ClasseApoio(mcontext).pixelToDip(dpWidth.toFloat())
            //LARGURA DO ITEM: METADE DA TELA DESCONTANDO AS MARGENS
            val tamanhoAVisualizar = (dpWidthReal - 14f - 14f - 23 - 7) / 2

            var cl: ConstraintLayout = item.layoutcontent
            val layoutParams = cl.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.width = ClasseApoio(mcontext).dipToPixels(tamanhoAVisualizar).toInt()
            cl = item.layoutcontent
            cl.layoutParams = layoutParams


            container.addView(item)

            // Only items with both an activity type and a room open the detail screen; a null type
            // or room throws through !!.
            if(prog?.tipoatividade!!.length > 0) {
                if (prog.sala!!.length > 0) {
                    item.setOnClickListener(ProgramaDetalhesClickListener(this, prog))
                }
            }

            //REMOVE A COR DA ATIVIDADE CASO O NOME NÃO TENHA SIDO DEFINIDO
            item.tvAtivAA.visibility =
                if (item.tvAtivAA.text.length == 0) View.INVISIBLE else View.VISIBLE

            //COLOCA A COR DE FUNDO NO NOME DA ATIVIDADE
            var cor = ""
            // An empty colour falls back to grey, and a missing "#" is added, so "ff0000" becomes
            // "#ff0000"; a string parseColor cannot read throws IllegalArgumentException.
            cor =
                if (prog!!.cor!!.length > 0) prog!!.cor!! else "#c5c5c5"
            if (!cor.contains("#")) {
                cor = "#$cor"
            }
            var layerDrawable =
                ContextCompat.getDrawable(
                    mcontext,
                    R.drawable.borda_arredondada_25
                ) as LayerDrawable
            val gradientDrawalbeShapeChild =
                layerDrawable.findDrawableByLayerId(R.id.shape) as GradientDrawable
            gradientDrawalbeShapeChild.setColor(Color.parseColor(cor))
            item.tvAtivAA.background = layerDrawable
            item.tvAtivAA.setPadding(
                ClasseApoio(mcontext).dipToPixels(10f).toInt(),
                0, ClasseApoio(mcontext).dipToPixels(10f).toInt(), 0
            )


            // The listener gets the computed item width and the item so it can work on the text
            // once layout has run.
            item.viewTreeObserver.addOnGlobalLayoutListener(
                LarguraTextoLayoutListener(
                    this,
                    tamanhoAVisualizar,
                    item
                )
            )

            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        /**
         * Just under half the pager per page, so two pages fit on screen with the next one partly
         * visible.
         */
        override fun getPageWidth(position: Int): Float {
             return 0.48f;
        }
    }

    /**
     * Requests the home layout and the first timeline page together (limiteInicial 0), caches
     * both, redraws from cache and then chains TarefaBDUsuarios. It holds the fragment weakly, but
     * every get()!! throws if the fragment is gone.
     */
    class TarefaBDRequisicaoInicial (fragment: InicioFragment) : AsyncTask<Unit, Unit, String>() {
        private val fragmentW: WeakReference<InicioFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit): String? {
            var parametros = mutableMapOf<String, String>()
            parametros["condicao"] = "req_inicial"
            parametros["limiteInicial"] = "0"
            parametros["tabelaTimeline"] = "abitrigo2019_timeline"
            parametros["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            parametros["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            parametros["tabelaUsuarios"] = "abitrigo2019_visitantes"
            parametros["tabela_Telainicial"] = "abitrigo2019_telainicial"


            // The reply is the server's JSON text, or one of the two sentinel strings that
            // onPostExecute checks.
            return ConexaoServidor.executaHttpPostParametros(
                "http://www.servidor-app.example/app/config/telainicial2019v2.php",
                parametros, fragmentW.get()!!.mcontext)
        }

        /**
         * Clearing the field lets clicouRefreshTelaInicial and avisoAtualizacaoAcabou start a new
         * request after a cancel.
         */
        override fun onCancelled() {
            super.onCancelled()
            var fragment = this.fragmentW.get()!!
            if (fragment.tarefaReqInicial != null) {
                fragment.tarefaReqInicial = null
            }
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)
            val mcontext = fragmentW.get()!!.mcontext

            // Any reply other than the server error and no-internet strings is treated as JSON.
            if (resultadoServidor != "erro" && resultadoServidor != "Você não está conectado à internet") {
                val tmarr = ArrayList<CustomInicio>()
                val objectMapper = ObjectMapper()
                objectMapper.configure(
                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                    false
                )


                try {
                    val jArr = JSONArray(resultadoServidor)
                    val joM = jArr.getJSONObject(0)

                    val jaTI: JSONArray = joM.getJSONArray("telainicial")
                    for (i in 0 until jaTI.length()) {
                        val joIO: JSONObject = jaTI.getJSONObject(i)
                        val timeIO = objectMapper.readValue(
                            joIO.toString(),
                            CustomInicio::class.java
                        )
                        // Any device language not containing "pt" shows the entry's labelEn
                        // instead of its label.
                        val locale = Locale.getDefault().language
                        if (!locale.contains("pt")) {
                            timeIO.label = joIO.getString("labelEn")
                        }

                        // Highlights without an ordem value are dropped; a null ordem throws
                        // through !! and ends the parse in the catch below.
                        if (timeIO.tipo == "destaques" && timeIO.ordem!!.length > 0) { //SE NÃO POSSUI ORDEM, IGNORA
                            tmarr.add(timeIO)
                        } else if (timeIO.tipo != "destaques") {
                            tmarr.add(timeIO)
                        }
                    }
                    // Rebuilt as sorted highlights followed by the remaining entries in server
                    // order. For example, replies [conexoes, destaques(2), destaques(1)] become
                    // [destaques(1), destaques(2), conexoes].
                    fragmentW.get()!!.arrayListTelaInicial = ArrayList<CustomInicio>()
                    for (timeIO: CustomInicio in tmarr) {
                        if (timeIO.tipo == "destaques") {
                            fragmentW.get()!!.arrayListTelaInicial!!.add(timeIO) //ADICIONA OS DESTAQUES
                        }
                    }
                    fragmentW.get()!!.arrayListTelaInicial!!.sortWith(OrdemInicioComparator)
                    for (timeIO: CustomInicio in tmarr) {
                        if (timeIO.tipo != "destaques") {
                            fragmentW.get()!!.arrayListTelaInicial!!.add(timeIO) //ADICIONA OS DEMAIS ITENS
                        }
                    }

                    // The row keeps its old index 0 value (empty when no row exists), stores the
                    // new JSON at index 1 and names the key last.
                    val dbAdapter = DBAdapter(mcontext)
                    var jsonarr = dbAdapter.buscarJson("TelaInicial")
                    val jsonPronto = objectMapper.writeValueAsString(fragmentW.get()!!.arrayListTelaInicial)
                    var jsonarr0 = ""
                    if (!jsonarr.isEmpty()) {
                        jsonarr0 = jsonarr[0]
                    }
                    jsonarr = arrayOf(jsonarr0, jsonPronto, "TelaInicial")
                    dbAdapter.manipularJson(jsonarr)

                    // The first timeline page is parsed with setPost and cached under "Timeline",
                    // replacing earlier pages in the cache.
                    val jaT0: JSONArray = joM.getJSONArray("timeline")
                    val listaPosts = ArrayList<Timeline>()
                    for (i in 0 until jaT0.length()) {
                        val joT: JSONObject = jaT0.getJSONObject(i)
                        val post = fragmentW.get()!!.setPost(joT)
                        listaPosts.add(post)
                    }
                    jsonarr = dbAdapter.buscarJson("Timeline")
                    jsonarr0 = ""
                    if (!jsonarr.isEmpty()) {
                        jsonarr0 = jsonarr[0]
                    }
                    val jsonTimeline = objectMapper.writeValueAsString(listaPosts)
                    jsonarr = arrayOf(jsonarr0, jsonTimeline, "Timeline")
                    dbAdapter.manipularJson(jsonarr)

                    // If the timeline section exists, the adapter is told at once and the swipe
                    // helper reattached to the new list; otherwise atualizarFragment below picks
                    // the posts up from the cache.
                    if (fragmentW.get()!!.viewListaTimeline != null) {
                        this.fragmentW.get()!!.listaPosts = listaPosts
                        this.fragmentW.get()!!.adapterTimeline!!.notifyDataSetChanged()
                        fragmentW.get()!!.getRecyclerItemTouchHelper()
                    }
                    // The paging offset restarts at the size of this first page.
                    fragmentW.get()!!.numPostsMostrados = listaPosts.size

                } catch (e: Exception) {
                }

                // Runs even when parsing failed, redrawing from whatever the cache now holds.
                fragmentW.get()!!.atualizarFragment()

            } else { //SE NÃO TEVE CONEXÃO COM O SERVIDOR OU COM A INTERNET
                fragmentW.get()!!.rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).text =
                    mcontext.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
                if (fragmentW.get()!!.arrayListTelaInicial != null &&
                    fragmentW.get()!!.arrayListTelaInicial!!.size > 0) {
                    fragmentW.get()!!.view!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
                }
                if (PreferenceManager.getDefaultSharedPreferences(mcontext).getInt("chamarReqInicialInicio", 0) == 0) {
                    val editor = PreferenceManager.getDefaultSharedPreferences(mcontext).edit()
                    editor.putInt(
                        "chamarReqInicialInicio",
                        0
                    ).apply()

                }
            }
            // The field is cleared before chaining, and the users task starts after both success
            // and failure.
            fragmentW.get()!!.tarefaReqInicial = null
            fragmentW.get()!!.tarefaUsuarios =
                TarefaBDUsuarios(fragmentW.get()!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDUsuarios
        }
    }

    // tarefa em segundo plano que busca os usuarios no servidor
    class TarefaBDUsuarios(fragment: InicioFragment) :
        AsyncTask<Unit, Unit, String>() {
        /**
         * Fetches all visitors, stores them in the fragment, the local cache and the shared
         * singleton, and refreshes the timeline so author data can update.
         */
        private var fragmentW: WeakReference<InicioFragment>? = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit): String {

            // preparo dos parâmetros
            val parametrosPost = LinkedHashMap<String, String>()
            parametrosPost["condicao"] = "buscaUsuarios"
            parametrosPost["tabela"] = "abitrigo2019_visitantes"
            parametrosPost["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
            parametrosPost["tabela_interesses"] = "abitrigo2019_interesses"
            // The parameters are a LinkedHashMap, so they are sent in insertion order.
            return ConexaoServidor.executaHttpPostParametros("https://www.servidor-app.example/app/config/visitantes2018v2.php",
                parametrosPost, fragmentW!!.get()!!.mcontext)
        }

        /**
         * Clears the field on cancel so a later initial request can chain a new users task.
         */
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
                // The second argument to listarUsuarios is true here, while setarTelaInicial
                // passes false when parsing the cached copy.
                fragment.listaUsuarios = apoio.listarUsuarios(resultadoServidor!!, true)
                if (fragment.adapterTimeline != null) {
                    fragment.adapterTimeline!!.notifyDataSetChanged()
                }
                // atualiza a lista de usuarios no banco local
                try {
                    val userJson = fragment.objectMapper.writeValueAsString(fragment.listaUsuarios)

                    val adapter = DBAdapter(fragment.mcontext)
                    val dados = adapter.buscarJson("Usuarios")
                    // Same cache row layout as the other writers: old index 0 or empty, new JSON,
                    // then the key.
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
        /**
         * Binds posts from the fragment's listaPosts. The holder field is set by the payload
         * overload of onBindViewHolder and then read by the full bind and the comment and like
         * helpers, so those helpers work on the holder bound last.
         */
        val fragment: InicioFragment get() = this@InicioFragment

        // ultimo holder preenchido
        private var holder: ViewHolder? = null
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Payload flags that choose what a partial bind refreshes; nCurtidas is a one-shot like
         * count consumed by the next setarCurtidas.
         */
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

        /**
         * The count is stored for setarCurtidas, which uses it once and clears it; the payload
         * makes the bind refresh only the like views.
         */
        fun atualizaItemCurtidas(position: Int, nCurtidas: String){
            this.nCurtidas = nCurtidas
            atualizarItemCurtidas = true
            notifyItemChanged(position, atualizarItemCurtidas)
        }

        /**
         * The payload makes the next bind of this row refresh likes and comments without redrawing
         * the whole post.
         */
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
            // the flags stay set: they only choose what a bind with their payload refreshes
            if (payloads.isEmpty()) return super.onBindViewHolder(holder!!, position, payloads)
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


        /**
         * Uses the holder field set by the payload overload just before, not mholder, so it relies
         * on RecyclerView always entering through that overload first.
         */
        override fun onBindViewHolder(mholder: ViewHolder, position: Int) {

            holder!!.let { holder ->

                val post = listaPosts[position]
                val apoio = ClasseApoio(mcontext)
                // Adicionar a foto do usuario
                post.usuarioPost!!.let { usuario ->
                    holder.let {
                        apoio.fotoOuIniciaisDoUsuario(
                            usuario,
                            it.tvIniciaisNome,
                            it.ivFotoUsuario
                        )
                    }
                }

                // Ajustar visibilidade das iniciais do nome na foto do usuário...
                holder.let {
                    it.tvIniciaisNome.visibility =
                        if (holder.tvIniciaisNome.text.isNotEmpty())
                            View.VISIBLE else
                            View.GONE
                }


                // Ajustar label de nome da pessoa que postou...
                post.usuarioPost!!.let {
                    holder.tvNome.text = it.nome
                }

                // The subtitle joins role and company: "Gerente" and "X" give "Gerente - X",
                // company alone gives "X" and neither gives "". A null company throws through !!.
                var textoCargoEmpresa = ""
                if (post.usuarioPost!!.cargo != null && post.usuarioPost!!.cargo!!.isNotEmpty()) {
                    textoCargoEmpresa = post.usuarioPost!!.cargo!!
                    if (post.usuarioPost!!.empresa!!.length > 0)
                        textoCargoEmpresa += " - ${post.usuarioPost!!.empresa!!}"
                } else if (post.usuarioPost!!.empresa!!.length > 0) {
                    textoCargoEmpresa = post.usuarioPost!!.empresa!!
                }

                // Ajustar cargo e empresa da pessoa que postou...
                holder.tvCargoEmpresa.text = textoCargoEmpresa

                // Ajustar tempo decorrido desde que a pessoa postou...
                holder.tvTempoPassado.text = TimelineApoio(mcontext).handleTimer(
                    post.data!!
                )

                // Ajustar texto do post
                holder.tvTexto.let {
                    // Post text is stored in non-lossy ASCII form and decoded before display; an
                    // empty result hides the view.
                    it.text =
                        TimelineApoio(mcontext)
                            .decodeFromNonLossyAscii(post.texto!!)

                    holder.tvTexto.visibility =
                        if (holder.tvTexto.text.isNotEmpty())
                            View.VISIBLE else
                            View.GONE
                }

                // Ajustar Layout se tem foto ou não
                val metrics = mcontext.resources.displayMetrics
                val widthPixels = metrics.widthPixels

                val t = holder.ivFotoPost.layoutParams as ConstraintLayout.LayoutParams


                // A recycled holder may still have a load pending for an earlier post, so it is
                // cancelled before this post's image is set.
                Picasso
                    .get()
                    .cancelRequest(holder.ivFotoPost)

                holder.ivFotoPost.let {
                    // With a photo the image spans the screen width and the top margin is 64 dp;
                    // without one it is sized 0x0 and hidden, and the margin drops to 55 dp.
                    if (post.foto!!.isNotEmpty()) {
                        it.visibility = View.VISIBLE
                        it.layoutParams.apply {
                            width = widthPixels
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }.let { l ->
                            it.layoutParams = l
                            Picasso
                                .get()
                                .load(post.foto)
                                .error(R.color.preto)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(holder.ivFotoPost)

                        }
                        t.setMargins(
                            t.leftMargin,
                            ClasseApoio(mcontext).dipToPixels(64F).toInt(),
                            t.rightMargin,
                            t.bottomMargin
                        )
                    } else {
                        it.visibility = View.INVISIBLE
                        it.layoutParams.apply {
                            width = 0
                            height = 0
                        }.let { l ->
                            it.layoutParams = l
                        }
                        t.setMargins(
                            t.leftMargin,
                            ClasseApoio(mcontext).dipToPixels(55F).toInt(),
                            t.rightMargin,
                            t.bottomMargin
                        )
                    }
                }


                // Aplicar regras de comentários
                setarComentarios(position, post)


                // Aplicar regras de curtir
                setarCurtidas(position, post)

            }
        }

        /**
         * Sets the comment count label and shows up to two of the latest comments. Counts over
         * three digits go through arredondarNumero4Digitos; 0 and 1 take the singular string and
         * anything above 1 the plural.
         */
        fun setarComentarios(position: Int, post: Timeline) {
            // Ajustar número de comentários
            val listaBinder = post.listaComentarios
            var numeroComentarios = listaBinder!!.size.toString()
            if (numeroComentarios.length > 3)
                numeroComentarios =
                    ClasseApoio(mcontext).arredondarNumero4Digitos(numeroComentarios)
            if (numeroComentarios.toInt() <= 0) {
                numeroComentarios = "0"
            }
            numeroComentarios += if (numeroComentarios.toInt() > 1) {
                getString(R.string._comentários)
            } else {
                getString(R.string._comentário)
            }

            holder!!.let {
                it.btComentarios.text = numeroComentarios
                it.btComentarios.tag = position
                // Both comment slots are hidden first so a recycled row never shows comments from
                // a post drawn before.
                it.cmt0.visibility = View.GONE
                it.cmt1.visibility = View.GONE

                val cmt0 = it.cmt0
                val cmt1 = it.cmt1

                // Mostrar até os dois comentários mais recentes; havendo dois, o último fica em cmt1
                val listaMostrarCMT = arrayListOf<ComentarioTimeline>()
                if (listaBinder.isNotEmpty()) {
                    for (i in 0..1) {
                        if (i == 0) {
                            cmt0.visibility = View.VISIBLE
                            // For comments [c1,c2,c3]: the first pass puts c3 in cmt0. The second
                            // pass inserts c2 at the front, so cmt0 is redrawn with c2 and cmt1
                            // gets c3. With a single comment, only cmt0 shows it.
                            listaMostrarCMT.add(post.listaComentarios!!.last())
                            desenharItemComentario(
                                cmt0,
                                i,
                                listaMostrarCMT,
                                post
                            )
                        }
                        if (i == 1) {
                            if (post.listaComentarios!!.size >= 2) {
                                cmt1.visibility = View.VISIBLE
                                listaMostrarCMT.add(
                                    0,
                                    post.listaComentarios!![post.listaComentarios!!.size - 2]
                                )
                                desenharItemComentario(
                                    cmt0,
                                    0,
                                    listaMostrarCMT,
                                    post
                                )
                                desenharItemComentario(
                                    cmt1,
                                    1,
                                    listaMostrarCMT,
                                    post
                                )
                            }
                        }
                    }
                }

                // The button carries its row position as a tag and opens the comments view for
                // this post.
                it.btComentarios.setOnClickListener(
                    VerComentariosClickListener(
                        this,
                        post
                    )
                )
            }
        }

        /**
         * Fills one comment slot; itemPosition 0 picks the CMT1 view ids and 1 the CMT2 ids. The
         * slot's tag is set to itemPosition so ComentarioClickListener can tell which entry of
         * listaMostrarCMT was tapped.
         */
        fun desenharItemComentario(
            cmtLayout: ConstraintLayout,
            itemPosition: Int,
            listaMostrarCMT: ArrayList<ComentarioTimeline>,
            post: Timeline,
        ) {
            val comentario = listaMostrarCMT[itemPosition]
            val apoio = ClasseApoio(mcontext)

            val usuario = comentario.visitanteComentario!!


            // Adicionar a foto do usuario
            apoio.fotoOuIniciaisDoUsuario(
                usuario,
                (if (itemPosition == 0) cmtLayout.findViewById<TextView>(R.id.tvIniciaisNomeCMT1) else
                    cmtLayout.findViewById<TextView>(R.id.tvIniciaisNomeCMT2)),
                (if (itemPosition == 0) cmtLayout.findViewById<ShapedImageView>(R.id.ivfotoCMT1) else
                    cmtLayout.findViewById<ShapedImageView>(R.id.ivfotoCMT2)))

            // Ajustar visibilidade das iniciais do nome na foto do usuário...
            if (itemPosition == 0) {
                cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT1)).visibility =
                    if (cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT1)).text.isNotEmpty())
                        View.VISIBLE else
                        View.GONE
            } else {
                cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT2)).visibility =
                    if (cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT2)).text.isNotEmpty())
                        View.VISIBLE else
                        View.GONE
            }

            // Ajustar nome do usuário...
            if (itemPosition == 0) {
                cmtLayout.findViewById<TextView>(R.id.tvnomeCMT1).text = usuario.nome
            } else {
                cmtLayout.findViewById<TextView>(R.id.tvnomeCMT2).text = usuario.nome
            }

            // Ajustar texto do comentário
            val texto = comentario.texto!!
            if (itemPosition == 0) {
                val tv = cmtLayout.findViewById<TextView>(R.id.tvCMT1)
                tv.let {
                    it.text = TimelineApoio(mcontext)
                        .decodeFromNonLossyAscii(texto)
                }
            } else {
                val tv = cmtLayout.findViewById<TextView>(R.id.tvCMT2)
                tv.let {
                    it.text = TimelineApoio(mcontext)
                        .decodeFromNonLossyAscii(texto)
                }
            }

            cmtLayout.tag = itemPosition
            cmtLayout.setOnClickListener(
                ComentarioClickListener(
                    this,
                    listaMostrarCMT,
                    post
                )
            )
        }

        /**
         * Before leaving, the first and last post ids go into the singleton, and the shared flag
         * is cleared so that returning reloads just that range through TarefaAtualizarPosts
         * instead of rebuilding. A post with no comments opens the writing screen; otherwise the
         * detail screen gets the post id, the tapped index and the comment list.
         */
        fun clicouVerComentarios(post: Timeline,indexPathComentarioClicado: Int){
            MeuSingleton.getInstance()
                .idPost2 = listaPosts.first().id
            MeuSingleton.getInstance().idPost1 = listaPosts.last().id
            MeuSingleton.getInstance()
                .veioDaTelaInicialOuMenu = false


            if(post.listaComentarios!!.isEmpty()){
                val bundle = Bundle()
                bundle.putInt("id_post",post.id!!.toInt())
                ClasseApoio(mcontext!!).irFragment(TimelineEscreverFragment(), bundle)
            }else{
                MeuSingleton.getInstance()
                    .veioDaTelaInicialOuMenu = false
                val bundle = Bundle()
                bundle.putInt("id_post",post.id!!.toInt())
                bundle.putInt("indexPathComentarioClicado",indexPathComentarioClicado)
                bundle.putParcelableArrayList("listaComentarios",post.listaComentarios!!)

                ClasseApoio(mcontext!!).irFragment(DetalhesTimelineFragment(),bundle)
            }
        }

        /**
         * Hands the bound holder's like buttons to TimelineApoio with the pending count, then
         * clears that count so it applies to one bind only.
         */
        fun setarCurtidas(p1: Int, post: Timeline) {
            val apoio = TimelineApoio(mcontext!!)
            apoio.setBotaoCurtida(holder!!.btCurtir
                ,holder!!.btNumCurtidas,p1
                ,post,null,nCurtidas)
            nCurtidas = null
            // The delegate gets this adapter, the row and the helper, so a like result can call
            // back into the adapter for this row.
            apoio.setListener(TimelineCurtidasDelegate(this, p1, apoio))
        }
    }

    // modelo de holder baseado nos itens da postagem
    class ViewHolder     // The actual View for your item
        (view: View) : RecyclerView.ViewHolder(view) {
        // Looks up every view of a post row once at creation so binds do not search the tree
        // again.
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

        // The zero-based fields map to the one-based layout ids: cmt0 is R.id.cmt1 and cmt1 is
        // R.id.cmt2.
        init {
            cmt0 = view.findViewById(R.id.cmt1)
            cmt1 = view.findViewById(R.id.cmt2)
        }

    }

    /**
     * Turns one page of timeline JSON into posts on a background thread, then on the main thread
     * appends those not already shown.
     */
    @SuppressLint("StaticFieldLeak")
    class CarregarPosts constructor(fragment: InicioFragment) : AsyncTask<String?, Unit, Unit>() {

        private var fragmentW: WeakReference<InicioFragment>? = null
        private val novosPosts = ArrayList<Timeline>()

            init {
                this.fragmentW = WeakReference(fragment)
            }

        /**
         * params[0] is the raw server reply from TarefaBDTimeline. A parse error clears
         * tarefaTimeline and closes the dialog if there is one.
         */
        override fun doInBackground(vararg params: String?) {
            try {
                val resultadoDoServer = params[0]
                val jArrayPrincipal = JSONArray(resultadoDoServer)
                val joPrincipal = jArrayPrincipal.getJSONObject(0)
                val jaPosts = joPrincipal.getJSONArray("timeline")
                if (jaPosts.length() > 0) {
                    for (i in 0 until jaPosts.length()) {
                        val joTM = jaPosts.getJSONObject(i)
                        // posts already shown, or repeated in this page, are skipped in onPostExecute
                        novosPosts.add(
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
            // Runs after 1000 ms. New posts whose id is already listed are skipped: with 10 shown
            // and a page of 10 containing 2 repeats, 8 are added, the range (10, 8) is reported
            // and numPostsMostrados becomes 18.
            Handler().postDelayed({
                val inicio = fragmentW!!.get()!!.listaPosts.size
                for (novo in novosPosts) {
                    if (fragmentW!!.get()!!.listaPosts.none { it.id == novo.id }) {
                        fragmentW!!.get()!!.listaPosts.add(novo)
                    }
                }
                fragmentW!!.get()!!.adapterTimeline!!.notifyItemRangeInserted(inicio, fragmentW!!.get()!!.listaPosts.size - inicio)
                fragmentW!!.get()!!.adapterTimeline!!.carregouMais(
                    fragmentW!!.get()!!.numPostsMostrados,fragmentW!!.get()!!.listaPosts)
                fragmentW!!.get()!!.numPostsMostrados = fragmentW!!.get()!!.listaPosts.size

                fragmentW!!.get()!!.tarefaTimeline = null
                fragmentW!!.get()!!.viewListaTimeline!!.findViewById<View>(R.id.loadItemsLayout_listView)
                    .visibility = View.GONE

            }, 1000)
        }
    }

    /**
     * Requests the next timeline page starting at numPostsMostrados; the scroll listener starts it
     * only when the page end is reached.
     */
    @SuppressLint("StaticFieldLeak")
    class TarefaBDTimeline constructor(fragment: InicioFragment, loadMore: Boolean) : AsyncTask<Unit, Unit, String?>() {
        private var fragmentW: WeakReference<InicioFragment>? = null
        private var loadMoreW: WeakReference<Boolean>? = null

        init {
            this.fragmentW = WeakReference(fragment)
            this.loadMoreW = WeakReference(loadMore)
        }

        /**
         * Shows the loading row at the end of the list while the request runs.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            fragmentW!!.get()!!.viewListaTimeline!!.findViewById<View>(R.id.loadItemsLayout_listView)
                .visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Unit): String? {

            val campos = LinkedHashMap<String,Any>()

            campos["condicao"] = "buscar_timeline"
            // The offset is read when the task runs, so it reflects posts added or removed since
            // the scroll event.
            campos["limiteInicial"] = fragmentW!!.get()!!.numPostsMostrados
            campos["tabelaTimeline"] = "abitrigo2019_timeline"
            campos["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            campos["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            campos["tabelaUsuarios"] = "abitrigo2019_visitantes"

            return ConexaoServidor.executaHttpPostParametros(
                "http://www.appservidor.example/app/config/telainicial2019v2.php", campos,fragmentW!!.get()!!.mcontext!!)
        }

        /**
         * Clearing the field on cancel lets the scroll listener start a new page later.
         */
        override fun onCancelled() {
            super.onCancelled()
            if(fragmentW!!.get()!!.tarefaTimeline!=null) {
                fragmentW!!.get()!!.tarefaTimeline = null
            }
        }

        /**
         * Hides the loading row and clears the field after 1000 ms, around the same time
         * CarregarPosts's delayed append runs.
         */
        private fun acabouRequisicao(){
            Handler().postDelayed({
                fragmentW!!.get()!!.tarefaTimeline = null
                fragmentW!!.get()!!.viewListaTimeline!!.findViewById<View>(R.id.loadItemsLayout_listView)
                    .visibility = View.GONE
            }, 1000)
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)
            // A server error shows the top bar, no connection shows the offline warning, and any
            // other reply goes to CarregarPosts; every branch ends through acabouRequisicao.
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

    /**
     * Asks the server to delete a swiped post, sending the post id and its author's id. A
     * no-internet or server error reply puts the post back at its old index; any other reply
     * leaves it removed.
     */
    class TarefaApagarPost(fragment: InicioFragment, private val deletedPost: Timeline, private val deletedIndex: Int) : AsyncTask<Unit, Unit, String>() {

        private val fragmentW = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit): String? {
            val fragment = fragmentW.get()!!

            val conteudoApagarPost: MutableMap<String, String> = LinkedHashMap()
            conteudoApagarPost["condicao"] = "apagarPost"
            conteudoApagarPost["tabelaTimeline"] = "abitrigo2019_timeline"
            conteudoApagarPost["tabelaComentarios"] = "abitrigo2019_comentarios_posts"
            conteudoApagarPost["tabelaCurtidas"] = "abitrigo2019_curtidas_posts_comentarios"
            // Id do autor do post
            conteudoApagarPost["id_visitante"] = deletedPost.usuarioPost!!.id!!
            // Id do post
            conteudoApagarPost["id_post"] = deletedPost.id!!

            return ConexaoServidor.executaHttpPostParametros("http://www.app-server.example/app/config/telainicial2019v2.php", conteudoApagarPost, fragment.mcontext)
        }

        /**
         * On cancel or finish the field is cleared so the next dismissed swipe can start its own
         * delete.
         */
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
                    fragment.adapterTimeline!!.restoreItem(deletedPost, deletedIndex)
                }
                "erro" -> {
                    // Mostrar aviso de erro no servidor
                    val classeApoio = ClasseApoio(fragment.mcontext)
                    classeApoio.mostrarAvisoBarraSuperior(fragment.rootView!!.findViewById<RelativeLayout>(R.id.layoutIFC), fragment.getString(R.string.Falha_na_conexão_com_o_servidor))
                    // Fazer o post voltar para a timeline
                    fragment.adapterTimeline!!.restoreItem(deletedPost, deletedIndex)

                }
            }
            acabouRequisicao()
        }

    }

    /**
     * Reloads the posts between the ids saved by clicouVerComentarios (id1 is the last shown post,
     * id2 the first), replaces listaPosts and refreshes likes and comments on every row. The ids
     * must be set and numeric when it starts, or toInt throws.
     */
    class TarefaAtualizarPosts(fragment: InicioFragment) : AsyncTask<Unit, Unit, String>() {

        private val fragmentW = WeakReference(fragment)

        override fun doInBackground(vararg params: Unit): String? {
            val fragment = fragmentW.get()!!

            val idPost1 = MeuSingleton.getInstance().idPost1!!.toInt()
            val idPost2 = MeuSingleton.getInstance().idPost2!!.toInt()

            val conteudo1: MutableMap<String, Any> = LinkedHashMap()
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

        /**
         * Clears the saved ids after every outcome, so the range reload runs once per return from
         * the comments screens.
         */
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
                    try {
                        val joComentariosDePosts = JSONArray(resultadoServidor)
                        val joPostsSimples = joComentariosDePosts.getJSONObject(0)
                        val jaTimeline = joPostsSimples.getJSONArray("timeline")

                        val listPost = ArrayList<Timeline>()
                        for (i in 0 until jaTimeline.length()) {

                            listPost.add(fragmentW.get()!!.setPost(jaTimeline.getJSONObject(i)))
                        }

                        // The reloaded posts replace the whole list, and the partial updates that
                        // follow refresh likes and comments per row.
                        fragment.listaPosts = listPost
                        fragment.adapterTimeline!!.notifyDataSetChanged()

                        // Carregar os comentarios e curtidas
                        for (i in fragment.listaPosts.indices) {
                            fragment.adapterTimeline!!.atualizaItensCurtidasComentarios(i)
                        }

                        // The swipe helper is reattached because listaPosts now points at a new
                        // list.
                        fragment.getRecyclerItemTouchHelper()
                    } catch (e: Exception) {
                    }

                }
            }
            acabouRequisicao()
        }
    }

}
