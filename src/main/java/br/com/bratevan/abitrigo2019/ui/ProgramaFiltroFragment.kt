/*
 * Builds a filter screen that lists each distinct activity type, with its colour swatch, and each
 * room found in the shared programme list, and lets the user toggle any of them. onCreateView
 * reads the preselected activities and rooms from the arguments, derives and sorts both lists, and
 * inflates one toggle row per entry. onClick keeps the working selection lists in step with each
 * button. The "aplicar" menu item sends the working selections to the fragment tagged
 * "ProgramacaoFragment". clicouBotaoVoltar sends back the selections that came in as arguments, so
 * edits are dropped.
 */
package br.com.bratevan.abitrigo2019.ui

import androidx.fragment.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.DelegateFiltroAplicado
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import java.text.Collator
import java.text.Normalizer
import java.util.Collections

class ProgramaFiltroFragment : Fragment(), View.OnClickListener {
    private var mcontext: Context? = null
    /**
     * Activity types, kept index-aligned with listCores so row i gets the colour at listCores[i].
     */
    private var listAtividades: ArrayList<String>? = null
    private var listCores: ArrayList<String>? = null
    private var listSalas: ArrayList<String>? = null
    private var rootview: View? = null
    private var listAtividadesSelec: ArrayList<String>? = null
    private var listSalasSelec: ArrayList<String>? = null
    private var listAtividadesSelecI: ArrayList<String>? = null
    private var listSalasSelecI: ArrayList<String>? = null
    private var delegate: DelegateFiltroAplicado? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootview = inflater.inflate(R.layout.programa_filtro_fragment, container, false)
        mcontext = activity!!
        setHasOptionsMenu(true)

        val mainActivity = activity as AtividadePrincipal?
        val mDrawerToggle = mainActivity!!.mDrawerToggle
        // Hides the drawer icon while the filter screen is shown.
        mDrawerToggle!!.setDrawerIndicatorEnabled(false)
        mainActivity.setTitle(mcontext!!.resources.getString(R.string.Filtrar))

        listAtividadesSelecI = arguments!!.getStringArrayList("atividade")
        listSalasSelecI = arguments!!.getStringArrayList("sala")
        listAtividadesSelec = ArrayList()
        listSalasSelec = ArrayList()

        var listProgram: ArrayList<Programa>? = MeuSingleton.instance.listProgramacaoTotal
        // A null or empty programme list becomes empty, so no activity rows are built and the
        // rooms section is hidden.
        if (listProgram == null || listProgram.size <= 0) {
            listProgram = ArrayList()
        }

        if (listProgram.size > 0) {
            listAtividades = ArrayList()
            listCores = ArrayList()
            val listPrograma = ArrayList<Programa>()
            for (programa in listProgram) {
                // Only programmes marked filtro "S" contribute activity types, and the first
                // programme seen for a type supplies its colour.
                if (!listAtividades!!.contains(programa.tipoatividade) && programa.filtro == "S"  ) {
                    listAtividades!!.add(programa.tipoatividade!!)
                    listPrograma.add(programa)
                }
            }

            // Sorted with the same accent-stripped, case-insensitive key used at the next call, so
            // listCores ends up in the same order as listAtividades.
            listPrograma.sortWith(Comparator { p1, p2 ->
                Normalizer.normalize(p1.tipoatividade!!, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")
                        .compareTo(Normalizer.normalize(p2.tipoatividade!!, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), ""), ignoreCase = true)
            })
            colocarListAtividadesEmOrdemAlfabetica(listAtividades!!)

            for (programa in listPrograma) {
                listCores!!.add(programa.cor!!)
            }
        }

        setarViewAtividades()

        listSalas = ArrayList()
        for (programa in listProgram) {
            // Empty room names are skipped.
            if (!listSalas!!.contains(programa.sala) && programa.sala!!.length > 0 ) {
                listSalas!!.add(programa.sala!!)
            }
        }
        colocarListAtividadesEmOrdemAlfabetica(listSalas!!)
        // The whole rooms section is hidden when no room was found.
        rootview!!.findViewById<LinearLayout>(R.id.layoutfiltrosalas).setVisibility(if (listSalas!!.size > 0) View.VISIBLE else View.GONE)

