/*
 * Renders HTML content in a WebView inside AtividadePrincipal, with a stylesheet link placed
 * before the markup. onCreateView reads the arguments into the fields and then calls
 * setarConteudoNaTela, which needs those fields already set. The content comes either from a raw
 * "conteudocss" string with its own bar title or from a parcelable Tab. In the Tab case, a
 * non-empty site shows a button that swaps in WebFragment for that URL.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Tab
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.google.firebase.analytics.FirebaseAnalytics

class DetalhesTextoCssFragment : Fragment() {
    private lateinit var mcontext: Context
    private lateinit var rootView: View

    private var tab: Tab? = null
    private var conteudoCss: String? = null
    private var stringGA: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.detalhes_textocss_fragment,
                container, false)
        setHasOptionsMenu(true)
        mcontext = activity!!
        val atividadePrincipal: AtividadePrincipal
        // The host must be AtividadePrincipal; with any other activity this cast fails and the
        // fragment crashes on creation.
        atividadePrincipal = (activity as AtividadePrincipal?)!!
        atividadePrincipal.mDrawerToggle!!.setDrawerIndicatorEnabled(false)
        atividadePrincipal.title = MeuSingleton.getInstance().tituloBarra
        val webView = rootView.findViewById<WebView>(R.id.wbConteudoDT)!!
        // Returning true consumes the long press, so the WebView shows no text-selection menu.
        webView.setOnLongClickListener { true }
        val webView2 = rootView.findViewById<WebView>(R.id.wbConteudoDT)!!
        webView2.isLongClickable = false
        // "conteudocss" is checked first and wins over "objTab". One of the two must be present,
        // because setarConteudoNaTela dereferences conteudoCss with !!.
        if (arguments!!.getString("conteudocss") != null) {
            conteudoCss = arguments!!.getString("conteudocss")
            atividadePrincipal.title = arguments!!.getString("titulobarra")
        } else if (arguments!!.getParcelable<Tab>("objTab") != null) {
            tab = arguments!!.getParcelable("objTab")
            // At level 1 the bar keeps the singleton title; at any other level it uses the tab's
            // second-level title.
            atividadePrincipal.title = if (MeuSingleton.getInstance().nivel == 1) MeuSingleton.getInstance().tituloBarra else tab!!.tituloNivel2
        }
        setarConteudoNaTela()
        return rootView
    }

    private fun setarConteudoNaTela() {
        if (tab != null) {
            // Only the Tab case sets stringGA. For example, tab id 7 gives the screen name
            // "<tituloBarra> - Tab - conteudo id:7".
            stringGA = "Tab - conteudo id:" + tab!!.id
            conteudoCss = tab!!.conteudo
        }
        val tracker = FirebaseAnalytics.getInstance(context!!)
        tracker.setCurrentScreen(activity!!, MeuSingleton.getInstance().tituloBarra + " - " + stringGA, "atividadeprincipal")
        val webView = rootView.findViewById<WebView>(R.id.wbConteudoDT)!!
        // The base URL is null. The prepended link tag pulls the stylesheet from the network to
        // style the markup.
        webView.loadDataWithBaseURL(null, "<link rel=\"stylesheet\" href=\"http://www.appstudio.example/app/evento/estilo.css\" type=\"text/css\"/>" + conteudoCss!!, "text/html", "utf-8", null)
        if (tab != null) {
            // site must not be null here; an empty site leaves the button hidden.
            if (tab!!.site!!.isNotEmpty()) {
                val btInscricao = rootView.findViewById<Button>(R.id.btInscricao)
                btInscricao.text = tab!!.botaoSite
                val btInscricao1 = rootView.findViewById<Button>(R.id.btInscricao)
                btInscricao1.visibility = View.VISIBLE
                rootView.findViewById<Button>(R.id.btInscricao).setOnClickListener { view:View->
                    val link = Bundle()
                    link.putString("url", tab!!.site)
                    link.putString("controladora", MeuSingleton.getInstance().tituloBarra)
                    val webFragment = WebFragment()
                    webFragment.arguments = link
                    val fragmentManager = activity!!.supportFragmentManager
                    val ft = fragmentManager.beginTransaction()
                    // Replacing the container and adding to the back stack lets Back return to
                    // this content screen.
                    ft.replace(R.id.frame_container, webFragment, "webview")
                    ft.addToBackStack(null)
                    ft.commit()
                }
            }
        }

    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Clearing the menu removes the host's option items while this fragment is shown.
        menu.clear()
    }
}
