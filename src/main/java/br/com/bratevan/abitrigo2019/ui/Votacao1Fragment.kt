/*
 * Shows the signed-in user's voting sessions and opens the chosen one. onResume starts TarefaBd
 * when online. The task posts the user's id to the server and parses the JSON array into Votacao
 * rows. It stores every row in listVotacao and one row per id_votacao in listTabela, then installs
 * VotacaoPrincipalAdapter, which shows each session and whether the user has voted. A click
 * gathers all rows sharing the clicked id_votacao and passes them to Votacao2Fragment.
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
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Votacao
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import dmax.dialog.SpotsDialog

import java.lang.ref.WeakReference

import org.json.JSONArray

class Votacao1Fragment : Fragment() {
    private var listView: ListView? = null
    /**
     * One Votacao per distinct id_votacao, in order of first appearance. It backs the adapter, so
     * click positions index into it.
     */
    private var listTabela: ArrayList<Votacao>? = null
    /**
     * Every parsed row, kept so a click can collect all rows of one voting.
     */
    private var listVotacao: ArrayList<Votacao>? = null
    private lateinit var mcontext: Context
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tabela_fragment, container, false)
        setHasOptionsMenu(true)
        // mcontext is first set here. onResume and the adapter read it, so they must run after
        // onCreateView.
        mcontext = activity!!
        (activity as AtividadePrincipal).mDrawerToggle!!.drawerIndicatorEnabled = false
        (activity as AtividadePrincipal).setTitle(mcontext.resources.getString(R.string.Escolhaumaatividade))
        listView = rootView.findViewById(R.id.listViewTabela)
        listView!!.setBackgroundColor(Color.WHITE)
        rootView.findViewById<ListView>(R.id.listViewTabela).divider = null
        rootView.findViewById<ListView>(R.id.listViewTabela).dividerHeight = 0

        // Rows exist only once TarefaBd has set the adapter, and it fills listTabela first, so
        // position is always a valid index here.
        listView!!.onItemClickListener = object: AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var votacaoSelecionado = listTabela!![position]
                var listaVotacaoSelecionado = ArrayList<Votacao>()
                //PREENCHER A LISTA COM OS TRABALHOS PARA ESSA VOTAÇÃO
                for(votacao in listVotacao!!){
                    // With rows whose id_votacao are 1, 1, 2, clicking the first list item
                    // collects both rows with id 1.
                    if(votacaoSelecionado.id_votacao == votacao.id_votacao)
                        listaVotacaoSelecionado.add(votacao)
                }
                val bundle = Bundle()
                bundle.putParcelableArrayList("listaVotacaoTrabs", listaVotacaoSelecionado)
                // The list cannot be empty, because the clicked row itself came from listVotacao.
                // The status is read from the first matching row.
                bundle.putString("status", listaVotacaoSelecionado[0].javotou)
                val fragment: Fragment = Votacao2Fragment()
                fragment.arguments = bundle
                val ft = activity!!.supportFragmentManager.beginTransaction()
                ft.replace(R.id.frame_container, fragment, "Votacao2Fragment")
                // Back returns to this list. onResume then runs again and reloads, so the voted
                // status is refreshed.
                ft.addToBackStack("Votacao2Fragment")
                ft.commit()
            }

        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        mFirebaseAnalytics.setCurrentScreen(activity!!, "Votação", "atividadeprincipal")
        // Reloads on every resume, not only on first creation.
        if(ConexaoInternet(mcontext).isOnline())
            // The thread pool runs this task alongside other AsyncTasks instead of queuing it
            // behind them.
            TarefaBd(this, mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        else
            ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutTabelaGenerica))
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Clearing the menu leaves this screen with no options items.
        menu.clear()
    }

    /**
     * Holds the fragment and context weakly, so a running request does not keep them alive.
     */
    class TarefaBd (fragment: Votacao1Fragment, context: Context): AsyncTask<Void, Void, String>(){
        private val fragmentRef:WeakReference<Votacao1Fragment> = WeakReference(fragment)
        private val contextRef:WeakReference<Context> = WeakReference(context)
        private var mDialog:SpotsDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // Shows the loading text, which is hidden again only after a successful load.
            fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg voids: Void): String? {
            // Looks up the user in the local database by the login id. Both the user and its id
            // must be non-null.
            val usuario = DBAdapter(contextRef.get()!!).buscarUsuario(ClasseApoio(contextRef.get()!!).idDeLogin())
            val url = "https://api.example/app/evento/php/votacao.php"
            val parametros = LinkedHashMap<String, String>()
            parametros["condicao"] = "buscar"
            parametros["id_usuario"] = usuario!!.id!!
            // The response string goes to onPostExecute. There, "erro" and the no-internet message
            // are treated as failures.
            return ConexaoServidor.executaHttpPostParametros(url, parametros, this.contextRef.get()!!)
        }

        override fun onPostExecute(strings: String?) {
            super.onPostExecute(strings)
            // If the context is gone, the task ends without touching the UI.
            if(contextRef.get() == null)
                return
            // On failure the loading text becomes a retry message and stays visible, and the
            // existing list is left as it was.
            if (strings == "erro" || strings == "Você não está conectado à internet"){
                fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).text = contextRef.get()!!.resources.getString(R.string.Énecessárioestarconectadoàinternet_Tentenovamente_)
            } else{
                //CRIAR OBJETOS VOTACAO COM VOTACAOS COM CADA TRABALHO CONCORRENTE PARA CADA VOTAÇÃO
                var listVotacao = ArrayList<Votacao>()
                try {
                    val jsonArray = JSONArray(strings)
                    val mapper = ObjectMapper()
                    // Unknown properties are ignored, so extra fields from the server do not abort
                    // parsing.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    for (i in 0..jsonArray.length() - 1){
                        // Each JSON object is turned back into a string and mapped to a Votacao by
                        // Jackson.
                        val votacao = mapper.readValue<Votacao>(jsonArray.getJSONObject(i).toString(), Votacao::class.java)
                        listVotacao.add(votacao)
                    }

                }catch (e: Exception){
                }

                //CRIAR A LISTA CONTENDO A SESSÃO E ID DE VOTAÇÃO

                fragmentRef.get()!!.listVotacao = listVotacao
                fragmentRef.get()!!.listTabela = ArrayList()
                // listId records the ids already seen. For ids 1, 1, 2, listTabela receives the
                // first id-1 row and the id-2 row.
                var listId = ArrayList<String>()
                for(votacao in listVotacao){
                    if(!listId.contains(votacao.id_votacao)){
                        listId.add(votacao.id_votacao!!)
                        fragmentRef.get()!!.listTabela!!.add(votacao)
                    }
                }
                // Builds a new adapter on each load, so the list reflects the fresh listTabela.
                fragmentRef.get()!!.listView!!.adapter = fragmentRef.get()!!.VotacaoPrincipalAdapter()
                fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
            }
        }

    }

    /**
     * Being an inner class lets it read the fragment's listTabela and mcontext directly.
     */
    private inner class VotacaoPrincipalAdapter: BaseAdapter(){

        inner class ViewHolder(view: View){
            val tvSessao = view.findViewById<TextView>(R.id.tvSessao)
            val tvStatus = view.findViewById<TextView>(R.id.tvStatusAtivacao)
            val ivStatus = view.findViewById<ImageView>(R.id.ivstatus)
        }

        private val inflater = LayoutInflater.from(mcontext)

        override fun getCount(): Int {
            // listTabela is assigned before this adapter is installed, so it is set whenever
            // getCount runs.
            return listTabela!!.size
        }

        override fun getItem(position: Int): Any {
            return listTabela!![position]
        }

        /**
         * Row ids are not used, so every row reports 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if(view == null){
                view = inflater.inflate(R.layout.votacao_principal_item, parent, false)
            }
            // Reuses the holder stored in the view's tag, which avoids repeating findViewById on
            // recycled rows.
            var viewHolder = view.tag as? ViewHolder
            if(viewHolder == null)
                viewHolder = ViewHolder(view)
            view.tag = viewHolder
            val votacao = getItem(position) as Votacao
            viewHolder.tvSessao.text = votacao.sessao
            // Only the exact value "N" counts as not voted. Any other value, including null, shows
            // already voted in green.
            viewHolder.tvStatus.text = if(votacao.javotou == "N") mcontext.resources.getString(R.string.Vocênãovotouainda) else mcontext.resources.getString(R.string.Vocêjávotou)
            viewHolder.tvStatus.setTextColor(
                if (votacao.javotou == "N") Color.parseColor("#d0021b") else Color.parseColor("#a1c820")
            )
            // The icon follows the same "N" test as the text and colour above.
            viewHolder.ivStatus.setImageDrawable(
                    if (votacao.javotou == "N") VerificaDrawable().getDrawable(context!!, R.drawable.icone_vermelho_pequeno)
                    else VerificaDrawable().getDrawable(context!!, R.drawable.icone_verde_pequeno)
            )
            return view!!
        }
    }
}
