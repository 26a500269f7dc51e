/*
 * Shows one content entry, picked by the "slug" argument, from a JSON list kept in the local
 * database. It renders the entry's HTML in a WebView, its comma-separated images in a carousel
 * that advances on its own, and an options-menu entry that opens a web fragment when the entry has
 * a site. When the shared singleton flag is set, a background task first fetches the content table
 * from the server, stores it and redraws. For the "NX" slug it also shows a panel of call, email,
 * site and feedback buttons, and the call goes through a runtime permission check on API 23 and
 * up. The handler and runnable fields hold the carousel timer so that onPause can cancel it.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Conteudo
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.rd.PageIndicatorView
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONArray

class ConteudoFragment : Fragment(), DelegateAtividadePrincipal {

    /**
     * Hosting activity, cast in onCreateView; its drawer toggle and title bar are changed from
     * here and in atualizarTela.
     */
    private lateinit var aP: AtividadePrincipal
    /**
     * Assigned in onCreateView before atualizarTela runs, which the non-null assertions in
     * setarViewPager depend on.
     */
    private  var lineIndicator: PageIndicatorView? =null
    private var datasource: DBAdapter? = null

    /**
     * Menu title and slug for the site button. They are set only when the shown entry has a
     * non-empty site, and nothing shown here resets them. A non-null telaBotoes keeps menu item 6
     * visible and makes item selection open WebFragment.
     */
    private var tituloBotao: String? = null
    private var telaBotoes: String? = null
    /**
     * Configured in onCreateView to skip JSON fields that have no matching property in Conteudo;
     * the background task reuses this same instance.
     */
    private var objectMapper= ObjectMapper()
    private lateinit var rootView : View
    /**
     * Carousel timer pair; setarViewPager replaces them and onPause removes the runnable.
     */
    private var han: Handler? = null
    private var r: Runnable? = null
    /**
     * Set from the activity in onCreateView; the pager adapter and the background task both read
     * it, so they must only run after onCreateView.
     */
    private lateinit var mcontext: Context

    /**
     * Combines every permission check with AND, so one missing permission is enough to request the
     * whole list. The answer arrives in onRequestPermissionsResult under callbackId. If everything
     * is already granted and the id is 43, it dials at once.
     */
    private fun checkPermissions(telefone: String, callbackId: Int, vararg permissionsId: String) {
        var permissions = true
        for (p in permissionsId) {
            permissions = permissions && ContextCompat.checkSelfPermission(this.activity!!, p) == PackageManager.PERMISSION_GRANTED
        }
        if (!permissions) {
            requestPermissions( permissionsId,callbackId)
        } else if (callbackId == 43) {
            fazerLigacao(telefone)
        }
    }

    /**
     * Only request 43 is handled. An empty grantResults array, as when the request is cancelled,
     * counts as a denial and shows the alert.
     */
    override fun onRequestPermissionsResult(callbackId: Int, permissions: Array<String>, grantResults: IntArray) {
        if (callbackId == 43) {
            if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                fazerLigacao("tel:5550000000")
            } else {
                AlertDialogSimples(activity as Context, resources.getString(R.string.Alerta), resources.getString(R.string.O_aplicativo_não_tem_permissão_para_fazer_ligação_))
            }
        }
    }

    /**
     * Callers reach this only after the CALL_PHONE check on API 23 and up, or below M, where the
     * permission is granted at install.
     */
    @SuppressLint("MissingPermission")
    private fun fazerLigacao(telefone: String) {
        // ACTION_CALL places the call directly, with no dialer confirmation step, so CALL_PHONE is
        // required.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse(telefone)))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.conteudo_fragment, container, false)
        setHasOptionsMenu(true)

        // Must come before DBAdapter and before any pager adapter is built, since both use this
        // context.
        mcontext = activity!!

        datasource = DBAdapter(mcontext)
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        val viewBanner = rootView.findViewById<View>(R.id.viewbanner) as RelativeLayout
        // Builds the banner controller; avisoAtualizacaoAcabou rebuilds it the same way when
        // notified.
        ControladorViewBanner(viewBanner, mcontext, activity!!.supportFragmentManager)

        aP = activity as AtividadePrincipal
        // Throws if the fragment has no arguments bundle; a missing "MenuIconeAtivo" key reads as
        // false.
        aP.mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")
        aP.title = MeuSingleton.instance.tituloBarra

        lineIndicator = rootView.findViewById<View>(R.id.line) as PageIndicatorView

        // The screen is drawn first from cached database data by atualizarTela below. The task
        // calls atualizarTela again once fresh data is saved.
        if (MeuSingleton.instance.veioDaTelaInicialOuMenu) {
            // The thread pool lets this run alongside other AsyncTasks rather than waiting in the
            // default serial queue.
            TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        atualizarTela()
        return rootView
    }

    /**
     * Rebuilds the screen from the database. It deserializes the second string that buscarJson
     * returns for "Conteudo". With no stored data the list stays empty, so no entry matches and
     * only the loading notice is hidden.
     */
    private fun atualizarTela() {

        var listaConteudos : List<Conteudo> = ArrayList()

        val jsonsConteudos = datasource!!.buscarJson("Conteudo")
        if (jsonsConteudos.isNotEmpty()) {
            listaConteudos = objectMapper.readValue<List<Conteudo>>(jsonsConteudos[1], object : TypeReference<List<Conteudo>>() {})
        }

        // With a null slug every step below is skipped except hiding the loading notice.
        val slug = arguments!!.getString("slug")

        if (slug != null) {

            //Ativar layout especial para o slug NX
            if (slug != null && slug.equals("NX")) {
                val layoutNeo = rootView.findViewById<View>(R.id.layoutNeopix) as RelativeLayout
                layoutNeo.visibility = View.VISIBLE

                //Ligar
                rootView.findViewById<View>(R.id.btLigar).setOnClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermissions("tel:5550000000", 43, Manifest.permission.CALL_PHONE)
                    } else {
                        fazerLigacao("tel:5550000000")
                    }
                }

                //Enviar Email
                rootView.findViewById<View>(R.id.BtEmail).setOnClickListener {
                    val i = Intent(Intent.ACTION_SEND)
                    i.putExtra(Intent.EXTRA_EMAIL, arrayOf("contato@empresa.example"))
                    i.type = "message/rfc822"
                    startActivity(Intent.createChooser(i, ""))
                }

                //Site
                rootView.findViewById<View>(R.id.BtSite).setOnClickListener {
                    val args = Bundle()
                    args.putString("url", "empresa.example")
                    args.putString("controladora", MeuSingleton.instance.tituloBarra)
                    val webFragment = WebFragment()
                    webFragment.arguments = args
                    (activity!!.supportFragmentManager.beginTransaction()
                        .replace(R.id.frame_container, webFragment, "webview")).addToBackStack(
                        null
                    ).commit()

                }

                //Feedback
                val btFeedback = rootView.findViewById<Button>(R.id.btFeedback)
                btFeedback.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.btFeedback).setOnClickListener {
                    val feedbackFragment = NeopixFeedback_Fragment()
                    (activity!!.supportFragmentManager.beginTransaction()
                        .replace(R.id.frame_container, feedbackFragment, "feedback")).addToBackStack(
                        "feedback"
                    ).commit()
                }
            }

            // Linear search; the first entry whose slug matches wins, and the break stops the
            // loop.
            for (conteudo: Conteudo in listaConteudos) {
                if (conteudo.slug == slug) {
                    val titulo = conteudo.titulo

                    // Throws if the matched entry has no title.
                    aP.title = titulo!!

                    val wbConteudo = rootView.findViewById<View>(R.id.wbConteudo) as WebView

                    // Consuming the long press, together with disabling long clicks, prevents the
                    // WebView's text-selection menu.
                    wbConteudo.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(v: View): Boolean {
                            return true
                        }
                    })

                    wbConteudo.isLongClickable = false
                    // A stylesheet link is prepended to the stored HTML body. With no base URL,
                    // relative links in the content have nothing to resolve against.
                    wbConteudo.loadDataWithBaseURL(
                        null,
                        "<link rel=\"stylesheet\" href=\"http://www.empresa.example/app/estilo.css\" type=\"text/css\"/>" + conteudo.conteudo!!,
                        "text/html",
                        "utf-8",
                        null
                    )

                    val internet = ConexaoInternet(context!!)

                    // The carousel is built only when the image string is non-empty and the device
                    // is online; otherwise the pager is hidden. A null image field throws.
                    if ((conteudo.imagem!!.isNotEmpty()) && internet.isOnline()) {

                        setarViewPager(conteudo)
                    } else {
                        val viewPager = rootView.findViewById(R.id.viewPager) as ViewPager
                        viewPager.visibility = View.GONE
                    }

                    // A non-empty site makes the menu button available for this slug.
                    if (conteudo.site!!.isNotEmpty()){
                        telaBotoes = conteudo.slug
                        tituloBotao = resources.getString(R.string.botao_conteudo)
                        setHasOptionsMenu(true)
                    }

                    break
                }
            }

            val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            // Screen name carries the slug, e.g. "Conteudo - NX".
            firebaseAnalytics.setCurrentScreen(activity!! as Activity, "Conteudo - $slug", "atividadeprincipal")
        }

        // Retirar aviso de Primeira Requisição
        val tvPrimeiraRequisicao = rootView.findViewById(R.id.tvPrimeiraRequisicao) as TextView
        // Hidden on every redraw, whether or not any content was found.
        tvPrimeiraRequisicao.visibility = View.GONE

    }

    override fun onPause() {
        super.onPause()

        // Stops a pending carousel step from firing while the fragment is paused.
        if (han != null) {
            han!!.removeCallbacks(r)
        }
    }

    /**
     * Hides every menu item except index 6. That item is retitled only when telaBotoes is set and
     * hidden otherwise; a menu with fewer than seven items ends up fully hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val numeroMenus = menu.size()
        for (b in 0 until numeroMenus) {

            if ((b == 6) && (telaBotoes != null)) {
                val item = menu.getItem(b)
                item.title= tituloBotao
            } else {
                val item = menu.getItem(b)
                item.isVisible = false
            }
        }
    }

    /**
     * Any item that reaches here opens the web fragment for telaBotoes when it is set, whichever
     * item it was.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (telaBotoes != null) {

            val args = Bundle()
            args.putString("slug", telaBotoes)
            val webFragment = WebFragment()
            webFragment.arguments = args
            (activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.frame_container, webFragment, "webview")).addToBackStack(null).commit()
        }

        return super.onOptionsItemSelected(item)
    }

    //Monta o carrossel com os links de imagem separados por vírgula
    private fun setarViewPager(ct: Conteudo) {

        val viewPager = rootView.findViewById(R.id.viewPager) as ViewPager
        viewPager.visibility = View.VISIBLE

        val listaImagens = ArrayList<String>()

        for (str in ct.imagem!!.split(",")
            .dropLastWhile { it.isEmpty() }.toTypedArray()) {
            listaImagens.add(str)
        }

        val adapter = PagerImagensAdapter(listaImagens)

        val vp = rootView.findViewById(R.id.viewPager) as ViewPager

        vp.adapter = adapter

        // Only multi-image carousels get the indicator, shown after a 1300 ms delay, and the
        // auto-advance timer.
        if (listaImagens.size > 1){
            Handler().postDelayed({
                lineIndicator!!.visibility = View.VISIBLE
            }, 1300)

            //Troca a imagem automaticamente a cada 3 segundos
            han?.removeCallbacks(r)
            han = Handler(Looper.getMainLooper())
            r = object : Runnable {
                override fun run() {

                    // Wraps from the last index back to 0. With 3 images the pages go 0→1→2→0, one
                    // step every 3000 ms.
                    if ((rootView.findViewById<View>(R.id.viewPager) as ViewPager).currentItem == listaImagens.size - 1){
                        (rootView.findViewById(R.id.viewPager) as ViewPager).setCurrentItem(0, true)
                    } else {
                        (rootView.findViewById(R.id.viewPager) as ViewPager).setCurrentItem((rootView.findViewById(R.id.viewPager) as ViewPager).currentItem + 1, true)
                    }

                    // Reposts itself, so the loop runs until removeCallbacks is called.
                    han!!.postDelayed(this, 3000)
                }
            }

            han!!.postDelayed(r, 3000)

            //Set PageIndicatorView
            lineIndicator!!.setViewPager(rootView.findViewById(R.id.viewPager) as ViewPager)
        } else {
            // A single image hides the indicator but keeps its layout space.
            lineIndicator!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Inner class so it can read the fragment's mcontext for its inflater.
     */
    inner class PagerImagensAdapter(private val listaImagens: ArrayList<String>) : PagerAdapter() {

        private val mLayoutInflater: LayoutInflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return listaImagens.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // The page key is the inflated view itself, which instantiateItem returns.
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false)
            // Picasso loads asynchronously; a failed load shows the transparent color instead.
            Picasso.get().load(listaImagens[position]).error(R.color.transparente).into(itemView.findViewById(R.id.imageViewPager) as ImageView)
            container.addView(itemView)

            return itemView
        }

        /**
         * Pairs with addView in instantiateItem.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }
    }

    //AsyncTask da requisição inicial dos conteúdos
    class TarefaRequisicaoInicial (fragment: ConteudoFragment) : AsyncTask<Void, Void, String>() {

        /**
         * The weak reference keeps the task from holding the fragment alive. Both callbacks assert
         * it is still present and throw if it has been collected.
         */
        private var fragmentRef: WeakReference<ConteudoFragment> = WeakReference(fragment)

        /**
         * Posts the content table name as the only parameter and returns the raw response string.
         */
        override fun doInBackground(vararg params: Void): String {

            val parametros = LinkedHashMap<String, String>()
            parametros["tabela"] = "abitrigo2019_conteudo"

            return ConexaoServidor.executaHttpPostParametros("http://www.empresa.example/app/config/buscasSimples.php", parametros, fragmentRef.get()!!.mcontext)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val fragment = fragmentRef.get()!!
            val mcon = fragment.mcontext

            val itensConteudos: MutableList<Conteudo> = ArrayList<Conteudo>()

            // These two response strings mark failure; the notice text is replaced and nothing is
            // saved.
            if (result == "erro" || result == "Você não está conectado à internet"){
                val tvPrimeiraRequisicao = fragment.rootView.findViewById(R.id.tvPrimeiraRequisicao) as TextView
                tvPrimeiraRequisicao.text = mcon.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)

            } else {
                val novoJson = JSONArray()

                try {
                    val jsonConteudos = JSONArray(result)

                    for (b in 0 until jsonConteudos.length()) {
                        val jsonObjetoConteudo = jsonConteudos.getJSONObject(b)
                        // Each object becomes a Conteudo. When the device language does not
                        // contain "pt", the title and body are swapped for the English fields.
                        // getString throws if those fields are missing, which lands in the catch
                        // below.
                        val conteudo = fragment.objectMapper.readValue(jsonObjetoConteudo.toString(), Conteudo::class.java)

                        if (!Locale.getDefault().getLanguage().contains("pt")) {
                            conteudo.titulo = jsonObjetoConteudo.getString("tituloEn")
                            conteudo.conteudo = jsonObjetoConteudo.getString("conteudoEn")
                        }

                        novoJson.put(jsonObjetoConteudo)
                        itensConteudos.add(conteudo)
                    }

                    //Lê o registro atual dos conteúdos no banco
                    val json = fragment.datasource!!.buscarJson("Conteudo")
                    val itensConteudosJson = fragment.objectMapper.writeValueAsString(itensConteudos)

                    //Grava os conteúdos no banco
                    fragment.datasource!!.manipularJson(arrayOf(if (json.isEmpty()) "" else json[0], itensConteudosJson, "Conteudo"))
                    // Redraws from the data just saved.
                    fragment.atualizarTela()

                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Delegate callback from the main activity; it rebuilds the banner controller on the same
     * view.
     */
    override fun avisoAtualizacaoAcabou() {
        val viewBanner = rootView.findViewById(R.id.viewbanner) as RelativeLayout
        ControladorViewBanner(viewBanner, mcontext, activity!!.supportFragmentManager)
    }
}
