/*
 * Shows an event schedule one day at a time, reading it from a JSON record named "Programacao"
 * kept by DBAdapter and, when asked, refreshing that record from the server.
 * TarefaRequisicaoInicial downloads, sorts and caches the schedule and then calls atualizarTela.
 * atualizarTela picks the day, montarArrayTabela builds that day's rows and highlights, and
 * criarAdapter binds the rows to the ListView. Highlights go in a large list header and a small
 * overlay, each with its own ViewPager; the two are kept in step and cross-faded while scrolling.
 * Like requests run in AsyncTasks that update both local lists, and day, search, filter and scroll
 * state pass through MeuSingleton across navigation.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.DelegateFiltroAplicado
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado
import br.com.bratevan.abitrigo2019.interfaces.FormatarConstantesIdioma
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.min

import org.json.JSONArray

/**
 * Acts as its own search listener, row-click listener, day-arrow click listener, main-activity
 * delegate and filter delegate. Every field here lives as long as the fragment instance, so values
 * such as filters, search text and the current day survive when the fragment comes back from the
 * back stack and onCreateView runs again.
 */
class ProgramacaoFragment : Fragment(), SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, View.OnClickListener, DelegateAtividadePrincipal, DelegateFiltroAplicado {

    private var tvDia : TextView? = null
    private var tvSemResultados : TextView? = null
    private var btEsq : ImageButton? = null
    private var btDir : ImageButton? = null
    private var searchView : SearchView? = null

    private var datasource : DBAdapter? = null
    private var adapter : ProgramaAdapter? = null

    private var closeSearchButton : ImageView? = null
    private var aP : AtividadePrincipal? = null
    /**
     * Activity types and rooms chosen on the filter screen. They are passed to every adapter
     * search or filter call and sent back to the filter screen in its bundle.
     */
    private var listAtividadesSelec: java.util.ArrayList<String>? = null
    private var listSalasSelec: java.util.ArrayList<String>? = null
    /**
     * True when either filter list is non-empty, as set in clicouAplicarFiltro. While true, the
     * highlight header is removed, the scroll fade is skipped and like counts are not refreshed.
     */
    private var filtroAtivo : Boolean? = false
    /**
     * Last text typed in the search bar. When it is non-empty, atualizarTela and onItemClick
     * re-run the search and take rows from the shared filtered list. The close button resets it to
     * "".
     */
    private var textoBarraPesquisa = ""
    /**
     * Set by every query change and cleared by the close button. It stops getScroll from fading
     * the headers while a search is shown.
     */
    private var pesquisando = false
    private var listProgramacao : ArrayList<Programa>? = null
    /**
     * Rows currently shown. Normally these are the current day's rows from montarArrayTabela; when
     * a filter or search is active they come from MeuSingleton.listProgsFiltradosOuBuscados.
     */
    private var listaProgTabela : ArrayList<Programa>? = null
    private var categoriaItemMenu : MenuItem? = null
    /**
     * True while TarefaRequisicaoInicial is running. It blocks the refresh menu item and the
     * like-count refresh in montarArrayTabela, so the two requests do not overlap.
     */
    private var estaNaPrimeiraReq  = false
    /**
     * The current day's highlighted programs. With two or more entries, setViewDestaques pads the
     * list with wrap-around copies at both ends, so its size is then the real count plus 2.
     */
    var listaDestaques : ArrayList<Programa>? = null
    private var headerG: ConstraintLayout? = null
    /**
     * Autoplay handler and its runnable for the highlight pagers. They are removed in onStop and
     * onClick and posted again in onResume when there is more than one highlight.
     */
    var han: Handler? = null
    var r: Runnable? = null
    private var listView : ListView? = null
    /**
     * Current day as a two-digit string, for example "05". It must match Programa.dia exactly,
     * because setarEstadoBotoesEsqDir compares the strings.
     */
    private var strDia : String? = null
    /**
     * Distinct days of the schedule, sorted by numeric value, built in atualizarTela.
     */
    private var listaDias : ArrayList<String>? = null
    lateinit var rootView : View
    lateinit var mcontext: Context
    private var adapterPagerG: PagerDestaquesAdapter? = null
    private var adapterPagerP: PagerDestaquesAdapter? = null
    /**
     * onCreateView configures this mapper to ignore unknown JSON properties. The tasks below use
     * this same instance, so onCreateView has to run before they parse anything.
     */
    private var objectMapper = ObjectMapper()

    /**
     * Posts the schedule table names to the server and turns the returned JSON array into Programa
     * objects. It then sorts them and orders them by month, stores the list in MeuSingleton and
     * the local cache, and redraws the screen. The fragment is held through a WeakReference.
     */
    class TarefaRequisicaoInicial(fragment: ProgramacaoFragment) : AsyncTask<Void, Void, String> () {
        private val fragmentRef = WeakReference(fragment)
        override fun doInBackground(vararg params: Void?): String? {
            // The weak reference is dereferenced with !!, so the task throws if the fragment has
            // already been collected.
            val fragmentPrg = fragmentRef.get()!!
            fragmentPrg.estaNaPrimeiraReq = true
            val map = mutableMapOf<String, String>()
            map["tabelaprograma"] = "abitrigo2019_programa"
            map["tabelarelprgpales"] = "abitrigo2019_rel_prog_pales"
            map["tabelapalestrantes"] = "abitrigo2019_palestrantes"
            map["tabelarelprgadi"] = "abitrigo2019_rel_prog_adi"
            map["tabelaadicionais"] = "abitrigo2019_programa_adicionais"
            // Returns the raw response body. onPostExecute treats two specific strings as failure
            // and tries to parse anything else as a JSON array.
            return ConexaoServidor.executaHttpPostParametros("http://www.app-eventos.example/app/config/programacao2019.php?", map, fragmentPrg.mcontext)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)

            val fragmentPrg = fragmentRef.get()!!
            val mcontext = fragmentPrg.mcontext
            val datasource = DBAdapter(mcontext)

            fragmentPrg.estaNaPrimeiraReq = false
            // On failure the cached schedule is left untouched and a retry message is shown in the
            // first-load text view.
            if (s.equals("erro") || s.equals("Você não está conectado à internet")){
                val tvMsgFalhaNaRequisicao = fragmentPrg.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicaoProg)
                tvMsgFalhaNaRequisicao.text = mcontext.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
                fragmentPrg.estaNaPrimeiraReq = false
                return
            }

