/*
 * Shows every exhibitor product from a locally stored JSON list, sorted by accent-free name, with
 * a toolbar search that filters the rows and a tap that opens the product's detail screen. Each
 * resume calls atualizarTela to load the stored list, and it can first start
 * TarefaRequisicaoInicial, which posts to the server, parses the exhibitors, saves them through
 * DBAdapter and then calls atualizarTela again. Search state in textoBarraPesquisa and pesquisando
 * is shared by the SearchView callbacks, onStop, atualizarTela and onItemClick. The adapter stays
 * null until a non-empty list is loaded. The tapped position and the full product list are handed
 * to other screens through MeuSingleton.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.ProdutosAdapter

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONArray

/**
 * DelegateAtividadePrincipal supplies avisoAtualizacaoAcabou, which rebuilds the banner
 * controller.
 */
class ProdutosExpositoresFragment : Fragment(), SearchView.OnQueryTextListener, AdapterView.OnItemClickListener,
    DelegateAtividadePrincipal {

    private lateinit var mcontext: Context
    private lateinit var rootView: View
    private var listView: ListView? = null
    private var adapter: ProdutosAdapter? = null
    /**
     * Flattened and sorted product list; when no search is active, its indexes match the list view
     * rows.
     */
    private var listaProdutos: ArrayList<ProdutoExpositor>? = null
    private var datasource: DBAdapter? = null
    /**
     * Last query text, kept so onPrepareOptionsMenu and atualizarTela can put it back after the
     * menu or the list is rebuilt.
     */
    private var textoBarraPesquisa: String? = null
    /**
     * Set true on any text change and set false only by the close button; it decides which list
     * onItemClick indexes.
     */
    private var pesquisando: Boolean = false
    private var searchView: SearchView? = null
    private var eTSearchView: EditText? = null
    private var closeSearchButton: ImageView? = null
    private var viewbanner: RelativeLayout? = null
    /**
     * Shared with TarefaRequisicaoInicial, which reads it through the fragment reference.
     */
    private var objectMapper = ObjectMapper()

     override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.tabela_fragment, container, false)
        setHasOptionsMenu(true)
        // The task and atualizarTela read mcontext, so onCreateView must run before either of
        // them.
        mcontext = activity!!
        rootView.findViewById<ListView>(R.id.listViewTabela).divider = null
        rootView.findViewById<ListView>(R.id.listViewTabela).dividerHeight = 0
        rootView.findViewById<RelativeLayout>(R.id.layoutTabelaGenerica).background =
            VerificaDrawable().getDrawable(mcontext, R.drawable.listas_selectorcinza_fundobranco)
        viewbanner = rootView.findViewById(R.id.sRLBanner2)
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
        datasource = DBAdapter(mcontext)
        // Lets readValue skip JSON fields that Expositor or ProdutoExpositor do not declare,
        // instead of throwing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        listView = rootView.findViewById(R.id.listview_pesquisas)
        listView!!.onItemClickListener = this
        // Any change in scroll state hides the keyboard; searchView is dereferenced with !!, so
        // onPrepareOptionsMenu must have run first.
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                //oculta o teclado ao rolar a lista
                (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    searchView!!.windowToken,
                    0
                )
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {}

        })

        (activity as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")
        (activity as AtividadePrincipal).title = MeuSingleton.getInstance().tituloBarra
        return rootView
    }

    override fun onResume() {
        super.onResume()
        FirebaseAnalytics.getInstance(context!!).setCurrentScreen(
            activity!!,
            MeuSingleton.getInstance().tituloBarra,
            "atividadeprincipal"
        )
        // The server fetch runs once for each entry from the home screen or menu; clearing the
        // flag means that returning from the detail screen only reloads the stored list.
        if (MeuSingleton.getInstance().veioDaTelaInicialOuMenu) {
            rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao)!!.visibility = View.VISIBLE
            TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            MeuSingleton.getInstance().veioDaTelaInicialOuMenu = false
        }
        // Runs at once on the stored data; if nothing is stored, tvPrimeiraRequisicao stays
        // visible until the task finishes or fails.
        atualizarTela()
    }

    override fun onStop() {
        super.onStop()
        searchView!!.clearFocus()
        //força colapsar a barra se a pesquisa estiver vazia
        if (textoBarraPesquisa != null && textoBarraPesquisa == "" && pesquisando) {
            closeSearchButton!!.performClick()
        }
        //oculta o teclado
        ((activity as FragmentActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            searchView!!.windowToken,
            0
        )
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Esconde todos os itens, menos o primeiro
        for (i in 0 until menu.size()) {
            if (i == 0)
                continue
            val item = menu.getItem(i)
            item.isVisible = false
        }

        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Associando a configuração de pesquisa à SearchView
        val searchItemMenu = menu.findItem(R.id.menu_pesquisa)
        // searchView is replaced on each menu preparation, so the keyboard hiding and the close
        // listener use the newest view.
        searchView = searchItemMenu!!.actionView as SearchView
        if (searchView != null)
            searchView!!.setOnQueryTextListener(this)

        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        eTSearchView = searchView!!.findViewById(R.id.search_src_text)
        eTSearchView!!.setTextColor(Color.WHITE)

        // Restores a non-empty query by expanding the bar and refilling its text.
        if (textoBarraPesquisa != null && textoBarraPesquisa != "") {
            searchView!!.setIconifiedByDefault(false)
            eTSearchView!!.setText(textoBarraPesquisa)
        }


        //define qual o id do botao da Toolbar que corresponde ao botao do x de cancelar(close)
        closeSearchButton = searchView!!.findViewById(R.id.search_close_btn)
        closeSearchButton!!.setOnClickListener {
            // State is reset only when there is text, but onActionViewCollapsed runs either way,
            // so an empty bar still closes.
            if (eTSearchView!!.text.length > 0) {
                searchView!!.setQuery("", false)
                searchItemMenu.collapseActionView()
                textoBarraPesquisa = ""
                pesquisando = false
            }
            searchView!!.onActionViewCollapsed()
        }
    }

    /**
     * Returning false leaves submission to the SearchView's default handling; filtering is done in
     * onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String) = false

    override fun onQueryTextChange(newText: String): Boolean {
        var pesquisaVazia: Boolean
        pesquisando = true
        // Before any list is loaded the query is only kept, and atualizarTela re-runs it later.
        if (adapter == null) {
            textoBarraPesquisa = newText
            return true
        }
        // Both branches pass the text through; a false return from pesquisar shows
        // tvSemResultados, and a true return hides it.
        if (TextUtils.isEmpty(newText))
            pesquisaVazia = adapter!!.pesquisar("")
        else
            pesquisaVazia = adapter!!.pesquisar(newText)

        textoBarraPesquisa = newText
        rootView.findViewById<TextView>(R.id.tvSemResultados)!!.visibility =
            if (!pesquisaVazia) View.VISIBLE else View.INVISIBLE
        return true
    }

    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
    }

    /**
     * Holds the fragment weakly so the task does not keep it alive; every use dereferences it with
     * !!, so the fragment must still exist when the task runs.
     */
    class TarefaRequisicaoInicial(fragment: ProdutosExpositoresFragment) : AsyncTask<Void, Void, String>() {

        private val fragmentRef: WeakReference<ProdutosExpositoresFragment> = WeakReference(fragment)

        /**
         * Posts the three table names as parameters and returns the response body; onPostExecute
         * checks it for the two failure strings.
         */
        override fun doInBackground(vararg p0: Void?): String {
            val parametros = LinkedHashMap<String, String>()
            parametros["tabelaexpositores"] = "abitrigo2019_expo_lista"
            parametros["tabelaprodutos"] = "abitrigo2019_expo_produtos"
            parametros["tabeladocumentos"] = "abitrigo2019_expo_documentos"
            return ConexaoServidor.executaHttpPostParametros(
                "http://www.config.example/app/config/expositores2019.php?",
                parametros,
                fragmentRef.get()!!.mcontext
            )
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val context = fragmentRef.get()!!.mcontext

            // On either failure string the loading text becomes a retry message and the stored
            // data is left untouched.
            if (s == "erro" || s == "Você não está conectado à internet") {
                fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).text =
                    context.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
                return
            }

            val listExpositores = ArrayList<Expositor>()
            try {
                val jsonArrayExpositores = JSONArray(s)
                val tam = jsonArrayExpositores.length()
                for (i in 0 until tam) {
                    val expositorJson = jsonArrayExpositores.getJSONObject(i)
                    val empresa = expositorJson.getString("empresa")

                    // Entries with an empty empresa are dropped.
                    if (empresa.isNotEmpty()) {
                        //converte o json no objeto expositor
                        val expositor = fragmentRef.get()!!.objectMapper.readValue(
                            expositorJson.toString(),
                            Expositor::class.java
                        )

                        // Any language code without "pt", for example "en" or "es", takes the
                        // English fields; "pt" keeps the mapped values.
                        val languageAtual = Locale.getDefault().language
                        if (!languageAtual.contains("pt")) {
                            expositor.perfil = expositorJson.getString("perfilEn")
                            expositor.tipoPatrocinador = expositorJson.getString("tipoPatrocinadorEn")

                            // getString yields the produtos value as text, which is parsed again
                            // so each product can have its English name and description swapped
                            // in.
                            val jsonArrayProdutos = JSONArray(expositorJson.getString("produtos"))
                            val listProdutos = ArrayList<ProdutoExpositor>()
                            val tamP = jsonArrayProdutos.length()
                            for (j in 0 until tamP) {
                                val produtoJson = jsonArrayProdutos.getJSONObject(j)
                                //converte o json no objeto produto
                                val produto = fragmentRef.get()!!.objectMapper.readValue(
                                    produtoJson.toString(),
                                    ProdutoExpositor::class.java
                                )

                                val languageAtual = Locale.getDefault().language
                                if (!languageAtual.contains("pt")) {
                                    produto.descricao = produtoJson.getString("descricaoEn")
                                    produto.nomeProduto = produtoJson.getString("nomeProdutoEn")
                                }

                                listProdutos.add(produto)
                            }
                            expositor.produtos = listProdutos
                        }

                        // Contact fields come from differently named JSON keys and are set for
                        // every language.
                        expositor.nomeContato = expositorJson.getString("nome")
                        expositor.telefoneContato = expositorJson.getString("telefone")
                        expositor.siteContato = expositorJson.getString("site")
                        expositor.emailContato = expositorJson.getString("email")

                        listExpositores.add(expositor)
                    }
                }

                // The singleton gets the full exhibitor list before it is saved.
                MeuSingleton.getInstance().listExpositoresTotais = listExpositores

                val listaComparar =
                    fragmentRef.get()!!.datasource!!.buscarJson("Expositores")
                val compararDaRequisicao =
                    fragmentRef.get()!!.objectMapper.writeValueAsString(listExpositores)
                // manipularJson receives the previously stored value (or "" when none), the newly
                // serialized list and the key "Expositores".
                val result = if (listaComparar.isEmpty()) "" else listaComparar[0]

                //salva a lista no banco de dados
                fragmentRef.get()!!.datasource!!.manipularJson(arrayOf(
                    result,
                    compararDaRequisicao,
                    "Expositores"
                ))
                // Redraws from the database, so the list on screen is what was just saved.
                fragmentRef.get()!!.atualizarTela()
                return
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Rebuilds the product list from the stored exhibitors, then replaces the adapter and restores
     * the scroll position and the search.
     */
    private fun atualizarTela() {
        listaProdutos = ArrayList()
        var listProdutos = ArrayList<Expositor>()
        //busca o json de expositores salvo
        val listaBD = datasource!!.buscarJson("Expositores")
        if (listaBD.isNotEmpty()) {
            try {
                // Index 1 of the buscarJson result is read as the exhibitor JSON; a parse failure
                // leaves the list empty, so the screen is not redrawn.
                listProdutos = objectMapper.readValue(
                    listaBD[1],
                    object : TypeReference<List<Expositor>>() {} as TypeReference<ArrayList<Expositor>>
                )
            } catch (ignored: Exception) {
            }
        }


        //mescla toda a lista de produtos expositores em uma
        for (e in listProdutos){
            // Each stored exhibitor must carry a produtos list, or the !! throws.
            val produtosExpo = e.produtos!!
            for(p in produtosExpo){
                // Links each product back to its exhibitor, which travels with it in the bundle
                // sent to the detail screen.
                p.expositor = e
                listaProdutos!!.add(p)
            }
        }

        // Sorts by the name decomposed with NFD and stripped of non-ASCII marks, ignoring case:
        // "Óleo" compares as "Oleo", so it sorts after "Farinha" and before "Pão" ("Pao").
        if (listaProdutos!!.isNotEmpty()) {
            //ordena a lista
            listaProdutos!!.sortWith(Comparator<ProdutoExpositor> { arg0, arg1 ->
                arg0.nomeProduto!!
                    .normalize(Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")
                    .compareTo(
                        arg1.nomeProduto!!.normalize(
                            Normalizer.Form.NFD
                        ).replace("[^\\p{ASCII}]".toRegex(), ""), true
                    )
            })
            rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao)!!.visibility = View.GONE
            //seta a nova lista no adapter
            adapter = ProdutosAdapter(mcontext, listaProdutos!!)
            listView!!.adapter = adapter


            MeuSingleton.getInstance().listProdutosTodos = listaProdutos!!
            if (MeuSingleton.getInstance().posicaoItemSelecionado != null) {
                // Scrolls so that two rows sit above the tapped one: tapped position 5 gives
                // setSelection(3). The value is then cleared so it is used only once.
                listView!!.setSelection(Integer.parseInt(MeuSingleton.getInstance().posicaoItemSelecionado) - 2)
                MeuSingleton.getInstance().posicaoItemSelecionado = null
            }

            if (textoBarraPesquisa != null && textoBarraPesquisa != "") {
                // Submitting reruns the filter on the new adapter, and clearFocus keeps the
                // keyboard closed.
                searchView!!.setQuery(textoBarraPesquisa, true)
                searchView!!.clearFocus()
            }
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
        // Saved so that atualizarTela can scroll back to this row after returning from the detail
        // screen.
        MeuSingleton.getInstance().posicaoItemSelecionado = position.toString()
        val listPesquisa: ArrayList<ProdutoExpositor>
        // During a search, row positions index the adapter's filtered list instead of the full
        // list.
        listPesquisa = if (pesquisando) {
            adapter!!.listaPesquisas
        } else {
            listaProdutos!!
        }

        val produtoExpositor = listPesquisa[position]
        val bundle = Bundle()
        bundle.putParcelable("produtoExpo", produtoExpositor)

        // ProdutoDetalhesFragment receives the chosen product, with its exhibitor, under the key
        // "produtoExpo".
        ClasseApoio(mcontext).irFragment(ProdutoDetalhesFragment(), bundle)
    }
}

// Normaliza o texto (acentos separados das letras) para a ordenação dos produtos
private fun String.normalize(form: Normalizer.Form): String = Normalizer.normalize(this, form)
