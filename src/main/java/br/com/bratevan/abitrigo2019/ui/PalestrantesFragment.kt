/*
 * Shows an alphabetical list of event speakers, built from the programme JSON stored in DBAdapter;
 * tapping a speaker opens a full-screen popup with their details and their sessions. When
 * MeuSingleton says the user came from the start screen or menu, onResume also starts
 * TarefaRequisicaoInicial. That task downloads the programme, sorts it, groups it by month and
 * saves it. It then calls atualizarTela, which reads the saved data back. MeuSingleton carries
 * state across resumes: the full programme list, the tapped row position (used to reopen the
 * popup) and email/background flags. onCreateView must run first, because it sets mcontext,
 * datasource and listView, which later calls rely on.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.ListViewCustom
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.PalestrantesAdapter
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import java.io.IOException
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Locale

import org.json.JSONArray

/**
 * Receives row taps from the speaker list through onItemClick, and banner refresh notices from the
 * host activity through avisoAtualizacaoAcabou.
 */
class PalestrantesFragment : Fragment(), AdapterView.OnItemClickListener, DelegateAtividadePrincipal {

    private lateinit var mcontext: Context
    private var datasource: DBAdapter? = null
    private var objectMapper = ObjectMapper()
    private var listView: ListView? = null
    /**
     * Full programme as last read from the database; it is reset to an empty list at the start of
     * each atualizarTela.
     */
    private var listProgramacao: ArrayList<Programa>? = null
    /**
     * One Programa per distinct speaker name, sorted by name; this is the list the adapter shows,
     * so a list position indexes straight into it.
     */
    private var listaPalestrante: ArrayList<Programa>? = null
    private lateinit var rootView: View
    /**
     * Non-null only while a speaker popup is open. abrirPopupNaPosicao opens nothing new while it
     * is set, and each close path sets it back to null.
     */
    private var mPopupWindowPales: PopupWindow? = null
    private var container: ViewGroup? = null
    private var viewbanner: RelativeLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.tabela_fragment, container, false)

        setHasOptionsMenu(true)

        // The !! makes a missing parent container throw here.
        this.container = container!!

        mcontext = activity!!

        viewbanner = rootView.findViewById(R.id.viewbanner)
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)

        datasource = DBAdapter(mcontext)
        // The same mapper reads the stored JSON and parses server items in the task, so JSON
        // fields with no matching Programa property are ignored in both places.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        listView = rootView.findViewById(R.id.listview)
        listView!!.onItemClickListener = this
        listView!!.setBackgroundColor(Color.WHITE)
        listView!!.divider = null
        listView!!.dividerHeight = 0

        (activity as AtividadePrincipal).mDrawerToggle!!.isDrawerIndicatorEnabled = arguments!!.getBoolean("MenuIconeAtivo")
        activity!!.setTitle(mcontext.getString(R.string.Palestrantes))

        return rootView
    }

    override fun onResume() {
        super.onResume()

        FirebaseAnalytics.getInstance(mcontext).setCurrentScreen(activity as AtividadePrincipal, mcontext.getResources().getString(R.string.Palestrantes), "atividadeprincipal")

        // After a return flagged by appFoiParaBackgroundPermissao, the screen is left exactly as
        // it was. The flag is cleared at the end either way, so only that one resume is skipped.
        if (!MeuSingleton.getInstance().appFoiParaBackgroundPermissao) {
            if (MeuSingleton.getInstance().veioDaTelaInicialOuMenu) {
                rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.VISIBLE
                // The loading label stays visible until atualizarTela finds at least one speaker
                // or the task replaces its text with an error.
                TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Cleared right away, so later resumes only reload from the database and do not
                // download again.
                MeuSingleton.getInstance().veioDaTelaInicialOuMenu = false
            }

            atualizarTela()
        }

        MeuSingleton.getInstance().appFoiParaBackgroundPermissao = false
    }

    private fun atualizarTela() {
        listProgramacao = ArrayList()

        // Element 1 of the stored record holds the programme JSON; an empty result leaves an empty
        // list.
        val json = datasource!!.buscarJson("Programacao")
        if (!json.isEmpty()) {
            listProgramacao = objectMapper.readValue(json[1], object :TypeReference<List<Programa>>() {}) as ArrayList<Programa>?
        }

        // abrirPopupNaPosicao searches this shared list, not listaPalestrante, for the speaker's
        // sessions.
        MeuSingleton.getInstance().listProgramacaoTotal = listProgramacao

        //Montar tabela
        montarArrayTabela(listProgramacao!!)
        // With no speakers, no adapter is set and the loading label stays on screen.
        if (listaPalestrante != null) {
            if (listaPalestrante!!.size > 0) {
                rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao).visibility = View.GONE

                val adapter = PalestrantesAdapter(context!!, listaPalestrante!!, true)
                listView!!.adapter = adapter

                //Abrir popup se estava aberto anteriormente
                if (MeuSingleton.getInstance().posicaoItemSelecionado != null && !MeuSingleton.getInstance().mandandoEmail) {
                    // The position is stored as a string (see onItemClick), so it is parsed back
                    // here.
                    var posicao = Integer.parseInt(MeuSingleton.getInstance().posicaoItemSelecionado!!)
                    abrirPopupNaPosicao(posicao)
                    // Item posicao - 2 becomes the first visible row, so the reopened speaker sits
                    // two rows below the top.
                    listView!!.setSelection(posicao - 2)

                    // The stored position is cleared one second after the popup reopens.
                    Handler().postDelayed({
                        MeuSingleton.getInstance().posicaoItemSelecionado = null
                    }, 1000)
                }
            }
        }

        // Reset on every refresh. While it is true (set by the email button), the popup is not
        // reopened on that resume.
        MeuSingleton.getInstance().mandandoEmail = false
    }

    /**
     * Clearing the menu here leaves this screen with no options-menu items.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }

    /**
     * Returns false when this back press only closed the open popup; true means the caller may go
     * on with normal back handling. Either way the stored position is dropped.
     */
    fun clicouBotaoVoltar(): Boolean {
        if (mPopupWindowPales != null) {
            if (mPopupWindowPales!!.isShowing) {
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null

                return false
            }
        }

        MeuSingleton.getInstance().posicaoItemSelecionado = null
        return true
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // Stored in the singleton so that atualizarTela can reopen the same popup after a resume.
        MeuSingleton.getInstance().posicaoItemSelecionado = position.toString()
        abrirPopupNaPosicao(position)
    }

    private fun abrirPopupNaPosicao(position: Int) {
        // The popup view is inflated on every call, but it is only used when no popup is open yet.
        val programaPales = listaPalestrante!![position]

        val inflater: LayoutInflater = LayoutInflater.from(mcontext)
        val popUpView: View = inflater.inflate(R.layout.programadetalhes_popuppalestrante, null)

        if (mPopupWindowPales == null) {
            mPopupWindowPales = PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mPopupWindowPales!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B3000000")))
            // Shown full screen and centred over layoutTabelaGenerica, with a translucent
            // background drawable.
            mPopupWindowPales!!.showAtLocation(rootView.findViewById<View>(R.id.layoutTabelaGenerica), Gravity.CENTER, 0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mPopupWindowPales!!.setElevation(5.0f)

            val ib_popup_fechar = popUpView.findViewById<View>(R.id.btXpales) as Button
            ib_popup_fechar.setOnClickListener {
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null
                MeuSingleton.getInstance().posicaoItemSelecionado = null
            }

            //Preencher o popup
            popUpView.findViewById<TextView>(R.id.tvnomepalestrante).text = programaPales.nome
            popUpView.findViewById<TextView>(R.id.tvempresapalestrante).text = programaPales.empresa
            // An empty company, email or CV hides its view. The !! means a null field throws
            // instead.
            popUpView.findViewById<TextView>(R.id.tvempresapalestrante).visibility = if (programaPales.empresa!!.isEmpty()) View.GONE else View.VISIBLE
            popUpView.findViewById<TextView>(R.id.tvemailpalestrante).text = programaPales.email
            popUpView.findViewById<TextView>(R.id.tvemailpalestrante).visibility = if (programaPales.email!!.isEmpty()) View.GONE else View.VISIBLE
            popUpView.findViewById<TextView>(R.id.tvCv).text = programaPales.minicv
            popUpView.findViewById<TextView>(R.id.tvCv).visibility = if (programaPales.minicv!!.isEmpty()) View.GONE else View.VISIBLE
            popUpView.findViewById<ImageButton>(R.id.btEmail).visibility = if (programaPales.email!!.isEmpty()) View.GONE else View.VISIBLE
            popUpView.findViewById<ImageButton>(R.id.btEmail).setOnClickListener {
                // mandandoEmail makes the next atualizarTela skip reopening the popup after the
                // email app returns.
                MeuSingleton.getInstance().appFoiParaBackground = true
                MeuSingleton.getInstance().mandandoEmail = true
                ClasseApoio(mcontext).mandarEmailIntent(programaPales.email!!)
            }

            //Imagem
            if (programaPales.foto!!.isNotEmpty()) {
                Picasso.get().load(programaPales.foto)
                    .placeholder(VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao))
                    .into(popUpView.findViewById(R.id.ivfotopales) as ShapedImageView)
            } else {
                popUpView.findViewById<ShapedImageView>(R.id.ivfotopales)
                    .setImageDrawable(VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao))
            }

            //Colocar programação do palestrante
            var listaPalestras = ArrayList<Programa>()
            // Holds the ids already added, so a session listed once per speaker row is added only
            // once.
            val listaTitulos = ArrayList<String>()
            for (prog in MeuSingleton.getInstance().listProgramacaoTotal!!) {
                if (programaPales.nome!! == prog.nome!! && !listaTitulos.contains(prog.id!!)) {
                    // When the speaker's row has a subtitle, the main entry of its group (same
                    // title, day and time, subtitle equal to its own title) is added instead of
                    // this row, once, and the outer loop goes on.
                    if (prog.subtitulo!!.isNotEmpty()) {
                        // If no row in the group has a subtitle equal to its own title, nothing is
                        // added for this speaker row.
                        for (progCadeira in MeuSingleton.getInstance().listProgramacaoTotal!!) {
                            if (progCadeira.subtitulo == progCadeira.titulo && progCadeira.titulo == prog.titulo && progCadeira.dia == prog.dia && progCadeira.horario == prog.horario) {
                                if (!listaTitulos.contains(progCadeira.id!!)) listaPalestras.add(progCadeira)
                                listaTitulos.add(progCadeira.id!!)
                                break
                            }
                        }
                    } else {
                        listaPalestras.add(prog)
                        listaTitulos.add(prog.id!!)
                    }
                }
            }

            // Plain, case-sensitive string order by day, then time, then title. For example,
            // "08:30" sorts before "14:00" when the days match.
            listaPalestras.sortWith(Comparator { o1: Programa, o2: Programa ->
                var codigo = o1.dia!!.compareTo(o2.dia!!)
                if (codigo == 0) {
                    codigo = o1.horario!!.compareTo(o2.horario!!)
                }
                if (codigo == 0) {
                    codigo = o1.titulo!!.compareTo(o2.titulo!!)
                }

                return@Comparator codigo
            })
            val adapter = ProgramaAdapter(activity!!, mcontext, listaPalestras, subativ = false, meuevento = false,
                popuppales = true, verMaisAtiv = false)

            popUpView.findViewById<ListViewCustom>(R.id.listviewPales).adapter = adapter
            popUpView.findViewById<ListViewCustom>(R.id.listviewPales).isFocusable = false
            // Opens ProgramaDetalhesFragment for the tapped session, passing the Programa under
            // "prg" and adding the change to the back stack, then closes the popup.
            // posicaoItemSelecionado is left set, so when this fragment resumes and reaches
            // atualizarTela, the speaker popup reopens.
            popUpView.findViewById<ListViewCustom>(R.id.listviewPales).onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val b = Bundle()
                    b.putParcelable("prg", listaPalestras[position])
                    val fragment: Fragment = ProgramaDetalhesFragment()
                    fragment.arguments = b
                    val fragmentManager: FragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame_container, fragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()

                    mPopupWindowPales!!.dismiss()
                    mPopupWindowPales = null
                }
        }
    }

    /**
     * Keeps the first row seen for each non-empty speaker name, so later rows for the same speaker
     * are dropped.
     */
    private fun montarArrayTabela(listPrg: List<Programa>) {
        //Montar lista pales
        val listaNomes = ArrayList<String?>()
        listaPalestrante = ArrayList()

        //Fazer lista sem repetir nomes
        for (prg in listPrg) {
            if (prg.nome != "" && !listaNomes.contains(prg.nome)) {
                listaNomes.add(prg.nome!!)
                listaPalestrante!!.add(prg)
            }
        }

        //Ordenar Alfabeticamente
        listaPalestrante!!.sortWith(Comparator { o1: Programa, o2: Programa ->
            Normalizer.normalize(o1.nome, Normalizer.Form.NFD)
                .replace("[^\\p{ASCII}]".toRegex(), "")
                .compareTo(
                    Normalizer.normalize(o2.nome!!, Normalizer.Form.NFD)
                        .replace("[^\\p{ASCII}]".toRegex(), "")
                        .toString(), ignoreCase = true)
        })

        //Colocar imagens
        val listDrawables = ClasseApoio(mcontext).listarCoresTvIniciaisNome()
        val limit = listaPalestrante!!.size
        for (i in 0..limit - 1) {
            listaPalestrante!![i].corLabel = listDrawables[i % 3]
        }
    }

    override fun avisoAtualizacaoAcabou() {
        // Builds a new banner controller on the same banner view once the host reports that an
        // update has finished.
        ControladorViewBanner(viewbanner!!, mcontext, activity!!.supportFragmentManager)
    }

    /**
     * A nested class, not an inner one, so the fragment is reached only through fragmentRef.
     */
    class TarefaRequisicaoInicial constructor(fragment: PalestrantesFragment) : AsyncTask<Void?, Void?, String?>() {
        //Prevenção contra memory leak
        private var fragmentRef: WeakReference<PalestrantesFragment> = WeakReference<PalestrantesFragment>(fragment)

        override fun doInBackground(vararg p0: Void?): String? {
            // These pairs name the server tables the endpoint reads. ConexaoServidor posts them
            // and returns the response body as a string.
            val mapParametros: MutableMap<String, String> = LinkedHashMap()
            mapParametros["tabelaprograma"] = "abitrigo2019_programa"
            mapParametros["tabelarelprgpales"] = "abitrigo2019_rel_prog_pales"
            mapParametros["tabelapalestrantes"] = "abitrigo2019_palestrantes"
            mapParametros["tabelarelprgadi"] = "abitrigo2019_rel_prog_adi"
            mapParametros["tabelaadicionais"] = "abitrigo2019_programa_adicionais"

            return ConexaoServidor.executaHttpPostParametros("https://www.eventos-app.example/app/config/programacao2019.php?",
                mapParametros, fragmentRef.get()!!.mcontext)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val mcontext = fragmentRef.get()!!.mcontext
            // These two strings are the failure results. Any other result is parsed as a JSON
            // array of programme items.
            if (result != "erro" && result != "Você não está conectado à internet") {
                val novaListaProgramacao: ArrayList<Programa> = ArrayList()
                try {
                    val jArray = JSONArray(result)

                    for (itemArray in 0..jArray.length() - 1) {
                        val json = jArray.getJSONObject(itemArray)
                        var prg: Programa? = null

                        //Testar se json encaixa na classe Programa
                        try {
                            // Each object is parsed into Programa. If the device language code
                            // does not contain "pt", the text fields are then overwritten from
                            // their "En" keys. A missing "En" key throws a JSONException, which
                            // reaches the outer catch and abandons the whole update.
                            prg = fragmentRef.get()!!.objectMapper.readValue(json.toString(), Programa::class.java)

                            //Inglês
                            if (!Locale.getDefault().language.contains("pt")) {
                                prg.minicv = json.getString("minicvEn")
                                prg.tipoatividade = json.getString("tipoatividadeEn")
                                prg.titulo = json.getString("tituloEn")
                                prg.subtitulo = json.getString("subtituloEn")
                                prg.briefing = json.getString("briefingEn")
                                prg.canal = json.getString("canalEn")
                                prg.tipopales = json.getString("tipopalesEn")
                            }
                        } catch (e: IOException) {
                            // json não pôde ser convertido em Programa, prg pode ficar nulo
                            e.printStackTrace()
                        }

                        // The work title and authors are optional in the JSON and default to empty
                        // strings.
                        prg!!.tituloTrab = if (json.has("trabtitulo")) json.getString("trabtitulo") else ""
                        prg.autoresTrab = if (json.has("trabautores")) json.getString("trabautores") else ""

                        novaListaProgramacao.add(prg)
                    }

                    //Ordenar
                    novaListaProgramacao.sortWith(Comparator { o1: Programa, o2: Programa ->
                        var codigo = o1.dia!!.compareTo(o2.dia!!, true)
                        if (codigo == 0) {
                            codigo = o1.horario!!.compareTo(o2.horario!!, true)
                        }
                        if (codigo == 0 && o1.subhorario!!.isNotEmpty() && o2.subhorario!!.isNotEmpty()) {
                            codigo = o1.subhorario!!.compareTo(o2.subhorario!!, true)
                        }
                        if (codigo == 0) {
                            codigo = Normalizer.normalize(o1.sala, Normalizer.Form.NFD)
                                .replace("[^\\p{ASCII}]".toRegex(), "")
                                .compareTo(Normalizer.normalize(o2.sala!!, Normalizer.Form.NFD)
                                    .replace("[^\\p{ASCII}]".toRegex(), "")
                                    .toString(), ignoreCase = true)
                        }
                        if (codigo == 0) {
                            codigo = o1.id!!.toInt() - o2.id!!.toInt()
                        }
                        return@Comparator codigo
                    })

                    //Separar mês pico em uma lista
                    var listMesPico = ArrayList<Programa>()
                    val listMesNaoPico = ArrayList<Programa>()
                    // The month is the number in the first two characters of mesAno. The focus
                    // month is taken from the first row after sorting, and all other months go
                    // into listMesNaoPico in their sorted order.
                    val mesFoco = Integer.parseInt(novaListaProgramacao[0].mesAno!!.substring(0, 2))
                    for (programa in novaListaProgramacao) {
                        if (mesFoco == Integer.parseInt(programa.mesAno!!.substring(0, 2))) {
                            listMesPico.add(programa)
                        } else {
                            listMesNaoPico.add(programa)
                        }
                    }

                    //Colocar na frente a lista do mês menor
                    if (listMesNaoPico.size != 0) {
                        // Each group's month is read from its first row. For example, focus month
                        // 10 and other month 9 put the month-9 group first, with the focus group
                        // appended after it.
                        val mesAtual = Integer.parseInt(listMesPico[0].mesAno!!.substring(0, 2))
                        val mesProxImediato = Integer.parseInt(listMesNaoPico[0].mesAno!!.substring(0, 2))
                        val listAux = if (mesAtual < mesProxImediato) listMesPico else listMesNaoPico
                        val listAux2 = if (mesAtual < mesProxImediato) listMesNaoPico else listMesPico
                        for (programa in listAux2) {
                            listAux.add(programa)
                        }

                        listMesPico = listAux
                    }
                    // The reordered list replaces the shared programme list before it is saved.
                    MeuSingleton.getInstance().listProgramacaoTotal = listMesPico

                    //Salvar na base de dados
                    val dbAdapter = fragmentRef.get()!!.datasource
                    // Element 0 of any existing record is kept, and the new JSON takes the slot
                    // that atualizarTela reads as element 1.
                    val json = dbAdapter!!.buscarJson("Programacao")
                    val jsonNovo = fragmentRef.get()!!.objectMapper.writeValueAsString(listMesPico)
                    dbAdapter.manipularJson(arrayOf(if (json.isNotEmpty()) json[0] else "", jsonNovo, "Programacao"))

                    //Atualizar tela
                    fragmentRef.get()!!.atualizarTela()
                } catch (e: Exception) {
                    // Falha ao processar os dados: a tela fica como está
                }

            } else {
                // On failure, the loading label stays visible and shows the retry message instead.
                val tvPrimeiraRequisicao = fragmentRef.get()!!.rootView.findViewById<TextView>(R.id.tvPrimeiraRequisicao)
                tvPrimeiraRequisicao.text = mcontext.resources.getString(R.string.Falhanocarregamentodedados_Tentenovamente_)
            }
        }
    }
}
