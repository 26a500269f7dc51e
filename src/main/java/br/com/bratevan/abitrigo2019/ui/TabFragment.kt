/*
 * Shows a list of Tab rows filtered by a slug and a two-step level, read from a JSON copy kept by
 * DBAdapter and optionally refreshed from a server. onCreateView wires the views and reads the
 * "slug" and "MenuIconeAtivo" arguments, then onResume may start TarefaRequisicaoInicial once
 * before calling atualizarTela to parse the cached JSON into the ListView. The shared MeuSingleton
 * holds nivel, tituloNivel1 and posicaoItemSelecionado, which onItemClick, clicouBotaoVoltar and
 * atualizarTela read and write to move between level 1, level 2 and a details screen. The
 * background task downloads rows, swaps in English fields for non-Portuguese locales, stores the
 * list and redraws.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Tab
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.TabAdapter

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONArray

class TabFragment : Fragment(), AdapterView.OnItemClickListener, DelegateAtividadePrincipal {
    private var datasource: DBAdapter? = null
    private lateinit var rootView: View
    /**
     * Filtered rows in display order; onItemClick and clicouBotaoVoltar index into it, so it must
     * stay in step with the adapter.
     */
    private var lista: ArrayList<Tab>? = null
    private var listView: ListView? = null
    private lateinit var mcontext: Context
    private var telaRequerida: String? = null
    private var viewbanner: RelativeLayout? = null
    /**
     * Shared with TarefaRequisicaoInicial, which reads it through the weak reference for parsing
     * and serializing.
     */
    private var objectMapper = ObjectMapper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tabela_fragment, container, false)
        setHasOptionsMenu(true)
        mcontext = activity!!
        rootView.findViewById<ListView>(R.id.listViewTabela).dividerHeight = 0
        rootView.findViewById<ListView>(R.id.listViewTabela).divider = null
        rootView.findViewById<RelativeLayout>(R.id.layoutTabelaGenerica).setBackgroundColor(Color.WHITE)
        viewbanner = rootView.findViewById(R.id.inc_bandeira)
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
        datasource = DBAdapter(mcontext)
        // Server rows carry extra fields such as the En variants, so unknown properties must not
        // stop deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        listView = rootView.findViewById(R.id.listViewObjetos)
        listView!!.onItemClickListener = this
        (activity as AtividadePrincipal).run {
            // A TabFragment opened from onItemClick gets no "MenuIconeAtivo" key, so getBoolean
            // returns false and the drawer indicator is hidden.
            mDrawerToggle!!.setDrawerIndicatorEnabled(arguments!!.getBoolean("MenuIconeAtivo"))
            title = if (MeuSingleton.getInstance().nivel == 1 ) MeuSingleton.getInstance().tituloBarra else MeuSingleton.getInstance().tituloNivel1
        }
        telaRequerida = arguments!!.getString("slug")
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Obtain the Firebase Analytics instance.
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        mFirebaseAnalytics.setCurrentScreen(activity!!, MeuSingleton.getInstance().tituloBarra,"atividadeprincipal")
        // The flag is cleared after starting the request, so later resumes only redraw from the
        // cached copy.
        if(MeuSingleton.getInstance().veioDaTelaInicialOuMenu){
            rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.VISIBLE
            TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            MeuSingleton.getInstance().veioDaTelaInicialOuMenu = false
        }
        atualizarTela()
    }

    private fun atualizarTela() {
        var listaObjetos = ArrayList<Tab>()
        // Per the note in the task, the array holds id, JSON text and class name; an empty array
        // means nothing is cached yet.
        val dadosBanco = datasource!!.buscarJson("Tab")
        if (dadosBanco.isNotEmpty()) {
            try {
                // A parse failure is swallowed and leaves the list empty, so the early return
                // keeps the loading text visible.
                listaObjetos = objectMapper.readValue(dadosBanco[1], object : TypeReference<List<Tab>>() {}) as ArrayList<Tab>
            } catch (erro: Exception) {
            }
        }
        if (listaObjetos.isEmpty()) return
        rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
        lista = ArrayList()
        val controleInsert: ArrayList<String> = arrayListOf()
        for (elemento in listaObjetos) {
            // && binds tighter than ||. At level 1 only the first row per tituloNivel1 with the
            // requested slug is kept, so titles A, A, B give A, B. At level 2 every matching row
            // under the selected tituloNivel1 is kept, duplicates included.
            if (!controleInsert.contains(elemento.tituloNivel1) && MeuSingleton.getInstance().nivel == 1 && elemento.slug == telaRequerida ||
                (MeuSingleton.getInstance().nivel == 2 && elemento.tituloNivel1 == MeuSingleton.getInstance().tituloNivel1 && elemento.slug == telaRequerida)
            ) {
                lista!!.add(elemento)
                // Throws if a kept row has a null tituloNivel1.
                controleInsert.add(elemento.tituloNivel1!!)
            }
        }
        val adapter = TabAdapter(mcontext, lista!!, MeuSingleton.getInstance().nivel)
        listView!!.adapter = adapter
        if (MeuSingleton.getInstance().posicaoItemSelecionado != null) {
            // Scrolls two rows above the item clicked before leaving, so a stored position of 5
            // selects row 3; the value is then cleared so it applies once.
            listView!!.setSelection(MeuSingleton.getInstance().posicaoItemSelecionado!!.toInt() - 2)
            MeuSingleton.getInstance().posicaoItemSelecionado = null
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // This screen shows no options menu items.
        menu.clear()
    }

    /**
     * Leaving level 2 resets nivel to 1 and restores the group title from the first row, so lista
     * must be non-empty here; it always reports the press as handled.
     */
    fun clicouBotaoVoltar(): Boolean {
        if (MeuSingleton.getInstance().nivel == 2) {
            MeuSingleton.getInstance().nivel = 1
            MeuSingleton.getInstance().tituloNivel1 = lista!![0].tituloNivel1!!
        }
        MeuSingleton.getInstance().posicaoItemSelecionado = null
        return true
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, posicao: Int, l: Long) {
        val itemSelecionado = lista!![posicao]
        val bundle = Bundle()
        MeuSingleton.getInstance().tituloNivel1 = itemSelecionado.tituloNivel1
        // Stored before branching so the list scrolls back to this item when the screen is shown
        // again.
        MeuSingleton.getInstance().posicaoItemSelecionado = posicao.toString()
        // A level-1 row without a second-level title, or any level-2 row, opens details only if it
        // has content; other level-1 rows open a level-2 list for the same slug.
        if (MeuSingleton.getInstance().nivel == 1 && itemSelecionado.tituloNivel2!!.isEmpty() || MeuSingleton.getInstance().nivel == 2) {
            if (itemSelecionado.conteudo!!.isNotEmpty()) {
                bundle.putParcelable("objTab", itemSelecionado)
                ClasseApoio(mcontext).irFragment(DetalhesTextoCssFragment(), bundle)
            }
        } else {
            MeuSingleton.getInstance().nivel = 2
            bundle.putString("slug", itemSelecionado.slug!!)
            ClasseApoio(mcontext).irFragment(TabFragment(), bundle)
        }
    }

    /**
     * Rebuilds the banner when the activity reports that an update finished.
     */
    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
    }

    class TarefaRequisicaoInicial(fragment: TabFragment) :
        AsyncTask<Void, Void, String>() {
        /**
         * Weak so the task does not keep the fragment alive; each get()!! throws if the fragment
         * has been collected.
         */
        private var fragmentRef: WeakReference<TabFragment>? = WeakReference(fragment)

        override fun doInBackground(vararg voids: Void): String {
            val parms = LinkedHashMap<String, String>()
            parms["tabela"] = "abitrigo2019_" + "tab"
            return ConexaoServidor.executaHttpPostParametros( "https://www.appserver.example/app/config/buscasSimples.php", parms, fragmentRef!!.get()!!.mcontext )
        }

        public override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            val contextoTarefa = fragmentRef!!.get()!!.mcontext

            // These two strings are the failure results checked for from ConexaoServidor; anything
            // else is parsed as a JSON array.
            if (result != "erro" && result != "Você não está conectado à internet") {
                val listaObjetos = ArrayList<Tab>()
                try {
                    val arr = JSONArray(result)
                    for (i in 0 until arr.length()) {
                        val objt = arr.getJSONObject(i)
                        val itemLista = fragmentRef!!.get()!!.objectMapper.readValue(objt.toString(), Tab::class.java)
                        val locale = Locale.getDefault()
                        val ling = locale.language
                        // Any device language not containing "pt" replaces the four text fields
                        // with their En counterparts from the same JSON object.
                        if( !ling.contains("pt") ){
                            itemLista.tituloNivel1 = objt.getString("tituloNivel1En")
                            itemLista.tituloNivel2 = objt.getString("tituloNivel2En")
                            itemLista.conteudo = objt.getString("conteudoEn")
                            itemLista.botaoSite = objt.getString("botaoSiteEn")
                        }
                        listaObjetos.add(itemLista)
                    }
                    val antigo = fragmentRef!!.get()!!.datasource!!.buscarJson("Tab") //String[] //0 = id, 1 = jsonText, 2 = nomeClasse
                    val novoJson = fragmentRef!!.get()!!.objectMapper.writeValueAsString(listaObjetos)
                    // Reuses the cached row's id, or an empty id when nothing was cached, so
                    // manipularJson receives id, JSON text and class name in the same order
                    // buscarJson returns them.
                    val id = if (antigo.isEmpty()) "" else antigo[0]
                    val novoJSONInserir = arrayOf( id, novoJson, "Tab" )
                    fragmentRef!!.get()!!.datasource!!.manipularJson(novoJSONInserir)
                    // Redraws from the just-written cache, which also hides the loading text when
                    // the list is non-empty.
                    fragmentRef!!.get()!!.atualizarTela()
                } catch (e: Exception) {
                }
            } else {
                // On failure the loading text is replaced by a retry message; the cached list, if
                // any, stays shown.
                fragmentRef!!.get()!!.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).text = contextoTarefa.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
            }
        }
    }

}
