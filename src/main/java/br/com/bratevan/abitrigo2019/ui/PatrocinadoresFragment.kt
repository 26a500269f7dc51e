/*
 * Shows a sponsor list built from exhibitor data that is cached as JSON in the local database
 * under the key "Expositores". When a singleton flag says the user came from the start screen or
 * the menu, onResume starts a background POST. The task parses the returned JSON into Expositor
 * objects, using the English fields when the device language is not Portuguese. It stores the list
 * in the singleton and the database, then redraws. atualizarTela reads the cache, keeps only
 * exhibitors with a sponsor order, sorts them and binds the adapter. A click saves its position so
 * the next redraw can scroll back near it.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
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
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Patrocinador
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.PatrocinadorAdapter

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONArray

class PatrocinadoresFragment : Fragment(), AdapterView.OnItemClickListener, DelegateAtividadePrincipal {

    private var datasource:DBAdapter?=null
    private lateinit var rootView: View
    /**
     * Rebuilt on every atualizarTela; onItemClick indexes it with the clicked position, so it must
     * hold exactly what the adapter shows.
     */
    private var listaPatrocinadores:ArrayList<Patrocinador>?=null
    private lateinit var mcontext: Context
    private var listView: ListView?=null
    /**
     * Shared with TarefaRequisicaoInicial; onCreateView sets it to ignore unknown properties, so
     * server fields with no matching property on Expositor or ProdutoExpositor do not abort
     * parsing.
     */
    private val objectMapper = ObjectMapper()
    private var viewbanner: RelativeLayout?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {

            rootView=inflater.inflate(R.layout.tabela_fragment, container, false)
            setHasOptionsMenu (true)
            // The background task reads mcontext and rootView through the fragment, so both must
            // be set here before onResume starts it.
            mcontext=activity!!
            rootView.findViewById<ListView>(R.id.listViewTabela).setDivider (null)
            rootView.findViewById<ListView>(R.id.listViewTabela).dividerHeight =0
            rootView.findViewById<RelativeLayout>(R.id.layoutTabelaGenerica).background=
                VerificaDrawable().getDrawable(mcontext,R.drawable.listas_selectorcinza_fundobranco)

            viewbanner= rootView.findViewById(R.id.id_viewbanner)
            // Built only for its side effects on the banner view; the instance is not kept, and
            // avisoAtualizacaoAcabou builds a new one.
            ControladorViewBanner(viewbanner!!,mcontext,activity!!.supportFragmentManager)

            datasource= DBAdapter (mcontext)
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            listView= rootView.findViewById(R.id.listViewTabela)
            listView!!.setOnItemClickListener(this)

            val mainactivity = activity as AtividadePrincipal
            // Requires the "MenuIconeAtivo" argument; a fragment created without arguments throws
            // here.
            mainactivity.mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")
            mainactivity.title=MeuSingleton.getInstance().tituloBarra

            return rootView

    }

    override fun onResume() {
        super.onResume()

        val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        mFirebaseAnalytics.setCurrentScreen(activity!!, MeuSingleton.getInstance().tituloBarra, "atividadeprincipal")

        // The flag is cleared once the task starts, so a later resume, such as returning from the
        // detail screen, redraws from the cache without a new request.
        if (MeuSingleton.getInstance().veioDaTelaInicialOuMenu){
            val tvPrimeiraRequisicao:TextView= rootView.findViewById(R.id.tvPrimeiraRequisicao)
            tvPrimeiraRequisicao.visibility= View.VISIBLE

            val tarefaRequisicaoInicial = TarefaRequisicaoInicial(this)
            tarefaRequisicaoInicial.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            MeuSingleton.getInstance().veioDaTelaInicialOuMenu = false
        }
        // Draws whatever is cached right away; on success the task calls this again with fresh
        // data.
        atualizarTela()

    }

    override fun onPrepareOptionsMenu(menu: Menu) {

        // Clears the menu so this screen shows no options items.
        menu.clear()

    }

    /**
     * Called through DelegateAtividadePrincipal when an update finishes, so the banner is rebuilt
     * with current state.
     */
    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(viewbanner!!,mcontext,activity!!.supportFragmentManager)
    }

    /**
     * Holds the fragment weakly so a pending request does not keep a destroyed fragment alive;
     * both methods stop quietly if it was collected.
     */
    class TarefaRequisicaoInicial(fragment: PatrocinadoresFragment) : AsyncTask<Void, Void, String?> (){
        private val fragmentRef: WeakReference<PatrocinadoresFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: Void?): String? {

            // LinkedHashMap keeps the parameters in insertion order when they are posted.
            val parametros: MutableMap<String, String> = LinkedHashMap()
            parametros["tabelaexpositores"] = "abitrigo2019_expo_lista"
            parametros["tabelaprodutos"] = "abitrigo2019_expo_produtos"
            parametros["tabeladocumentos"] = "abitrigo2019_expo_documentos"

            val fragment = fragmentRef.get() ?: return null

            return ConexaoServidor.executaHttpPostParametros("http://www.servidor-eventos.example/app/config/expositores2019.php?",parametros,fragment.mcontext)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val fragment = fragmentRef.get() ?: return
            val mcontext=fragment.mcontext

            // These two strings mark a failed request: the loading text turns into an error
            // message and the cached list stays on screen. Any other result goes to parsing, and
            // any exception there is swallowed, leaving the screen unchanged.
            if (result=="erro" || result=="Você não está conectado à internet") {
                val tvPrimeiraRequisicao:TextView= fragment.rootView.findViewById(R.id.tvPrimeiraRequisicao)
                tvPrimeiraRequisicao.text=mcontext.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
            }
            else {

                try {

                    val arrayJ = JSONArray(result)
                    val listaExpositoresTemp: ArrayList<Expositor> = ArrayList()

                    for (i in 0 until arrayJ.length()){

                        val jayjay = arrayJ.getJSONObject(i)

                        val empresa = jayjay.getString("empresa")

                        // Entries with an empty "empresa" are skipped entirely.
                        if (empresa.isNotEmpty()) {

                            val expositor:Expositor = fragment.objectMapper.readValue(jayjay.toString(),Expositor::class.java)

                            // For non-Portuguese locales, profile and sponsor type come from the
                            // "En" fields. The "produtos" string is parsed again as a JSON array
                            // so each product's name and description can also be replaced with its
                            // English field.
                            if (!Locale.getDefault().language.contains("pt")){
                                expositor.perfil = jayjay.getString("perfilEn")
                                expositor.tipoPatrocinador=jayjay.getString("tipoPatrocinadorEn")

                                val arrayProdutos = JSONArray(jayjay.getString("produtos"))
                                val listaProdutosTemp: ArrayList<ProdutoExpositor> = ArrayList()

                                for (st in 0 until arrayProdutos.length()){

                                    val javay = arrayProdutos.getJSONObject(st)
                                    val produtoExpositor: ProdutoExpositor = fragment.objectMapper.readValue(javay.toString(),ProdutoExpositor::class.java)

                                    if (!Locale.getDefault().language.contains("pt")){
                                        produtoExpositor.descricao = javay.getString("descricaoEn")
                                        produtoExpositor.nomeProduto = javay.getString("nomeProdutoEn")
                                    }

                                    listaProdutosTemp.add(produtoExpositor)

                                }

                                expositor.produtos=listaProdutosTemp

                            }

                            // Contact fields are copied for every locale; getString throws on a
                            // missing key, which ends the whole parse and saves nothing.
                            expositor.nomeContato = jayjay.getString("nome")
                            expositor.telefoneContato = jayjay.getString("telefone")
                            expositor.siteContato = jayjay.getString("site")
                            expositor.emailContato = jayjay.getString("email")

                            listaExpositoresTemp.add(expositor)

                        }

                    }

                    // The singleton gets the full exhibitor list, not only the sponsors.
                    MeuSingleton.getInstance().listExpositoresTotais=listaExpositoresTemp

                    val lista = fragment.datasource!!.buscarJson("Expositores")
                    val json = fragment.objectMapper.writeValueAsString(listaExpositoresTemp)

                    // Passes the first element of any existing "Expositores" record, or an empty
                    // string when none exists, along with the new JSON and the key.
                    fragment.datasource!!.manipularJson(arrayOf(if (lista.isEmpty()) "" else lista[0],json,"Expositores"))
                    fragment.atualizarTela()

                } catch (e:Exception){}
            }
        }

    }

    private fun atualizarTela() {

        listaPatrocinadores= ArrayList()

        var listaExpositores = ArrayList<Expositor>()

        val listaRecuperada=datasource!!.buscarJson("Expositores")

        if (listaRecuperada.isNotEmpty()) {

            try {

                // If parsing fails, the list stays empty, so no sponsors are shown and the loading
                // text stays visible.
                listaExpositores = objectMapper.readValue<MutableList<Expositor>>(listaRecuperada[1],
                    object : TypeReference<List<Expositor>>() {}) as ArrayList<Expositor>

            } catch (e: Exception) {
            }

        }

        for (t in listaExpositores){

            // Only exhibitors with a non-empty ordemPatrocinador count as sponsors; a null value
            // here throws.
            if (t.ordemPatrocinador!!.isNotEmpty()){

                val p = Patrocinador()
                p.expositor=t
                listaPatrocinadores!!.add(p)

            }

        }

        if (!listaPatrocinadores!!.isEmpty()){

            // ordena pelo tipo de patrocínio e, em empate, pela ordem do patrocinador
            listaPatrocinadores!!.sortWith(Comparator { o1, o2 ->

                val a=Integer.parseInt(if (o1.expositor!!.ordemTipoPatrocinador!!.isEmpty()) "0" else o1.expositor!!.ordemTipoPatrocinador)
                // Empty values count as 0. For example, sponsor types "1" and "2" give a-b = -1,
                // so the first item comes first. Types "3" and "3" with orders "5" and "2" give
                // c-d = 3, so the second item comes first.
                val b=Integer.parseInt(if (o2.expositor!!.ordemTipoPatrocinador!!.isEmpty()) "0" else o2.expositor!!.ordemTipoPatrocinador)

                val c=Integer.parseInt(if (o1.expositor!!.ordemPatrocinador!!.isEmpty()) "0" else o1.expositor!!.ordemPatrocinador)
                val d=Integer.parseInt(if (o2.expositor!!.ordemPatrocinador!!.isEmpty()) "0" else o2.expositor!!.ordemPatrocinador)

                (a-b).let {if (it==0) c-d else it}
            })


            // The loading text is hidden only when at least one sponsor exists.
            rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility=View.GONE

            val myAdapter = PatrocinadorAdapter(mcontext, listaPatrocinadores!!)
            listView!!.adapter = myAdapter

            if (MeuSingleton.getInstance().posicaoItemSelecionado != null) {

                // Scrolls two rows above the saved item: a saved position of "5" selects row 3.
                // The saved value is cleared so the restore happens only once.
                listView!!.setSelection(Integer.parseInt(MeuSingleton.getInstance().posicaoItemSelecionado) - 2)
                MeuSingleton.getInstance().posicaoItemSelecionado = null
            }
        }

    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

        // Stored as a string and read by atualizarTela when this screen is shown again.
        MeuSingleton.getInstance().posicaoItemSelecionado = i.toString()
        val b = Bundle ()
        // The detail fragment receives the Expositor as a Parcelable under the key "expo".
        b.putParcelable("expo", listaPatrocinadores!![i].expositor)
        MeuSingleton.getInstance ().veioDePatrocinador = true
        ClasseApoio(mcontext).irFragment(ExpositoresDetalhesFragment(),b)

    }
}
