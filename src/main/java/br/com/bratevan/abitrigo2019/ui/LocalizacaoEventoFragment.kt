/*
 * Shows the event location screen with four buttons. One opens the content whose slug is "info" in
 * DetalhesTextoCssFragment through ClasseApoio. The other three send the same fixed coordinates to
 * Waze, Google Maps and Moovit through ACTION_VIEW intents. On creation it sets the drawer
 * indicator from the "MenuIconeAtivo" argument, takes the bar title from MeuSingleton, and logs
 * the screen to Firebase Analytics. It also turns on options-menu callbacks so that
 * onPrepareOptionsMenu can hide every menu item.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Conteudo
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.google.firebase.analytics.FirebaseAnalytics

class LocalizacaoEventoFragment : Fragment() {

    /**
     * Set in onCreateView and used later by the click listeners for ClasseApoio, the package
     * manager and string resources.
     */
    private lateinit var mcontext: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.localizacao_evento_fragment, container, false)

        // Throws if the fragment is not attached. The lines below also require the host to be
        // AtividadePrincipal, with a drawer toggle and non-null arguments.
        mcontext = activity!!

        val activity = activity as AtividadePrincipal?
        (activity!!.mDrawerToggle!!).setDrawerIndicatorEnabled(arguments!!.getBoolean("MenuIconeAtivo"))
        // Falls back to an empty title when the singleton has no tituloBarra.
        activity.title = MeuSingleton.getInstance().tituloBarra ?: ""

        // Without this call onPrepareOptionsMenu below is never invoked, and the activity's menu
        // items would stay visible.
        setHasOptionsMenu(true)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        firebaseAnalytics.setCurrentScreen(getActivity() as AtividadePrincipal, MeuSingleton.getInstance().tituloBarra, "atividadeprincipal")


        view.findViewById<ImageButton>(R.id.btVan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {


                // Copies listConteudo, which throws if it is null. On an empty list the tap does
                // nothing.
                val listconteudos = ArrayList<Conteudo>(MeuSingleton.getInstance().listConteudo!!)

                if (listconteudos.isNotEmpty()) {

                    for (conteudo in listconteudos) {

                        // Returning after opening the first match stops the loop, so later "info"
                        // items are ignored. If no item matches, the tap has no effect.
                        if (conteudo.slug == "info") {

                            val b = Bundle()
                            b.putString("conteudocss", conteudo.conteudo)
                            b.putString("titulobarra", conteudo.titulo)

                            ClasseApoio(mcontext).irFragment(DetalhesTextoCssFragment(), b)

                            return
                        }
                    }
                }

            }
        })


        // Opens a Waze link with navigate=yes to the same coordinates that the Google Maps and
        // Moovit buttons use.
        view.findViewById<ImageButton>(R.id.btWaze).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // link do waze

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=-22.9374693,-47.0721972&navigate=yes"))
                startActivity(intent)

            }
        })
        view.findViewById<ImageButton>(R.id.btGoogle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val gmmIntentUri = Uri.parse("google.navigation:q=-22.9374693,-47.0721972")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // Restricting the intent to the Google Maps package means no other app is offered
                // to handle the navigation URI.
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)

            }
        })

        view.findViewById<ImageButton>(R.id.btMoovit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {

                    // só abre se o Moovit estiver instalado
                    mcontext.packageManager.getPackageInfo("com.tranzmate", PackageManager.GET_ACTIVITIES)


                    // Moovit receives the coordinates as lat and lon, with the
                    // app_name_localizacao string as partner_id.
                    val str = "moovit://nearby?lat=-22.9374693&lon=-47.0721972&partner_id=" + mcontext.resources.getString(
                            R.string.app_name_localizacao)

                    val intent = Intent(Intent.ACTION_VIEW)

                    intent.data = Uri.parse(str)

                    startActivity(intent)


                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
        })

        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Walks the menu by index and hides every item, including those the host activity added,
        // so this screen shows no options.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = false
        }

    }
}
