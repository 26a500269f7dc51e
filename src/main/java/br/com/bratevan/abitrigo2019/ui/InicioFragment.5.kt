package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.CustomInicio
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.android.synthetic.main.inicio_viewacontecendoagora_item.view.*

import org.json.JSONArray
import org.json.JSONObject

class InicioFragment : Fragment(), DelegateAtividadePrincipal,
    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener
{
    private var viewListaTimeline: View? = null
    lateinit var mcontext: Context
    private var adapterTimeline: TimelineAdapter? = null
    var rootView: View? = null
    private var listaPosts  = ArrayList<Timeline>()
    private var arrayListTelaInicial: ArrayList<CustomInicio>? = null
    private var numPostsMostrados = 0
    private var tarefaReqInicial: TarefaBDRequisicaoInicial? = null
    private var tarefaUsuarios: TarefaBDUsuarios? = null


    private var listaAA: ArrayList<Programa>? = null

    inner class PagerAcontecendoAgoraAdapter: PagerAdapter() {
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

            val displayMetrics = mcontext.resources.displayMetrics
            val dpWidth = displayMetrics.widthPixels
            var dpWidthReal = ClasseApoio(mcontext).pixelToDip(dpWidth)
            //LARGURA DO ITEM: METADE DA TELA DESCONTANDO AS MARGENS
            val tamanhoAVisualizar = (dpWidthReal - 14f - 14f - 23 - 7) / 2

            var cl: ConstraintLayout = item.layoutcontent
            val layoutParams = cl.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.width = ClasseApoio(mcontext).dipToPixels(tamanhoAVisualizar).toInt()
            cl = item.layoutcontent
            cl.layoutParams = layoutParams


            container.addView(item)

            if(prog?.tipoatividade!!.length > 0) {
                if (prog.sala!!.length > 0) {
                    item.setOnClickListener(ProgramaClickListener(this, prog))
                }
            }

            //REMOVE A COR DA ATIVIDADE CASO O NOME NÃO TENHA SIDO DEFINIDO
            item.tvAtivAA.visibility =
                if (item.tvAtivAA.text.length == 0) View.INVISIBLE else View.VISIBLE

            //COLOCA A COR DE FUNDO NO NOME DA ATIVIDADE
            var cor = ""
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


            item.viewTreeObserver.addOnGlobalLayoutListener(
                ProgramaLayoutListener(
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

        override fun getPageWidth(position: Int): Float {
             return 0.48f;
        }
    }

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


            return ConexaoServidor.executaHttpPostParametros(
                "http://www.servidor-app.example/app/config/telainicial2019v2.php",
                parametros, fragmentW.get()!!.mcontext)
        }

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
                        val locale = Locale.getDefault().language
                        if (!locale.contains("pt")) {
                            timeIO.label = joIO.getString("labelEn")
                        }

                        if (timeIO.tipo == "destaques" && timeIO.ordem!!.length > 0) { //SE NÃO POSSUI ORDEM, IGNORA
                            tmarr.add(timeIO)
                        } else if (timeIO.tipo != "destaques") {
                            tmarr.add(timeIO)
                        }
                    }
                    fragmentW.get()!!.arrayListTelaInicial = ArrayList<CustomInicio>()
                    for (timeIO: CustomInicio in tmarr) {
                        if (timeIO.tipo == "destaques") {
                            fragmentW.get()!!.arrayListTelaInicial!!.add(timeIO) //ADICIONA OS DESTAQUES
                        }
                    }
                    fragmentW.get()!!.arrayListTelaInicial!!.sortWith(CustomInicioComparator)
                    for (timeIO: CustomInicio in tmarr) {
                        if (timeIO.tipo != "destaques") {
                            fragmentW.get()!!.arrayListTelaInicial!!.add(timeIO) //ADICIONA OS DEMAIS ITENS
                        }
                    }

                    val dbAdapter = DBAdapter(mcontext)
                    var jsonarr = dbAdapter.buscarJson("TelaInicial")
                    val jsonPronto = objectMapper.writeValueAsString(fragmentW.get()!!.arrayListTelaInicial)
                    var jsonarr0 = ""
                    if (!jsonarr.isEmpty()) {
                        jsonarr0 = jsonarr[0]
                    }
                    jsonarr = arrayOf(jsonarr0, jsonPronto, "TelaInicial")
                    dbAdapter.manipularJson(jsonarr)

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

                    if (fragmentW.get()!!.viewListaTimeline != null) {
                        this.fragmentW.get()!!.listaPosts = listaPosts
                        this.fragmentW.get()!!.adapterTimeline!!.notifyDataSetChanged()
                        fragmentW.get()!!.getRecyclerItemTouchHelper()
                    }
                    fragmentW.get()!!.numPostsMostrados = listaPosts.size

                } catch (e: Exception) {
                }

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
            fragmentW.get()!!.tarefaReqInicial = null
            fragmentW.get()!!.tarefaUsuarios =
                TarefaBDUsuarios(fragmentW.get()!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) as TarefaBDUsuarios
        }
    }

}
