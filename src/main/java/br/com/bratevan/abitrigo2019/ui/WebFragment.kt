/*
 * Shows a web page inside the main activity and reports a screen name to Firebase Analytics. The
 * address comes either from a content entry matched by slug in the singleton or from a "url"
 * argument. onCreateView does all the setup: it reads the arguments and shared singleton state,
 * configures the WebView and its client, and wires three navigation buttons to onClick. The client
 * callbacks toggle the progress bar and enable back and forward after each load, then
 * customizarBotoes dims whichever is disabled. Without a connection it shows an alert, and without
 * an address it shows a centered text message.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The fragment itself is the click listener for the refresh, back and forward buttons, and onClick
 * tells them apart by view identity.
 */
class WebFragment: Fragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView; customizarBotoes, onClick and the WebViewClient callbacks all read
     * it, so they rely on the view having been created first.
     */
    private lateinit var rootview: View
    private lateinit var mcontext: Context

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootview = inflater.inflate(R.layout.web_fragment, container, false)

        // Throws if the fragment is not attached to an activity when the view is created.
        mcontext = activity!!
        // Required for onPrepareOptionsMenu to be called at all, which is where the menu gets
        // cleared.
        setHasOptionsMenu(true)

        (activity as AtividadePrincipal).mDrawerToggle!!.setDrawerIndicatorEnabled(arguments!!.getBoolean("MenuIconeAtivo"))

        (activity as AtividadePrincipal).title = MeuSingleton.instance.tituloBarra ?: ""

        // An empty site means no address was found; it then leads to the "available soon" message
        // branch instead of loading a page.
        var site: String? = ""
        var tituloAnalytics = ""
        var bloqueado = false
        if (ConexaoInternet(mcontext).isOnline) {
            // The slug path wins whenever listConteudo exists and a slug is given, so a "url"
            // argument is ignored there even if no entry matches.
            if (MeuSingleton.instance.listConteudo != null && arguments!!.getString("slug") != null){
                for (i in MeuSingleton.instance.listConteudo!!){
                    if (i.slug == arguments!!.getString("slug")){
                        site = i.site
                        // Only the entry with slug "TS" sets this; it picks the longer broadcast
                        // message if that entry has no site.
                        bloqueado = i.slug == "TS"
                        tituloAnalytics = ""
                        break
                    }
                }
            } else {
                if (arguments!!.getString("url") != null) {
                    site = arguments!!.getString("url") ?: ""
                    // Example: controladora "Agenda", palestraDaPergunta "Abertura" and url "x"
                    // give "Agenda - Abertura - Site: x"; with no controladora, it is just "Site:
                    // x".
                    tituloAnalytics = if (arguments!!.getString("controladora") != null) {
                        if (arguments!!.getString("palestraDaPergunta") != null) {
                            arguments!!.getString("controladora") + " - " + arguments!!.getString("palestraDaPergunta") + " - " + "Site: " + site
                        } else {
                            arguments!!.getString("controladora") + " - " + "Site: " + site
                        }
                    } else {
                        "Site: " + site
                    }
                }
            }

            // A "semtitulo" value of "sim" blanks the title that was set from tituloBarra above.
            if (arguments!!.getString("semtitulo") != null) {
                if (arguments!!.getString("semtitulo") == "sim"){
                    (activity as AtividadePrincipal).title = ""
                }
            }

            if (site != "") {
                // Chat pages hide the bottom tab bar, which removes the refresh and navigation
                // controls from view.
                if (site!!.contains("chat.php")) {
                    val tabbar = rootview.findViewById<RelativeLayout>(R.id.tabbottomlayout)
                    tabbar.visibility = View.GONE
                }
                rootview.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
                rootview.findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
                rootview.findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
                rootview.findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true
                rootview.findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
                // Every page load, including link navigation inside the WebView, passes through
                // these callbacks.
                rootview.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)

                        rootview.findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
                        // Back and forward follow the WebView history after each finished load,
                        // then customizarBotoes restyles them to match.
                        rootview.findViewById<ImageButton>(R.id.btnWebVoltar).isEnabled = view!!.canGoBack()
                        rootview.findViewById<ImageButton>(R.id.btnWebProximo).isEnabled = view.canGoForward()
                        rootview.findViewById<ImageButton>(R.id.btnWebRefresh).visibility = View.VISIBLE
                        customizarBotoes()
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        rootview.findViewById<ProgressBar>(R.id.progressBar2).visibility = View.VISIBLE
                    }
                }

                rootview.findViewById<WebView>(R.id.webView).loadUrl(site)

                rootview.findViewById<ImageButton>(R.id.btnWebRefresh).setOnClickListener(this)
                rootview.findViewById<ImageButton>(R.id.btnWebProximo).setOnClickListener(this)
                rootview.findViewById<ImageButton>(R.id.btnWebVoltar).setOnClickListener(this)

                // Both start disabled because history is empty until the first onPageFinished
                // updates them.
                rootview.findViewById<ImageButton>(R.id.btnWebVoltar).isEnabled = false
                rootview.findViewById<ImageButton>(R.id.btnWebProximo).isEnabled = false

                customizarBotoes()
            } else {
                // Built in code and added to layoutWebView, padded 200 px from the top with dark
                // gray text.
                val mensagem = TextView(mcontext)

                if (bloqueado) {
                    mensagem.text = resources.getString(R.string.Transmissãoonlineestarádisponívelembreve)
                } else {
                    mensagem.text = resources.getString(R.string.Disponívelembreve)
                }

                mensagem.layoutParams =
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                mensagem.gravity = Gravity.CENTER
                mensagem.setTextColor(VerificaColor().getColor(mcontext, R.color.cinzaEscuro))
                mensagem.setPadding(10, 200, 10, 0)
                mensagem.textSize = 17.0f
                (rootview.findViewById<View>(R.id.layoutWebView) as RelativeLayout).addView(mensagem)
            }

        } else {
            // When offline, the reported screen name is the bar title rather than a site-based
            // name.
            tituloAnalytics = MeuSingleton.instance.tituloBarra!!
            AlertDialogSimples(activity, resources.getString(R.string.Semacessoàinternet), resources.getString(R.string.Verifiquesuaconexãocomainternet_))
        }

        //ENVIO AO FIREBASE
        FirebaseAnalytics.getInstance(mcontext).setCurrentScreen(activity!!, tituloAnalytics,"atividadeprincipal")

        return rootview
    }

    /**
     * Sets full opacity (255) on enabled buttons and half (128) on disabled ones; it runs once at
     * setup and again after every finished page.
     */
    private fun customizarBotoes(){
        if (rootview.findViewById<ImageButton>(R.id.btnWebVoltar).isEnabled) {
            rootview.findViewById<ImageButton>(R.id.btnWebVoltar).background.alpha = 255
        } else {
            rootview.findViewById<ImageButton>(R.id.btnWebVoltar).background.alpha = 128
        }
        if (rootview.findViewById<ImageButton>(R.id.btnWebProximo).isEnabled) {
            rootview.findViewById<ImageButton>(R.id.btnWebProximo).background.alpha = 255
        } else {
            rootview.findViewById<ImageButton>(R.id.btnWebProximo).background.alpha = 128
        }
    }

    /**
     * Compares the clicked view by reference against freshly looked-up buttons; a null or other
     * view matches none and is ignored.
     */
    override fun onClick(v: View?) {
        if (v == rootview.findViewById<ImageButton>(R.id.btnWebRefresh)) {
            rootview.findViewById<WebView>(R.id.webView).reload()
        } else if (v == rootview.findViewById<ImageButton>(R.id.btnWebVoltar)) {
            rootview.findViewById<WebView>(R.id.webView).goBack()
        } else if (v == rootview.findViewById<ImageButton>(R.id.btnWebProximo)) {
            rootview.findViewById<WebView>(R.id.webView).goForward()
        }
    }

    /**
     * Removes every menu item, so this screen shows no action bar options.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

}