            val listaProgs = ArrayList<Programa>()
            try {
                val jSONArray = JSONArray(s)
                val tamanhoArray = jSONArray.length()

                for (x in 0 until tamanhoArray){
                    val objProg = jSONArray.getJSONObject(x)

                    var prog : Programa? = null
                    // If mapping throws IOException, prog stays null and the !! below throws. The
                    // outer catch then swallows that, so the whole download is dropped and nothing
                    // is cached.
                    try {
                        prog = fragmentPrg.objectMapper.readValue(objProg.toString(), Programa::class.java)
                        // Any device language whose code contains "pt" keeps the default fields.
                        // All other languages overwrite seven text fields with the matching
                        // "...En" keys; getString throws if a key is missing, and the outer catch
                        // handles that.
                        if (!Locale.getDefault().language.contains("pt")) {
                            prog.minicv = objProg.getString("minicvEn")
                            prog.tipoatividade = objProg.getString("tipoatividadeEn")
                            prog.titulo = objProg.getString("tituloEn")
                            prog.subtitulo = objProg.getString("subtituloEn")
                            prog.briefing = objProg.getString("briefingEn")
                            prog.canal = objProg.getString("canalEn")
                            prog.tipopales = objProg.getString("tipopalesEn")
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // The two work fields are optional in the response and become "" when absent.
                    prog!!.tituloTrab = if (objProg.has("trabtitulo")) objProg.getString("trabtitulo") else ""
                    prog.autoresTrab = if (objProg.has("trabautores")) objProg.getString("trabautores") else ""
                    listaProgs.add(prog)
                }

                // The sort compares only the day of the month, so an event that spans two months
                // needs a second pass. Example: sorted days 01 (month 10), 29 and 30 (month 09)
                // give array2=[01] and array3=[29,30]. Because 10 > 9, array3 becomes the head and
                // the result is [29,30,01]. Every row whose month differs from the first row goes
                // into array3, so only two months are told apart. The first two characters of
                // mesAno must be the month number.
                var listaOrdenada = ArrayList<Programa>()
                if (listaProgs.isNotEmpty()) {
                    listaOrdenada = fragmentPrg.sortListaPrograma(listaProgs)
                    val array2 = arrayListOf<Programa>()
                    val array3 = arrayListOf<Programa>()

                    val mesPrimeiraLinha = listaOrdenada[0].mesAno!!.substring(0, 2).toInt()
                    for (prog in listaOrdenada) {
                        val mesAtual = prog.mesAno!!.substring(0, 2).toInt()
                        if (mesPrimeiraLinha == mesAtual)
                            array2.add(prog)
                        else
                            array3.add(prog)
                    }
                    if (array3.size != 0) {
                        val mesArray2 = array2[0].mesAno!!.substring(0, 2).toInt()
                        val mesArray = array3[0].mesAno!!.substring(0, 2).toInt()
                        // Coloca os dados do mês menor antes dos dados do mês maior
                        val arrayNovo = if (mesArray2 < mesArray) array2 else array3
                        val arrayVelho = if (mesArray2 < mesArray) array3 else array2


                        for (prog in arrayVelho)
                            arrayNovo.add(prog)

                        listaOrdenada = arrayNovo
                    }
                }

                // The full ordered list is shared through the singleton before it is cached.
                MeuSingleton.instance.listProgramacaoTotal = listaOrdenada

                // Any existing "Programacao" record keeps its first element in the rewritten row,
                // or "" when there is none. The new list is stored as JSON in the second slot,
                // which onResume and atualizarTela later read as json[1].
                val arrayJsons = datasource.buscarJson("Programacao")
                val jsonNovaProgramacao = fragmentPrg.objectMapper.writeValueAsString(listaOrdenada)
                val novoJson = arrayOf(if (arrayJsons.isNotEmpty()) arrayJsons[0] else "", jsonNovaProgramacao, "Programacao")
                datasource.manipularJson(novoJson)
                // atualizarTela reads back the record just written, so the screen shows the new
                // data.
                fragmentPrg.atualizarTela()
            } catch (e: Exception){}
            fragmentPrg.estaNaPrimeiraReq = false
        }
    }

    /**
     * Hides the list behind a spinning progress bar while it fetches current like counts with
     * condicao "buscar". It merges those counts into the cached JSON and into listaProgTabela, and
     * restores the list on every exit path.
     */
    class TarefaBdAtualizarCurtidasProg(fragment: ProgramacaoFragment) : AsyncTask<Void, Void, String>(){
        private var an: RotateAnimation? = null
        private val fragmentRef = WeakReference(fragment)

        override fun onPreExecute() {
            super.onPreExecute()
            val fragmentProg = fragmentRef.get()!!
            fragmentProg.rootView.findViewById<ConstraintLayout>(R.id.layoutProgressBar).visibility = View.VISIBLE
            fragmentProg.rootView.findViewById<ListView>(R.id.listView).visibility = View.GONE

            // Full 360° turn around the view's own centre, every 2 s, linear, repeating forever.
            // onPostExecute cancels it in all three branches.
            an = RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            an!!.fillAfter = true
            an!!.interpolator = LinearInterpolator()
            an!!.repeatCount = Animation.INFINITE
            an!!.duration = 2000
            fragmentProg.rootView.findViewById<ProgressBar>(R.id.circularProgressbar).animation = an
        }

