/*
 * Shows the detail screen for one Expositor passed in the "expo" argument, and opens map and
 * document popups from it. onCreateView reads the argument, and setInfosDoExpositor fills labels,
 * hides each section whose field is empty, builds product rows and starts document thumbnails.
 * onClick routes taps to email, web, phone calls (with a runtime permission check), the favorite
 * toggle stored through DBAdapter, notes, and the two popups, which share the single mPopupWindow
 * field that clicouBotaoVoltar dismisses first. Three nested AsyncTasks download on the thread
 * pool and hold weak references back to views or the fragment. MeuSingleton state is shared:
 * veioDePatrocinador switches between sponsor and exhibitor styling, and listaFrags records a
 * map-bubble jump so that onResume reopens the map popup when the user comes back.
 */
package br.com.bratevan.abitrigo2019.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.FragsPrograma
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.ImageMap
import br.com.bratevan.abitrigo2019.model.MeuSingleton

import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.analytics.FirebaseAnalytics
import com.shockwave.pdfium.PdfiumCore
import com.squareup.picasso.Picasso

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.URL

@Suppress("DEPRECATION")
class ExpositoresDetalhesFragment : Fragment(), View.OnClickListener {

    /**
     * The popup currently open, either the map or a document; both popups assign it, and every
     * close path dismisses it and sets it back to null so clicouBotaoVoltar can tell whether one
     * is open.
     */
    private var mPopupWindow: PopupWindow? = null
    /**
     * Content of the map popup; abrirPopupMapa inflates it before starting TarefaMapaBitmap,
     * because that task and setMapa reach into it through the fragment.
     */
    private var customViewMapa: View? = null
    /**
     * Content of the document popup, replaced on every abrirPopupDocumento call.
     */
    private var customViewDocumento: View? = null
    private lateinit var rootView: View
    /**
     * Stored from onCreateView; the !! there makes creation throw when the fragment is inflated
     * without a parent container.
     */
    private var container: ViewGroup? = null
    /**
     * Map image URL taken from the listConteudo entry whose slug is "PL"; TarefaMapaBitmap reads
     * it from its background thread through the fragment reference.
     */
    private var strUrlMap: String? = null
    /**
     * Set once in onCreateView from the arguments; almost every method dereferences it with !!, so
     * every method assumes it is present.
     */
    private var expositor: Expositor? = null
    private lateinit var mcontext: Context
    /**
     * Used to read and toggle the favorite flag of this exhibitor by its id.
     */
    private var datasource: DBAdapter? = null
    /**
     * The host activity cast to AtividadePrincipal; creating this fragment in any other activity
     * throws at the cast.
     */
    private lateinit var aP: AtividadePrincipal

