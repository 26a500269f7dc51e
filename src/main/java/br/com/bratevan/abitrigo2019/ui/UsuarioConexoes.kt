/*
 * Shows a connections screen with three tabs (my connections, suggested and all) and a search box
 * in the action bar that filters the current tab's list. On view creation it starts a background
 * request for the visitor list, and if a cached "Usuarios" JSON already exists it builds the tabs
 * right away. When the request ends, the result is saved to the local database, sorted, given
 * label colors and put on MeuSingleton, and then the tabs are rebuilt or only the "all" tab is
 * refreshed. The fields tabPosicao, boolPesquisaAtiva, pesquisando and textoBarraPesquisa are
 * shared by the tab listener, the menu preparation and the search callbacks. adapterTabs exists
 * only after atualizarTelaUsuariosConexoes has run, so the tab and search callbacks depend on that
 * call.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference

class UsuarioConexoes : Fragment(), SearchView.OnQueryTextListener {

    /**
     * Assigned in onCreateView and also read by TarefaBdVisitantes.onPostExecute to write error
     * messages, so the task must not finish before the view is created.
     */
    private lateinit var rootView: View


    /**
     * Unknown JSON properties are ignored; the task uses this mapper to serialize the user list
     * before storing it.
     */
    private var objectMapper: ObjectMapper? = null

    private var aP: AtividadePrincipal? = null
    private var mcontext: Context? = null


    /**
     * Holds only the request started in onCreateView; onCancelled sets it back to null so the next
     * view creation starts a new request.
     */
    private var tarefa: TarefaBdVisitantes? = null


    private var searchView: SearchView? = null

    /**
     * Index (0 to 2) of the selected tab; it picks which page fragment receives search queries and
     * whether menu item 10 stays visible.
     */
    private var tabPosicao: Int = 0


    private var estaNaPrimeiraReq: Boolean = false
    /**
     * Controls whether menu item 0 is shown; it is true only when the selected tab's list has
     * users, and always false on tab 1.
     */
    private var boolPesquisaAtiva: Boolean = false
    /**
     * Set by the refresh menu item; once it is true, every later result in this fragment refreshes
     * tab 2 instead of rebuilding the tabs.
     */
    private var menuitemclicado: Boolean = false
    private var adapterTabs: TabsAdapter? = null
    /**
     * Last query typed; onResume and onPrepareOptionsMenu use a non-empty value to restore the
     * search box, and an empty string means the search was cleared.
     */
    private var textoBarraPesquisa: String? = null


    var BEHAVIOR_SET_USER_VISIBLE_HINT = 0
    var BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1
    /**
     * Taken from the SearchView in onPrepareOptionsMenu; other code calls performClick on it to
     * clear an active search, so it is null until the menu has been prepared.
     */
    private var closeSearchButton: ImageView? = null

    /**
     * Null until the first query change, true after any change, and false after the close button
     * clears a non-empty query.
     */
    private var pesquisando: Boolean? = null
    /**
     * Kept in a field so that the same listener instance can be removed again before it is
     * replaced or when the view is destroyed.
     */
    private var ouvinteLayout: ViewTreeObserver.OnGlobalLayoutListener? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.usuario_conexoes_fragment, container, false)

        mcontext = activity!!
        objectMapper = ObjectMapper()
        objectMapper!!.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        setHasOptionsMenu(true)

        // The tab counter on the singleton is reset on each view creation, before any tab is
        // built.
        MeuSingleton.instance.contagemTabConexoes = 0
        aP = activity as AtividadePrincipal?
        aP!!.mDrawerToggle!!.setDrawerIndicatorEnabled(false) // disable "hamburger to arrow" drawable
        aP!!.title = mcontext!!.resources.getString(R.string.Conexões)

        // The guard lets the request start only once per fragment instance, unless a cancellation
        // has cleared the field.
        if (tarefa == null) {
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // waiting in the default serial queue; executeOnExecutor returns the same task, so the
            // cast keeps the running instance.
            tarefa = TarefaBdVisitantes(mcontext!!, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBdVisitantes
        }

        // se já existe um json criado mostra a lista até carregar do servidor.
        if (DBAdapter(mcontext!!).buscarJson("Usuarios").size > 0) {
            atualizarTelaUsuariosConexoes()
        }

        return rootView

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once attached, the layout listener belongs to the window's observer, so it goes with the view.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(ouvinteLayout)
    }

    /**
     * A running request is interrupted when the screen stops; the resulting onCancelled clears
     * tarefa, so coming back builds a new view and starts a fresh request. A request that already
     * finished leaves tarefa set, and no new request starts.
     */
    override fun onStop() {
        super.onStop()
        if (tarefa != null) {
            if (tarefa!!.status == AsyncTask.Status.RUNNING) {
                tarefa!!.cancel(true)
            }
        }
    }

    /**
     * Called from onCreateView when cached data exists and from onPostExecute, so it can run twice
     * and replace the adapter with new page instances each time.
     */
    private fun atualizarTelaUsuariosConexoes() {
        rootView.findViewById<View>(R.id.tvPrimeiraRequisicao).visibility = View.GONE

        // The child fragment manager is used because the pages are nested inside this fragment.
        val manager = this.childFragmentManager
        adapterTabs = TabsAdapter(manager)
        // All three pages use the same fragment class; each tab's behaviour comes only from the
        // position passed to tabConexoesClicada.
        adapterTabs!!.add(UsuarioConexoesMinhas(), mcontext!!.resources.getString(R.string.MINHASCONEXÕES))
        adapterTabs!!.add(UsuarioConexoesMinhas(), mcontext!!.resources.getString(R.string.SUGERIDAS))
        adapterTabs!!.add(UsuarioConexoesMinhas(), mcontext!!.resources.getString(R.string.TODAS))


        rootView.findViewById<ViewPager>(R.id.viewpagermeuperfildados).adapter = adapterTabs

        // With three pages, a limit of 3 keeps every page's view alive, which onQueryTextChange
        // relies on when it reads fragment.view for the current tab.
        rootView.findViewById<ViewPager>(R.id.viewpagermeuperfildados).offscreenPageLimit = 3
        rootView.findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(rootView.findViewById(R.id.viewpagermeuperfildados))

        // para transformar a tab layout em botões clicaveis
        for (i in 0 until rootView.findViewById<TabLayout>(R.id.tablayout).tabCount) {
            val tab = rootView.findViewById<TabLayout>(R.id.tablayout).getTabAt(i)
            // A custom text view replaces the default tab label so that setOnSelectView and
            // setUnSelectView can restyle it.
            tab!!.customView = adapterTabs!!.getTabView(i)
        }

        rootView.findViewById<TabLayout>(R.id.tablayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                // Any active search is closed before switching, so the previous tab's filter text
                // does not carry over to the new tab.
                if (pesquisando != null && pesquisando!!)
                    closeSearchButton!!.performClick()

                tabPosicao = tab.position

                adapterTabs!!.setOnSelectView(rootView.findViewById(R.id.tablayout), tab.position)


                val item = adapterTabs!!.getItem(tab.position)
                MeuSingleton.instance.clicouTabConexoes = tab.position.toString()
                if (tab.position == 0) {
                    (item as UsuarioConexoesMinhas).tabConexoesClicada(0)
                    MeuSingleton.instance.clicouTabConexoes = "0"
                    // Search is offered only when this tab actually shows users; for example, an
                    // empty "my connections" list hides menu item 0.
                    boolPesquisaAtiva = if (item.listausuarios != null && item.listausuarios!!.size > 0) {
                        true// tem conexões aparecendo
                    } else {
                        false// têm nenhuma conexão aparecendo
                    }

                } else if (tab.position == 1) {
                    (item as UsuarioConexoesMinhas).tabConexoesClicada(1)
                    MeuSingleton.instance.clicouTabConexoes = "1"
                    boolPesquisaAtiva = false
                } else if (tab.position == 2) {
                    (item as UsuarioConexoesMinhas).tabConexoesClicada(2)
                    MeuSingleton.instance.clicouTabConexoes = "2"
                    boolPesquisaAtiva = if (item.listausuarios != null && item.listausuarios!!.size > 0) {
                        true// tem conexões aparecendo
                    } else {
                        false// têm nenhuma conexão aparecendo
                    }
                }


                // Makes onPrepareOptionsMenu run again, so menu visibility follows the new
                // tabPosicao and boolPesquisaAtiva.
                activity!!.invalidateOptionsMenu()

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                adapterTabs!!.setUnSelectView(rootView.findViewById(R.id.tablayout), tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                adapterTabs!!.setOnSelectView(rootView.findViewById(R.id.tablayout), tab.position)
            }
        })

        // Padrão para qual aba de minhas conexões ficará selecionada
        MeuSingleton.instance.clicouTabConexoes = arguments!!.getInt("tabconexões", 0).toString()
        // The tab comes from the "tabconexões" argument and defaults to 0 when the argument is
        // missing.
        rootView.findViewById<TabLayout>(R.id.tablayout).getTabAt(arguments!!.getInt("tabconexões", 0))!!.select()


        /*
         * Quando a view é criada ele chama esse ouvinte que está aguardando
         * e executa quando termina.
         */
        // It stays for every later layout, such as the return from the details, and the one of an
        // earlier build is replaced.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(ouvinteLayout)
        // Runs on every global layout, and each run posts its own delayed check, but only the
        // first check to see voltouDeConexoesDetalhes set acts on it, because that check then
        // clears the value.
        ouvinteLayout = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                /*
                 * É colocado um handler apenas para ele esperar um tempo
                 * antes de restaurar a aba.
                 */

                Handler().postDelayed({
                    // The value is a tab index stored as text, such as "2", which is set when the
                    // user returns from the details screen.
                    if (MeuSingleton.instance.voltouDeConexoesDetalhes != null) {
                        MeuSingleton.instance.clicouTabConexoes = MeuSingleton.instance.voltouDeConexoesDetalhes


                        val position = Integer.parseInt(
                                MeuSingleton.instance.clicouTabConexoes!!)
                        tabPosicao = position

                        // Only the tab's style and the page's list are restored here; select() is
                        // not called, so the ViewPager page itself is not changed by this block.
                        adapterTabs!!.setOnSelectView(rootView.findViewById(R.id.tablayout), position)


                        val item = adapterTabs!!.getItem(position)

                        (item as UsuarioConexoesMinhas).tabConexoesClicada(position)
                        MeuSingleton.instance.clicouTabConexoes = position.toString()
                        boolPesquisaAtiva = if (item.listausuarios != null && item.listausuarios!!.size > 0) {
                            true// tem conexões aparecendo
                        } else {
                            false// têm nenhuma conexão aparecendo
                        }

                        MeuSingleton.instance.voltouDeConexoesDetalhes = null

                    }

                }, 1000)
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(ouvinteLayout)


    }

    override fun onResume() {
        super.onResume()

        // Obtain the FirebaseAnalytics instance
        val screenName = "atividadeprincipal"
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext!!)

        // Reports the connections title as the screen name, with the class override set to
        // "atividadeprincipal".
        mFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal,
                mcontext!!.resources.getString(R.string.Conexões), screenName)

        // Ativo se estava pesquisando
        if (textoBarraPesquisa != null && textoBarraPesquisa != "") {
            // The query is resubmitted, which also triggers onQueryTextChange and reapplies the
            // filter to the current tab; clearFocus then keeps the keyboard closed.
            searchView!!.setQuery(textoBarraPesquisa, true)
            searchView!!.clearFocus()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.menu_atualizar -> {
                // The refresh runs only when the device is online; otherwise the tap does nothing
                // apart from the default handling.
                val isOnline = ConexaoInternet(mcontext!!).isOnline()
                if (isOnline) {
                    // Set before starting the task, so onPostExecute refreshes tab 2 instead of
                    // rebuilding the tabs.
                    menuitemclicado = true
                    TarefaBdVisitantes(mcontext!!, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)

            // Only two positions can stay visible: item 0 when search is allowed, and item 10 when
            // the "all" tab (position 2) is selected. For example, tab 1 hides every item, because
            // boolPesquisaAtiva is false there.
            if ((i == 0 && boolPesquisaAtiva || i == 10 && tabPosicao == 2)) {
                // permanece visível

            } else {
                item.isVisible = false

            }

        }

        // Associate searchable configuration with the SearchView
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.menu_pesquisa)
        searchView = searchMenuItem.actionView as SearchView
        if (searchView != null)
            searchView!!.setOnQueryTextListener(this)

        // Links the SearchView to the activity's searchable configuration through SearchManager.
        searchView!!.setSearchableInfo(searchManager
                .getSearchableInfo(activity!!.componentName))


        val searchText = searchView!!
                .findViewById<EditText>(R.id.search_src_text)
        searchText.setTextColor(Color.WHITE)

        // Ativo se estava pesquisando
        if (textoBarraPesquisa != null && textoBarraPesquisa != "") {
            // When a saved query exists, the box is shown expanded with that text instead of as an
            // icon.
            searchView!!.setIconifiedByDefault(false)
            searchText.setText(textoBarraPesquisa)
        }

        closeSearchButton = searchView!!
                .findViewById(R.id.search_close_btn) as ImageView
        closeSearchButton!!
                .setOnClickListener {
                    // With text present, setQuery("", false) first triggers onQueryTextChange(""),
                    // which resets the filter and sets pesquisando to true; the two lines below
                    // then set the stored text to "" and pesquisando back to false. In every case,
                    // the view is collapsed afterwards.
                    if ((searchText.text).isNotEmpty()) {
                        searchView!!.setQuery("", false)
                        searchMenuItem.collapseActionView()
                        textoBarraPesquisa = ""
                        pesquisando = false
                    }
                    searchView!!.onActionViewCollapsed()

                }
    }

    /**
     * Returning false leaves submission to SearchView's default handling; all filtering happens in
     * onQueryTextChange.
     */
    override fun onQueryTextSubmit(searchQuery: String): Boolean {

        return false
    }

    /**
     * Filters the current tab's adapter on each keystroke, and the second argument is true only on
     * tab 0. When pesquisar returns false, for example for a query that matches nobody, the "no
     * results" text is shown and the list is hidden with GONE. The method needs adapterTabs,
     * searchView and the page's view to exist.
     */
    override fun onQueryTextChange(searchQuery: String): Boolean {

        val fragment = adapterTabs!!.getItem(tabPosicao)
        MeuSingleton.instance.searchView = searchView!!
        pesquisando = true
        val resultado: Boolean
        if (TextUtils.isEmpty(searchQuery)) {
            resultado = (fragment as UsuarioConexoesMinhas).adapter!!.pesquisar("", tabPosicao == 0, false, searchView!!)

        } else {
            resultado = (fragment as UsuarioConexoesMinhas).adapter!!.pesquisar(searchQuery, tabPosicao == 0, false, searchView!!)
        }
        textoBarraPesquisa = searchQuery
        fragment.view!!.findViewById<View>(R.id.tvSemResultados).visibility = if (resultado) View.INVISIBLE else View.VISIBLE
        fragment.view!!.findViewById<View>(R.id.listViewTabela).visibility = if (resultado) View.VISIBLE else View.GONE
        return true
    }

    /**
     * The search is closed here only when the stored query is exactly "" and a search has
     * happened; the stored tab is then cleared, and the method always returns true.
     */
    fun clicouBotaoVoltar(): Boolean {

        if (textoBarraPesquisa != null && textoBarraPesquisa == "") {
            if (pesquisando!!)
                closeSearchButton!!.performClick()

        }
        FecharTeclado(activity as Activity)
        MeuSingleton.instance.clicouTabConexoes = null
        return true
    }


    /**
     * Two parallel lists keep each fragment and its title at the same index, which is also its tab
     * position; with this behavior flag, only the visible page is resumed.
     */
    inner class TabsAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val listFragments = ArrayList<Fragment>()
        private val listFragmentsTitle = ArrayList<String>()


        fun add(frag: Fragment, title: String) {
            listFragments.add(frag)
            listFragmentsTitle.add(title)
        }

        /**
         * Returns the stored instance rather than creating a new one, so the calls made from this
         * class reach the same page fragments the pager shows.
         */
        override fun getItem(position: Int): Fragment {
            return listFragments[position]
        }

        override fun getCount(): Int {
            return listFragments.size
        }


        override fun getPageTitle(position: Int): CharSequence? {
            return listFragmentsTitle[position]
        }

        /**
         * The label is inflated with no parent and set to 12sp; it is attached as the tab's custom
         * view.
         */
        fun getTabView(position: Int): View {

            val tv = View
                    .inflate(mcontext!!, R.layout.textview_tablayout, null) as TextView

            tv.text = listFragmentsTitle[position]

            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            return tv
        }

        /**
         * Tabs without a custom view are skipped by the safe call; selection shows white text on
         * the button background.
         */
        fun setOnSelectView(tabLayout: TabLayout, position: Int) {
            tabLayout.getTabAt(position)!!.customView?.let {
                val tv = it.findViewById<TextView>(R.id.tab)
                tv.setTextColor(VerificaColor().getColor(mcontext!!, R.color.branco))
                tv.background = VerificaDrawable().getDrawable(mcontext!!, R.drawable.botao_tablayout)
            }

        }

        /**
         * Unlike setOnSelectView, this expects a custom view and throws if there is none;
         * unselected tabs show dimmed text on the tab layout color.
         */
        fun setUnSelectView(tabLayout: TabLayout, position: Int) {
            val tv = tabLayout.getTabAt(position)!!.customView!!.findViewById<TextView>(R.id.tab)
            tv.setTextColor(VerificaColor().getColor(mcontext!!, R.color.branco60porcento))
            tv.setBackgroundColor(VerificaColor().getColor(mcontext!!, R.color.corTabLayout))

        }

    }


    /**
     * Declared as a nested class holding only weak references, so a pending request does not keep
     * the fragment or activity alive.
     */
    class TarefaBdVisitantes(context: Context, fragment: UsuarioConexoes) : AsyncTask<Void, Void, String>() {
        private val activityReference: WeakReference<AtividadePrincipal>
        private val contextRef: WeakReference<Context>
        private val fragmentN: WeakReference<UsuarioConexoes>


        init {
            // The context must be an AtividadePrincipal, or the cast fails while the task is being
            // built.
            this.activityReference = WeakReference(WeakReference(context).get() as AtividadePrincipal)
            this.contextRef = WeakReference(context)
            this.fragmentN = WeakReference(fragment)
        }


        /**
         * Sends the table names and the "buscaUsuarios" condition as POST parameters and returns
         * the server's raw text response.
         */
        override fun doInBackground(vararg params: Void?): String {

            val resultado: String
            val parametros = LinkedHashMap<String, String>()
            parametros["tabela"] = "abitrigo2019_visitantes"
            parametros["tabela_relacao"] = "abitrigo2019_rel_vis_inter"
            parametros["tabela_interesses"] = "abitrigo2019_interesses"
            parametros["condicao"] = "buscaUsuarios"

            resultado = ConexaoServidor.executaHttpPostParametros("https://api.example/app/config/visitantes2018v2.php", parametros, contextRef.get()!!)

            return resultado

        }

        /**
         * Clearing tarefa here lets the next onCreateView start a new request after onStop has
         * cancelled this one.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (fragmentN.get()!!.tarefa != null) {
                fragmentN.get()!!.tarefa = null
            }
        }

        override fun onPostExecute(resultadoServidor: String?) {
            super.onPostExecute(resultadoServidor)

            /**
             * tratando possíveis erros do servidor
             */
            if (resultadoServidor != null) {
                // The two known error responses show a message in tvPrimeiraRequisicao and stop
                // before anything is stored or built.
                when (resultadoServidor) {
                    "erro" -> {
                        (fragmentN.get()!!.rootView.findViewById<View>(R.id.tvPrimeiraRequisicao) as TextView).text = contextRef.get()!!.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
                        return
                    }
                    "Você não está conectado à internet" -> {
                        (fragmentN.get()!!.rootView.findViewById<View>(R.id.tvPrimeiraRequisicao) as TextView).text = contextRef.get()!!.resources.getString(R.string.Semconexaocomainternet)
                        return
                    }
                }
            }
            // Any other response is parsed into the user list.
            val usu = ClasseApoio(contextRef.get()).listarUsuarios(resultadoServidor!!, true)


            try {
                val jsonUsuarios = fragmentN.get()!!.objectMapper!!.writeValueAsString(usu)
                val db = DBAdapter(contextRef.get()!!)

                val dadosArmazenados = db.buscarJson("Usuarios")
                // When nothing is stored yet, the previous JSON is passed as an empty string.
                val dadosJson = if (dadosArmazenados.size == 0) "" else dadosArmazenados[0]

                // manipularJson receives the values in the order previous JSON, new JSON, key.
                val listaInserir = arrayOf(dadosJson, jsonUsuarios, "Usuarios")
                db.manipularJson(listaInserir)


                // ordena os usuários em ordem alfabética
                ClasseApoio(contextRef.get()!!).colocarEmOrdemAlfabeticaUsuarios(usu)
                val coresIniciais = ClasseApoio(contextRef.get()).listarCoresTvIniciaisNome()

                // cada usuário recebe uma das cores, em rodízio
                for (i in usu.indices) {

                    // Colors rotate using the index modulo 3; for example, users 0, 1, 2 and 3 get
                    // colors 0, 1, 2 and 0.
                    usu[i].corLabel = coresIniciais!![i % 3]
                }

                MeuSingleton.instance.listaUsuarios = usu

                // se foi atualizado no menu
                if (fragmentN.get()!!.menuitemclicado) {

                    // Only the "all" tab is reloaded on a menu refresh, and its list decides
                    // whether search stays available.
                    val f = fragmentN.get()!!.adapterTabs!!.getItem(2) as UsuarioConexoesMinhas
                    f.tabConexoesClicada(2)
                    fragmentN.get()!!.boolPesquisaAtiva = if (f.listausuarios != null && f.listausuarios!!.size > 0) {
                        true// tem conexões aparecendo
                    } else {
                        false// têm nenhuma conexão aparecendo
                    }


                } else {
                    // On a normal load the whole tab set is built from the new data.
                    fragmentN.get()!!.atualizarTelaUsuariosConexoes()
                    fragmentN.get()!!.estaNaPrimeiraReq = false
                }


            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            }

        }
    }

}
