/*
 * Shows the list of push notifications. Each resume first fills the list from JSON cached in the
 * local database under "Push", then starts TarefaBdGCM. That task posts a request to the server
 * and keeps only notifications dated up to the current minute, taking Portuguese or English text
 * by device language. It sorts them newest first, writes them back over the same cache entry and
 * refreshes the adapter. The task reads the fragment's fields through a weak reference, so
 * onCreateView must have set mcontext and rootView before atualizarFragment runs. Tapping a row
 * with content opens GCMDetalhesFragment.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Gcm
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray

class GCMFragment : Fragment(), AdapterView.OnItemClickListener {
    private var listView: ListView? = null
    private var adapter: GcmAdapter? = null
    /**
     * Always replaced with a new list rather than changed in place, by atualizarFragment and
     * onPostExecute. The inner adapter reads this field directly, so a reassignment shows on
     * screen only after notifyDataSetChanged.
     */
    private var listaTabela = ArrayList<Gcm>()
    private var datasource: DBAdapter? = null
    private var objectMapper = ObjectMapper()
    private lateinit var rootView: View
    private lateinit var mcontext: Context
    private var aP: AtividadePrincipal? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.gcm_fragment, container, false)
        setHasOptionsMenu(true)
        // mcontext and rootView are lateinit, and TarefaBdGCM reads both from the fragment; any
        // use before this method runs throws.
        mcontext = activity!!
        aP = activity as AtividadePrincipal?
        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")
        aP!!.setTitle(context!!.resources.getString(R.string.NOTIFICAÇÕES))
        listView = rootView.findViewById(R.id.listViewGCM) as ListView
        listView!!.onItemClickListener = this
        val keywordArrayAdapter = GcmAdapter(mcontext)
        adapter = keywordArrayAdapter
        listView!!.adapter = keywordArrayAdapter
        return rootView
    }

    override fun onResume() {
        super.onResume()
        FirebaseAnalytics.getInstance(mcontext).setCurrentScreen(activity as AtividadePrincipal, context!!.resources.getString(R.string.NOTIFICAÇÕES), "atividadeprincipal")
        // Runs on every resume, so coming back to this screen always reloads the cache and queries
        // the server again.
        atualizarFragment()

        // Clears the "chegouPush" flag, since the user is now looking at the notifications.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("chegouPush", false)
        editor.apply()
    }

    fun atualizarFragment() {
        datasource = DBAdapter(mcontext)
        // The same configured mapper is later used by TarefaBdGCM to serialize the list it saves.
        objectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) //É necessário para podermos desserializar JSON com campos adicionais que não estão mapeados na classe.
        listaTabela = ArrayList()
        // Index 1 of the returned array holds the JSON text, the same slot onPostExecute fills
        // when it saves. An empty array means nothing is cached, and the list stays empty.
        val strJson = datasource!!.buscarJson("Push")

        if (strJson.isNotEmpty()) {
            try {
                // Any malformed cache is swallowed by the empty catch, leaving an empty list until
                // the server answer arrives.
                listaTabela = objectMapper.readValue(strJson[1], object : TypeReference<List<Gcm>>() {}) as ArrayList<Gcm>
            } catch (e: Exception) {
            }
        }
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        TarefaBdGCM(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Clears every item the activity added, so this screen shows no options menu.
        menu.clear()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Rows disabled in getView (no content) open nothing.
        if (!view.isEnabled) return
        val bundle = Bundle()
        // position maps straight into listaTabela, the same list the adapter reads in getView.
        bundle.putString("conteudo", listaTabela[position].conteudo)
        bundle.putString("tituloGCM", listaTabela[position].mensagem)
        ClasseApoio(mcontext).irFragment(GCMDetalhesFragment(), bundle)
    }

    private inner class GcmAdapter(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return listaTabela.size
        }

        override fun getItem(position: Int): Any {
            return listaTabela[position]
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0, so nothing here can rely on item ids to tell rows apart.
            return 0
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            //Gerencia a view:
            val view: View = convertView ?: inflater.inflate(R.layout.gcm_item, viewGroup, false)

            //Gerencia o viewHolder
            val holder: ViewHolder =
                    (view.tag as? ViewHolder)
                            ?: ViewHolder(view)
            // The holder is kept in the view's tag, so a recycled row reuses its looked-up views
            // instead of calling findViewById again.
            view.tag = holder

            //Atualiza os dados na tela:
            val materia = getItem(position) as Gcm

            holder.textView.text = materia.mensagem
            val strDefault: String
            val locale = Locale.getDefault()
            val strLingua = locale.language
            // Any language code containing "pt" puts the day first; every other locale puts the
            // month first.
            if (strLingua.contains("pt"))
                strDefault = "dd/MM/yyyy - HH:mm"
            else
                strDefault = "MM/dd/yyyy - HH:mm"

            val dateFormat1 = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            val dateFormat2 = SimpleDateFormat(strDefault, Locale.getDefault())
            // Throws ParseException if data is not in "dd/MM/yyyy HH:mm". Saved entries passed
            // this same parse in onPostExecute, so items from that path always match.
            val data = dateFormat1.parse(materia.data)
            // Replacing ":" turns a time of 14:30 into 14h30. The pattern's only colon is in the
            // time, so the date part is untouched.
            holder.tvData.text = dateFormat2.format(data).replace(":", "h")

            // Desabilitando click para itens vazios
            if (materia.conteudo == "") {
                // A disabled row is also skipped by onItemClick, which checks isEnabled first.
                view.isEnabled = false
                holder.layoutMaster.setBackgroundResource(R.color.branco)
            } else {
                holder.layoutMaster.setBackgroundResource(R.drawable.listas_selectorcinza_fundobranco)
                view.isEnabled = true
            }
            return view
        }
    }

    class ViewHolder(view: View) {
        val textView: TextView = view.findViewById(R.id.tvTituloNoticias)
        val tvData: TextView = view.findViewById(R.id.tvDataNoticias)
        val layoutMaster: ConstraintLayout = view.findViewById(R.id.layoutMaster)
    }

    //TAREFA PARA ATUALIZAR O BANCO SQLITE:
    class TarefaBdGCM(fragment: GCMFragment) : AsyncTask<Void, Void, String>() {
        /**
         * A weak reference lets the fragment be collected while the request runs; onPostExecute
         * returns early once it is gone.
         */
        private val fragmentRef: WeakReference<GCMFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread right after executeOnExecutor, while the fragment is still
            // held by its caller.
            val mContext = fragmentRef.get()!!
            ClasseApoio(mContext.mcontext).mostrarAvisoBarraSuperior(mContext.rootView.findViewById<ConstraintLayout>(R.id.layoutMasterGCM), mContext.mcontext.resources.getString(R.string.Atualizando___))
        }

        override fun doInBackground(vararg params: Void): String {
            val mContext = fragmentRef.get()!!.mcontext
            val parametros = LinkedHashMap<String, String>()
            parametros["tabela"] = "abitrigo2019_notificacoes"
            // The answer is returned as a string. The sentinels "erro" and the no-connection
            // message are told apart from JSON in onPostExecute.
            return ConexaoServidor.executaHttpPostParametros("http://www.appservidor.example/app/config/buscasSimples.php", parametros, mContext)
        }

        override fun onPostExecute(resultado: String?) {
            super.onPostExecute(resultado)
            val fragmento = fragmentRef.get() ?: return
            val mContext = fragmento.mcontext
            // On either sentinel, a banner is shown and the method returns before the cache,
            // preferences or counters are touched.
            when (resultado) {
                "erro" -> {
                    ClasseApoio(fragmentRef.get()!!.mcontext).mostrarAvisoBarraSuperior(fragmentRef.get()!!.rootView.findViewById<ConstraintLayout>(R.id.layoutMasterGCM), fragmentRef.get()!!.getString(R.string.Falha_na_conexão_com_o_servidor))
                    return
                }
                "Você não está conectado à internet" -> {
                    ConexaoInternet(fragmentRef.get()!!.mcontext).mostrarAvisoSemInternet(fragmentRef.get()!!.rootView.findViewById<ConstraintLayout>(R.id.layoutMasterGCM))
                    return
                }
            }
            val notifys = ArrayList<Gcm>()
            try {
                val jsonArray = JSONArray(resultado)

                val df = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                // Formatting then parsing trims the current time to whole minutes, so the equality
                // below can match a notification dated in the current minute.
                val agora = df.parse(df.format((Date())))

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val notify = Gcm()
                    // getString throws when the key is missing, which ends the loop and skips
                    // saving through the outer catch.
                    notify.data = jsonObject.getString("data")

                    val dataMysql = df.parse(notify.data)

                    // Somente notificações publicadas (ou na data atual)
                    if (agora.after(dataMysql) || agora == dataMysql) {
                        val locale = Locale.getDefault()
                        val language = locale.language
                        if (language.contains("pt")) {
                            notify.mensagem = jsonObject.getString("mensagem")
                            notify.conteudo = jsonObject.getString("conteudo")
                        } else {
                            notify.mensagem = jsonObject.getString("mensagemEn")
                            notify.conteudo = jsonObject.getString("conteudoEn")
                        }
                        notifys.add(notify)
                    }
                }

                // Ordena da mais recente para a mais antiga
                notifys.sortWith(Comparator { emp1, emp2 ->
                    val result: Date?

                    try {
                        // An entry whose date does not parse compares as equal to the other entry
                        // instead of throwing.
                        result = df.parse(emp1.data)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        return@Comparator 0
                    }

                    var temp: Date? = null
                    try {
                        temp = df.parse(emp2.data)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // Comparing emp2 against emp1 reverses natural date order, giving descending
                    // order. For example, 10:05 against 09:00 sorts the 10:05 entry first.
                    temp?.compareTo(result) ?: 0
                })

                //Antes de armazenar no SQLite, buscamos o registro atual
                val strArray = fragmentRef.get()!!.datasource!!.buscarJson("Push")
                // Serialized with the fragment's mapper, so the cached form is exactly what
                // atualizarFragment reads back at index 1.
                val stringJson = fragmentRef.get()!!.objectMapper.writeValueAsString(notifys)
                // The first field of the existing record is reused, so manipularJson writes over
                // the same "Push" entry instead of adding a new one; "" when none is stored yet.
                val jsonSalvar = arrayOf<String>(if (strArray.isEmpty()) "" else strArray[0], stringJson, "Push")

                //Atualizamos a lista na tela e no sqlite:
                fragmentRef.get()!!.datasource!!.manipularJson(jsonSalvar)
                // A fresh copy is assigned before notifying, so the adapter reads the new list.
                fragmentRef.get()!!.listaTabela = ArrayList(notifys)
                fragmentRef.get()!!.adapter!!.notifyDataSetChanged()
            } catch (ignored: Exception) {
            }

            //Atualiza as shared pref
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
            val editor = prefs.edit()
            // The preferences are written even when parsing failed, with numPushsSqlite holding
            // however many items had been collected.
            editor.putString("contadorPushsNovos", "0").apply()
            editor.putString("numPushsSqlite", "" + notifys.size).apply()

            //Atualizando o menu para refletir o contador de pushs:
            val aP = fragmento.aP!!
            // Refreshes the activity's menu adapter only when it exists, so the drawer shows the
            // reset counter.
            if (aP.mAdapter != null) {
                fragmentRef.get()!!.aP!!.mAdapter!!.notifyDataSetChanged()
            }

            //Zerando o contador de pushs na Singleton:
            MeuSingleton.getInstance().contadorPushMsgs = 0
        }
    }
}