        override fun doInBackground(vararg params: Void?): String? {
            val map = mutableMapOf<String, String>()
            map["tabelaprograma"] = "abitrigo2019_programa"
            map["tabelarelvisprog"] = "abitrigo2019_rel_vis_prog"
            map["tabelavisitantes"] = "abitrigo2019_visitantes"
            map["condicao"] = "buscar"
            val fragmentProg = fragmentRef.get()!!
            return ConexaoServidor.executaHttpPostParametros("http://www.app-eventos.example/app/config/curtirPrograma.php?", map, fragmentProg.mcontext)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val fragmentProg = fragmentRef.get()!!
            val mcontext = fragmentProg.mcontext
            val datasource = DBAdapter(mcontext)
            // A null or empty response only restores the list view; cache and rows stay as they
            // were.
            if (s == null || s.isEmpty()) {
                fragmentProg.rootView.findViewById<ConstraintLayout>(R.id.layoutProgressBar).visibility = View.GONE
                an!!.cancel()
                fragmentProg.rootView.findViewById<ListView>(R.id.listView).visibility = View.VISIBLE
                return
            }
            try {
                val arrayJsons = datasource.buscarJson("Programacao")
                val jSONArrayServidor = JSONArray(s)
                // arrayJsons[1] throws when there is no cached record, and the catch below then
                // only restores the UI.
                val jsonAtual = JSONArray(arrayJsons[1])
                val tamServidor = jSONArrayServidor.length()

                // Nested search over server and cached entries. The rewritten cache holds only
                // cached entries whose id the server returned, in server order, each with the
                // server's curtidas. Example: with cache ids [a,b,c] and server ids [c,a], the
                // cache becomes [c,a].
                val jsonSet = JSONArray()
                for (a in 0 until tamServidor) {
                    val prg = jSONArrayServidor.getJSONObject(a)
                    val tamAtual = jsonAtual.length()
                    for (b in 0 until tamAtual){
                        val objAtual = jsonAtual.getJSONObject(b)
                        if (objAtual.getString("id") == prg.getString("id")) {
                            objAtual.put("curtidas", prg.getString("curtidas"))
                            jsonSet.put(objAtual)
                        }
                    }
                }
                val novoJsonNew = jsonSet.toString()
                datasource.manipularJson(arrayOf(arrayJsons[0], novoJsonNew, "Programacao"))

                // The rows on screen are patched in memory as well, so the adapter shows the new
                // counts without reading the cache again.
                for (x in 0 until tamServidor) {
                    val objProg = jSONArrayServidor.getJSONObject(x)
                    for (prog in fragmentProg.listaProgTabela!!) {
                        if (prog.id == objProg.getString("id")) {
                            prog.curtidas = objProg.getString("curtidas")
                        }
                    }
                }
                fragmentProg.adapter!!.notifyDataSetChanged()

                fragmentProg.rootView.findViewById<ConstraintLayout>(R.id.layoutProgressBar).visibility = View.GONE
                an!!.cancel()
                fragmentProg.rootView.findViewById<ListView>(R.id.listView).visibility = View.VISIBLE
            }
            catch (e: Exception){
                fragmentProg.rootView.findViewById<ConstraintLayout>(R.id.layoutProgressBar).visibility = View.GONE
                an!!.cancel()
                fragmentProg.rootView.findViewById<ListView>(R.id.listView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sends one like or unlike for a program. On a response containing "sucesso", it updates the
     * heart and count inside the given layout and the count in both row lists, then releases the
     * like-button locks.
     */
    class TarefaManipularBdCurtir(layoutCurtida: ConstraintLayout, fragment: ProgramacaoFragment)  : AsyncTask<AdicionaisCurtir, Void, String>(){
        private var adicionaisCurtir: AdicionaisCurtir? = null
        private val layoutcurtidaRef = WeakReference(layoutCurtida)
        private val fragmentRef = WeakReference(fragment)
        private lateinit var tvCurtida: TextView
        private lateinit var buttonCoracao: ImageButton

        /**
         * Runs on the calling thread when the task is built. It walks the layout's children; the
         * last TextView and the last ImageButton found win. If either kind is missing, its
         * lateinit field stays unset and onPostExecute throws on access.
         */
        init {
            val mcontext = fragment.mcontext
            ClasseApoio(mcontext).getAllChildren(layoutcurtidaRef.get()!!)
                    .also {
                        it.forEach{ controleF1->
                            if (controleF1 is TextView){
                                tvCurtida = controleF1
                            }
                            if (controleF1 is ImageButton){
                                buttonCoracao = controleF1
                            }
                        }
                    }
        }

        /**
         * Each of the three AdicionaisCurtir fields must be non-null, because of the !! casts.
         */
        override fun doInBackground(vararg params: AdicionaisCurtir): String? {
            adicionaisCurtir = params[0]
            val map = mutableMapOf<String, String>()
            map["tabelaprograma"] = "abitrigo2019_programa"
            map["tabelarelvisprog"] = "abitrigo2019_rel_vis_prog"
            map["tabelavisitantes"] = "abitrigo2019_visitantes"
            map["condicao"] = adicionaisCurtir!!.condicao!!
            map["idprograma"] = adicionaisCurtir!!.idatividade!!
            map["idvisitante"] = adicionaisCurtir!!.idusuario!!

            val fragmentProg = fragmentRef.get()!!
            return ConexaoServidor.executaHttpPostParametros("http://www.app-eventos.example/app/config/curtirPrograma.php?", map, fragmentProg.mcontext)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val fragmentProg = fragmentRef.get()!!
            // The response carries the new count after "sucesso". Example: "sucesso1523" gives
            // novoS "1523", which is longer than 3 characters and is shown as "1.5k", while
            // "sucesso42" shows "42". A null response throws at s!!.
            if (s!!.contains("sucesso")) {
                val mcontext = fragmentProg.mcontext
                val datasource = DBAdapter(mcontext)
                // The heart's selected state is taken from the local DBAdapter for this id, not
                // from the server reply.
                buttonCoracao.isSelected = datasource.clicouAtividadeCurtida(adicionaisCurtir!!.idatividade!!)

                val novoS = s.replace("sucesso", "")
                val curtidas = if (novoS.length > 3) fragmentProg.arredondarNumero4Digitos(novoS) else novoS

                tvCurtida.text = curtidas
                tvCurtida.setTextColor(if (buttonCoracao.isSelected) VerificaColor().getColor(fragmentProg.mcontext, R.color.corFundo) else Color.parseColor("#9b9b9b"))

                // The layout's tag holds the program id, as set in
                // PagerDestaquesAdapter.instantiateItem. Rows with a matching id get the unrounded
                // count, both in the on-screen list and in the singleton's copy.
                for (prog in fragmentProg.listaProgTabela!!) {
                    val index = fragmentProg.listaProgTabela!!.indexOf(prog)
                    if (prog.id == layoutcurtidaRef.get()!!.tag) {
                        prog.curtidas = novoS
                        fragmentProg.listaProgTabela!![index] = prog
                    }
                }
                for (prog in MeuSingleton.instance.listProgramacaoTabela!!) {
                    val index = MeuSingleton.instance.listProgramacaoTabela!!.indexOf(prog)
                    if (prog.id == layoutcurtidaRef.get()!!.tag) {
                        prog.curtidas = novoS
                        MeuSingleton.instance.listProgramacaoTabela!![index] = prog
                    }
                }
                // Both branches release only the large pager's lock; listaDestaques!! throws if
                // highlights were never built.
                if (fragmentProg.listaDestaques!!.isNotEmpty()) {
                    if (fragmentProg.adapterPagerG != null)
                        fragmentProg.adapterPagerG!!.liberarBotaoCurtir()
                }
            } else {
                if (fragmentProg.listaDestaques!!.isNotEmpty()) {
                    if (fragmentProg.adapterPagerG != null) {
                        fragmentProg.adapterPagerG!!.liberarBotaoCurtir()
                    }
                }
            }
            // Always releases the list adapter's lock, whatever the response was.
            fragmentProg.adapter!!.liberarBotaoCurtir()
        }
    }

    /**
     * Builds the view and its fixed wiring: context, database adapter, highlight header, banner,
     * JSON settings, list listeners and day arrows. Data loading happens later, in onResume.
     */
    override fun onCreateView(
            inflater: LayoutInflater, 
            container: ViewGroup?, 
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.programa_fragment, container, false)  
        // The host activity is the context used by every task, adapter and dialog here.
        mcontext = activity!!
        setHasOptionsMenu(true)

        datasource = DBAdapter(mcontext)

        headerG = View.inflate(mcontext, R.layout.programa_header, null) as ConstraintLayout
        ControladorViewBanner(rootView.findViewById(R.id.viewbanner), mcontext, activity!!.supportFragmentManager)

        // Lets Programa mapping skip server fields it does not declare, such as the "...En" keys
        // that are read by hand.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Filter selections made before the view was recreated are kept while a filter is active;
        // otherwise they start empty.
        if (!filtroAtivo!!){
            listAtividadesSelec = arrayListOf()
            listSalasSelec = arrayListOf()
        }

        listView = rootView.findViewById(R.id.listView)
        listView!!.onItemClickListener = this
        // Any scroll-state change hides the keyboard, and every scroll event recomputes the header
        // cross-fade.
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView!!.windowToken, 0)
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                getScroll()
            }
        })

