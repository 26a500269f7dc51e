package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

import org.json.JSONArray

class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {
    lateinit var rootView: View
    var programa: Programa? = null
    var mcontext: Context? = null
    var listaBtStars: ArrayList<ImageButton>? = null

    private var linearLayoutVertical: LinearLayout? = null
    private var viewAvaliacao: ConstraintLayout? = null
    /**
     * Requires mcontext, linearLayoutVertical, rootView and programa with a non-null id to be set
     * before it runs.
     */
    private fun setViewAvaliacao() {
        viewAvaliacao = View.inflate(mcontext!!, R.layout.programadetalhes_avaliacao, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewAvaliacao)
        listaBtStars = ArrayList()
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar1))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar2))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar3))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar4))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar5))


        (viewAvaliacao!!.findViewById<View>(R.id.btStar1) as ImageButton)
            .tag = 1
        (viewAvaliacao!!.findViewById<View>(R.id.btStar2) as ImageButton)
            .tag = 2
        (viewAvaliacao!!.findViewById<View>(R.id.btStar3) as ImageButton)
            .tag = 3
        (viewAvaliacao!!.findViewById<View>(R.id.btStar4) as ImageButton)
            .tag = 4
        (viewAvaliacao!!.findViewById<View>(R.id.btStar5) as ImageButton)
            .tag = 5
        val dbAdapter = DBAdapter(mcontext!!)
        val listAtv =
            dbAdapter.buscarAtividadeAvaliada(programa!!.id!!)
        // A non-null result means this activity already has a stored rating, so the rating is
        // loaded from the server when online instead of enabling the stars.
        if (listAtv != null) {
            if (!ConexaoInternet(mcontext!!).isOnline()) {
                ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(
                    rootView.findViewById(
                        R.id.layoutmaster
                    )
                )
            } else {
                TarefaBdAvaliacao(this, programa!!, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            // Without a stored rating, each star only shows the offline notice when there is no
            // connection; nothing else happens on tap here.
            for (imageButton in listaBtStars!!) {
                imageButton.setOnClickListener {
                    if (!ConexaoInternet(mcontext!!).isOnline()) {
                        ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(rootView.findViewById(R.id.layoutmaster))
                    }
                }
            }


        }

    }

    /**
     * Holds the fields of a like request: user, activity, whether it is in the subscriptions list,
     * and the action name.
     */
    class AdicionaisCurtir {
        var idusuario: String? = null
        var idatividade: String? = null
        var estaNaListaDasSubs: Boolean = false
        var condicao: String? = null
    }

    class TarefaBdAtualizarCurtidasProg(
        fragment: ProgramaDetalhesFragment,
        context: Context,
        layoutCurtida: ConstraintLayout
    ) :
        AsyncTask<Void?, Void?, String>() {
        /**
         * Weak references keep this task from holding the fragment, context and layout alive after
         * they are destroyed.
         */
        private val contextRef: WeakReference<Context>
        private val layoutcurtidaRef: WeakReference<ConstraintLayout>
        private val fragmentRef: WeakReference<ProgramaDetalhesFragment>
        private lateinit var tvCurtida: TextView
        private var buttonCoracao: ImageButton? = null

        /**
         * The heart layout is searched once here; the last TextView and last ImageButton among its
         * descendants become the targets for the count.
         */
        init {
            contextRef = WeakReference(context)
            layoutcurtidaRef = WeakReference(layoutCurtida)
            fragmentRef = WeakReference(fragment)
            val listViewChild =
                ClasseApoio(contextRef.get()!!).getAllChildren(layoutcurtidaRef.get()!!)
            for (v in listViewChild) {
                if (v is TextView) {
                    tvCurtida = v
                }
                if (v is ImageButton) {
                    buttonCoracao = v
                }
            }
        }

        /**
         * Runs off the main thread; the map order is kept by LinkedHashMap, and "condicao" =
         * "buscar" requests the current counts.
         */
        override fun doInBackground(vararg params: Void?): String {
            val mapConex = LinkedHashMap<String, String>()
            mapConex["tabelaprograma"] = "abitrigo2019_programa"
            mapConex["tabelarelvisprog"] = "abitrigo2019_rel_vis_prog"
            mapConex["tabelavisitantes"] = "abitrigo2019_visitantes"
            mapConex["condicao"] = "buscar"
            return ConexaoServidor.executaHttpPostParametros(
                "http://www.servidor-eventos.example/app/config/curtirPrograma.php?",
                mapConex,
                contextRef.get()!!
            )
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val context: Context? = contextRef.get()
            // A null or empty reply, or a collected context, skips the whole update and leaves the
            // stored data unchanged.
            if (context != null && result != null && result.isNotEmpty()) {
                try {
                    val dbAdapter = DBAdapter(context)
                    val listProg =
                        arrayOf(dbAdapter.buscarJson("Programacao"))
                    val newArrayJson = JSONArray()
                    val arrayOnline = JSONArray(result)
                    for (i in 0 until arrayOnline.length()) {
                        val obj = arrayOnline.getJSONObject(i)
                        // Only the record whose id matches the shown programa updates the
                        // fragment's model and the like counter.
                        if (fragmentRef.get()!!.programa!!.id == obj.getString("id")) {
                            fragmentRef.get()!!.programa!!.id = obj.getString("id")
                            fragmentRef.get()!!.programa!!.curtidas = obj.getString("curtidas")
                            var newCurtidas: String =
                                obj.getString("curtidas")
                            // Counts longer than three digits go through arredondarNumero4Digitos
                            // before display; shorter ones are shown as received.
                            if (newCurtidas.length > 3) {
                                newCurtidas = ClasseApoio(
                                    context
                                ).arredondarNumero4Digitos(newCurtidas)
                                tvCurtida.text = (newCurtidas)
                            } else {
                                tvCurtida.text = (newCurtidas)
                            }
                        }
                    }
                    // Rewrites the stored "Programacao" snapshot so each record takes the server's
                    // curtidas; listProg[0][0] is kept as the row key and [1] holds the JSON text.
                    // Offline records with no id in arrayOnline are left out of newArrayJson, so
                    // they drop from the saved array.
                    val arrayOffline = JSONArray(listProg[0][1])
                    // Nested scan costs online × offline comparisons; a record listed twice online
                    // is appended twice.
                    for (i in 0 until arrayOnline.length()) {
                        val objOnline = arrayOnline.getJSONObject(i)
                        for (j in 0 until arrayOffline.length()) {
                            val objOffLine = arrayOffline.getJSONObject(j)
                            if (objOffLine.getString("id") == objOnline.getString("id")) {
                                objOffLine.put(
                                    "curtidas",
                                    objOnline.getString("curtidas")
                                )
                                newArrayJson.put(objOffLine)
                            }
                        }
                    }
                    val newArrayStringJson = newArrayJson.toString()
                    val values = arrayOf(
                        listProg[0][0],
                        newArrayStringJson,
                        "Programacao"
                    )
                    dbAdapter.manipularJson(values)
                    val listProgAtualizado =
                        dbAdapter.buscarJson("Programacao")
                    val mapper =
                        ObjectMapper().configure(
                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false
                        )

                    // The singleton list is refreshed only when the reread row has content, so the
                    // in-memory list and the database stay in step after the write.
                    if (listProgAtualizado.isNotEmpty()) {
                        MeuSingleton.getInstance().listProgramacaoTotal = mapper.readValue(
                            listProgAtualizado[1],
                            object : TypeReference<ArrayList<Programa>>() {}
                        )
                    }
                } catch (e: Exception) {
                }
            }

        }
    }

}
