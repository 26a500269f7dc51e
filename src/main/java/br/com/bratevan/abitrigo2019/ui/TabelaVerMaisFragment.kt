/*
 * Shows either the user's favourite programme entries or a list of exhibitors in one ListView, and
 * opens a detail fragment when a row is tapped. onCreateView loads the stored programme JSON
 * through DBAdapter and parses it with Jackson. It then uses the fragment arguments to choose
 * which list to show. When "programasfavoritos" is present, the programme list is rebuilt from the
 * database's favourite flags. Otherwise the exhibitors passed in "expositoresfavoritos" are shown
 * as given. The host activity's drawer indicator is turned off and its title comes from
 * MeuSingleton, while clicouBotaoVoltar tells the activity whether a back press should go ahead.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.ExpositorAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics

class TabelaVerMaisFragment : Fragment() {

    private var mcontext: Context? = null
    private var programacao = ArrayList<Programa>()
    /**
     * Set only when the "programasfavoritos" argument exists; when non-null it wins over
     * listaExpositoresTab in choosing the adapter.
     */
    private var listaProgramasTab: ArrayList<Programa>? = null
    private var listaExpositoresTab: ArrayList<Expositor>? = null
    private var mPopupWindowPales: PopupWindow? = null
    private var rootView: View? = null
    private var aP: AtividadePrincipal? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.tabela_fragment, container, false)
        setHasOptionsMenu(true)

        // The host must be an AtividadePrincipal whose drawer toggle already exists; another host
        // type throws ClassCastException, and a null toggle throws at the !! dereference.
        aP = activity as AtividadePrincipal?
        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = false
        aP!!.setTitle(MeuSingleton.getInstance().tituloBarra ?: "")

        mcontext = activity
        FirebaseAnalytics.getInstance(mcontext!!).setCurrentScreen(
            activity as AtividadePrincipal, MeuSingleton.getInstance().tituloBarra,
            "atividadeprincipal"
        )

        val jsonString2 : String
        val mapper = ObjectMapper()
        // Unknown JSON fields are skipped, so extra fields in the stored text don't make readValue
        // throw.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        val dba = DBAdapter(mcontext!!)
        var array: Array<String>
        // The JSON text is read from index 1, so a non-empty result needs at least two elements.
        // On an empty result programacao stays empty, and the favourites list shown below is empty
        // too.
        array = dba.buscarJson("Programacao")

        if (array.isNotEmpty()) {
            jsonString2 = array[1]
            programacao = mapper.readValue<ArrayList<Programa>>(
                jsonString2,
                object : TypeReference<List<Programa>>() {})
        }

        // Only the argument's presence is checked; its contents are not used, and favourites are
        // found by asking dba.atividadeEhFavorita about each parsed programme.
        if (arguments!!.getParcelableArrayList<Programa>("programasfavoritos") != null) {
            listaProgramasTab = ArrayList()

            val listaIds = ArrayList<String>()

            for (prg in programacao) {

                if (dba.atividadeEhFavorita(prg.id!!)) {
                    // listaIds drops repeated ids, so if two qualifying programmes both have id
                    // "7", only the first one is listed.
                    if (!listaIds.contains(prg.id!!)) {
                        // keeps only entries without a subtitle or whose subtitle repeats the title
                        if (prg.subtitulo!!.isEmpty() || prg.subtitulo == prg.titulo!!) {
                            listaIds.add(prg.id!!)
                            listaProgramasTab!!.add(prg)
                        }
                    }
                }
            }
        }

        if (arguments!!.getParcelableArrayList<Expositor>("expositoresfavoritos") != null) {
            // Exhibitors are used exactly as passed in, with no favourite check or filtering.
            listaExpositoresTab = arguments!!.getParcelableArrayList("expositoresfavoritos")
        }


        // Removes the row dividers; dividerHeight 0 together with a null divider leaves no gap
        // between rows.
        rootView!!.findViewById<ListView>(R.id.listViewTabela).divider = null
        rootView!!.findViewById<ListView>(R.id.listViewTabela).dividerHeight = 0
        rootView!!.findViewById<ListView>(R.id.listViewTabela).setBackgroundColor(
            VerificaColor().getColor(mcontext!!, R.color.branco))

        // If neither argument is present, no adapter is set and the list stays blank.
        if (listaProgramasTab != null) {

            val adapter = ProgramaAdapter(
                activity as Activity, mcontext!!,
                listaProgramasTab!!, false, true, false, true
            )
            rootView!!.findViewById<ListView>(R.id.listViewTabela).adapter = adapter

            rootView!!.findViewById<ListView>(R.id.listViewTabela).onItemClickListener =
                object : AdapterView.OnItemClickListener {

                    override fun onItemClick(
                        parent: AdapterView<*>, view: View,
                        position: Int, id: Long
                    ) {
                        val bundle = Bundle()
                        // The position indexes the same list the adapter was built from, so the
                        // tapped row and the passed programme match.
                        bundle.putParcelable("prg", listaProgramasTab!![position])
                        val fragment = ProgramaDetalhesFragment()
                        fragment.arguments = bundle
                        val fragmentManager =
                            activity!!
                                .supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        // Replacing the container and adding to the back stack lets the back
                        // button return to this table.
                        fragmentTransaction.replace(R.id.frame_container, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                }

        } else if (listaExpositoresTab != null) {

            val adapter = ExpositorAdapter(mcontext!!, listaExpositoresTab!!, null)
            rootView!!.findViewById<ListView>(R.id.listViewTabela).adapter = adapter

            rootView!!.findViewById<ListView>(R.id.listViewTabela).onItemClickListener =
                object : AdapterView.OnItemClickListener {

                    override fun onItemClick(
                        parent: AdapterView<*>, view: View,
                        position: Int, id: Long
                    ) {
                        val bundle = Bundle()
                        // Passes the tapped exhibitor under "expo", the key
                        // ExpositoresDetalhesFragment receives in its arguments.
                        bundle.putParcelable("expo", listaExpositoresTab!![position])
                        val fragment = ExpositoresDetalhesFragment()
                        fragment.arguments = bundle
                        val fragmentManager =
                            activity!!
                                .supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.frame_container, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                }

        }

        return rootView
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removes every menu item while this fragment shows; setHasOptionsMenu(true) in
        // onCreateView is what makes this callback run.
        menu.clear()
    }

    /**
     * Returns false after dismissing a visible popup and clearing the singleton's selected
     * position, meaning the press was used up. It returns true in every other case so the caller
     * carries on with normal back handling.
     */
    fun clicouBotaoVoltar(): Boolean {

        if (mPopupWindowPales != null) {
            if (mPopupWindowPales!!.isShowing) {
                mPopupWindowPales!!.dismiss()
                MeuSingleton.getInstance().posicaoItemSelecionado = null
                mPopupWindowPales = null
                return false
            }
        }

        return true
    }

}
