/*
 * Shows the user's saved notes as a list and opens the note editor for an existing note or a new
 * one. onCreateView reads the optional "expo" or "prg" argument and loads every note from
 * DBAdapter. It builds listaNotasTab grouped by type and sorted newest first, then hands that same
 * list to NotasAdapter. Row taps, the adapter's view callback and the add-note menu item all go
 * through irParaNotasEscreverFragment, which swaps in NotasEscreverFragment on the back stack. The
 * arguments bundle must be set before the view is created, because it is dereferenced with !!.
 */
package br.com.bratevan.abitrigo2019.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Nota
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.NotasAdapter

import com.google.firebase.analytics.FirebaseAnalytics

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Notas_fragment : Fragment(), AdapterView.OnItemClickListener {
    private var programa: Programa? = null
    private var expositor: Expositor? = null
    /**
     * Built from whichever argument is present as id and name joined by a dash, e.g. id 7 with
     * empresa "Loja" gives "7-Loja". It is left as an empty string when neither argument is given.
     */
    private var nomeExpAtiv: String? = null
    /**
     * Holds the notes in on-screen order. onItemClick indexes it by list position, so it must stay
     * the same list the adapter was given.
     */
    private var listaNotasTab : ArrayList<Nota>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.tabela_fragment, container, false)

        //noinspection ConstantConditions
        val mActivity = activity!!
        //noinspection ConstantConditions
        (mActivity as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = false
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)

        val mContext = mActivity
        val vFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext)
        vFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal,
                mActivity.resources.getString(R.string.Minhasanotações),
                "atividadeprincipal")


        // An exhibitor argument takes precedence, and the program argument is read only when
        // "expo" is absent.
        if (arguments!!.getParcelable<Parcelable>("expo") !=null){
            expositor = arguments!!.getParcelable("expo")
            nomeExpAtiv = if (expositor!=null) "${expositor!!.id}-${expositor!!.empresa}" else null
        } else {
            if (arguments!!.getParcelable<Parcelable>("prg") != null) {
                programa = arguments!!.getParcelable("prg")
                nomeExpAtiv = if (programa!=null) "${programa!!.id}-${programa!!.titulo}" else null
            }
        }
        nomeExpAtiv = if (nomeExpAtiv != null) nomeExpAtiv else ""

        listaNotasTab = ArrayList()

        val bancoDados = DBAdapter(mContext)
        val listNotas = bancoDados.buscarTodasNotas()  // pega todas as notas
        val listATemp = ArrayList<Nota>()
        if (listNotas.size>0) {
            // Fixa a ListView mudando a margem
            val listView = v.findViewById<ListView>(R.id.listViewTabela)
            val lp = listView.layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(0, 2, 0, 0)

            // coloca as notas da agenda em ordem da data da nota
            for (nota in listNotas) {
                if (nota.tipo=="Programação")
                    listATemp.add(nota)
            }
            ordenarListaNotasTabela( listATemp )
            listaNotasTab!!.addAll(listATemp)
            // The temporary list is reused for the next group, so it must be emptied or the
            // previous group would be appended again.
            listATemp.clear()
            for (nota in listNotas) {
                if (nota.tipo=="Expositores")
                    listATemp.add(nota)
            }
            ordenarListaNotasTabela( listATemp )
            listaNotasTab!!.addAll(listATemp)
            listATemp.clear()
            for (nota in listNotas) {
                if (nota.tipo=="Outras anotações")
                    listATemp.add(nota)
            }
            ordenarListaNotasTabela( listATemp )
            listaNotasTab!!.addAll(listATemp)
        }

        //Criando o Adapter para a ListView
        val listaProgramaAdaptador = NotasAdapter(mContext, listaNotasTab!!)
        // Setando o Adaptador na ListView
        val listViewAdapter = v.findViewById<ListView>(R.id.listViewTabela)
        listViewAdapter.adapter = listaProgramaAdaptador
        listaProgramaAdaptador.setListener(object : NotasAdapter.NotasAdapterDelegate{
            override fun onListaNotasEmpty() {
            }
            override fun onVerNotaClick(nota: Nota) {
                irParaNotasEscreverFragment(nota)
            }
        })

        //noinspection ConstantConditions
        val listViewClique = v.findViewById<ListView>(R.id.listViewTabela)
        listViewClique.onItemClickListener = this

        val listView = v.findViewById<ListView>(R.id.listViewTabela)
        listView.dividerHeight = 0


        //noinspection ConstantConditions
        (mActivity as AtividadePrincipal).title = mActivity.resources.getString(R.string.Minhasanotações)

        //Seta a cor de funcão
        v.setBackgroundColor(VerificaColor().getColor(mContext,R.color.branco))

        return v
    }
    /**
     * Sorts in place with the newest note first. The comparator parses each note's "data hora"
     * with the pattern dd/MM/yyyy HH:mm:ss and compares the second note's date against the
     * first's. A note one day later than another therefore gets a positive result and sorts ahead
     * of it. When the second note fails to parse, the pair counts as equal.
     */
    private fun ordenarListaNotasTabela(lAtual : ArrayList<Nota>) {
        // coloca do último para o primeiro
        lAtual.sortWith { o1, o2 ->
            @SuppressLint("SimpleDateFormat") val fmt = SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            var dta : Date? = null
            var dts : Date? = null
            try {
                dts = fmt.parse("${o1.data} ${o1.hora}")
                dta = fmt.parse("${o2.data} ${o2.hora}")
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            dta?.compareTo(dts!!) ?: 0
        }
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        for (i in 0 until menu.size()) {
            // Every menu item except the one at index 2 is hidden, so which action stays visible
            // depends on the order in which the menu was built.
            if (i!=2) {
                val item = menu.getItem(i) //index stars from 0
                item.isVisible = false
            }
        }
    }
    //Para tratar o clique dos itens do menu da App bar e com overflow10
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens an empty editor, which then receives the current exhibitor or program instead of a
        // note.
        if (item.itemId == R.id.menu_adicionarNota) {
            irParaNotasEscreverFragment(null)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        var notaSelecionada : Nota = listaNotasTab!![position]
        irParaNotasEscreverFragment(notaSelecionada)
    }



    /**
     * With a note, the editor gets it under "nota". Without one, it receives the "expo" or "prg"
     * object this fragment was opened with, checked in that order, or an empty bundle. The
     * transaction is added to the back stack, so Back returns to this list.
     */
    private fun irParaNotasEscreverFragment(notaSelecionada:Nota?) {
        val bundle = Bundle()
        if (notaSelecionada!=null) {
            bundle.putParcelable("nota", notaSelecionada)
        } else {
            if (arguments!!.getParcelable<Parcelable>("expo") !=null){
                bundle.putParcelable("expo", expositor)
            } else {
                if (arguments!!.getParcelable<Parcelable>("prg") !=null){
                    bundle.putParcelable("prg", programa)
                }
            }
        }
        val it : Fragment = NotasEscreverFragment()
        it.arguments = bundle
        //noinspection ConstantConditions
        val fragmentManager = activity!!.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_container, it, "notas_escrever")
        fragmentTransaction.addToBackStack("notas_escrever")
        fragmentTransaction.commit()
    }

}