        if (listSalas!!.size > 0) {
            setarViewSalas()
        }
        return rootview
    }

    /**
     * Sorts twice: first with a primary-strength Collator, then by the accent-stripped,
     * case-insensitive text. The second sort is stable, so entries with the same key keep their
     * Collator order. For example, "Ética" is compared as "Etica" and lands between "Debate" and
     * "Palestra".
     */
    private fun colocarListAtividadesEmOrdemAlfabetica(lista: ArrayList<String>) {
        val comparator = Collator.getInstance()
        comparator.strength = Collator.PRIMARY
        Collections.sort(lista, comparator)
        lista.sortWith(Comparator { p1, p2 ->
            Normalizer.normalize(p1, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), "")
                    .compareTo(Normalizer.normalize(p2, Normalizer.Form.NFD).replace("[^\\p{ASCII}]".toRegex(), ""), ignoreCase = true)
        })
    }

    private fun setarViewAtividades() {
        for (i in listAtividades.orEmpty().indices) {
            val view = View.inflate(mcontext, R.layout.filtro_linha_atividade_programa, null) as ConstraintLayout

            rootview!!.findViewById<LinearLayout>(R.id.layoutfiltroativ).addView(view)
            var str = ""
            // Colour codes may be stored without "#", so "FF0000" becomes "#FF0000". An empty code
            // falls back to the grey resource.
            if (listCores!![i].length > 0) {

                str = if (!listCores!![i].contains("#")) {
                    "#" + listCores!![i]
                } else {
                    listCores!![i]
                }
            }
            val cor = if (str.length == 0) {
                VerificaColor().getColor(mcontext!!, R.color.cinzaWarm_grey)
            } else {
                Color.parseColor(str)
            }
            view.findViewById<View>(R.id.viewcor).setBackgroundColor(cor)

            view.findViewById<TextView>(R.id.tvAtivFiltro).text = listAtividades!![i].toUpperCase()
            // The tag holds the row index that onClick uses to look up the activity. It must stay
            // below 100 to be told apart from room tags.
            view.findViewById<ImageButton>(R.id.cbFiltroAtiv).setTag(i)
            view.findViewById<ImageButton>(R.id.cbFiltroAtiv).setOnClickListener(this)


            // Rows preselected by the caller start selected and are copied into the working list.
            if (listAtividadesSelecI!!.contains(listAtividades!![i])) {
                view.findViewById<ImageButton>(R.id.cbFiltroAtiv).setSelected(true)
                listAtividadesSelec!!.add(listAtividades!![i])

            }
        }
    }


    private fun setarViewSalas() {

        for (i in listSalas!!.indices) {
            val view = View.inflate(mcontext, R.layout.filtro_linha_atividade_programa, null) as ConstraintLayout

            rootview!!.findViewById<LinearLayout>(R.id.layoutfiltrosalas).addView(view)

            // Room rows use one fixed colour instead of a per-item colour.
            view.findViewById<View>(R.id.viewcor).setBackgroundColor(Color.parseColor("#2a5183"))
            view.findViewById<TextView>(R.id.tvAtivFiltro).text = listSalas!![i]
            // Room tags are offset by 100 to tell them apart from activity tags
            view.findViewById<ImageButton>(R.id.cbFiltroAtiv).tag = i + 100
            view.findViewById<ImageButton>(R.id.cbFiltroAtiv).background = VerificaDrawable().getDrawable(mcontext!!, R.drawable.botao_cb_filtro_sala)
            view.findViewById<ImageButton>(R.id.cbFiltroAtiv).setOnClickListener(this)

            if (listSalasSelecI!!.contains(listSalas!![i])) {
                view.findViewById<ImageButton>(R.id.cbFiltroAtiv).isSelected = true
                listSalasSelec!!.add(listSalas!![i])
            }
        }
    }


    override fun onClick(v: View?) {
        // The selected state is flipped before the lists are checked. A deselected button removes
        // its entry, and every other case adds it.
        v!!.isSelected = !v.isSelected
        var filtro: String
        if (v.tag as Int >= 100) {
            // Tag 102, for example, maps to listSalas[2].
            filtro = listSalas!![v.tag as Int - 100]
            if (listSalasSelec!!.contains(filtro) && !v.isSelected) {
                listSalasSelec!!.remove(filtro)
            } else {
                listSalasSelec!!.add(filtro)
            }

        } else {
            filtro = listAtividades!![v.tag as Int]
            if (listAtividadesSelec!!.contains(filtro) && !v.isSelected) {
                listAtividadesSelec!!.remove(filtro)
            } else {
                listAtividadesSelec!!.add(filtro)
            }

        }

    }

    /**
     * Hands back the incoming selections unchanged, so any toggling on this screen is discarded.
     * It always returns true.
     */
    fun clicouBotaoVoltar(): Boolean {
        val fra = activity!!.supportFragmentManager.findFragmentByTag("ProgramacaoFragment")
        if (fra is ProgramacaoFragment) {
            delegate = fra
            delegate!!.clicouAplicarFiltro(listAtividadesSelecI!!, listSalasSelecI!!)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides every menu item except the one at position 8.
        for (i in 0 until menu.size()) {
            if (i != 8) {
                val item = menu.getItem(i)
                item.isVisible = false
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.aplicar) {
            val fra = activity!!.supportFragmentManager.findFragmentByTag("ProgramacaoFragment")
            if (fra is ProgramacaoFragment) {
                delegate = fra
                delegate!!.clicouAplicarFiltro(listAtividadesSelec!!, listSalasSelec!!)
                // Pops the back stack down to and including the "filtroprograma" entry, which
                // closes this screen after the filter is applied.
                activity!!.supportFragmentManager.popBackStack("filtroprograma", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
