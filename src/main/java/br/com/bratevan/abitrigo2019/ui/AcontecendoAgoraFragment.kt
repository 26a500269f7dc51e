package br.com.bratevan.abitrigo2019.ui

import android.content.Context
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
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar
import java.util.TimeZone

class AcontecendoAgoraFragment : Fragment(), DelegateAtividadePrincipal {

    private var mcontext: Context? = null
    private var listaAtividadesAgora: ArrayList<Programa>? = null
    private var viewbanner: RelativeLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.acontecendo_agora_fragment, container, false)
        mcontext = activity!!
        var sematividore = true

        setHasOptionsMenu(true)

        val activity = activity as AtividadePrincipal?
        activity!!.mDrawerToggle!!.isDrawerIndicatorEnabled = true
        activity.title = mcontext!!.getString(R.string.Acontecendoagora)

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext!!)
        mFirebaseAnalytics.setCurrentScreen(activity, mcontext!!.getString(R.string.Acontecendoagora), "atividadeprincipal")

        viewbanner = rootView.findViewById(R.id.viewbanner) as RelativeLayout
        val classeViewBanner = ControladorViewBanner(viewbanner!!, mcontext!!, activity.supportFragmentManager)

        val mapper = ObjectMapper()
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        var bean: ArrayList<Programa> = ArrayList()
        val dbAdapter = DBAdapter(mcontext!!)

        val registros = dbAdapter.buscarJson("Programacao")
        if (registros.isNotEmpty()) {
            // The JSON text sits at index 1 of the stored record; the cast assumes Jackson builds
            // an ArrayList for a List target.
            bean = mapper.readValue<List<Programa>>(registros[1], object : TypeReference<List<Programa>>() {

            }) as ArrayList<Programa>
        }

        if (bean.size > 0) {
            listaAtividadesAgora = ArrayList()
            val listaIds = ArrayList<String>()
            // Only the day of the month is compared, so an activity on the same day number in
            // another month also passes this check.
            val date = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DATE)
            // Today's activities running now, each id only once
            for (p in bean) {
                if (p.dia!!.toInt() == date && ClasseApoio(null).dataAtualNoIntervalo(p)) {
                    // Entries whose subtitle equals their title or is empty are kept; others on
                    // the same id are skipped, and an id already listed is never added twice.
                    if (p.subtitulo!!.length > 0 && p.subtitulo == p.titulo && !listaIds.contains(p.id)) {
                        listaIds.add(p.id!!)
                        listaAtividadesAgora!!.add(p)
                    } else if (p.subtitulo!!.length == 0 && !listaIds.contains(p.id)) {
                        listaIds.add(p.id!!)
                        listaAtividadesAgora!!.add(p)
                    }
                }
            }

            val programaAdapter = ProgramaAdapter(activity, context!!, listaAtividadesAgora!!, false, false, false, false)
            val listaAcontecendo = rootView.findViewById<View>(R.id.listViewAgora) as ListView
            listaAcontecendo.adapter = programaAdapter
            // The empty-state text stays visible unless at least one activity is running now,
            // including when no schedule is stored.
            if (listaAtividadesAgora!!.size > 0) {
                sematividore = false
            }
        }

        val tvSemAtividades = rootView.findViewById<TextView>(R.id.tvSemAtividade)
        tvSemAtividades.visibility = if (sematividore) View.VISIBLE else View.GONE

        val listAgora = rootView.findViewById<View>(R.id.listViewAgora) as ListView

        // The position indexes listaAtividadesAgora, which matches the adapter's list; without a
        // stored schedule that list stays null and the list view has no rows to click.
        listAgora.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val prg = listaAtividadesAgora!![position]
            // Activities with neither a room nor a type have nothing to show in detail, so a click
            // on them does nothing.
            if (prg.sala!!.length != 0 || prg.tipoatividade!!.length != 0) {

                val bundle = Bundle()
                bundle.putParcelable("prg", prg)
                val fragment = ProgramaDetalhesFragment()
                fragment.arguments = bundle
                this@AcontecendoAgoraFragment.activity!!.supportFragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit()
            }
        }

        return rootView
    }

    override fun avisoAtualizacaoAcabou() {

        // A new banner controller is built once the update ends, so the banner reflects fresh
        // data.
        val classeViewBanner = ControladorViewBanner(viewbanner!!, mcontext!!, activity!!.supportFragmentManager)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // This screen shows no options menu items.
        menu.clear()
    }


}
