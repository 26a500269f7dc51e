/*
 * Shows a notification's HTML content in the same layout used by DetalhesTextoCssFragment, with
 * the layout's bar hidden. The content comes from the "conteudo" argument; if it is absent, the
 * WebView is left empty. A screen view is logged only when a "tituloGCM" argument is present. The
 * host must be AtividadePrincipal; its drawer indicator is turned off and its title set from
 * MeuSingleton.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.google.firebase.analytics.FirebaseAnalytics

class GCMDetalhesFragment : Fragment() {
    private lateinit var mcontext: Context
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.detalhes_textocss_fragment,
                container, false)
        setHasOptionsMenu(true)
        mcontext = activity!!
        val atividadePrincipal: AtividadePrincipal
        atividadePrincipal = (activity as AtividadePrincipal?)!!
        // Disables the drawer indicator on the host's toggle while this screen is shown.
        atividadePrincipal.mDrawerToggle!!.isDrawerIndicatorEnabled = false
        atividadePrincipal.title = MeuSingleton.getInstance().tituloBarra!!
        // The listener consumes long presses, so no text-selection menu appears over the
        // notification text.
        rootView.findViewById<WebView>(R.id.wbConteudoDT).setOnLongClickListener(View.OnLongClickListener { true })

        val webView = rootView.findViewById<WebView>(R.id.wbConteudoDT)
        webView.isLongClickable = false

        val layoutBarra = rootView.findViewById<View>(R.id.layoutBarra) as RelativeLayout
        // GONE hides the bar and also frees its space in the layout.
        layoutBarra.visibility = View.GONE
        if (arguments!!.getString("conteudo") != null) setarConteudoNaTela(arguments!!.getString("conteudo"))
        if (arguments!!.getString("tituloGCM") != null) {
            val tracker = FirebaseAnalytics.getInstance(mcontext)
            // For example, tituloGCM "Aviso" logs the screen name "NOTIFICAÇÕES: Aviso".
            tracker.setCurrentScreen(activity!!, "NOTIFICAÇÕES: " + arguments!!.getString("tituloGCM")!!, "atividadeprincipal")
        }
        return rootView
    }

    private fun setarConteudoNaTela(conteudoCss: String?) {
        val webView2 = rootView.findViewById<WebView>(R.id.wbConteudoDT)!!
        // The stylesheet link is prepended with a null base URL, the same way as in
        // DetalhesTextoCssFragment.
        webView2.loadDataWithBaseURL(null, "<link rel=\"stylesheet\"" +
                                " href=\"http://www.appstudio.example/app/evento/estilo.css\" " +
                                "type=\"text/css\"/>" + conteudoCss!!,
                        "text/html", "utf-8", null)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Clears the host's menu items while the notification is displayed.
        menu.clear()
    }
}
