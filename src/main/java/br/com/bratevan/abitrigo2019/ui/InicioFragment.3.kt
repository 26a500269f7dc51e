package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.CustomInicio
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.rd.PageIndicatorView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.util.ArrayList

class InicioFragment : Fragment(), DelegateAtividadePrincipal,
    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    lateinit var mcontext: Context
    private var listaUsuarios = ArrayList<Usuario>()
    internal var rootView: View? = null
    private var datasource: DBAdapter? = null
    internal var viewdestaques: RelativeLayout? = null
    private var viewConexoesSug: ConstraintLayout? = null
    private var viewAA: ConstraintLayout? = null
    private var listaAA: ArrayList<Programa>? = null
    private var viewListaTimeline: View? = null
    internal var listaPosts = ArrayList<Timeline>()
    internal var adapterTimeline: TimelineAdapter? = null
    private var tarefaReqInicial: TarefaBDRequisicaoInicial? = null
    private var tarefaTimeline: TarefaBDTimeline? = null
    private var numPostsMostrados: Int = 0
    internal var han: Handler? = null
    private var arrayListTelaInicial: ArrayList<CustomInicio>? = null
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    private fun setarTelaInicial() {
        var vezdestaques = 0
        val jsonUsuario = datasource!!.buscarJson("Usuarios")
        // The cached user list is replaced only when stored JSON exists; otherwise the previous
        // listaUsuarios stays in use.
        if (jsonUsuario.isNotEmpty()) {
            MeuSingleton.getInstance().listaUsuarios =
                ClasseApoio(mcontext).listarUsuarios(jsonUsuario[1], false)
            listaUsuarios = MeuSingleton.getInstance().listaUsuarios!!
        }
        // Clearing the container first lets a repeated call rebuild the screen instead of stacking
        // duplicate sections.
        rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).removeAllViews()

        var i = 0
        while (i < arrayListTelaInicial!!.size) {
            val inicio = arrayListTelaInicial!![i]
            // Only the first "destaques" entry is inflated; vezdestaques stays above zero
            // afterwards, so later ones are skipped.
            if (inicio.tipo == "destaques" && vezdestaques == 0) {
                viewdestaques = View.inflate(
                    mcontext,
                    R.layout.inicio_viewdestaque,
                    null
                ) as RelativeLayout?
                rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(
                    viewdestaques
                )
                val adapter =
                    PagerDestaquesAdapter(viewdestaques!!.findViewById(R.id.viewPagerdestaques))
                viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques).adapter = adapter
                // The pager opens on item 1 without animation, and the delayed task below then
                // moves it one item further.
                viewdestaques!!.findViewById<ViewPager>(R.id.viewPagerdestaques)
                    .setCurrentItem(1, false)
                han = Handler()
                // advances the highlights pager after the first delay
                Handler().postDelayed({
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
                // poszin picks the slot, so only the first three suggestions get an ImageView; any
                // further one would leave iv null.
                var poszin = 0
                for (u in listaSugestoes) {
                    var iv: ImageView? = null
                    when (poszin) {
                        0 -> iv = viewConexoesSug!!.findViewById(R.id.ivFoto1)
                        1 -> iv = viewConexoesSug!!.findViewById(R.id.ivFoto2)
                        2 -> iv = viewConexoesSug!!.findViewById(R.id.ivFoto3)
                    }
                    // foto must be non-null here; an empty string falls through to the default
                    // picture.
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
                viewConexoesSug!!.setOnClickListener {
                    val bundle = Bundle()
                    // The bundle key tells UsuarioConexoes which tab to open first.
                    bundle.putInt("tabconexões", 1)
                    MeuSingleton.getInstance().veioDaTelaInicialOuMenu = true
                    ClasseApoio(mcontext).irFragment(UsuarioConexoes(), bundle)
                }
            }
            if (inicio.tipo == "acontecendo_agora") {
                if (temListaDeAtividadesAcontecendoAgora()) {
                    viewAA = View.inflate(
                        mcontext,
                        R.layout.inicio_viewacontecendoagora,
                        null
                    ) as ConstraintLayout?
                    rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewAA)
                    val adapter = PagerAcontecendoAgoraAdapter()
                    viewAA!!.findViewById<ViewPager>(R.id.viewPagerAA).adapter = adapter
                    // With two or fewer activities everything fits on one page, so every touch is
                    // consumed to stop swiping.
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

                            // Maps a pager position to an indicator dot, two activities per dot.
                            // With 5 activities (odd), position 3 equals size - 2 and gives 3 / 2
                            // + 1 = 2, the last dot. With 4 activities (even), position 2 gives
                            // dot 1.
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
        viewListaTimeline =
            View.inflate(mcontext, R.layout.inicio_viewtimeline, null)
        rootView!!.findViewById<LinearLayout>(R.id.linearVerticalInicio).addView(viewListaTimeline)
        // The same comment header is filled twice: once for the copy fixed in rootView, and once
        // for the copy inside the timeline section.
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
        adapterTimeline = TimelineAdapter(mcontext)
        // Without item animations, the list does not animate changes to its rows.
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).itemAnimator = null
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).adapter =
            adapterTimeline
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).layoutManager =
            LinearLayoutManager(mcontext)
        // Nested scrolling is off, so the outer NestedScrollView scrolls the whole page, list
        // included, and its scroll position drives paging.
        viewListaTimeline!!.findViewById<RecyclerView>(R.id.recycleViewTimeline).isNestedScrollingEnabled =
            false
        getRecyclerItemTouchHelper()
        // Records how many posts are shown now, before more are fetched.
        numPostsMostrados = listaPosts.size
        scrollListener = ViewTreeObserver.OnScrollChangedListener {
            val view = rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio)
            // diff is zero exactly when the last child's bottom meets the visible bottom edge,
            // that is, when the page is scrolled to the end.
            val diff =
                view.getChildAt(rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).childCount - 1).bottom - (rootView!!.findViewById<NestedScrollView>(
                    R.id.scrollViewInicio
                ).height + rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio)
                    .scrollY)
            // A page of posts is requested only when neither the initial load nor another timeline
            // task is set, so repeated scroll events at the bottom start one fetch.
            if (diff == 0 && tarefaReqInicial == null && tarefaTimeline == null) {
                tarefaTimeline = TarefaBDTimeline(this, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDTimeline
            }
            val scrollBounds = Rect()
            rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).getHitRect(scrollBounds)
            // The floating header is hidden while the "acontecendo agora" section, or the
            // connections section if that one is absent, is on screen. One of them must have been
            // inflated, or the !! throws.
            val view2 = if (viewAA == null) viewConexoesSug else viewAA
            if (view2!!.getLocalVisibleRect(scrollBounds)) {
                rootView!!.findViewById<ConstraintLayout>(R.id.headerComentarioIF).visibility =
                    View.GONE
            } else {
                rootView!!.findViewById<ConstraintLayout>(R.id.headerComentarioIF).visibility =
                    View.VISIBLE
            }
        }
        // The listener is kept in a field so the same instance can be referred to later.
        rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).viewTreeObserver.addOnScrollChangedListener(
            scrollListener
        )
        // A rebuilt screen always starts at the top.
        rootView!!.findViewById<NestedScrollView>(R.id.scrollViewInicio).scrollTo(0, 0)
        atualizaLayoutNotificacao()
    }

}
