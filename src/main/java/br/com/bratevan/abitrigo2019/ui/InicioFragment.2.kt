package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.CustomInicio
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

class InicioFragment : Fragment(), DelegateAtividadePrincipal, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    var rootView : View? = null
    lateinit var mcontext : Context
    private var aP : AtividadePrincipal? = null

    private var datasource : DBAdapter? = null

    var listaPosts  = ArrayList<Timeline>()
    var arrayListDestaques: ArrayList<Destaques>? = null
    private var arrayListTelaInicial: ArrayList<CustomInicio>?= null
    private val objectMapper = ObjectMapper()

    fun atualizaLayoutNotificacao(){
        val preferences = PreferenceManager.getDefaultSharedPreferences(mcontext)
        val contadorPushsNovos = preferences.getString("contadorPushsNovos", "0")
        // The counter is stored as a string, and only the exact value "0" hides the badge; any
        // other stored text, including an empty string, is shown as the count.
        if (contadorPushsNovos != "0"){
            rootView!!.findViewById<ConstraintLayout>(R.id.layoutCnotif).visibility = View.VISIBLE
            val tvContagem = rootView!!.findViewById<TextView>(R.id.tvContagem)
            tvContagem.text = contadorPushsNovos
            rootView!!.findViewById<ImageButton>(R.id.btNotificacao).setOnClickListener{
                val bundle = Bundle()
                bundle.putBoolean("MenuIconeAtivo", false)
                // This flag is set before navigating, so the flag is already set when GCMFragment
                // is created.
                MeuSingleton.instance.veioDaTelaInicialOuMenu = true
                ClasseApoio(mcontext).irFragment(GCMFragment(),bundle)
                aP!!.atualizaMenuEmGCMFragment()
            }
        }
        else rootView!!.findViewById<ConstraintLayout>(R.id.layoutCnotif).visibility = View.INVISIBLE
    }

    private fun atualizarFragment(){
        val informacoes = datasource!!.buscarJson("TelaInicial")
        if (informacoes.isNotEmpty())
            // The stored record is read from index 1 as the JSON list of home screen items.
            arrayListTelaInicial = objectMapper.readValue(informacoes[1], object : TypeReference<ArrayList<CustomInicio>>() {}) as ArrayList<CustomInicio>
        // When nothing is stored for "TelaInicial", the list from the previous call is kept, and
        // it stays null on the first run, so nothing is drawn.
        if (arrayListTelaInicial!=null){
            if (arrayListTelaInicial!!.isNotEmpty()){
                // Once there is content, the placeholder for the first request is removed for
                // good.
                rootView!!.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE
                // The list is rebuilt on every refresh, so highlights from an earlier call are not
                // duplicated.
                arrayListDestaques = ArrayList()
                for (i in arrayListTelaInicial!!){
                    if (i.tipo == "destaques"){
                        val destaques = Destaques()
                        destaques.imagem = i.imagem
                        destaques.label = i.label
                        destaques.nomeFragmentAd = i.nomeFragmentAd
                        destaques.keyinicial = i.keyInicial
                        destaques.valueinicial = i.valueInicial
                        destaques.urlVideo = i.urlVideo

                        arrayListDestaques!!.add(destaques)
                    }
                }
                // append a copy of the first highlight at the end and a copy of the last one at the start
                arrayListDestaques!!.add(arrayListDestaques!!.first())
                arrayListDestaques!!.add(0, arrayListDestaques!![arrayListDestaques!!.size -1 ])
                val timeline = datasource!!.buscarJson("Timeline")
                if (timeline.isNotEmpty())
                    // The cast holds because Jackson builds an ArrayList for a List target by
                    // default.
                    listaPosts = objectMapper.readValue(timeline[1], object : TypeReference<List<Timeline>>() {}) as ArrayList<Timeline>

                // The screen is only drawn when at least one home item exists.
                setarTelaInicial()
            }
        }
    }

    /**
     * Every field defaults to an empty string, so a highlight missing a value still has a non-null
     * value.
     */
    class  Destaques{
        var imagem: String = ""
        var label: String = ""
        var nomeFragmentAd: String = ""
        var keyinicial: String = ""
        var valueinicial : String = ""
        var urlVideo: String = ""
    }
}
