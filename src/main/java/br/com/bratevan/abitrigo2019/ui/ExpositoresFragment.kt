/*
 * Shows the event's visible exhibitors as a list, with an optional row of sorted highlight
 * exhibitors at the top, and filters the list through the toolbar SearchView. Each time the screen
 * resumes, atualizarTela rebuilds the list from the JSON cached in DBAdapter. When the shared
 * singleton flag says the user came from the home screen or menu, TarefaRequisicaoInicial also
 * downloads fresh data in the background. The task caches that data and calls atualizarTela again.
 * On the first qualifying entry, and on every fourth after that, the screen may swap itself for a
 * random unseen exhibitor ad, using a counter kept in SharedPreferences.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.AnuncioExp
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.ExpositorAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Random

import kotlinx.android.synthetic.main.expositor_fragment.view.*

import org.json.JSONArray

class ExpositoresFragment : Fragment(), SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, DelegateAtividadePrincipal {

    //global
    private lateinit var rootView: View
    private lateinit var mcontext: Context

    /**
     * Holds only the exhibitors marked visible. When there are highlights, index 0 is a duplicate
     * of the first exhibitor, and onItemClick reads positions straight from this list.
     */
    private var listExpositores: ArrayList<Expositor>? = null
    /**
     * Holds the exhibitors that have a non-empty destaqueOrdem, sorted by that number, with a copy
     * of each end added at the opposite end when there are two or more.
     */
    private var listExpoDestaques: ArrayList<Expositor>? = null
    private var adapter: ExpositorAdapter? = null
    /**
     * Keeps the last search text as a field, so onPrepareOptionsMenu and atualizarTela can put it
     * back when the view is recreated.
     */
    private var textoBarraPesquisa: String? = null

    //busca
    private var eTSearchView: EditText? = null
    private var closeSearchButton: ImageView? = null
    private var searchView: SearchView? = null
    /**
     * Stays null until the first text change. The close button sets it to false and
     * onQueryTextChange sets it to true.
     */
    private var pesquisando: Boolean? = null

    //bd
    private var datasource : DBAdapter? = null
    /**
     * Shared with TarefaRequisicaoInicial, which reuses this configured mapper to parse and to
     * serialize exhibitors.
     */
    private var objectMapper = ObjectMapper()

    override fun onCreateView( inflater: LayoutInflater,  container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Inflate the layout
        rootView = inflater.inflate(R.layout.expositor_fragment, container, false)
        setHasOptionsMenu(true)

        // The background task reads mcontext in doInBackground, so the task can only start after
        // this assignment; onResume, which starts it, always runs after onCreateView.
        mcontext = activity!!

        //view banner
        ControladorViewBanner(rootView.findViewById<RelativeLayout>(R.id.viewbanner), mcontext, activity!!.supportFragmentManager)

        //banco de dados
        datasource = DBAdapter(mcontext)
        // Lets Expositor and ProdutoExpositor be read from server objects that carry extra keys,
        // such as the English and contact fields that are copied by hand later.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        //setup list
        rootView.listView.onItemClickListener = this

        //lista de nomes procura teclado ao descer
        rootView.listView.setOnScrollListener ( object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Any scroll state change hides the keyboard. This uses searchView, which is only
                // set in onPrepareOptionsMenu.
                val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(searchView!!.windowToken, 0)
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
        })

        //muda o titulo
        (activity as AtividadePrincipal?)!!.mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")
        (activity as AtividadePrincipal?)!!.title = mcontext.resources.getString(R.string.Expositores)
        (activity as AtividadePrincipal?)!!.toolbar!!.visibility = View.VISIBLE


        //devolve view
        return rootView
    }

    override fun onResume() {
        super.onResume()

        FirebaseAnalytics.getInstance(mcontext).setCurrentScreen((activity as AtividadePrincipal?)!!, mcontext.getString(R.string.Expositores), "atividadeprincipal")

        // The task's onPostExecute runs on the main thread after this method returns, so
        // atualizarTela below first draws from the cache. If the cache already had exhibitors,
        // that call clears the flag, and the later refresh then skips the ad logic.
        if (MeuSingleton.getInstance().veioDaTelaInicialOuMenu!!) {

            //dispara tarefa para carregar os dados
            TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        //atualiza tela
        atualizarTela()

    }

    //atualiza dados da tela
    private fun atualizarTela(){

        // Rebuilt from scratch on every call, so a second call after the download replaces the
        // cached content rather than appending to it.
        listExpositores = ArrayList()
        val listExpositoresBD : List<Expositor>
        val json = datasource!!.buscarJson("Expositores")

        if (json.isNotEmpty()){

            // Element 1 of the stored row is the serialized list. This matches the array that
            // onPostExecute builds for manipularJson.
            listExpositoresBD = objectMapper.readValue(json[1], object : TypeReference<List<Expositor>>() {})

            //preenche lista de expositores
            for (expo in listExpositoresBD)
                // Only exhibitors whose visivel is exactly "S" are kept.
                if (expo.visivel!! == "S")
                    listExpositores!!.add(expo)
        }

        //destaques de marca
        if (listExpositores!!.size > 0){

            // Once any exhibitor exists, the first-load placeholder text is hidden. On a failed
            // download it stays visible with the error message.
            rootView.tvPrimeiraRequisicao.visibility = View.GONE

            listExpoDestaques = ArrayList()
            for (expo in listExpositores!!)
                if (expo.destaqueOrdem!!.isNotEmpty()) listExpoDestaques!!.add(expo)

            // Compares numerically, not as strings: "2" sorts before "10". A destaqueOrdem that is
            // not a number throws here.
            listExpoDestaques!!.sortWith(Comparator { obj1, obj2 ->
                obj1.destaqueOrdem!!.toInt() - obj2.destaqueOrdem!!.toInt()
            })

            //duplica as pontas dos destaques e o primeiro expositor
            if (listExpoDestaques!!.size >= 2){
                // Example: a sorted [A, B, C] gets A appended, giving [A, B, C, A]. Index size-2
                // is now C, and inserting it at 0 gives [C, A, B, C, A].
                listExpoDestaques!!.add(listExpoDestaques!![0])
                listExpoDestaques!!.add(0,listExpoDestaques!![listExpoDestaques!!.size-2])
            }
            //a linha dos destaques ocupa a posicao 0 tambem com um so destaque
            if (listExpoDestaques!!.isNotEmpty()){
                // Every real exhibitor moves down one index, so list positions line up with
                // adapter rows that start after the highlight row.
                listExpositores!!.add(0,listExpositores!![0])
            }

            //set up list
            adapter = ExpositorAdapter(mcontext, listExpositores!! , listExpoDestaques )
            // Tapping a highlight opens its details in the main container, and Back returns to
            // this list.
            adapter!!.setListener(object : ExpositorAdapter.ExpositorAdapterDelegate {
                override fun clicouDestaqueExpositor(expositor: Expositor) {

                    val bundle = Bundle()
                    bundle.putParcelable("expo", expositor)
                    val newFragment = ExpositoresDetalhesFragment()
                    newFragment.arguments = bundle
                    val transaction = activity!!.supportFragmentManager.beginTransaction()

                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.frame_container, newFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()

                }
            })

            rootView.listView.isFocusable = true
            rootView.listView.adapter = adapter

            //verifica posicao foi selecionada
            if (MeuSingleton.getInstance().posicaoItemSelecionado != null){

                val posicao = MeuSingleton.getInstance().posicaoItemSelecionado!!.toInt()
                // The stored position is the one saved by onItemClick. Example: a tap on row 5
                // brings the list back scrolled to row 3. The value is then cleared, so this
                // happens only once.
                rootView.listView.setSelection(posicao-2)

                //apaga a informacao
                MeuSingleton.getInstance().posicaoItemSelecionado = null
            }

            //restaura texto pesquisado
            if (textoBarraPesquisa != null && textoBarraPesquisa != ""){

                //mantem texto pesquisado
                searchView!!.setQuery(textoBarraPesquisa, true)

                //tira o foco
                searchView!!.clearFocus()
            }

            //verifica se veio da tela inicial
            if (MeuSingleton.getInstance().veioDaTelaInicialOuMenu!!){

                //reinicia variavel
                MeuSingleton.getInstance().veioDaTelaInicialOuMenu = false

                //verifica se existe alguma url nos expositores
                var existeAnuncioCarregado = false
                for (expositor in listExpositores!!)
                    // Each exhibitor with an ad URL is stored as unseen ("N") when nothing is
                    // stored for its id or the stored URL differs. The duplicate at index 0 finds
                    // its URL already saved and is not written again.
                    if (expositor.urlAnuncio!!.isNotEmpty()) {
                        existeAnuncioCarregado = true
                        //registra o anuncio ainda nao visto (um por expositor)
                        if (datasource!!.temAnuncio(expositor.id!!)?.urlAnuncio != expositor.urlAnuncio) datasource!!.salvaOuAtualizaAnuncioExp("N", expositor.id!!, expositor.urlAnuncio!!)
                    }

                if (existeAnuncioCarregado){

                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    // The counter starts at 3, so the first qualifying entry can already show an
                    // ad.
                    var numeroAcessoExpoFragment = prefs.getInt("mostrarAnuncio",3)

                    // Cycle: 3 shows an ad and resets to 0, then three entries count 1, 2, 3, and
                    // the fourth entry shows again.
                    if (numeroAcessoExpoFragment == 3){

                        val internetVerificador = ConexaoInternet(mcontext)
                        // When offline, the counter stays at 3, so the next qualifying entry tries
                        // again.
                        if (internetVerificador.isOnline()){

                            //seleciona um anuncio aleatorio
                            val listExpUrl = ArrayList<AnuncioExp>()

                            var listAnuncios = datasource!!.listarAnunciosTodos()
                            for (anuncioBD in listAnuncios)
                                //seleciona apenas os que não foram lidos
                                if (anuncioBD.leu == "N") listExpUrl.add(anuncioBD)

                            if (listExpUrl.isNotEmpty()){

                                // Picks uniformly among the unread ads. If all ads have been read,
                                // none is shown, but the counter is still reset.
                                val position = Random().nextInt(listExpUrl.size)
                                val anuncioEscolhido = listExpUrl[position]

                                val bundle = Bundle()
                                bundle.putString("veioDe", "ExpositoresFragment")
                                bundle.putString("urlAnuncio", anuncioEscolhido.urlAnuncio)

                                // The ad URL's extension decides between the video player and the
                                // image screen.
                                var fragmentAtual: Fragment = if (ClasseApoio(mcontext!!).verificaExtensaoVideo(anuncioEscolhido.urlAnuncio!!)) {
                                    PlayerVideoFragment()
                                } else {
                                    AnuncioImagemFragment()
                                }

                                fragmentAtual.arguments = bundle
                                val transaction = activity!!.supportFragmentManager.beginTransaction()
                                transaction.replace(R.id.frame_container, fragmentAtual)
                                // The ad replaces this fragment on the back stack, so Back returns
                                // here.
                                transaction.addToBackStack("telaprincipal")
                                transaction.commit()

                                //marca anuncio como lido
                                datasource!!.salvaOuAtualizaAnuncioExp("S",anuncioEscolhido.idExp!! ,anuncioEscolhido.urlAnuncio!!)
                            }

                            //zerar
                            val editor = prefs.edit()
                            editor.putInt("mostrarAnuncio", 0)
                            editor.apply()

                        }

                        // Leaves after the show attempt so the increment below runs only when the
                        // counter was not 3.
                        return
                    }

                    //somar + 1
                    numeroAcessoExpoFragment += 1
                    val editor = prefs.edit()
                    editor.putInt("mostrarAnuncio", numeroAcessoExpoFragment)
                    editor.apply()

                }

            }
        }

    }

    //limpa a busca e fecha o teclado ao sair da tela
    override fun onStop() {
        super.onStop()

        //o anuncio pode cobrir a tela antes de o menu (e a busca) existir
        if (searchView == null) return
        // Clears focus from the search box before checking whether an empty search bar must be
        // closed.
        searchView!!.clearFocus()

        // An empty but still active search is closed through the close button's own listener,
        // which resets the query and the search state.
        if (textoBarraPesquisa != null && textoBarraPesquisa == ""){
            if (pesquisando!!) closeSearchButton!!.performClick()
        }

        //fecha teclado
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView!!.windowToken, 0)

    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        //caixa de busca
        val size = menu.size()
        // Keeps only the first menu item; every other item is hidden on this screen.
        for (i in 0 until size) {
            if (i != 0) {
                val item = menu.getItem(i)
                item.isVisible = false
            }
        }

        val fragmentActivity = activity
        val searchManager = fragmentActivity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItemMenu = menu.findItem(R.id.menu_pesquisa)

        // Get the SearchView and set the searchable configuration
        searchView = searchItemMenu.actionView as SearchView?
        searchView!!.setOnQueryTextListener(this)
        // Links the search box to the activity's searchable configuration, and this fragment
        // receives the text changes.
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(fragmentActivity.componentName))

        //cor do texto
        eTSearchView = searchView!!.findViewById (R.id.search_src_text)
        eTSearchView!!.setTextColor(Color.WHITE)

        //restaura texto pesquisado
        if (textoBarraPesquisa != null && textoBarraPesquisa != ""){

            //mantem barra expandida
            searchView!!.setIconifiedByDefault(false)

            //mantem texto digitado
            eTSearchView!!.setText(textoBarraPesquisa)
        }

        //clique botao fechar para resetar lista
        closeSearchButton = searchView!!.findViewById(R.id.search_close_btn)
        // The close button resets the list and closes the search bar instead of only clearing the
        // text.
        closeSearchButton!!.setOnClickListener {
            val text = eTSearchView!!.text
            if (text.isNotEmpty()) {
                // setQuery("") fires onQueryTextChange, which sets pesquisando to true. The two
                // assignments below run afterwards and override it.
                searchView!!.setQuery("", false)
                searchItemMenu.collapseActionView()
                textoBarraPesquisa = ""
                pesquisando = false
            }
            // Runs even when the text was already empty, so the bar always collapses.
            searchView!!.onActionViewCollapsed()
        }
    }

    //clique botao voltar
    fun clicouBotaoVoltar() : Boolean{

        //fecha teclado caso pesquisando
        if (textoBarraPesquisa != null && textoBarraPesquisa == ""){
            // A null pesquisando means no search ever ran, so nothing needs closing.
            if (pesquisando != null)
                if (pesquisando!!)
                    closeSearchButton!!.performClick()
        }

        // Always reports true, whatever the search state.
        return true
    }

    override fun onQueryTextChange(s: String): Boolean {

        pesquisando = true

        val temResultados: Boolean = if (TextUtils.isEmpty(s)) {
            // Without an adapter (no exhibitors yet) there are no results, so the no-results label
            // is shown.
            adapter?.pesquisar("") ?: false
        } else {
            adapter?.pesquisar(s) ?: false
        }

        //guarda texto pesquisado
        textoBarraPesquisa = s

        //verifica resultados da busca
        rootView.tvSemResultados.visibility = if (temResultados) View.INVISIBLE else View.VISIBLE

        // Returning true tells SearchView this listener handled the change.
        return true
    }

    override fun onQueryTextSubmit(s: String): Boolean {
        // Returning false lets SearchView run its default submit action.
        return false
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

        MeuSingleton.getInstance().listaFrags = null

        // Stored as text in the singleton; atualizarTela reads it back to restore the scroll
        // position.
        MeuSingleton.getInstance().posicaoItemSelecionado = position.toString()

        val bundle = Bundle()

        //decide qual lista vai usar a depende da busca
        val listaFinal : ArrayList<Expositor> = if (pesquisando != null){
            // While searching, positions refer to the adapter's filtered list rather than the full
            // list.
            if (pesquisando!!) adapter!!.listaPesquisas else listExpositores!!
        }else listExpositores!!

        // Position indexes the chosen list directly, including the duplicate first exhibitor at 0
        // when there are highlights.
        val expositorSelecionado = listaFinal[position]
        bundle.putParcelable("expo", expositorSelecionado)
        ClasseApoio(mcontext).irFragment(ExpositoresDetalhesFragment(),bundle)

    }

    override fun avisoAtualizacaoAcabou() {
        // Rebuilds the banner controller when the main activity reports that its update finished.
        ControladorViewBanner(rootView.findViewById<RelativeLayout>(R.id.viewbanner), mcontext, activity!!.supportFragmentManager)
    }

    //tarefa disparada no onResume do Fragment
    class TarefaRequisicaoInicial(expositoresFragment: ExpositoresFragment) : AsyncTask<Void, Void, String>() {

        //outer class weak reference/ evita leaks e erros de view
        private var fragmentRef: WeakReference<ExpositoresFragment>? = WeakReference(expositoresFragment)

        override fun doInBackground(vararg p0: Void?): String {

            //parametros
            val parametros = LinkedHashMap<String,String>()
            parametros["tabelaexpositores"] = "abitrigo2019_expo_lista"
            parametros["tabelaprodutos"] = "abitrigo2019_expo_produtos"
            parametros["tabeladocumentos"] = "abitrigo2019_expo_documentos"
            // Sends the three table names as POST parameters and returns the response body, or an
            // error text matched in onPostExecute.
            return ConexaoServidor.executaHttpPostParametros("http://www.eventosapp.example/app/config/expositores2019.php?", parametros, fragmentRef!!.get()!!.mcontext)

        }

        override fun onPostExecute(json: String) {
            super.onPostExecute(json)

            // If the fragment was collected while the request ran, the result is dropped.
            val fragment = fragmentRef!!.get() ?: return
            val context = fragment.mcontext

            //verifica erro na requisicao
            if (json == "erro" || json=="Você não está conectado à internet")
                // Both error strings leave the cached list untouched and show the retry message in
                // the placeholder.
                fragmentRef!!.get()!!.rootView.tvPrimeiraRequisicao.text =
                    context.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
            else{

                // Any exception while parsing or saving is caught and ignored, so the screen keeps
                // what the cached call drew.
                try {

                    val listaExpo = ArrayList<Expositor>()

                    //string para jsonObject
                    val jsonArray = JSONArray(json)
                    for (i in 0 until jsonArray.length()) {

                        //expositor
                        val jsonObject = jsonArray.getJSONObject(i)
                        // Entries with an empty company name are left out of the list.
                        if (jsonObject.getString("empresa").isNotEmpty()){

                            //cria expositor = mapper objectfields ignorado se n encontrado
                            val expositor = fragmentRef!!.get()!!.objectMapper.readValue(jsonObject.toString(), Expositor::class.java)

                            //troca para Ingles, se nao esta no idioma padrao do app
                            if (!Locale.getDefault().language.contains("pt")){

                                //perfil
                                expositor.perfil = jsonObject.getString("perfilEn")
                                //tipo Patrocinador
                                expositor.tipoPatrocinador = jsonObject.getString("tipoPatrocinadorEn")

                                //produtos
                                val produtosArrayJson = JSONArray(jsonObject.getString("produtos"))
                                // For devices whose language is not Portuguese, profile and
                                // sponsor type come from the English keys. Products are rebuilt
                                // from the nested "produtos" string with English names and
                                // descriptions.
                                val produtos = ArrayList<ProdutoExpositor>()
                                for (k in 0 until produtosArrayJson.length()) {

                                    //produto
                                    val produtoObject = produtosArrayJson.getJSONObject(k)
                                    val produto = fragmentRef!!.get()!!.objectMapper.readValue(produtoObject.toString(), ProdutoExpositor::class.java)

                                    //troca para Ingles, se nao esta no idioma padrao do app
                                    if (!Locale.getDefault().language.contains("pt")){

                                        produto.descricao = produtoObject.getString("descricaoEn")
                                        produto.nomeProduto = produtoObject.getString("nomeProdutoEn")
                                    }
                                    produtos.add(produto)
                                }
                                expositor.produtos = produtos
                            }

                            //informacoes de contato
                            expositor.nomeContato = jsonObject.getString("nome")
                            // Contact fields are copied from their own keys for every language.
                            expositor.telefoneContato = jsonObject.getString("telefone")
                            expositor.siteContato = jsonObject.getString("site")
                            expositor.emailContato = jsonObject.getString("email")

                            //add lista
                            listaExpo.add(expositor)

                        }

                    }


                    //guarda lista no singleton
                    MeuSingleton.getInstance().listExpositoresTotais = listaExpo

                    // Reached only while the fragment is still alive, since the check above
                    // returned otherwise.
                    val datasource = fragmentRef!!.get()!!.datasource!!

                    //busca json salvo anterior
                    val jsonBD = datasource.buscarJson("Expositores")
                    //transforma lista em string
                    val jsonLista = fragmentRef!!.get()!!.objectMapper.writeValueAsString(listaExpo)
                    // Keeps element 0 of the old row (or empty when there was none), puts the new
                    // list JSON at 1 and the key at 2. This is the layout atualizarTela reads.
                    val dadosParaBD = arrayOf(if (jsonBD.isEmpty()) "" else jsonBD[0], jsonLista, "Expositores")


                    //salva json final
                    datasource.manipularJson(dadosParaBD)

                    // Redraws from the just-saved data; the singleton flag decides whether the ad
                    // logic runs again.
                    fragmentRef!!.get()!!.atualizarTela()

                } catch (e: Exception) {}

            }

        }
    }
}