    /**
     * Inflates the layout, sets up the activity chrome (drawer indicator off, title, portrait
     * lock, toolbar shown), reads the exhibitor and then fills the views; the exhibitor must be
     * read before setInfosDoExpositor runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.expositordetalhes_fragment, container, false)

        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        this.container = container!!   /// Importante - Não apagar

        mcontext = activity!!
        datasource = DBAdapter(mcontext)

        aP = activity as AtividadePrincipal
        val mDrawerToggle = aP.mDrawerToggle
        // Turns off the drawer indicator on the shared toggle while this detail screen is shown.
        mDrawerToggle!!.isDrawerIndicatorEnabled = false

        // The title follows where the user came from: the sponsor list sets veioDePatrocinador,
        // and anything else shows the exhibitors title.
        val strTitle: String =
                if (MeuSingleton.instance.veioDePatrocinador) {
                    mcontext.resources.getString(R.string.Patrocinadores)
                } else {
                    mcontext.resources.getString(R.string.Expositores)
                }
        aP.title = strTitle
        aP.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val toolbar = aP.toolbar
        toolbar!!.visibility = View.VISIBLE

        // If "expo" is missing, expositor stays null and the analytics call below throws on
        // expositor!!.
        if (arguments!!.getParcelable<Parcelable>("expo") != null) {
            expositor = arguments!!.getParcelable("expo")
        }

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(mcontext)
        // The screen name always uses the exhibitors string plus the company name, even in sponsor
        // mode.
        mFirebaseAnalytics.setCurrentScreen(activity as AtividadePrincipal, mcontext.getString(R.string.Expositores) + ": " + expositor!!.empresa, "atividadeprincipal")

        // Runs last because it needs both rootView and expositor already set.
        setInfosDoExpositor()
        return rootView
    }

    /**
     * Does two things on each resume: it reopens a map popup recorded by a bubble jump, then it
     * shows the video ad button when the exhibitor has a valid second ad.
     */
    override fun onResume() {
        super.onResume()

        // listaFrags is a stack of FragsPrograma entries pushed by the bubble handler in setMapa;
        // only the last entry is checked.
        if (MeuSingleton.instance.listaFrags != null) {
            val fm = activity!!.supportFragmentManager
            val programaFragAux = MeuSingleton.instance.listaFrags!!.last()
            // The entry stores the back-stack count taken before the jump. Example: a bubble
            // tapped with 3 entries records "3"; the new detail screen makes it 4; pressing back
            // returns to 3, so this matches and the map reopens.
            if (programaFragAux.numeroPosicaoFrag == fm.backStackEntryCount.toString()) {
                // numeroPosicaoObj is the index, in listExpositoresTotais, of the exhibitor whose
                // map was open during the jump, so the same map view is restored.
                val e = MeuSingleton.instance.listExpositoresTotais!![programaFragAux.numeroPosicaoObj!!.toInt()]
                abrirPopupMapa(e)
                // Removed once used so that a later resume does not reopen the map again.
                MeuSingleton.instance.listaFrags!!.remove(programaFragAux)
            }

            // An emptied list is reset to null so the null check above skips this block from then
            // on.
            if (MeuSingleton.instance.listaFrags!!.size == 0) {
                MeuSingleton.instance.listaFrags = null
            }
        }

        // The ad button appears only when urlAnuncio2 is non-empty, both the ad URL and its image
        // URL are valid, and the device is online; otherwise it keeps its layout visibility.
        if (expositor!!.urlAnuncio2!!.isNotEmpty() && URLUtil.isValidUrl(expositor!!.urlAnuncio2!!) && URLUtil.isValidUrl(expositor!!.fotoAnuncio2!!)) {
            val internet = ConexaoInternet(mcontext)

            if (internet.isOnline) {
                rootView.findViewById<ImageButton>(R.id.btAnuncioTipo2).visibility = View.VISIBLE
                Picasso.get().load(expositor!!.fotoAnuncio2!!).error(R.color.cinzaWarm_grey).into(rootView.findViewById<ImageButton>(R.id.btAnuncioTipo2))
                // Opens the player with the ad URL under the back-stack name "telaprincipal", the
                // same name clicouBotaoVoltar pops to.
                rootView.findViewById<ImageButton>(R.id.btAnuncioTipo2).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val args = Bundle()
                        args.putString("urlAnuncio", expositor!!.urlAnuncio2!!)
                        val projetoF = PlayerVideoFragment()
                        projetoF.arguments = args
                        val transaction4 = activity!!.supportFragmentManager.beginTransaction()
                        transaction4.replace(R.id.frame_container, projetoF)
                        transaction4.addToBackStack("telaprincipal")
                        transaction4.commit()
                    }
                })
            }
        }
    }

    /**
     * Back-press handler: it returns true when the caller should go on with the normal back action
     * and false when the press was consumed. An open popup is only dismissed (false). With no
     * popup, or one no longer showing, a "veioDe" argument of "AnuncioVídeo" pops the back stack
     * through "telaprincipal" inclusive (false); any other value returns true.
     */
    fun clicouBotaoVoltar(): Boolean {
        var retorno = false

        if (mPopupWindow != null) {
            if (mPopupWindow!!.isShowing) {
                mPopupWindow!!.dismiss()
                mPopupWindow = null
            } else {
                retorno = true
            }
        } else {
            retorno = true
        }

        if (retorno) {
            // A missing "veioDe" argument defaults to "", which takes the return-true branch.
            val veioDe = arguments!!.getString("veioDe", "")
            if (veioDe == "AnuncioVídeo") {
                activity!!.supportFragmentManager.popBackStack("telaprincipal", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                return true
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // the next line removes the menu

        menu.clear()
    }

    /**
     * Fills every view from expositor. Each optional block is hidden when its source string is
     * empty, then the visible info rows are counted to decide the separator. Products, favorite
     * and map buttons, and document thumbnails are wired last.
     */
    private fun setInfosDoExpositor() {

        // The logo is loaded only when logotipo is not the empty string; otherwise ivLogo keeps
        // its layout content.
        if (expositor!!.logotipo != "") {
            Picasso.get().load(expositor!!.logotipo).fit().centerInside().into(rootView.findViewById<ImageView>(R.id.ivLogo))
        }

        // A visivel value of "N" hides the top layout; any other value shows it.
        rootView.findViewById<ConstraintLayout>(R.id.layouttoolbar).visibility = if (expositor!!.visivel == "N") View.GONE else View.VISIBLE

        rootView.findViewById<TextView>(R.id.tvEmpresa).text = expositor!!.empresa

        // The headline line under the company name shows the sponsor type in sponsor mode and the
        // formatted stand otherwise.
        val strEstandeOuTipoPatrocinador: String = if (MeuSingleton.instance.veioDePatrocinador) {
            expositor!!.tipoPatrocinador!!
        } else {
            getString(R.string.Estande_, expositor!!.estande)
        }
        rootView.findViewById<TextView>(R.id.tvEstande).text = strEstandeOuTipoPatrocinador

        // The same mode picks the headline text color: a fixed color for sponsors, the corFundo
        // resource for exhibitors.
        val corFundo: Int = if (MeuSingleton.instance.veioDePatrocinador) {
            Color.parseColor("#f15243")
        } else {
            VerificaColor().getColor(mcontext, R.color.corFundo)
        }

        rootView.findViewById<TextView>(R.id.tvEstande).setTextColor(corFundo)

        val drawablePin: Drawable
        drawablePin = if (MeuSingleton.instance.veioDePatrocinador) {
            VerificaDrawable().getDrawable(mcontext, R.drawable.ic_icon_patrocinador)
        } else {
            VerificaDrawable().getDrawable(mcontext, R.drawable.ic_icon_pin)
        }

        rootView.findViewById<ImageView>(R.id.ivPin).setImageDrawable(drawablePin)

        rootView.findViewById<TextView>(R.id.tvPerfil).text = expositor!!.perfil
        rootView.findViewById<TextView>(R.id.tvPerfil).visibility = if (expositor!!.perfil!!.isNotEmpty()) View.VISIBLE else View.GONE

        // The secondary row shows whichever attribute the headline is not already showing. It
        // hides when (no sponsor type, or sponsor mode) and (no stand, or exhibitor mode).
        // Example: exhibitor mode with tipoPatrocinador "Ouro" gives false on the first part, so
        // the row is visible; sponsor mode with an empty estande makes both parts true, so it is
        // gone.
        rootView.findViewById<LinearLayout>(R.id.layoutEstandePatrocinio).visibility = if ((expositor!!.tipoPatrocinador!!.isEmpty() || MeuSingleton.instance.veioDePatrocinador) && (expositor!!.estande!!.isEmpty() || !MeuSingleton.instance.veioDePatrocinador)) View.GONE else View.VISIBLE

        var strEstandeOuTipoPatrocinio = ""
        val strTitEstandeOuTipoPatrocinio: String
        // Same two cases as the visibility rule above: sponsorship info in exhibitor mode, stand
        // info in sponsor mode; the else case leaves both texts empty, matching the hidden row.
        if (expositor!!.tipoPatrocinador!!.isNotEmpty() && !MeuSingleton.instance.veioDePatrocinador) {
            strTitEstandeOuTipoPatrocinio = getString(R.string.Patrocínio)
            strEstandeOuTipoPatrocinio = expositor!!.tipoPatrocinador!!
        } else if (expositor!!.estande!!.isNotEmpty() && MeuSingleton.instance.veioDePatrocinador) {
            strTitEstandeOuTipoPatrocinio = getString(R.string.Estande)
            strEstandeOuTipoPatrocinio = expositor!!.estande!!
        } else {
            strTitEstandeOuTipoPatrocinio = ""
        }
        rootView.findViewById<TextView>(R.id.tvTitEstandePatrocinio).text = strTitEstandeOuTipoPatrocinio
        rootView.findViewById<TextView>(R.id.tvEstandePatrocinio).text = strEstandeOuTipoPatrocinio

        rootView.findViewById<TextView>(R.id.tvContato).text = expositor!!.nomeContato
        rootView.findViewById<LinearLayout>(R.id.layoutContato).visibility = if (expositor!!.nomeContato!!.isNotEmpty()) View.VISIBLE else View.GONE

        rootView.findViewById<TextView>(R.id.tvEmail).text = expositor!!.emailContato
        rootView.findViewById<RelativeLayout>(R.id.layoutEmail).visibility = if (expositor!!.emailContato!!.isNotEmpty()) View.VISIBLE else View.GONE
        // Email, phone and site rows all send clicks to onClick, which tells them apart by view
        // identity.
        rootView.findViewById<RelativeLayout>(R.id.layoutEmail).setOnClickListener(this)

        rootView.findViewById<TextView>(R.id.tvtelefone).text = expositor!!.telefoneContato
        rootView.findViewById<RelativeLayout>(R.id.layoutTelefone).visibility = if (expositor!!.telefoneContato!!.isNotEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<RelativeLayout>(R.id.layoutTelefone).setOnClickListener(this)

        rootView.findViewById<TextView>(R.id.tvsite).text = expositor!!.siteContato
        rootView.findViewById<RelativeLayout>(R.id.layoutSite).visibility = if (expositor!!.siteContato!!.isNotEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<RelativeLayout>(R.id.layoutSite).setOnClickListener(this)

        rootView.findViewById<TextView>(R.id.tvLocalizacao).text = expositor!!.localizacao
        rootView.findViewById<LinearLayout>(R.id.layoutLocalizacao).visibility = if (expositor!!.localizacao!!.isNotEmpty()) View.VISIBLE else View.GONE

        rootView.findViewById<LinearLayout>(R.id.layoutProdutos).visibility = if (expositor!!.produtos!!.isNotEmpty()) View.VISIBLE else View.GONE

        // Counts how many of the six info rows ended up visible; it only decides whether the
        // separator view11 is shown, and products are not counted.
        var contadorParaVerificarSeExibiFlayBranco = 0
        if (rootView.findViewById<LinearLayout>(R.id.layoutEstandePatrocinio).visibility == View.VISIBLE) contadorParaVerificarSeExibiFlayBranco++
        if (rootView.findViewById<LinearLayout>(R.id.layoutContato).visibility == View.VISIBLE) contadorParaVerificarSeExibiFlayBranco++
        if (rootView.findViewById<RelativeLayout>(R.id.layoutEmail).visibility == View.VISIBLE) contadorParaVerificarSeExibiFlayBranco++
        if (rootView.findViewById<RelativeLayout>(R.id.layoutTelefone).visibility == View.VISIBLE) contadorParaVerificarSeExibiFlayBranco++
        if (rootView.findViewById<RelativeLayout>(R.id.layoutSite).visibility == View.VISIBLE) contadorParaVerificarSeExibiFlayBranco++
        if (rootView.findViewById<LinearLayout>(R.id.layoutLocalizacao).visibility == View.VISIBLE) contadorParaVerificarSeExibiFlayBranco++

        if (rootView.findViewById<LinearLayout>(R.id.layoutProdutos).visibility == View.VISIBLE) {
            //Produtos
            desenharViewsProdutos()
        }

        // The separator shows if at least one info row is visible, e.g. only a phone number gives
        // a count of 1 and the separator stays.
        rootView.findViewById<View>(R.id.view11).visibility = if (contadorParaVerificarSeExibiFlayBranco > 0) View.VISIBLE else View.GONE

        //Lembrar
        rootView.findViewById<ImageButton>(R.id.btlembrar).isSelected = datasource!!.expositorEhFavorito(expositor!!.id!!)
        rootView.findViewById<ImageButton>(R.id.btlembrar).setOnClickListener(this)
        // The map button appears only for exhibitors with non-empty coordenadas.
        rootView.findViewById<ImageButton>(R.id.btmapa).visibility = if (expositor!!.coordenadas!!.isNotEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<ImageButton>(R.id.btmapa).setOnClickListener(this)

        //Notas
        rootView.findViewById<ImageButton>(R.id.btnotas).setOnClickListener(this)

        //Documentos
        if (expositor!!.documentos!!.isNotEmpty()) {
            // documentos is a "|"-separated list mapped in order onto the three buttons, so it
            // must hold at most three entries.
            rootView.findViewById<ConstraintLayout>(R.id.layoutDocumentos).visibility = View.VISIBLE

            val listaBotoes = arrayOf(rootView.findViewById<ImageButton>(R.id.btdoc1), rootView.findViewById(R.id.btdoc2), rootView.findViewById(R.id.btdoc3))
            val arrayStr = expositor!!.documentos!!.split("|")
            var i = 0
            for (strDoc in arrayStr) {
                val botao = listaBotoes[i]
                // Entries containing ".pdf" get a first-page thumbnail rendered by
                // TarefaThumbnailBitmap; any other entry is loaded as an image by Picasso.
                if (strDoc.contains(".pdf")) {
                    val url = URL(strDoc)

                    TarefaThumbnailBitmap(mcontext, url, botao).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                } else {
                    Picasso.get().load(strDoc).fit().centerInside().into(botao)
                }
                // The tag is not set here; onClick parses each document button's tag as the index
                // of its entry in this list.
                botao.setOnClickListener(this)
                i++
            }
        }
    }

    /**
     * Adds one inflated row per product to layoutProdutos, showing the name and first photo. Each
     * row's tag is its index, so the shared click handler can find the product. Called once from
     * setInfosDoExpositor on a freshly inflated layout.
     */
    fun desenharViewsProdutos() {

        for (i in expositor!!.produtos!!.indices) {
            val itemPatrocinador = View.inflate(mcontext, R.layout.patrocinador_item, null)
            rootView.findViewById<LinearLayout>(R.id.layoutProdutos).addView(itemPatrocinador)

            itemPatrocinador.tag = i

            itemPatrocinador.findViewById<TextView>(R.id.item_tvNomePa).text = expositor!!.produtos!![i].nomeProduto
            itemPatrocinador.findViewById<ImageView>(R.id.imagemLogoPa).scaleType = ImageView.ScaleType.CENTER_CROP

            Picasso.get().cancelRequest(itemPatrocinador.findViewById<ImageView>(R.id.imagemLogoPa))
            // Only the first photo is used, so every product needs a fotos list with at least one
            // element; an empty string skips loading and leaves the view as it is.
            if (expositor!!.produtos!![i].fotos!![0].isNotEmpty()) {
                Picasso.get().load(expositor!!.produtos!![i].fotos!![0]).error(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco)).into(itemPatrocinador.findViewById<ImageView>(R.id.imagemLogoPa))
            }

            // Pins the logo's start and the name's end to the row's parent with a margin of 12,
            // which ConstraintSet.connect takes in pixels.
            val set = ConstraintSet()
            set.clone(itemPatrocinador.findViewById<ConstraintLayout>(R.id.constraintLayout))
            set.connect(itemPatrocinador.findViewById<ImageView>(R.id.imagemLogoPa).id, ConstraintSet.START, itemPatrocinador.findViewById<ConstraintLayout>(R.id.constraintLayout).id, ConstraintSet.START, 12)
            set.connect(itemPatrocinador.findViewById<TextView>(R.id.item_tvNomePa).id, ConstraintSet.END, itemPatrocinador.findViewById<ConstraintLayout>(R.id.constraintLayout).id, ConstraintSet.END, 12)
            set.applyTo(itemPatrocinador.findViewById<ConstraintLayout>(R.id.constraintLayout))

            itemPatrocinador.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    val args = Bundle()
                    // The owning exhibitor is attached to the product before it is parceled, so
                    // ProdutoDetalhesFragment receives it together with the product.
                    val produto = expositor!!.produtos!![v.tag as Int]
                    produto.expositor = expositor
                    args.putParcelable("produtoExpo", produto)

                    val classeApoio = ClasseApoio(mcontext)
                    classeApoio.irFragment(ProdutoDetalhesFragment(), args)
                }
            })
        }
    }

    /**
     * Every click registered in this fragment lands here. ImageButtons other than the document
     * buttons first go through customizarCliqueDoBotao; then a chain of identity checks against
     * rootView picks the action.
     */
    override fun onClick(v: View?) {
        if (v is ImageButton) {
            if (v !== rootView.findViewById<View>(R.id.btdoc1) && v !== rootView.findViewById<View>(R.id.btdoc2) && v !== rootView.findViewById<View>(R.id.btdoc3)) {
                ClasseApoio(context).customizarCliqueDoBotao(v)
            }
        }

        if (v === rootView.findViewById<View>(R.id.btEmail) || v === rootView.findViewById<View>(R.id.layoutEmail)) {
            val c = ClasseApoio(context)
            c.mandarEmailIntent(expositor!!.emailContato!!)
        } else if (v === rootView.findViewById<View>(R.id.layoutSite)) {
            // The web view is added on top rather than replacing this fragment, and the current
            // activity title is passed as "controladora".
            val args = Bundle()
            args.putString("url", expositor!!.siteContato)
            args.putString("controladora", aP.title.toString())
            val webviewF = WebFragment()
            webviewF.arguments = args
            val transaction10 = activity!!.supportFragmentManager.beginTransaction()
            transaction10.add(R.id.frame_container, webviewF, "webview")
            transaction10.addToBackStack(null)
            transaction10.commit()
        } else if (v === rootView.findViewById<View>(R.id.layoutTelefone)) {
            // Strips spaces, plus signs, parentheses and hyphens, e.g. "+55 (11) 1234-5678"
            // becomes "tel:551112345678".
            val uri = "tel:" + expositor!!.telefoneContato!!.replace("[\\s+()-]".toRegex(), "")
            // On API 23 and up the call goes through the runtime CALL_PHONE check; older versions
            // call directly.
            if (Build.VERSION.SDK_INT >= 23) {
                checkPermissions(uri, Manifest.permission.CALL_PHONE)
            } else {
                ClasseApoio(context).fazerLigacao(uri)
            }
        } else if (v === rootView.findViewById<View>(R.id.btlembrar)) {
            // The UI state flips first and then the stored flag is toggled, so the two stay in
            // step only while every change goes through this path.
            rootView.findViewById<ImageButton>(R.id.btlembrar).isSelected = !rootView.findViewById<ImageButton>(R.id.btlembrar).isSelected
            datasource!!.clicouExpositorFavoritar(expositor!!.id!!)
        } else if (v === rootView.findViewById<View>(R.id.btnotas)) {
            val args = Bundle()
            args.putParcelable("expo", expositor)
            val notasF = Notas_fragment()
            notasF.arguments = args
            val transaction15 = activity!!.supportFragmentManager.beginTransaction()
            transaction15.replace(R.id.frame_container, notasF)
            transaction15.addToBackStack(null)
            transaction15.commit()
        } else if (v === rootView.findViewById<View>(R.id.btmapa)) {
            abrirPopupMapa(expositor!!)
        } else if (v === rootView.findViewById<View>(R.id.btdoc1) || v === rootView.findViewById<View>(R.id.btdoc2) || v === rootView.findViewById<View>(R.id.btdoc3)) {
            // The button's tag is parsed as the index into the documentos list; a tag that is not
            // numeric makes parseInt throw.
            abrirPopupDocumento(Integer.parseInt(v!!.tag.toString()))
        }
    }

    /**
     * Opens a full-screen popup with the document at index numeroDoc of documentos, either
     * streamed into a PDFView or loaded as an image. It replaces whatever mPopupWindow held.
     */
    private fun abrirPopupDocumento(numeroDoc: Int) {
        customViewDocumento = View.inflate(mcontext, R.layout.expositordetalhes_popupdocumento, null)

        mPopupWindow = PopupWindow(customViewDocumento, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        mPopupWindow!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B3000000")))
        mPopupWindow!!.showAtLocation(rootView.findViewById<View>(R.id.layoutMaster), Gravity.CENTER, 0, 0)

        // Escurece o fundo atrás do popup
        val container: View = if (Build.VERSION.SDK_INT > 22) {
            mPopupWindow!!.contentView.parent.parent as View
        } else {
            mPopupWindow!!.contentView.parent as View
        }

        val wm = mcontext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        // Plain assignment replaces all other window flags with FLAG_DIM_BEHIND alone; dimAmount
        // 0.3 sets how dark the content behind becomes.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        wm.updateViewLayout(container, p)

        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow!!.elevation = 5.0f
        }

        customViewDocumento!!.findViewById<View>(R.id.btnXDoc).setOnClickListener {
            mPopupWindow!!.dismiss()
            mPopupWindow = null
        }

        // The same "|" split as in setInfosDoExpositor, so numeroDoc indexes the same entries the
        // buttons were built from.
        val arrayStr = expositor!!.documentos!!.split("|")
        val strDoc = arrayStr[numeroDoc]
        if (strDoc.contains(".pdf")) {
            customViewDocumento!!.findViewById<PDFView>(R.id.pdfDoc).visibility = View.VISIBLE
            val url = URL(strDoc)

            // The PDF is fetched off the main thread and fed to the PDFView when ready; the popup
            // shows with an empty viewer until then.
            TarefaPdfBitmap(mcontext, url, customViewDocumento!!.findViewById(R.id.pdfDoc)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            customViewDocumento!!.findViewById<Button>(R.id.btSalvarPdf).visibility = View.VISIBLE
            // Hands the original PDF URL to any app that can view PDFs; startActivity throws if no
            // app handles the intent.
            customViewDocumento!!.findViewById<Button>(R.id.btSalvarPdf).setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(strDoc), "application/pdf")
                startActivity(intent)
            }

        } else {
            customViewDocumento!!.findViewById<ImageView>(R.id.ivDoc).visibility = View.VISIBLE
            Picasso.get().load(strDoc).fit().centerInside().into(customViewDocumento!!.findViewById<ImageView>(R.id.ivDoc))
        }
    }

    /**
     * These are weak references so a pending download does not keep the view or context alive. If
     * the view is collected first, onPostExecute does nothing.
     */
    class TarefaPdfBitmap(context: Context, private val url: URL, pdfView: PDFView) : AsyncTask<Void, Void, InputStream>() {
        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val pdfViewRef: WeakReference<PDFView> = WeakReference(pdfView)

        /**
         * Only opens the connection and wraps its stream; nothing is read here, and an IOException
         * turns into a null result.
         */
        override fun doInBackground(vararg params: Void): InputStream? {

            try {
                return BufferedInputStream(url.openConnection().getInputStream())
            } catch (ex: IOException) {
            }

            return null
        }

        override fun onPostExecute(`is`: InputStream?) {
            super.onPostExecute(`is`)
            // When the PDFView has been collected the chain stops at the safe call; otherwise the
            // view loads from the stream it is given.
            pdfViewRef.get()?.fromStream(`is`)?.load()
        }
    }

    /**
     * Downloads the whole PDF into memory on a background thread, then renders page 0 on the main
     * thread into a bitmap shown on the given document button.
     */
    class TarefaThumbnailBitmap(context: Context, private val url: URL, botao: ImageButton) : AsyncTask<Void, Void, ByteArray>() {
        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val botaoRef: WeakReference<ImageButton> = WeakReference(botao)

        override fun doInBackground(vararg params: Void): ByteArray {
            var outputStream: ByteArrayOutputStream? = null
            try {
                val connection = url.openConnection()
                val inputStream = connection.getInputStream()
                // contentLength is -1 when the server sends no length, in which case a fixed
                // initial capacity is used.
                val contentLength = connection.contentLength
                outputStream = if (contentLength != -1) {
                    ByteArrayOutputStream(contentLength)
                } else {
                    ByteArrayOutputStream(16384) // Pick some appropriate size
                }

                // Copies in 512-byte chunks until read returns -1 at end of stream.
                val buf = ByteArray(512)
                var len = inputStream.read(buf)
                while (len != -1) {
                    outputStream!!.write(buf, 0, len)
                    len = inputStream.read(buf)
                }

                inputStream.close()
                outputStream!!.close()

            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                // A timeout returns an empty array, which onPostExecute treats as nothing to draw.
                return ByteArray(0)
            }

            return outputStream!!.toByteArray()
        }

        override fun onPostExecute(bytes: ByteArray?) {
            super.onPostExecute(bytes)
            if (bytes == null || bytes.isEmpty()) return
            // The button is held weakly; if it is already gone, no rendering is done.
            val botao = botaoRef.get() ?: return

            // The context is dereferenced with !!, so this throws if the context has been
            // collected by this point.
            val core = PdfiumCore(contextRef.get()!!)
            val document = core.newDocument(bytes)
            core.openPage(document, 0)
            // Page size in points becomes the bitmap size in pixels, e.g. an A4 page of 595x842
            // points gives a 595x842 RGB_565 bitmap.
            val width = core.getPageWidthPoint(document, 0)
            val height = core.getPageHeightPoint(document, 0)

            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            core.renderPageBitmap(document, bmp, 0, 0, 0, width, height)
            botao.setImageBitmap(bmp)

            // Releases the native document that newDocument opened.
            core.closeDocument(document) // important!
        }
    }

    /**
     * Opens the full-screen map popup and starts loading the floor-plan image; expositorApoio is
     * the exhibitor whose bubble is shown once the image arrives. With no listConteudo entry whose
     * slug is "PL", the popup opens and nothing is loaded.
     */
    private fun abrirPopupMapa(expositorApoio: Expositor) {
        customViewMapa = View.inflate(mcontext, R.layout.expositordetalhes_popupmapa, null)

        mPopupWindow = PopupWindow(customViewMapa, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        mPopupWindow!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B3000000")))
        mPopupWindow!!.showAtLocation(rootView.findViewById<View>(R.id.layoutMaster), Gravity.CENTER, 0, 0)

        // Escurece o fundo atrás do popup
        val container: View = if (Build.VERSION.SDK_INT > 22) {
            mPopupWindow!!.contentView.parent.parent as View
        } else {
            mPopupWindow!!.contentView.parent as View
        }

        val wm = mcontext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        wm.updateViewLayout(container, p)

        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow!!.elevation = 5.0f
        }

        customViewMapa!!.findViewById<View>(R.id.btnX).setOnClickListener {
            mPopupWindow!!.dismiss()
            mPopupWindow = null
        }

        if (MeuSingleton.instance.listConteudo != null && MeuSingleton.instance.listConteudo!!.size > 0) {
            for (conteudo in MeuSingleton.instance.listConteudo!!) {
                if (conteudo.slug == "PL") {
                    strUrlMap = conteudo.imagem

                    // The exhibitor travels as the single vararg element, which doInBackground
                    // reads as params[0].
                    TarefaMapaBitmap(this, mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arrayOf(expositorApoio))
                    break
                }
            }
        }
    }

    /**
     * Loads the map image from strUrlMap. It shows a loading message before the download and an
     * error message or the image after it, then calls setMapa. Both weak references are
     * dereferenced with !!, so the fragment and context must still be alive at each step.
     */
    class TarefaMapaBitmap(fragment: ExpositoresDetalhesFragment, context: Context) : AsyncTask<Array<Expositor>, Void, Bitmap>() {
        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val fragmentRef: WeakReference<ExpositoresDetalhesFragment> = WeakReference(fragment)
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private var array: Array<Expositor>? = null

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()!!.customViewMapa!!.findViewById<TextView>(R.id.tvPicasso).typeface = ResourcesCompat.getFont(contextRef.get()!!, R.font.latolight)
            fragmentRef.get()!!.customViewMapa!!.findViewById<TextView>(R.id.tvPicasso).setTextColor(VerificaColor().getColor(contextRef.get()!!, R.color.corFundo))
            fragmentRef.get()!!.customViewMapa!!.findViewById<TextView>(R.id.tvPicasso).text = contextRef.get()!!.resources.getString(R.string.Carregandoplanta___)
            fragmentRef.get()!!.customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).visibility = View.GONE
        }

        override fun doInBackground(vararg params: Array<Expositor>): Bitmap? {
            array = params[0]
            var bitmap: Bitmap? = null
            try {
                val url = URL(fragmentRef.get()!!.strUrlMap)
                val connection = url.openConnection()
                // Connect timeout 2000 ms and read timeout 1000 ms; any timeout or IO error leaves
                // bitmap null.
                connection.connectTimeout = 2000
                connection.readTimeout = 1000
                connection.connect()
                bitmap = BitmapFactory.decodeStream(connection.getInputStream())
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return bitmap
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            super.onPostExecute(bitmap)

            // A null bitmap covers both network failure and data BitmapFactory could not decode;
            // both show the same connection error message.
            if (bitmap == null) {
                fragmentRef.get()!!.customViewMapa!!.findViewById<TextView>(R.id.tvPicasso).typeface = ResourcesCompat.getFont(contextRef.get()!!, R.font.latolight)
                fragmentRef.get()!!.customViewMapa!!.findViewById<TextView>(R.id.tvPicasso).setTextColor(VerificaColor().getColor(contextRef.get()!!, R.color.corFundo))
                fragmentRef.get()!!.customViewMapa!!.findViewById<TextView>(R.id.tvPicasso).text = contextRef.get()!!.resources.getString(R.string.Erronodownloaddaimagem_Verifiquesuaconexãocomainternet_)
                fragmentRef.get()!!.customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).visibility = View.GONE
            } else {
                fragmentRef.get()!!.customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).setImageBitmap(bitmap)
                fragmentRef.get()!!.customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).visibility = View.VISIBLE
                fragmentRef.get()!!.setMapa(array!![0])
            }
        }
    }

    /**
     * Wires the loaded map. Tapping an area shows its bubble, and tapping a bubble opens that
     * exhibitor's details after recording a return point in listaFrags. Once the first layout is
     * done, the view is scrolled to this fragment's exhibitor's centro and expositorApoio's bubble
     * is shown.
     */
    private fun setMapa(expositorApoio: Expositor) {

        customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).addOnImageMapClickedHandler(object : ImageMap.OnImageMapClickedHandler {
            override fun onImageMapClicked(id: Int, imageMap: ImageMap) {
                customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).showBubble(id)
            }

            override fun onBubbleClicked(id: Int) {

                // Bubble ids are matched against each exhibitor's id as a string; the first match
                // wins.
                if (MeuSingleton.instance.listExpositoresTotais != null && MeuSingleton.instance.listExpositoresTotais!!.size > 0) {
                    for (expositor in MeuSingleton.instance.listExpositoresTotais!!) {
                        if (expositor.id == id.toString()) {

                            val fm = activity!!.supportFragmentManager
                            val programaFragAux = FragsPrograma()
                            // The count is taken before the new transaction is committed, which is
                            // the value onResume compares against when the user comes back.
                            programaFragAux.numeroPosicaoFrag = fm.backStackEntryCount.toString()
                            // indexOf gives -1 when expositorApoio is not in
                            // listExpositoresTotais, and onResume would then use -1 as the index.
                            programaFragAux.numeroPosicaoObj = MeuSingleton.instance.listExpositoresTotais!!.indexOf(expositorApoio).toString()
                            // Builds a new list holding the old entries plus the new one, then
                            // stores it back in the singleton.
                            val listApoio = ArrayList<FragsPrograma>()
                            if (MeuSingleton.instance.listaFrags != null) {
                                listApoio.addAll(MeuSingleton.instance.listaFrags!!)
                            }
                            listApoio.add(programaFragAux)
                            MeuSingleton.instance.listaFrags = listApoio

                            mPopupWindow!!.dismiss()
                            mPopupWindow = null

                            val e = expositor
                            val args = Bundle()
                            args.putParcelable("expo", e)
                            val expositoresDetalhesF = ExpositoresDetalhesFragment()
                            expositoresDetalhesF.arguments = args
                            val transaction3 = activity!!.supportFragmentManager.beginTransaction()
                            transaction3.replace(R.id.frame_container, expositoresDetalhesF)
                            transaction3.addToBackStack(null)
                            transaction3.commit()
                            break
                        }
                    }
                }
            }
        })

        // The map is centered only after layoutExpMapa has been laid out, so ImageMap has its
        // size. The listener removes itself first so it runs only once.
        customViewMapa!!.findViewById<LinearLayout>(R.id.layoutExpMapa).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                customViewMapa!!.findViewById<LinearLayout>(R.id.layoutExpMapa).viewTreeObserver.removeOnGlobalLayoutListener(this)

                // centro is read as "x,y" and both parts are negated, e.g. "120,340" becomes
                // moveTo(-120, -340); a value without a comma or with non-integer parts throws.
                val arrayStr = expositor!!.centro!!.split(",")

                val marginV = Integer.parseInt(arrayStr[1]) * -1
                val marginH = Integer.parseInt(arrayStr[0]) * -1

                // Scale and scroll are reset first so the move is measured from the image origin
                // and not from a previous position.
                customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).originalScale()
                customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).mScrollLeft = 0
                customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).mScrollTop = 0
                customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).moveTo(marginH, marginV)
                // expositorApoio.id must parse as an integer, since it is used as the bubble id.
                customViewMapa!!.findViewById<ImageMap>(R.id.ivMapa).showBubble(Integer.parseInt(expositorApoio.id!!))
            }
        })
    }

    /**
     * Places the call only if every listed permission is granted. If any is missing on API 23 or
     * higher it requests all of them with code 1234, and onRequestPermissionsResult finishes the
     * call.
     */
    private fun checkPermissions(telefone: String, vararg permissionsId: String) {
        var permissions = true
        for (p in permissionsId) {
            permissions = permissions && ContextCompat.checkSelfPermission(activity!!, p) == PackageManager.PERMISSION_GRANTED
        }

        if (!permissions && Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissionsId, 1234)
        } else {
            ClasseApoio(context).fazerLigacao(telefone)
        }
    }

    /**
     * The request code is not checked and only the first result is read. An empty result array, as
     * when the request is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.size > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Rebuilds the same stripped "tel:" URI as onClick, because the URI passed to
                // checkPermissions is not kept.
                val uri = "tel:" + expositor!!.telefoneContato!!.replace("[\\s+()-]".toRegex(), "")
                ClasseApoio(mcontext).fazerLigacao(uri)
            } else {
                AlertDialogSimples(activity, getResources().getString(R.string.Alerta), getResources().getString(R.string.O_aplicativo_não_tem_permissão_para_fazer_ligação_))
            }
        }
    }
}