        btEsq = rootView.findViewById(R.id.btnEsq)
        btDir = rootView.findViewById(R.id.btnDir)
        btEsq!!.setOnClickListener(this)
        btDir!!.setOnClickListener(this)

        tvDia = rootView.findViewById(R.id.tvDia)
        tvSemResultados = rootView.findViewById(R.id.tvSemResultados)
        // The cast throws if the host is not AtividadePrincipal.
        aP = activity as AtividadePrincipal
        
        return rootView
    }

    /**
     * Cross-fades from the large list header to the small fixed header while the top of the list
     * is on screen. It does nothing when there are no highlights or while a search or filter is
     * active.
     */
    private fun getScroll(){
        if (listaDestaques == null || listaDestaques!!.isEmpty() || pesquisando || filtroAtivo!!)
            return

        if (listView!!.firstVisiblePosition == 0){
            val item: View = listView!!.getChildAt(0) ?: return

            // The first visible position is 0 in this branch, so yAtual is simply how many pixels
            // the first row has scrolled up.
            val yAtual = -item.top + listView!!.firstVisiblePosition * item.height
            // maxDp is 235 dp in pixels. alphaPequeno goes from 0 to 1 over the last 30 px before
            // that point. Example at density 2: maxDp=470, so y=440 gives 0, y=455 gives 0.5 and
            // y≥470 gives 1. The small header is GONE until its alpha is above 0.
            val maxDp = ClasseApoio(mcontext).dipToPixels(320f) - ClasseApoio(mcontext).dipToPixels(85f)
            val alphaPequeno = min(1f, 1 - ((maxDp - yAtual) / 30))
            val alphaGrande = 1 - alphaPequeno

            headerG!!.alpha = alphaGrande
            val headerPeq = rootView.findViewById<ConstraintLayout>(R.id.headerPeq)
            headerPeq.alpha = alphaPequeno
            headerPeq.visibility = if (alphaPequeno > 0) View.VISIBLE else View.GONE
        }
        else{
            // Once the first row has scrolled away, the small header is shown fully and the large
            // one hidden.
            if (listaDestaques!!.size > 0) {
                headerG!!.alpha = 0f
                rootView.findViewById<ConstraintLayout>(R.id.headerPeq).alpha = 1f
            }
            else{
                headerG!!.alpha = 1f
                rootView.findViewById<ConstraintLayout>(R.id.headerPeq).alpha = 0f
            }
        }
    }

    /**
     * Replaces the list adapter with a new ProgramaAdapter over listaProgTabela and registers
     * callbacks for filtering, likes and empty results.
     */
    private fun criarAdapter(){
        adapter = ProgramaAdapter(activity as Activity, mcontext, listaProgTabela!!, false, false, false, false)

        listView!!.adapter = adapter
        adapter!!.setListener(object : ProgramaAdapter.ProgramaAdapterDelegate {
            // When online, the filtered or searched list becomes the shown rows and the adapter is
            // rebuilt. When offline, the like lock is released and a no-internet notice is shown.
            override fun filtrou(listaFiltradaOuBuscada: ArrayList<Programa>) {
                if (ConexaoInternet(mcontext).isOnline()){
                    listaProgTabela = listaFiltradaOuBuscada
                    criarAdapter()
                }
                else{
                    adapter!!.liberarBotaoCurtir()
                    ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                }
            }

            // A selected heart sends "descurtir", otherwise "curtir". The user id comes from
            // preferences and defaults to "".
            override fun clicouBotaoCurtidas(btCurtida: ImageButton, idAtividade: String, layoutcurtida: ConstraintLayout, listaFavoritos: Boolean) {
                if (ConexaoInternet(mcontext).isOnline()){
                    val prefUsuario = mcontext.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                    val adicionaisCurtir = AdicionaisCurtir().apply{
                        condicao = if (btCurtida.isSelected) "descurtir" else "curtir"
                        this.idatividade = idAtividade
                        idusuario = prefUsuario.getString("idLogin", "")
                    }
                    TarefaManipularBdCurtir(layoutcurtida, this@ProgramacaoFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adicionaisCurtir)
                }
                else{
                    adapter!!.liberarBotaoCurtir()
                    ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                }
            }

            // false means the adapter has no rows to show, so the no-results text appears.
            override fun atualizouListView(atualizou: Boolean) {
                tvSemResultados!!.visibility = if (atualizou) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Restarts the autoplay that onStop removed, sets the drawer icon from the "MenuIconeAtivo"
     * argument (arguments!! throws if there are none), titles the screen and logs it to analytics,
     * then loads the schedule.
     */
    override fun onResume() {
        super.onResume()

        if (listaDestaques != null && listaDestaques!!.size > 1) {
            han?.removeCallbacks(r)
            r?.let { han?.postDelayed(it, 5000) }
        }
        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = this.arguments!!.getBoolean("MenuIconeAtivo")
        aP!!.title = mcontext.resources.getString(R.string.Programação)

        FirebaseAnalytics.getInstance(mcontext).setCurrentScreen(activity as AtividadePrincipal, mcontext.resources.getString(R.string.Programação), "atividadeprincipal")
        // When appFoiParaBackgroundPermissao is set, the reload is skipped once and the flag is
        // cleared at the end. veioDaTelaInicialOuMenu starts one server fetch and is then cleared.
        // The cached data is still shown at once, and the fetch redraws when it completes.
        if (!MeuSingleton.instance.appFoiParaBackgroundPermissao!!) {
            if (MeuSingleton.instance.veioDaTelaInicialOuMenu!!) {
                estaNaPrimeiraReq = true
                TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                MeuSingleton.instance.veioDaTelaInicialOuMenu = false
            }
            listProgramacao = arrayListOf()
            val json = datasource!!.buscarJson("Programacao")
            // With no cached record the list stays empty, and the day label and arrows are hidden
            // instead of drawn.
            if (json.isNotEmpty()) {
                listProgramacao = objectMapper.readValue(json[1], object : TypeReference<ArrayList<Programa>>() {})
            }
            if (listProgramacao!!.size > 0) {
                atualizarTela()
            } else {
                tvDia!!.visibility = View.INVISIBLE
                btDir!!.visibility = View.INVISIBLE
                btEsq!!.visibility = View.INVISIBLE
            }
        }
        MeuSingleton.instance.appFoiParaBackgroundPermissao = false
    }

    /**
     * Re-reads the cached schedule, then picks the day, builds the rows, sets the day label,
     * restores any search and scroll position, and binds the adapter. json[1] throws if there is
     * no record, so callers only reach this after the cache has data.
     */
    private fun atualizarTela(){
        val json = datasource!!.buscarJson("Programacao")
        listProgramacao = objectMapper.readValue(json[1], object : TypeReference<ArrayList<Programa>>() {})

        if (listProgramacao!!.isEmpty())
            return

        rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicaoProg).visibility = View.GONE
        tvDia!!.visibility = View.VISIBLE

        listaDias = arrayListOf()
        // Keeps each distinct day in first-seen order before sorting; a null dia throws at dia!!.
        for (prg in listProgramacao!!){
            val dia = prg.dia
            if (!listaDias!!.contains(dia)) {
                listaDias!!.add(dia!!)
            }
        }
        // Fica falso se algum dia não puder ser convertido em número
        var diasOrdenados = true
        // A non-numeric day makes the comparator return 0 and clears diasOrdenados. The rows are
        // then not rebuilt, and listaProgTabela keeps its previous contents.
        listaDias!!.sortWith(Comparator { o1, o2 ->
            try {
                o1.toInt().compareTo(o2.toInt())
            } catch (e: NumberFormatException) {
                diasOrdenados = false
                0
            }
        })
        val calendar: Calendar = Calendar.getInstance(TimeZone.getDefault())
        val dia = calendar.get(Calendar.DAY_OF_MONTH)
        val mes = calendar.get(Calendar.MONTH)

        // Calendar.MONTH counts from 0, so 8 is the ninth month. If today is in that month and
        // between the first and last listed day, the matching day is chosen. If today falls in a
        // gap between listed days, strDia keeps its earlier value. In every other case the first
        // day is chosen.
        if (mes == 8 && dia >= listaDias!![0].toInt() && dia <= listaDias!![listaDias!!.size - 1].toInt()) {
            for (diaString in listaDias!!) {
                if (dia == diaString.toInt())
                    strDia = diaString
            }
        }
        else
            strDia = listaDias!![0]

        // A day requested by another screen or by the day arrows wins over the date rule, and it
        // is used only once.
        if (MeuSingleton.instance.strDiaSolicitado != null) {
            strDia = MeuSingleton.instance.strDiaSolicitado
            MeuSingleton.instance.strDiaSolicitado = null
        }

        setarEstadoBotoesEsqDir()

        if (diasOrdenados) {
            if (filtroAtivo == false)
                montarArrayTabela(listProgramacao!!)
            else
                listaProgTabela = MeuSingleton.instance.listProgsFiltradosOuBuscados
        }

        // mesPorExtenso(-1) is probed first. If it returns non-empty, days 10 and up use index 9
        // and earlier days use 0; otherwise 9 is always used.
        val mes1 = if (FormatarConstantesIdioma(mcontext).mesPorExtenso(-1) != "") (if (strDia!!.toInt() >= 10) 9 else 0) else 9
        // The label is posted 100 ms later on the main thread. Non-Portuguese locales get "month
        // day"; Portuguese gets "day/month".
        Handler().postDelayed({
            tvDia!!.text = (if (!Locale.getDefault().language.contains("pt")) "${FormatarConstantesIdioma(mcontext).mesPorExtenso(mes1)} $strDia" else "$strDia/${FormatarConstantesIdioma(mcontext).mesPorExtenso(mes1)}")
        }, 100)

        // setQuery with submit true re-runs the search through onQueryTextChange before the shared
        // filtered list is taken. searchView must already exist, which requires
        // onPrepareOptionsMenu to have run.
        if (textoBarraPesquisa != ""){
            searchView!!.setQuery(textoBarraPesquisa, true)
            searchView!!.clearFocus()
            listaProgTabela = MeuSingleton.instance.listProgsFiltradosOuBuscados
        }

        // The adapter is only rebuilt when there are rows, so an empty result leaves the previous
        // adapter in place.
        if (listaProgTabela != null && listaProgTabela!!.size > 0){
            criarAdapter()

            if (MeuSingleton.instance.posicaoItemSelecionado != null) {
                // Scrolls back near the row opened before. The stored value is the raw ListView
                // position, header included, minus 2, and it is cleared after use.
                listView!!.setSelection(MeuSingleton.instance.posicaoItemSelecionado!!.toInt() - 2)
                MeuSingleton.instance.posicaoItemSelecionado = null
            }
        }
    }

    /**
     * If the search bar is open with no text, it is closed through its own close button. Autoplay
     * stops, the highlight header is detached (montarArrayTabela or the filter logic adds it
     * again) and the keyboard is hidden.
     */
    override fun onStop() {
        super.onStop()
        if (textoBarraPesquisa == ""){
            if (pesquisando)
                closeSearchButton!!.performClick()
        }
        han?.removeCallbacks(r)
        listView!!.removeHeaderView(headerG!!)
        FecharTeclado(aP!! as Activity)
    }

    /**
     * Arguments for TarefaManipularBdCurtir; each field must be set before execute.
     */
    class AdicionaisCurtir(){
        var condicao : String? = null
        var idatividade : String? = null
        var idusuario : String? = null
    }

    /**
     * Filter-screen callback, also called from onClick to reapply the filter. The filter counts as
     * active when either list is non-empty. The header is removed while it is active and added
     * back once it is cleared, if highlights exist. adapter!! throws if no adapter has been
     * created yet.
     */
    override fun clicouAplicarFiltro(listaAtivFiltro: ArrayList<String>, listaSalaFiltro: ArrayList<String>) {
        listAtividadesSelec = listaAtivFiltro
        listSalasSelec = listaSalaFiltro
        filtroAtivo = !(listaAtivFiltro.size == 0 && listaSalaFiltro.size == 0)
        adapter!!.filtrarCategoria(listaAtivFiltro,listaSalaFiltro)

        if (filtroAtivo!!)
            listView!!.removeHeaderView(headerG!!)
        else{
            if (listaDestaques!!.isNotEmpty())
                listView!!.addHeaderView(headerG!!)
        }
    }

    /**
     * Moves one day left or right. "30" going right wraps to "01" and "01" going left wraps to
     * "30". Other days step by one and are padded to two digits: "09" going right gives "10", and
     * "10" going left gives "09". Autoplay is stopped, and the new day is stored so that later
     * screens return to it.
     */
    override fun onClick(v: View) {
        rootView.findViewById<ConstraintLayout>(R.id.headerPeq).alpha = 0f
        han?.removeCallbacks(r)
        strDia =
                when {
                    strDia.equals("30") && v == btDir -> "01"
                    strDia.equals("01") && v == btEsq -> "30"
                    else -> {
                        val novoDia = if (v == btDir) strDia!!.toInt() + 1 else strDia!!.toInt() - 1
                        if (novoDia < 10) "0$novoDia" else novoDia.toString()
                    }
                }

        MeuSingleton.instance.strDiaSolicitado = strDia
        // The rows are rebuilt for the new day, and the adapter is updated with the current search
        // text and filters.
        montarArrayTabela(listProgramacao!!)
        adapter!!.atualizaAdapter(listaProgTabela!!, textoBarraPesquisa, listAtividadesSelec!!, listSalasSelec!!)

        val mes = if (FormatarConstantesIdioma(mcontext).mesPorExtenso(-1) != "") (if (strDia!!.toInt() <= 10) 0 else 9) else 9
        tvDia!!.text =
                if (!Locale.getDefault().language.contains("pt"))
                    "${FormatarConstantesIdioma(mcontext).mesPorExtenso(mes)} $strDia"
                else
                    "$strDia/${FormatarConstantesIdioma(mcontext).mesPorExtenso(mes)}"

        setarEstadoBotoesEsqDir()

        // montarArrayTabela may already have added the header, so it is removed first. It is then
        // either re-added or dropped again by reapplying the filter.
        listView!!.removeHeaderView(headerG!!)
        if (filtroAtivo!!)
            clicouAplicarFiltro(listAtividadesSelec!!, listSalasSelec!!)
        else{
            if (listaDestaques!!.isNotEmpty())
                listView!!.addHeaderView(headerG!!)
        }
    }

    /**
     * With a single day both arrows are hidden. The first day hides only the left arrow, the last
     * day only the right, and any other day shows both. The string comparison means strDia must
     * have the exact form found in listaDias.
     */
    private fun setarEstadoBotoesEsqDir(){
        when {
            listaDias!!.size == 1 -> {
                btEsq!!.visibility = View.GONE
                btDir!!.visibility = View.GONE
            }
            strDia == listaDias!![listaDias!!.size - 1] -> {
                btDir!!.visibility = View.GONE
                btEsq!!.visibility = View.VISIBLE
            }
            strDia == listaDias!![0] -> {
                btEsq!!.visibility = View.GONE
                btDir!!.visibility = View.VISIBLE
            }
            else -> {
                btDir!!.visibility = View.VISIBLE
                btEsq!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Row positions include header views, so headerViewsCount is subtracted before indexing. Rows
     * are taken from the shared list whenever a search or filter has filled it.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
        if (textoBarraPesquisa != "") {
            searchView!!.setQuery(textoBarraPesquisa, true)
            searchView!!.clearFocus()
            listaProgTabela = MeuSingleton.instance.listProgsFiltradosOuBuscados
        } else if (MeuSingleton.instance.listProgsFiltradosOuBuscados != null)
                listaProgTabela = MeuSingleton.instance.listProgsFiltradosOuBuscados

        val x = listaProgTabela!![position - listView!!.headerViewsCount]
        // A row without a room opens details only when it has an activity type; a row with a room
        // always opens.
        if (x.sala!!.isEmpty()) {
            if (x.tipoatividade!!.isNotEmpty())
                clicouItemPrograma(x)
        } else
            clicouItemPrograma(x)

        // The raw position is saved so atualizarTela can scroll back after returning.
        MeuSingleton.instance.posicaoItemSelecionado = position.toString()
    }

    /**
     * Keeps the current day for the return trip, clears the shared listaFrags, and replaces the
     * main container with the detail fragment for this program on the back stack.
     */
    fun clicouItemPrograma(prgSelecionado: Programa){
        MeuSingleton.instance.strDiaSolicitado = strDia
        MeuSingleton.instance.listaFrags = null
        val bundle = Bundle()
        bundle.putParcelable("prg", prgSelecionado)
        val fragment = ProgramaDetalhesFragment()
        fragment.arguments = bundle

        val fragmentManager = activity!!.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_container, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Hides every menu item except those at positions 0, 1 and 10. It sets the filter icon to "on"
     * while a filter is active, configures the search view and restores any previous search text.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val size = menu.size()
        for (i in 0 until size) {
            if (i == 0 || i == 1 || i == 10) {
            } else {
                val item = menu.getItem(i)
                item.isVisible = false
            }
        }
        categoriaItemMenu = menu.findItem(R.id.menu_filtro)
        if (filtroAtivo!!)
            categoriaItemMenu!!.setIcon(R.drawable.ic_bt_filtro_on)
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val item = menu.findItem(R.id.menu_pesquisa)
        searchView = item.actionView as SearchView
        searchView!!.setOnQueryTextListener(this)
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))

        val textView = searchView!!.findViewById<EditText>(R.id.search_src_text)
        textView.setTextColor(Color.WHITE)

        if (textoBarraPesquisa != "") {
            searchView!!.setIconifiedByDefault(false)
            textView.setText(textoBarraPesquisa)
        }

        closeSearchButton = searchView!!.findViewById(R.id.search_close_btn)
        // Close button: clears and collapses the search, resets the search fields, clears the
        // shared filtered list, and re-adds the highlight header when highlights exist and no
        // filter is active.
        closeSearchButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                searchView!!.setQuery("", false)
                searchView!!.onActionViewCollapsed()
                item.collapseActionView()
                setHasOptionsMenu(true)
                textoBarraPesquisa = ""
                pesquisando = false
                MeuSingleton.instance.listProgsFiltradosOuBuscados = null
                if (!listaDestaques!!.isEmpty() && !filtroAtivo!!)
                    listView!!.addHeaderView(headerG!!)
            }
        })
    }

    /**
     * The filter item opens ProgramaFiltroFragment with the current selections, tagged
     * "filtroprograma". The refresh item is ignored while a fetch is running; online, it shows a
     * notice and starts TarefaRequisicaoInicial, and offline it shows the no-internet notice.
     * Every item is also passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filtro -> {
                MeuSingleton.instance.strDiaSolicitado = strDia
                val bundle = Bundle()
                bundle.putStringArrayList("atividade", listAtividadesSelec)
                bundle.putStringArrayList("sala", listSalasSelec)
                val fragment = ProgramaFiltroFragment()
                fragment.arguments = bundle

                val fm = activity!!.supportFragmentManager
                fm.beginTransaction()
                        .replace(R.id.frame_container, fragment, "filtroprograma")
                        .addToBackStack("filtroprograma")
                        .commit()
            }
            R.id.menu_atualizar -> {
                if (!estaNaPrimeiraReq) {
                    if (ConexaoInternet(mcontext).isOnline()) {
                        MeuSingleton.instance.strDiaSolicitado = strDia
                        ClasseApoio(mcontext).mostrarAvisoBarraSuperior(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), mcontext.resources.getString(R.string.Atualizando___))
                        TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    } else ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                }
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returning false leaves submit handling to the SearchView's default behaviour.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Every text change marks the list as searching, runs the adapter search with the current
     * filters and detaches the header. A missing adapter counts as no results, which shows the
     * no-results text.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        pesquisando = true
        var auxNewText = newText
        if (TextUtils.isEmpty(newText))
            auxNewText = ""
        val pesquisou = adapter?.pesquisar(auxNewText, listAtividadesSelec!!, listSalasSelec!!) ?: false
        textoBarraPesquisa = newText
        if (!pesquisou)
            tvSemResultados!!.visibility = View.VISIBLE
        else
            tvSemResultados!!.visibility = View.INVISIBLE

        listView!!.removeHeaderView(headerG!!)
        return true
    }

    /**
     * Builds the rows and highlights for strDia. A row is kept when its numeric day matches and
     * its subtitle is empty or equal to its title, at most once per id. A row with a non-empty,
     * different subtitle is skipped. A kept row becomes a highlight when it has an ad URL and
     * dataAtualIgualOuAntes accepts it.
     */
    private fun montarArrayTabela(listPrg: List<Programa>) {
        listaProgTabela = arrayListOf()
        listaDestaques = arrayListOf()
        val arrayIdsPrograma = arrayListOf<String?>()

        for (prog in listPrg) {
            if (strDia!!.toInt() == prog.dia!!.toInt()) {

                if (prog.subtitulo!!.isNotEmpty() && prog.subtitulo == prog.titulo) {
                    if (!arrayIdsPrograma.contains(prog.id)) {
                        arrayIdsPrograma.add(prog.id!!)
                        listaProgTabela!!.add(prog)

                        if (prog.urlAnuncio!!.isNotEmpty()) {
                            if (ClasseApoio(mcontext).dataAtualIgualOuAntes(prog))
                                listaDestaques!!.add(prog)
                        }
                    }
                } else if (prog.subtitulo!!.isEmpty()) {
                    if (!arrayIdsPrograma.contains(prog.id)) {
                        arrayIdsPrograma.add(prog.id)
                        listaProgTabela!!.add(prog)

                        if (prog.urlAnuncio!!.isNotEmpty()) {
                            if (ClasseApoio(mcontext).dataAtualIgualOuAntes(prog))
                                listaDestaques!!.add(prog)
                        }
                    }
                }
            }
        }
        // Sorted by day and then time, and a separate list object is stored in the singleton. The
        // Programa objects themselves are shared, so count updates by id reach both lists.
        listaProgTabela = sortListaPrograma(listaProgTabela!!)
        val arrayClone = arrayListOf<Programa>()
        arrayClone.addAll(listaProgTabela!!)
        MeuSingleton.instance.listProgramacaoTabela = arrayClone

        // Like counts are refreshed only when no filter is active, no first fetch is running and
        // the device is online.
        if (!filtroAtivo!! && !estaNaPrimeiraReq)
            if (ConexaoInternet(mcontext).isOnline())
                TarefaBdAtualizarCurtidasProg(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        listView!!.removeHeaderView(headerG!!)
        if (listaDestaques!!.isNotEmpty()) {
            listView!!.addHeaderView(headerG!!)
            setViewDestaques()
        } else{
            // With no highlights, an existing small-pager adapter is told that its count changed,
            // to 0.
            if (adapterPagerP != null)
                adapterPagerP!!.notifyDataSetChanged()
        }
    }

    /**
     * Pads the highlights for endless paging: [A,B,C] becomes [C,A,B,C,A]. Index 1 is the first
     * real item and size-2 the last. The list is padded in place, so it must be freshly built by
     * montarArrayTabela before each call. Both pagers follow each other, autoplay every 5 s, and
     * each has its own arrow buttons.
     */
    private fun setViewDestaques(){
        if (listaDestaques!!.size >= 2) {
            listaDestaques!!.add(listaDestaques!!.first()) //[1, 2, 3, 1]
            listaDestaques!!.add(0, listaDestaques!![listaDestaques!!.size - 2])           //[3, 1, 2, 3, 1]
        }

        val vpGrande = headerG!!.findViewById<View>(R.id.vpgrande)
        if (listaDestaques!!.size == 1) {
            vpGrande.findViewById<ImageButton>(R.id.btslideesq).visibility = View.GONE
            vpGrande.findViewById<ImageButton>(R.id.btslidedir).visibility = View.GONE
        } else {
            vpGrande.findViewById<ImageButton>(R.id.btslideesq).visibility = View.VISIBLE
            vpGrande.findViewById<ImageButton>(R.id.btslidedir).visibility = View.VISIBLE
        }
        val vpG = vpGrande.findViewById<ViewPager>(R.id.viewPagerdestaques)
        val vpPequeno = rootView.findViewById<View>(R.id.vppequeno)
        val vpP = vpPequeno.findViewById<ViewPager>(R.id.viewPagerdestaques)

        // Each adapter is created once and reused; later calls only notify it that listaDestaques
        // was replaced.
        if (adapterPagerG == null) {
            adapterPagerG = PagerDestaquesAdapter("G")
        } else {
            adapterPagerG!!.notifyDataSetChanged()
        }
        vpG.adapter = adapterPagerG

        if (adapterPagerP == null) {
            adapterPagerP = PagerDestaquesAdapter("P")
        } else {
            adapterPagerP!!.notifyDataSetChanged()
        }
        vpP.adapter = adapterPagerP
        // Both pagers start on index 1, the first real highlight.
        vpG.setCurrentItem(1, false)
        vpP.setCurrentItem(1, false)

        vpG.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                vpP.currentItem = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                // State 0 is idle and 1 is dragging, so only settling gets past this check. When a
                // pager lands on a padding copy, both jump to the real copy without animation.
                // With 5 entries, index 4 jumps to 1 and index 0 jumps to 3.
                if (state == 0 || state == 1)
                    return
                val num = vpG.currentItem

                if (num == listaDestaques!!.size - 1) { //ultimo item
                    vpP.setCurrentItem(1, false)
                    vpG.setCurrentItem(1, false)
                } else if (num == 0) { //primeiro item
                    vpP.setCurrentItem(listaDestaques!!.size - 2, false)
                    vpG.setCurrentItem(listaDestaques!!.size - 2, false)
                }
            }
        })

        vpP.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                vpG.currentItem = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == 0 || state == 1)
                    return
                val num = vpP.currentItem
                if (num == listaDestaques!!.size - 1) { //ultimo item
                    vpP.setCurrentItem(1, false)
                    vpG.setCurrentItem(1, false)
                } else if (num == 0) { //primeiro item
                    vpP.setCurrentItem(listaDestaques!!.size - 2, false)
                    vpG.setCurrentItem(listaDestaques!!.size - 2, false)
                }
            }
        })

        if (listaDestaques!!.size > 1) {
            han?.removeCallbacks(r)
            han = Handler()
            // Steps the small pager and then the large one to the next index. From the last index
            // it goes back to 1, and the runnable posts itself again every 5 s.
            val rodarSlide = object : Runnable {
                override fun run() {
                    val num = vpP.currentItem
                    val proximo = if (num < listaDestaques!!.size - 1) num + 1 else 1
                    vpP.currentItem = proximo
                    vpG.currentItem = proximo
                    han?.postDelayed(this, 5000)
                }
            }
            r = rodarSlide
            han!!.postDelayed(rodarSlide, 5000)
        }
        // Arrows move one page with animation; the page-change listeners handle any wrap-around.
        vpGrande.findViewById<ImageButton>(R.id.btslidedir).setOnClickListener {
            vpG.currentItem++
        }
        vpGrande.findViewById<ImageButton>(R.id.btslideesq).setOnClickListener {
            vpG.currentItem--
        }

        rootView.findViewById<View>(R.id.vppequeno).findViewById<ImageButton>(R.id.btslidedir).setOnClickListener {
            vpP.currentItem++
        }
        rootView.findViewById<View>(R.id.vppequeno).findViewById<ImageButton>(R.id.btslideesq).setOnClickListener {
            vpP.currentItem--
        }
    }

    /**
     * Rebuilds the banner controller once the activity reports that its update has finished.
     */
    override fun avisoAtualizacaoAcabou() {
        ControladorViewBanner(rootView.findViewById(R.id.viewbanner), mcontext, activity!!.supportFragmentManager)
    }

    /**
     * tipoPager "P" inflates the small layout, showing image, title and time. Any other value
     * inflates the large layout, which adds room, a coloured activity tag and a like control.
     * podeClicarCurtir blocks repeat like taps until a request finishes. TarefaManipularBdCurtir
     * releases only adapterPagerG's lock.
     */
    inner class PagerDestaquesAdapter (private var tipoPager: String) : PagerAdapter() {
        var podeClicarCurtir = true
        val fragment = this@ProgramacaoFragment
        private var mLayoutInflater: LayoutInflater = mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        fun liberarBotaoCurtir() {
            podeClicarCurtir = true
        }

        override fun getCount(): Int {
            return listaDestaques!!.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Padding positions are mapped to their real twin (0 becomes size-2, size-1 becomes 1) and
         * kept in the view's tag for the click handler. Example with 5 entries: position 4 shows
         * entry 1.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = mLayoutInflater.inflate(if (tipoPager == "P") R.layout.programa_viewdestaque_item_p else R.layout.programa_viewdestaque_item_g, container, false)

            var num = position
            if (listaDestaques!!.size > 1){
                if (num == 0) //primeiro item
                    num = listaDestaques!!.size - 2
                else if (num == listaDestaques!!.size - 1) //ultimo item
                    num = 1
            }

            itemView.tag = num
            val programa = listaDestaques!![num]
            if (tipoPager == "P") {
                Picasso.get().load(programa.urlAnuncio).fit().centerInside().error(VerificaDrawable().getDrawable(mcontext, R.drawable.fundo_teladetalhes)).into(itemView.findViewById<ImageView>(R.id.ivLogoDestaqueP))
                itemView.findViewById<TextView>(R.id.tvTituloP).text = programa.titulo
                // The space in the time is shown as a dash: "08:00 09:00" becomes "08:00 - 09:00".
                itemView.findViewById<TextView>(R.id.tvHorarioP).text = programa.horario!!.replace(" ", " - ")
            } else {
                Picasso.get().load(programa.urlAnuncio).fit().centerInside().error(VerificaDrawable().getDrawable(mcontext, R.drawable.fundo_teladetalhes)).into(itemView.findViewById<ImageView>(R.id.ivLogoDestaque))
                itemView.findViewById<TextView>(R.id.tvTitulo).text = programa.titulo
                itemView.findViewById<TextView>(R.id.tvHorario).text = programa.horario!!.replace(" ", " - ")
                itemView.findViewById<TextView>(R.id.tvSala).text = programa.sala
                itemView.findViewById<TextView>(R.id.tvAtividade).text = programa.tipoatividade

                itemView.findViewById<TextView>(R.id.tvAtividade).visibility = if (itemView.findViewById<TextView>(R.id.tvAtividade).text.isEmpty()) View.GONE else View.VISIBLE

                // An empty colour becomes grey and a missing "#" is added in front;
                // Color.parseColor throws on anything else that is not a valid colour.
                var cor = if (programa.cor!!.length > 0) programa.cor!! else "#c5c5c5"
                if (!cor.contains("#"))
                    cor = "#$cor"
                val shape = ContextCompat.getDrawable(mcontext, R.drawable.borda_arredondada_25) as LayerDrawable
                (shape.findDrawableByLayerId(R.id.shape) as GradientDrawable).setColor(Color.parseColor(cor))

                itemView.findViewById<TextView>(R.id.tvAtividade).background = shape
                val spEsq = ClasseApoio(mcontext).dipToPixels(8f).toInt()
                val spVertical = ClasseApoio(mcontext).dipToPixels(4f).toInt()
                itemView.findViewById<TextView>(R.id.tvAtividade).setPadding(spEsq, spVertical, spEsq, spVertical)

                // Counts longer than 3 characters are shortened the same way as in
                // arredondarNumero4Digitos.
                val curtidas = if (programa.curtidas!!.length > 3) ClasseApoio(context).arredondarNumero4Digitos(programa.curtidas!!) else programa.curtidas!!
                itemView.findViewById<TextView>(R.id.tvCurtidas).text = curtidas
                // The heart state comes from the local database for this program id.
                itemView.findViewById<ImageButton>(R.id.btCoracao).isSelected = datasource!!.atividadeEstaCurtida(programa.id!!)
                itemView.findViewById<TextView>(R.id.tvCurtidas).setTextColor(if (itemView.findViewById<ImageButton>(R.id.btCoracao).isSelected) Color.parseColor("#f15243") else Color.parseColor("#9b9b9b"))

                // The program id is stored as the tag so TarefaManipularBdCurtir can find the
                // matching rows.
                itemView.findViewById<ConstraintLayout>(R.id.layoutBotaoCurtir).tag = programa.id!!
                itemView.findViewById<ImageButton>(R.id.btCoracao).tag = programa.id!!

                // Taps are ignored while the lock is held. Online, a tap takes the lock and sends
                // like or unlike according to the heart state; offline, it releases the lock and
                // shows the no-internet notice.
                itemView.findViewById<ConstraintLayout>(R.id.layoutBotaoCurtir).setOnClickListener {
                    if (podeClicarCurtir){
                        if (ConexaoInternet(mcontext).isOnline()) {
                            podeClicarCurtir = false
                            val prefUsuario = mcontext.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                            val adicionaisCurtir = AdicionaisCurtir().apply {
                                condicao = if (itemView.findViewById<ImageButton>(R.id.btCoracao).isSelected) "descurtir" else "curtir"
                                idatividade = programa.id
                                idusuario = prefUsuario.getString("idLogin", "")
                            }
                            TarefaManipularBdCurtir(itemView.findViewById(R.id.layoutBotaoCurtir), this@ProgramacaoFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adicionaisCurtir)
                        }
                        else{
                            liberarBotaoCurtir()
                            ConexaoInternet(mcontext).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                        }
                    }
                }
            }

            container.addView(itemView)
            // Opens details for the real highlight stored in the tag, but only when it has an
            // activity type.
            itemView.setOnClickListener {
                val x = listaDestaques!![it.tag.toString().toInt()]
                if (x.tipoatividade!!.isNotEmpty())
                    clicouItemPrograma(x)
            }
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }
    }

    /**
     * Takes only the first two characters, with no rounding: "1523" becomes "1.5k" and "1599" also
     * becomes "1.5k". The input needs at least two characters.
     */
    fun arredondarNumero4Digitos(numero: String): String {
        var resultado = "${numero[0]}."
        resultado += "${numero[1]}k"
        return resultado
    }

    /**
     * Sorts the given list in place and returns that same list. Days are compared as numbers and
     * times as strings, so times must be zero-padded for the string order to follow the clock, and
     * a null or non-numeric day throws.
     */
    fun sortListaPrograma(lista: ArrayList<Programa>): ArrayList<Programa> {
        lista.sortWith(Comparator { p1, p2 ->
            val porDia = p1.dia!!.toInt().compareTo(p2.dia!!.toInt())
            if (porDia != 0) porDia else p1.horario!!.compareTo(p2.horario!!)
        })
        return lista
    }
}
