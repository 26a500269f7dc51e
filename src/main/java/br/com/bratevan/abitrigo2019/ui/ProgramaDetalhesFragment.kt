/*
 * Shows the details screen for one entry of an event programme, either a main session or one of
 * its sub-sessions, built from the programme JSON kept in the local database. onCreateView loads
 * that JSON into MeuSingleton, collects the entry's speakers and its sub-session group, and then
 * calls setarTela, which appends section views in order to one vertical LinearLayout. Background
 * AsyncTasks fetch or send likes, questions and ratings, and write their results back through weak
 * references into fields such as programa, listaPerguntas, viewAvaliacao and listaBtStars. Popup
 * windows for the room map, a speaker and a new question sit on top of the screen, and
 * clicouBotaoVoltar closes an open speaker or question popup and reports whether it did.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.bean.Pergunta
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.DBAdapter
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.FragsPrograma
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.FormatarConstantesIdioma
import br.com.bratevan.abitrigo2019.interfaces.ListViewCustom
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import br.com.bratevan.abitrigo2019.model.ConexaoInternet
import br.com.bratevan.abitrigo2019.model.ConexaoServidor
import br.com.bratevan.abitrigo2019.model.LineEditText
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import br.com.bratevan.abitrigo2019.model.PalestrantesAdapter
import br.com.bratevan.abitrigo2019.model.ProgramaAdapter
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import dmax.dialog.SpotsDialog
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/**
 * Requires a "prg" Programa argument and takes an optional "subativ" Boolean. The host activity
 * must be an AtividadePrincipal because onCreateView casts it. The fragment is itself the click
 * listener of the four bottom buttons, which onClick handles.
 */
class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {
    //Manipulação das duas Views distintas:
    //=========================================
    private var viewComPerguntas: ConstraintLayout? = null
    /**
     * Inflated by setViewSemPerguntas when there are no questions. setViewComPerguntas removes it
     * before adding its own view, so the two take turns at index 2 of linearLayoutVertical.
     */
    private var viewSemPerguntas: ConstraintLayout? = null
    /**
     * Root of all sections. setarTela empties it and then appends information, rating, speakers,
     * sub-sessions and briefing; question views are inserted later at index 2.
     */
    private var linearLayoutVertical: LinearLayout? = null
    /**
     * Set by setViewAvaliacao and read by TarefaBdAvaliacao.onPostExecute to show the average, so
     * the rating task must start only after this view exists.
     */
    private var viewAvaliacao: ConstraintLayout? = null


    /**
     * Filled by TarefaBdPerguntas.onPostExecute and sorted by date text. setViewComPerguntas reads
     * its first element, so it is called only when the list is non-empty.
     */
    private var listaPerguntas: ArrayList<Pergunta>? = null
    /**
     * True when the "subativ" argument is true. It selects subhorario over horario, selects the
     * sub-session information layout, and changes which speakers are listed.
     */
    private var estaNaSubpalestra : Boolean = false
    /**
     * True when the session group holds at least one entry whose subtitulo differs from its
     * titulo. On the main view it hides the bottom buttons and adds the sub-session list.
     */
    private var temSubpalestra : Boolean = false
    /**
     * Image URL of the room map, taken from the first listConteudo item whose titulo equals the
     * programme's sala. An empty value hides the map button.
     */
    private var strImgSalaBd: String? = null

    private lateinit var datasource: DBAdapter


    /**
     * Content view of the question popup. GenericTextWatcher and the keyboard layout listener look
     * up its children, so they assume the popup has been created.
     */
    private var customViewPerguntar : View? = null
    lateinit var rootView: View

    var mcontext: Context? = null
    var programa: Programa? = null

    /**
     * The five star buttons in order. setViewAvaliacao tags them 1 to 5, and TarefaBdAvaliacao
     * walks them in this order to light stars up to the stored rating.
     */
    var listaBtStars = ArrayList<ImageButton>()
    /**
     * People shown in the speaker section. These are entries of the total programme list that have
     * a non-empty nome and belong to this session; in the subtitle case they are deduplicated by
     * name.
     */
    private var listaPalesProgramaTab: java.util.ArrayList<Programa>? = null

    //Dialog
    private var mPopupWindowPerg: PopupWindow? = null
    /**
     * Room map popup, created anew on each map click in popupMapaSala and cleared when its X
     * button closes it.
     */
    private var mPopupWindowMapaSala: PopupWindow? = null
    /**
     * Speaker popup. Its close button and clicouBotaoVoltar dismiss it and reset it to null, which
     * tells later checks that nothing is shown.
     */
    private var mPopupWindowPales: PopupWindow? = null


    /**
     * All entries sharing this programme's titulo, horario, dia and sala, one per id. The main
     * entry (titulo equal to subtitulo) is moved to the last position, and onClick relies on that
     * position to reach it.
     */
    private var listSubPalestras: java.util.ArrayList<Programa>? = null
    /**
     * The same group without its main entry. It feeds the sub-session list, and its positions
     * index that list's item clicks.
     */
    private var listSubPalestrasSimples: java.util.ArrayList<Programa>? = null
    /**
     * Adapter of the sub-session list. TarefaManipularBdCurtir calls liberarBotaoCurtir on it
     * after every like request so the row's heart can be tapped again.
     */
    private var adpSubPalestras: ProgramaAdapter? = null

    /**
     * The host activity cast to AtividadePrincipal; it is used to set the title and to turn off
     * the drawer indicator.
     */
    private var aP: AtividadePrincipal? = null



    /**
     * Builds the whole screen in order: reads the arguments, loads the programme list, derives the
     * speakers and the sub-session group, calls setarTela, sizes the button bar, wires the buttons
     * and decides whether the map button shows. The lists must be complete before setarTela runs,
     * because it reads listaPalesProgramaTab, temSubpalestra and listSubPalestrasSimples.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.programadetalhes_fragment, container, false)

        // Needed so that onPrepareOptionsMenu is called, where the menu is cleared for this
        // screen.
        setHasOptionsMenu(true)
        mcontext = activity!!

        // Tell AndroidKotlin: "aP" is instance of AtividadePrincipal:
        aP = activity as AtividadePrincipal

        // Hides the drawer icon on this detail screen. Both !! require the activity and its drawer
        // toggle to be present.
        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = false

        aP!!.title = mcontext!!.resources.getString(R.string.Programação)
        datasource = DBAdapter(mcontext!!)
        linearLayoutVertical = rootView.findViewById<View>(R.id.linearVertical) as LinearLayout

        // A missing key reads as false, so a call without the flag opens the main-session view.
        val umParametro = arguments!!.getBoolean("subativ", false)

        if (umParametro) {
            estaNaSubpalestra = true
        }

        // programa is dereferenced with !! everywhere below, so callers must always pass a "prg"
        // Parcelable.
        if (arguments!!.getParcelable<Programa>("prg") != null) {
            programa = arguments!!.getParcelable("prg")
        }

        listaPalesProgramaTab = ArrayList()

    /* Lê a programação salva no banco e guarda a lista completa no Singleton */
    val nomesAdicPalestr: ArrayList<String> = ArrayList()
    var listProgramacaoTotal: ArrayList<Programa> = ArrayList()
   // With this setting the mapper skips JSON fields that Programa does not declare instead of
   // failing.
   val objectMapper = ObjectMapper().configure(
       DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
   )
   // buscarJson returns the stored row as an indexed array, and index 1 holds the JSON text. An
   // empty result leaves listProgramacaoTotal empty.
   val jsonInString = datasource.buscarJson("Programacao")

   if(jsonInString.isNotEmpty()) {
       listProgramacaoTotal = objectMapper.readValue(
           jsonInString[1],
           object :
               TypeReference<ArrayList<Programa>>() {})
   }
    // Shared copy that is read later by the sub-session search, popupPalestrante and the like
    // tasks; the like tasks also edit or replace it.
    MeuSingleton.getInstance()!!.listProgramacaoTotal = listProgramacaoTotal

        // Picks the people of this session from entries with a non-empty nome. If an entry's
        // subtitulo equals this programme's subtitulo, a sub-session view takes it only when it is
        // not a main entry (subtitulo differs from titulo), and a main view takes it only when it
        // is a main entry; in both cases each name is added once. Any other entry counts only when
        // its id equals the programme's id, without the name check. Example: a main programme with
        // subtitulo "Painel" lists people on entries whose titulo and subtitulo are both "Painel".
        for (p in listProgramacaoTotal) {
        if(p.nome!!.isNotEmpty()) {
            if (p.subtitulo!!.isNotEmpty() && p.subtitulo!! == programa!!.subtitulo!!) {
                    if (estaNaSubpalestra) {
                        if (p.subtitulo!! != p.titulo) {
                            if (!nomesAdicPalestr.contains(p.nome!!)) {
                                nomesAdicPalestr.add(p.nome!!)
                                listaPalesProgramaTab!!.add(p)
                            }
                        }
                    }
                    if (!estaNaSubpalestra) {
                        if (p.subtitulo!! == p.titulo) {
                            if (!nomesAdicPalestr.contains(p.nome!!)) {
                                nomesAdicPalestr.add(p.nome!!)
                                listaPalesProgramaTab!!.add(p)
                            }
                        }
                    }
            } else {
                if (p.id!! == programa!!.id!!) {
                    listaPalesProgramaTab!!.add(p)
                }
            }
        }
    }

        // Calls ordenarPalestrantes once per role label, from Palestrante to Homenageado, each
        // time on the same list. The labels come from string resources, so they follow the app's
        // language.
        if (!listaPalesProgramaTab!!.isEmpty()) {
            Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
                getString(R.string.Palestrante)
            )
            Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
                getString(R.string.Debatedor)
            )
            Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
                getString(R.string.Apresentador)
            )
            Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
                getString(R.string.Relator)
            )
            Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
                getString(R.string.Moderador)
            )
           Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
               getString(R.string.Presidente)
            )
            Programa.CREATOR.ordenarPalestrantes(listaPalesProgramaTab!!,
                getString(R.string.Homenageado)
            )
       }


        // The sub-session group is built only for programmes with a subtitle. Otherwise
        // listSubPalestras and listSubPalestrasSimples stay null, which onClick checks before
        // using them.
        if (programa!!.subtitulo!!.isNotEmpty()) {
            listSubPalestras = ArrayList()
            listSubPalestrasSimples = ArrayList()
            val listIdSubPales: ArrayList<String> = ArrayList()

            for (p in MeuSingleton.getInstance()!!.listProgramacaoTotal!!) {
                // An entry belongs to the group when its title, time, day and room all match this
                // programme's.
                if (p.titulo == programa!!.titulo
                    && p.horario!! == programa!!.horario!!
                    && p.dia == programa!!.dia && p.sala!! == programa!!.sala!!
                ) {
                    // Several rows can share one id, since the speaker loop above collects several
                    // people through a single id. Ids are tracked so that each entry joins the
                    // group once.
                    if (!listIdSubPales.contains(p.id)) {
                        listSubPalestras!!.add(p)
                        listIdSubPales.add(p.id!!)

                        if (p.subtitulo!! != p.titulo!!) {
                            listSubPalestrasSimples!!.add(p)
                        }
                    }
                }
            }

            // Example: a group with one main entry and two talks yields three listSubPalestras
            // entries and two simple ones, and temSubpalestra becomes true.
            temSubpalestra = listSubPalestrasSimples!!.size > 0

            // Move a palestra principal para o fim da lista
            var temSubpalestraPrincipal: Programa? = null
            // Finds the group's main entry so that it can be moved to the end.
            for (s in listSubPalestras!!) {
                if (s.titulo == s.subtitulo!!) {
                    temSubpalestraPrincipal = s
                    break
                }
            }

            // The group must contain a main entry. If none is found, the removal does nothing and
            // the !! on the next line fails.
            listSubPalestras!!.remove(temSubpalestraPrincipal)

            listSubPalestras!!.add(temSubpalestraPrincipal!!)
        }

        // Runs after all the lists above are ready; the order of sections it appends decides where
        // later views appear.
        setarTela()

        // Ajusta a altura da barra de botões à altura do botão lembrar
        val lY = rootView.findViewById<LinearLayout>(R.id.layoutbotoes)
        // Sizes the button bar to the remind button's measured height. Heights are known only
        // after layout, so the listener runs on the first global layout and removes itself so the
        // resize happens once.
        val vtoGlobaLayListener = lY.viewTreeObserver

        vtoGlobaLayListener.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                val bt = rootView.findViewById<ImageButton>(R.id.btlembrar)

                val largura = bt.height
          val matr = rootView.findViewById<LinearLayout>(R.id.layoutbotoes)

                val layoutParams = matr.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.height = largura

                matr.layoutParams = layoutParams

                val vtoGlobaLayListener = matr.viewTreeObserver
                vtoGlobaLayListener.removeOnGlobalLayoutListener(this)

            }
        })


        // Oculta os botões se for palestra princial mas seja necessário tocar nas subpalestras
        if (temSubpalestra) {
            // On a main session with sub-sessions, the actions belong to each sub-session, so the
            // bar is hidden and the user picks a sub-session from the list instead.
            if (!estaNaSubpalestra) {
                val lyBotoes = rootView.findViewById<LinearLayout>(R.id.layoutbotoes)
                lyBotoes.visibility = View.GONE
            }
        }

        val btLembrar = rootView.findViewById<ImageButton>(R.id.btlembrar)
        // The initial state mirrors the local favourites table.
        btLembrar.isSelected = datasource.atividadeEhFavorita(programa!!.id!!)

        btLembrar.setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btmapa).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btperguntar).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnotas).setOnClickListener(this)

        // Avalia se Programa tem mapa relacionado
        strImgSalaBd = ""
        // The first content item whose titulo equals the room name wins.
        for (b in MeuSingleton.getInstance()!!.listConteudo!!) {
            if (programa!!.sala == (b.titulo)) {
                strImgSalaBd = b.imagem
            break
            }
        }

        rootView.findViewById<ImageButton>(R.id.btmapa).visibility = if (strImgSalaBd!!.isNotEmpty())
            View.VISIBLE else View.GONE

        return rootView
    }


    override fun onResume() {
        super.onResume()

        var nome = ""

        if (estaNaSubpalestra){
            // The analytics screen name is the localized Programação label plus the title, with "
            // - " and the subtitle added on a sub-session view, e.g. "<label>: Painel - Abertura".
            nome = mcontext!!.resources.getString(R.string.Programação) + ": " + programa!!.titulo + " - " + programa!!.subtitulo!!
        }else{
            nome = mcontext!!.resources.getString(R.string.Programação) + ": " + programa!!.titulo
        }
        FirebaseAnalytics.getInstance(mcontext!!).setCurrentScreen(activity as AtividadePrincipal, nome, "atividadeprincipal")
    }

    /**
     * Clears every item so that the activity's options menu does not show on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }


    /**
     * Compares the clicked view with each button, looked up again each time. Several branches are
     * tested in turn, but only the one that matches runs.
     */
    override fun onClick(v: View?) {



        if (v == rootView.findViewById<ImageButton>(R.id.btlembrar)) {

            // The state before the tap, used below to decide whether the main entry must also be
            // unfavourited.
            val foiSelecionada = v!!.isSelected

            // Asks the local database to toggle the favourite, then shows the state read back, so
            // the button shows what storage holds.
            datasource!!.clicouAtividadeFavoritar(programa!!.id!!)
            v.isSelected = datasource!!.atividadeEhFavorita(programa!!.id!!)

            //se clicou em uma subpalestra, tambem favorita (ou desfavorita) a subtemporaria caso exista
            //se a simples estiver setada deverá setar a temporaria

            var algumaSubFavoritada = false
            // Keeps the group's main entry, which is last in listSubPalestras, in step with its
            // sub-sessions. If any simple sub-session is a favourite, the main entry is favourited
            // too. If none is and the button was selected before this tap, the main entry is
            // toggled once more. Example: favouriting talk B while the main entry is not a
            // favourite also favourites the main entry; unfavouriting B when it was the only
            // favourite toggles the main entry again.
            if (listSubPalestrasSimples != null) {
                for (prgSimples in listSubPalestrasSimples!!) {
                    if (datasource!!.atividadeEhFavorita(prgSimples.id!!)) {
                        algumaSubFavoritada = true
                    }
                }
                if (algumaSubFavoritada) {
                    if (temSubpalestra) {
                        if (!datasource!!.atividadeEhFavorita(listSubPalestras!![listSubPalestras!!.size - 1].id!!)) {
                            datasource!!.clicouAtividadeFavoritar(listSubPalestras!![listSubPalestras!!.size - 1].id!!)
                        }
                    }
                }
                // questao referente a desfavoritar a temporaria
                if (temSubpalestra) {
                    if (!algumaSubFavoritada) {
                        if (foiSelecionada) {
                            datasource!!.clicouAtividadeFavoritar(listSubPalestras!![listSubPalestras!!.size - 1].id!!)
                        }
                    }
                }
            }



            // Adds or removes the device calendar event so that it matches the new favourite
            // state.
            programa!!.criarOuRemoverEventoCalendario(if (!v.isSelected) "remover evento" else "adicionar evento", activity!! as Activity, mcontext!!, programa!!)

        }


        // The questions screen gets the programme under "programa", while notes use "prg". Both
        // screens replace this one and go on the back stack, so pressing back returns here.
        if (v == view!!.findViewById<ImageButton>(R.id.btperguntar)) {
            val sendBundle = Bundle()
            sendBundle.putParcelable("programa", programa!!)
            var fragment: Fragment? = null
            fragment = PerguntasFragment()

            fragment.setArguments(sendBundle)
            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.frame_container, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        if (v == view!!.findViewById<ImageButton>(R.id.btnotas)) {
            val sendBundle = Bundle()
            sendBundle.putParcelable("prg", programa)
            var fragment: Fragment? = null
            fragment = Notas_fragment()

            fragment.setArguments(sendBundle)
            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.frame_container, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        if (v == view!!.findViewById<ImageButton>(R.id.btmapa)) {
            popupMapaSala()
        }
    }




    /**
     * Shows the room map image full screen in a PopupWindow over layoutmaster with a translucent
     * background, dims the window behind it, and closes on its X button.
     */
    private fun popupMapaSala() {



        val layoutInflater = View.inflate(mcontext!!, R.layout.programadetalhes_popupmapa, null)

        mPopupWindowMapaSala = PopupWindow(
            layoutInflater,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        mPopupWindowMapaSala!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B32e3951")))
        mPopupWindowMapaSala!!.showAtLocation(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), Gravity.CENTER, 0, 0)

        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindowMapaSala!!.elevation = 5.0f
        }

        // the window view whose layout params control the dim behind the popup
        var container: View
        // The popup's window root is taken as the grandparent of the content view above API 22 and
        // as its parent otherwise; its layout params are where the dim flag has to be set.
        if (Build.VERSION.SDK_INT > 22) {
            container = mPopupWindowMapaSala!!.contentView.parent.parent as View
        } else {
            container = mPopupWindowMapaSala!!.contentView.parent as View
        }

        val wm = mcontext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        // Replaces all flags with FLAG_DIM_BEHIND and darkens what lies behind the popup by 30%.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        wm.updateViewLayout(container, p)


        val btnX = layoutInflater!!.findViewById<View>(R.id.btnXmapa) as Button
        btnX.setOnClickListener {
            mPopupWindowMapaSala!!.dismiss()
            mPopupWindowMapaSala = null
        }


        val photoView = layoutInflater.findViewById<View>(R.id.photo_view) as PhotoView
        // PhotoView lets the user zoom the map, which Picasso loads from strImgSalaBd
        // asynchronously.
        Picasso.get().load(strImgSalaBd).into(photoView)
    }

    /**
     * Resets three singleton flags, then closes at most one popup, checking the speaker popup
     * first. Returns false when it closed a popup and true when none was showing, so the caller
     * can tell whether the press was used here.
     */
    fun clicouBotaoVoltar(): Boolean {

        MeuSingleton.getInstance().appFoiParaBackground = false
        MeuSingleton.getInstance().appFoiParaBackgroundPermissao = false
        MeuSingleton.getInstance().exibiuMsgCalendario = false

        if (mPopupWindowPales != null) {
            if (mPopupWindowPales!!.isShowing) {
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null
                return false
            }
        }

        if (mPopupWindowPerg != null) {
            if (mPopupWindowPerg!!.isShowing) {
                mPopupWindowPerg!!.dismiss()
                mPopupWindowPerg = null
                return false
            }
        }


        return true
    }

    private fun setarTela() {
        // Clearing first lets the screen be rebuilt without stacking duplicate sections.
        linearLayoutVertical!!.removeAllViews()

        if (!estaNaSubpalestra) {

            setViewInformacoes()
        } else {

            setViewInformacoesSubatividades()
        }

        // Computes the start time minus one minute in the device time zone, with the year fixed at
        // 2019. It uses dia, the month in the first two characters of mesAno, and the hour and
        // minute at positions 0-1 and 3-4 of the time text. Example: horario "14:30 15:30" gives
        // 14:29, and "09:00 ..." gives minute -1, which the lenient Calendar turns into 08:59.
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        val diaSelecionado = Integer.parseInt(programa!!.dia!!)

        val horarioProgram: String
        // A sub-session view uses the sub-session's own start time.
        horarioProgram = if (estaNaSubpalestra) {
            programa!!.subhorario!!
        } else {
            programa!!.horario!!
        }



        val hora = Integer.parseInt(horarioProgram.substring(0, 2))
        val minuto = Integer.parseInt(horarioProgram.substring(3, 5))
        val mesSelecionado = Integer.parseInt(programa!!.mesAno!!.substring(0, 2))

        val tarefaFutura = Calendar.getInstance(TimeZone.getDefault())
        tarefaFutura.set(Calendar.HOUR_OF_DAY, hora)
        tarefaFutura.set(Calendar.MINUTE, minuto - 1)
        tarefaFutura.set(Calendar.YEAR, 2019)
        // Calendar months start at zero, hence the minus one.
        tarefaFutura.set(Calendar.MONTH, mesSelecionado - 1)
        tarefaFutura.set(Calendar.DAY_OF_MONTH, diaSelecionado)

        val tempoTarefaFutura = tarefaFutura.time
        val tempoAtual = calendar.time

        // After the start, an entry without a subhorario shows the question button and loads
        // questions if its pergunta field is non-empty, hides the button otherwise, and gets the
        // rating section. Before the start, neither section appears.
        if (tempoAtual.after(tempoTarefaFutura)) {

            if (programa!!.subhorario!!.isEmpty()) {
                if (programa!!.pergunta!!.isNotEmpty()) {
                    val btPergunta = rootView.findViewById<ImageButton>(R.id.btperguntar)
                    btPergunta.visibility = View.VISIBLE

                    // An empty question text makes TarefaBdPerguntas fetch instead of send. Its
                    // result is handled after setarTela has returned and inserts the questions at
                    // index 2.
                    TarefaBdPerguntas(this, programa!!, "")
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    val btPergunta = rootView.findViewById<ImageButton>(R.id.btperguntar)
                    btPergunta.visibility = View.GONE
                }
                setViewAvaliacao()
            }
        }

        // Entries with a subhorario get questions and rating only on their own sub-session view,
        // not on the main view.
        if (calendar.time.after(tempoTarefaFutura)) {
            if (programa!!.subhorario!!.isNotEmpty()) {
                if (estaNaSubpalestra) {

                    if (programa!!.pergunta!!.isNotEmpty()) {
                        TarefaBdPerguntas(this, programa!!, "")
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    setViewAvaliacao()
                }
            }
        }

        if (listaPalesProgramaTab!!.isNotEmpty()) {
            setViewPalestrantes()
        }

        // On the main view of a session with sub-sessions, appends a list of them, and each row
        // opens its own details screen.
        if (temSubpalestra && !estaNaSubpalestra) {

            val viewSubatividade = View.inflate(mcontext!!, R.layout.programadetalhes_subpalestras, null)
            linearLayoutVertical!!.addView(viewSubatividade)

            // ordena as subpalestras pelo horário
            listSubPalestrasSimples!!.sortWith (Comparator { p1, p2 -> compareValues(p1.subhorario, p2.subhorario) })

            val adp = ProgramaAdapter(activity!!, mcontext!!,
                    listSubPalestrasSimples!!, true, false, false, false)

            val listSubs = viewSubatividade.findViewById<ListViewCustom>(R.id.listviewSubAtv)
            listSubs.adapter = adp
            adpSubPalestras = adp
            adp.setListener(object : ProgramaAdapter.ProgramaAdapterDelegate{
                override fun filtrou(lista: ArrayList<Programa>) {

                }

                // Handles like taps on list rows. Online, the request goes to
                // TarefaManipularBdCurtir with estaNaListaDasSubs passed through so the count can
                // be recoloured. Offline, the adapter's heart is released and a notice is shown.
                override fun clicouBotaoCurtidas(imageButton: ImageButton, idatividade: String,
                                                 layoutCurtida: ConstraintLayout, listaDeSubs: Boolean) {

                    if (ConexaoInternet(mcontext!!).isOnline) {
                        val adicionaisCurtir = AdicionaisCurtir()

                        val prefs = mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)

                        // The heart's current selection decides the request: a selected heart
                        // sends "descurtir", otherwise "curtir" is sent.
                        adicionaisCurtir.condicao = if (imageButton.isSelected) "descurtir" else "curtir"
                        adicionaisCurtir.idatividade = idatividade
                        // Empty when no login id has been saved.
                        adicionaisCurtir.idusuario = prefs.getString("idLogin", "")
                        adicionaisCurtir.estaNaListaDasSubs = listaDeSubs
                        TarefaManipularBdCurtir(mcontext!!, layoutCurtida,
                                this@ProgramaDetalhesFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adicionaisCurtir)
                    } else {
                        adp.liberarBotaoCurtir()
                        ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                    }
                }

                override fun atualizouListView(resultado: Boolean) {

                }
            })
            viewSubatividade.findViewById<ListViewCustom>(R.id.listviewSubAtv).isFocusable = false

            viewSubatividade.findViewById<ListViewCustom>(R.id.listviewSubAtv)
                    .onItemClickListener = object : AdapterView.OnItemClickListener {
                // position indexes listSubPalestrasSimples, the same list given to the adapter
                // after sorting. The new screen gets "subativ" true and is pushed on the back
                // stack.
                override fun onItemClick(parent: AdapterView<*>, view: View,
                                          position: Int, id: Long) {

                    val bundle = Bundle()
                    bundle.putParcelable("prg", listSubPalestrasSimples!![position])
                    bundle.putBoolean("subativ", true)
                    val programaDetalhesFragment = ProgramaDetalhesFragment()
                    programaDetalhesFragment.arguments = bundle

                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    fragmentTransaction.replace(R.id.frame_container, programaDetalhesFragment)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                }
            }
        }

        // The briefing card is added only when the programme has briefing text.
        if (programa!!.briefing!!.isNotEmpty()) {
            setViewBriefing()
        }
    }

    /**
     * Parameters of one like request, built on the main thread and read in
     * TarefaManipularBdCurtir.doInBackground. estaNaListaDasSubs makes onPostExecute recolour the
     * count.
     */
    class AdicionaisCurtir {

        var condicao: String?=null
        var idatividade: String?=null
        var idusuario: String?=null
        var estaNaListaDasSubs: Boolean = false

    }

    /**
     * Fills the sub-session information card with the main title, subtitle, time, room, channel,
     * date, colour bar and like counter, then starts a refresh of like counts from the server.
     */
    private fun setViewInformacoesSubatividades() {
        val layoutInfoSubatividades = View.inflate(mcontext!!, R.layout.programadetalhes_informacoes_subativ, null) as ConstraintLayout
        linearLayoutVertical!!.addView(layoutInfoSubatividades)

        val tvTituloPrincipal = layoutInfoSubatividades.findViewById<TextView>(R.id.tvtituloprincipal)
        tvTituloPrincipal.text = programa!!.titulo

        val tvTituloSub = layoutInfoSubatividades.findViewById<TextView>(R.id.tvTituloSub)
        tvTituloSub.text = programa!!.subtitulo!!

        val tvHorarioSub = layoutInfoSubatividades.findViewById<TextView>(R.id.tvHorarioSub)
        // Turns the space between start and end time into a dash, e.g. "09:00 10:00" becomes
        // "09:00 - 10:00".
        tvHorarioSub.text = programa!!.subhorario!!.replace(" ", " - ")

        val tvSalaSub = layoutInfoSubatividades.findViewById<TextView>(R.id.tvSalaSub)
        tvSalaSub.text = programa!!.sala!!

        //Atividade Evento
        var textoCanal = programa!!.canal
        val tvcanal = layoutInfoSubatividades.findViewById<TextView>(R.id.tvCanalSub)
        tvcanal.text = textoCanal

        tvcanal.visibility = if (layoutInfoSubatividades.findViewById<TextView>(R.id.tvCanalSub).text.length == 0) View.GONE else View.VISIBLE


        //DATA e SALA e COR
        // Formato da data: 0 ou 9, conforme o idioma e o dia
        val flag0123456789 =
                if (FormatarConstantesIdioma(mcontext!!).mesPorExtenso(-1) != "") {
                    if (Integer.parseInt(programa!!.dia!!) <= 10) 0 else 9
                } else 9
        // flag0123456789 is 0 for days up to 10 when mesPorExtenso(-1) returns text, and 9
        // otherwise. Example: dia "05" gives 0, and dia "15" gives 9.
        val innerData = layoutInfoSubatividades.findViewById<TextView>(R.id.tvDataSub)
        innerData.text = FormatarConstantesIdioma(mcontext!!).dataPorExtenso(programa!!.dia!!, flag0123456789)


        val ivSala = layoutInfoSubatividades.findViewById<ImageView>(R.id.ivSalaSub)
        ivSala.visibility = if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE

        val tvSala = layoutInfoSubatividades.findViewById<TextView>(R.id.tvSalaSub)
        tvSala.visibility = if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE

        // Grey is used when the entry has no colour, and a missing "#" is added so that
        // Color.parseColor accepts a value such as "ff8800".
        var corAtividadeTemp = "#c5c5c5"
        if (programa!!.cor!!.length > 0) {
            corAtividadeTemp = programa!!.cor!!
        }
        if (!corAtividadeTemp.contains("#")) corAtividadeTemp = "#$corAtividadeTemp"
        val viewCor = layoutInfoSubatividades.findViewById<View>(R.id.viewCorSub)
        viewCor.setBackgroundColor(Color.parseColor(corAtividadeTemp))

        //CORAÇÃO SUB ATIVIDADE
        var numCurtidas: String? = programa!!.curtidas!!
        // Counts longer than three characters, such as "1234", go through
        // arredondarNumero4Digitos, while "999" is shown as it is.
        if (numCurtidas!!.length > 3) {
            numCurtidas = ClasseApoio(mcontext).arredondarNumero4Digitos(numCurtidas)
        }

        val tvNumCurtidas = layoutInfoSubatividades.findViewById<TextView>(R.id.tvcoracaoSub)
        tvNumCurtidas.text = numCurtidas

        val btCurtir = layoutInfoSubatividades.findViewById<ImageButton>(R.id.btcoracaoSub)
        btCurtir.isSelected = datasource!!.atividadeEstaCurtida(programa!!.id!!)

        val caixaMasEsperta = layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)
        // Both the tap area and the heart carry the programme id as their tag.
        caixaMasEsperta.tag = programa!!.id!!

        val btEsquerda = layoutInfoSubatividades.findViewById<ImageButton>(R.id.btcoracaoSub)
        btEsquerda.tag = programa!!.id!!

        val layoutBtCoracao = layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)

        // The tap area is disabled while a request runs, so repeated taps send nothing until
        // TarefaManipularBdCurtir enables it again in onPostExecute.
        layoutBtCoracao.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if(ConexaoInternet(mcontext!!).isOnline()){

                    if(layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)!!.isEnabled){
                        layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)!!.isEnabled = false

                        val userInfoFW =  mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)

                        val adicionaisCurtir = AdicionaisCurtir()

                        adicionaisCurtir.condicao = if (layoutInfoSubatividades.findViewById<ImageButton>(R.id.btcoracaoSub)!!.isSelected) "descurtir" else "curtir"
                        adicionaisCurtir.idatividade = programa!!.id!!
                        adicionaisCurtir.idusuario = userInfoFW.getString("idLogin", "")

                        TarefaManipularBdCurtir(
                                mcontext!!,
                                layoutInfoSubatividades.findViewById<ConstraintLayout>(R.id.layoutBtCoracaoSub)!!,
                                this@ProgramaDetalhesFragment
                        ).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                adicionaisCurtir
                        )
                    }


                }else{
                    ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
                }
            }
        })



        // Refreshes counts from the server each time the card is built; the task updates the
        // counter inside layoutBtCoracao.
        TarefaBdAtualizarCurtidasProg(
                this,
                mcontext!!,
                layoutBtCoracao).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        )

    }

    /**
     * Fills the main-session card the same way as setViewInformacoesSubatividades, and adds an
     * activity-type badge in the entry's colour.
     */
    private fun setViewInformacoes() {
        val viewInfos = View.inflate(mcontext!!, R.layout.programadetalhes_informacoes, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewInfos)

        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).text =
            programa!!.tipoatividade!!.toUpperCase()
        (viewInfos.findViewById<View>(R.id.tvTitulo) as TextView).text = programa!!.titulo!!
        (viewInfos.findViewById<View>(R.id.tvHorario) as TextView).text =
            programa!!.horario!!.replace(" ", " - ")
        (viewInfos.findViewById<View>(R.id.tvSala) as TextView).text = programa!!.sala!!

        (viewInfos.findViewById<View>(R.id.tvCanal) as TextView).text = programa!!.canal
        // The channel icon is hidden when the channel text is empty.
        val ivCanal = viewInfos.findViewById<View>(R.id.ivCanal) as ImageView
        ivCanal.visibility =
            if ((viewInfos.findViewById<View>(R.id.tvCanal) as TextView).text.length == 0) View.GONE else View.VISIBLE

        val leadingZero =
            if (FormatarConstantesIdioma(mcontext!!).mesPorExtenso(-1) != "") { //todos os idiomas menos alfabeticos
                if ((programa!!.dia!!.toInt()) <= 10) 0 else 9
            } else {
                //se for alfabetico
                9 //-1nulo 0com zero 9semzero

            }

        (viewInfos.findViewById<View>(R.id.tvData) as TextView).text =
            FormatarConstantesIdioma(mcontext!!).dataPorExtenso(programa!!.dia!!, leadingZero)

        (viewInfos.findViewById<View>(R.id.ivSala) as ImageView).visibility =
            if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE
        (viewInfos.findViewById<View>(R.id.tvSala) as TextView).visibility =
            if (programa!!.sala!!.length > 0) View.VISIBLE else View.GONE
        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).visibility =
            if (programa!!.tipoatividade!!.length > 0) View.VISIBLE else View.GONE

        viewInfos.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                override fun onGlobalLayout() {
                    viewInfos.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })

        // cor da atividade, com cinza como padrão e "#" garantido
        var cor = if (programa!!.cor!!.length > 0) programa!!.cor!! else "#c5c5c5"
        if (!cor.contains("#")) {
            cor = "#" + cor
        }
        viewInfos.findViewById<View>(R.id.viewCor).setBackgroundColor(Color.parseColor(cor))


        //FORMATAR AS CURTIDAS DA ATIVIDADE
        var nDigitosSemPonto = programa!!.curtidas!!
        if (nDigitosSemPonto.length > 3) {
            nDigitosSemPonto = ClasseApoio(mcontext).arredondarNumero4Digitos(nDigitosSemPonto)
        }

        (viewInfos.findViewById<View>(R.id.tvcoracao) as TextView).text = nDigitosSemPonto

        (viewInfos.findViewById<View>(R.id.btcoracao) as ImageButton).isSelected = datasource!!.atividadeEstaCurtida(programa!!.id!!)
        (viewInfos.findViewById<View>(R.id.layoutBtCoracao) as ConstraintLayout).tag       =programa!!.id!!
        (viewInfos.findViewById<View>(R.id.btcoracao) as ImageButton).tag = programa!!.id!!

        //setando botao curtir/descurtir
        (viewInfos.findViewById<View>(R.id.layoutBtCoracao) as ConstraintLayout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(def: View?) {
                if (ConexaoInternet(mcontext!!).isOnline()) {
                    val btCoracao = viewInfos
                        .findViewById<ConstraintLayout>(
                            R.id.layoutBtCoracao
                        )
                    // Only an enabled area starts a request, which blocks a second tap until the
                    // like task finishes.
                    if (btCoracao.isEnabled) {
                        viewInfos
                            .findViewById<ConstraintLayout>(R.id.layoutBtCoracao).isEnabled = false
                        val shrdPrefs =
                            mcontext!!.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                        val cond = AdicionaisCurtir()
                        cond.condicao =
                            if ((viewInfos
                                    .findViewById<View>(R.id.btcoracao) as ImageButton).isSelected
                            ) "descurtir" else "curtir"
                        cond.idatividade = programa!!.id!!
                        cond.idusuario = shrdPrefs.getString("idLogin", "")
                        TarefaManipularBdCurtir(
                            mcontext!!,
                            viewInfos
                                .findViewById<View>(R.id.layoutBtCoracao) as ConstraintLayout, this@ProgramaDetalhesFragment
                        ).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            cond
                        )
                    }
                } else {
                    ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(
                        rootView
                            .findViewById<RelativeLayout>(R.id.layoutmaster)
                    )
                }
            }
        })

        TarefaBdAtualizarCurtidasProg(this@ProgramaDetalhesFragment, mcontext!!, viewInfos.findViewById(R.id.layoutBtCoracao))
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        //DRAWABLE COR DO TIPO DE ATIVIDADE
        val background =
            ContextCompat.getDrawable(mcontext!!, R.drawable.borda_arredondada_25) as LayerDrawable?
        val shape = background!!.findDrawableByLayerId(R.id.shape) as GradientDrawable
        shape.setColor(Color.parseColor(cor))
        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).background = background

        (viewInfos.findViewById<View>(R.id.tvAtividade) as TextView).setPadding(
            ClasseApoio(mcontext!!).dipToPixels(8f).toInt(),
            ClasseApoio(mcontext!!).dipToPixels(4f).toInt(),
            ClasseApoio(mcontext!!).dipToPixels(8f).toInt(),
            ClasseApoio(mcontext!!).dipToPixels(4f).toInt()
        )


    }

    /**
     * Adds the speaker list and reopens a speaker popup that was open when this screen was left
     * for another one.
     */
    @Throws(IOException::class)
    private fun setViewPalestrantes() {

        val viewPales = View.inflate(mcontext!!, R.layout.programadetalhes_palestrantes, null) as RelativeLayout?
        linearLayoutVertical!!.addView(viewPales)

        val adapter = PalestrantesAdapter(mcontext!!, listaPalesProgramaTab!!, false)
        viewPales!!.findViewById<ListViewCustom>(R.id.listViewTabela).adapter = adapter

        val fm = activity!!.supportFragmentManager
        viewPales.findViewById<ListViewCustom>(R.id.listViewTabela)
                .onItemClickListener = object : AdapterView.OnItemClickListener {
            // Before opening the popup, records the current back stack depth and the tapped
            // position in MeuSingleton.listaFrags, so the popup can be reopened when the user
            // returns to this depth.
            override fun onItemClick(parent: AdapterView<*>, view: View, posision: Int, id: Long) {
                val objeto = FragsPrograma()
                objeto.numeroPosicaoFrag = fm.backStackEntryCount.toString()
                objeto.numeroPosicaoObj = posision.toString()
                val lista = ArrayList<FragsPrograma>()
                if (MeuSingleton.instance.listaFrags != null) {
                    lista.addAll(MeuSingleton.instance.listaFrags!!)
                }
                lista.add(objeto)
                MeuSingleton.instance.listaFrags = lista

                popupPalestrante(listaPalesProgramaTab!![posision])
            }
        }

        // reopens the speaker popup that was open when this fragment was left
        if (MeuSingleton.instance.listaFrags != null) {
            // Example: a record ("3", "2") written at depth 3 reopens the popup for the third
            // speaker when this screen is rebuilt at depth 3, and the record is then dropped. The
            // list becomes null once it is empty.
            val objonline = MeuSingleton.instance.listaFrags!!.last()
            if (objonline.numeroPosicaoFrag == fm.backStackEntryCount.toString()) {
                val prgPendente = listaPalesProgramaTab!![objonline.numeroPosicaoObj!!.toInt()]
                // Posted so that the popup is shown after the view is attached, since
                // showAtLocation needs the anchor's window.
                rootView.post { popupPalestrante(prgPendente) }
                MeuSingleton.instance.listaFrags!!.remove(objonline)
            }
            if (MeuSingleton.instance.listaFrags!!.size == 0)
                MeuSingleton.instance.listaFrags = null
        }
    }

    /**
     * Shows one person's details and the sessions they take part in; picking a session closes the
     * popup and opens that session's details screen.
     */
    private fun popupPalestrante(programaPales: Programa) {
        //inflate the custom popup layout
        val inflator = View.inflate(mcontext!!, R.layout.programadetalhes_popuppalestrante, null)

        // Creiando o PopupWindow
        mPopupWindowPales = PopupWindow(
                inflator,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )

        mPopupWindowPales!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B32e3951")))
        mPopupWindowPales!!.showAtLocation(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), Gravity.CENTER, 0, 0)

        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindowPales!!.elevation = 5.0f
        }

        val mbtclosePopup = inflator.findViewById<Button>(R.id.btXpales)
        mbtclosePopup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null
                MeuSingleton.instance.appFoiParaBackgroundPermissao = false
                // On close, the remind button takes the favourite state stored for programaPales's
                // id.
                rootView.findViewById<ImageButton>(R.id.btlembrar).isSelected = datasource!!.atividadeEhFavorita(programaPales.id!!)
            }
        })

        inflator.findViewById<TextView>(R.id.tvnomepalestrante).text = programaPales.nome!!
        inflator.findViewById<TextView>(R.id.tvempresapalestrante).text = programaPales.empresa!!
        // Company, e-mail, CV and the e-mail button are hidden when their text is empty.
        inflator.findViewById<TextView>(R.id.tvempresapalestrante).visibility = if (programaPales.empresa!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<TextView>(R.id.tvemailpalestrante).text = programaPales.email!!
        inflator.findViewById<TextView>(R.id.tvemailpalestrante).visibility = if (programaPales.email!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<TextView>(R.id.tvCv).text = programaPales.minicv
        inflator.findViewById<TextView>(R.id.tvCv).visibility = if (programaPales.minicv!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<ImageButton>(R.id.btEmail).visibility = if (programaPales.email!!.isEmpty()) View.GONE else View.VISIBLE
        inflator.findViewById<ImageButton>(R.id.btEmail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val jav = ClasseApoio(mcontext!!)
                jav.mandarEmailIntent(programaPales.email!!)
            }
        })

        // With no photo URL, the default picture is set directly; otherwise it serves as the
        // placeholder while Picasso loads the photo.
        if (programaPales.foto!!.isNotEmpty()) {
            Picasso.get().load(programaPales.foto).placeholder(VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao)).into(inflator.findViewById<ShapedImageView>(R.id.ivfotopales))
        } else {
            inflator.findViewById<ShapedImageView>(R.id.ivfotopales).setImageDrawable(VerificaDrawable().getDrawable(mcontext, R.drawable.foto_padrao))
        }

        val listaPalestras = ArrayList<Programa>()
        val listaIds = ArrayList<String>()

        // Collects this person's sessions by name. A plain entry is added as it is. An entry with
        // a subtitle is replaced by its group's main entry, found by equal title, day and time
        // with subtitulo equal to titulo. listaIds keeps every session once, so a person in two
        // talks of one panel sees that panel once.
        for (programa in MeuSingleton.instance.listProgramacaoTotal!!) {
            if (programaPales.nome!! == programa.nome!! && !listaIds.contains(programa.id!!)) {
                if (programa.subtitulo!!.isNotEmpty()) {
                    for (programa2 in MeuSingleton.instance.listProgramacaoTotal!!) {
                        // the main entry of this session's group (same title, day and time)
                        if (programa2.subtitulo == programa2.titulo && programa2.titulo == programa.titulo && programa2.dia == programa.dia && programa2.horario == programa.horario) {
                            if (!listaIds.contains(programa2.id!!)) listaPalestras.add(programa2)
                            listaIds.add(programa2.id!!)
                            break // pois achou o principal, acabou o loop.
                        }
                    }
                } else {
                    listaPalestras.add(programa)
                    listaIds.add(programa.id!!)
                }
            }
        }

        // Sorted by title text.
        listaPalestras.sortWith(Comparator { p1, p2 -> compareValues(p1.titulo, p2.titulo) })

        val adapter = ProgramaAdapter(activity!!, mcontext!!, listaPalestras, false, false, true, false)
        val listview = inflator.findViewById<ListViewCustom>(R.id.listviewPales)
        listview.adapter = adapter
        listview.isFocusable = false

        inflator.findViewById<ListViewCustom>(R.id.listviewPales).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, posision: Int, id: Long) {
                // The popup is dismissed before the transaction so that it does not stay over the
                // new screen. The new screen is opened without "subativ", so it shows the main
                // view.
                mPopupWindowPales!!.dismiss()
                mPopupWindowPales = null

                val args = Bundle()
                args.putParcelable("prg", listaPalestras[posision])

                val fragment = ProgramaDetalhesFragment()
                fragment.arguments = args

                activity!!.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.frame_container, fragment)
                    addToBackStack(null)
                    commit()
                }
            }
        }
    }

    /**
     * Shows the empty-questions box with the user's photo or initials; offline, its message
     * changes and the send area is hidden. It is called from TarefaBdPerguntas after setarTela has
     * added at least the information and rating sections, which the insertion at index 2 needs.
     */
    fun setViewSemPerguntas() {
        viewSemPerguntas = View.inflate(mcontext!!, R.layout.programadetalhes_semperguntas, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewSemPerguntas, 2)

        // These lookups search the whole fragment view, so they find the views only after
        // viewSemPerguntas has been added above.
        val ivFotoP = requireView().findViewById<ShapedImageView>(R.id.ivFotoP) as ImageView
        val tvIniciaisP = requireView().findViewById<TextView>(R.id.tvIniciaisP)
        val layoutFotoP = requireView().findViewById<ConstraintLayout>(R.id.layoutEnviarPergunta)
        setarLayoutPerguntar(ivFotoP, tvIniciaisP, layoutFotoP)

        if (!ConexaoInternet(mcontext!!).isOnline()) {
            val tvMsgPerguntar = viewSemPerguntas!!.findViewById<TextView>(R.id.tvMsgPerguntar)
            tvMsgPerguntar.text = resources.getString(R.string.Semconexãoparaexibirasperguntas)
            val layoutEnviarPergunta = viewSemPerguntas!!.findViewById<ConstraintLayout>(R.id.layoutEnviarPergunta)
            layoutEnviarPergunta.visibility = View.GONE
        }
    }

    private fun setarLayoutPerguntar(imageview: ImageView, textViewIniciais: TextView, layout: ConstraintLayout) {
        // Requires a stored user for the login id. The helper fills either the photo or the
        // initials, and an empty initials view is hidden.
        val usuario = datasource!!.buscarUsuario( ClasseApoio(mcontext).idDeLogin() )
        val apoio = ClasseApoio(mcontext)
        apoio.fotoOuIniciaisDoUsuario(usuario!!, textViewIniciais, imageview)

        val text = textViewIniciais.text
        when (text.length) {
            0 -> textViewIniciais.visibility = View.GONE
            else -> textViewIniciais.visibility = View.VISIBLE
        }

        //Ao clicar chama o popup para enviar a pergunta
        layout.setOnClickListener( object  : View.OnClickListener {
            override fun onClick(v: View?) {
                popupEnviarPergunta()
            }
        })
    }

    /**
     * Opens the full-screen question form over a darker dim, enables sending only when there is
     * text, and moves the form when the soft keyboard shows.
     */
    private  fun popupEnviarPergunta() {
        customViewPerguntar = View.inflate(mcontext!!, R.layout.programadetalhes_popupfazerpergunta, null)
        mPopupWindowPerg = PopupWindow(customViewPerguntar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindowPerg!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#B3000000")))
        mPopupWindowPerg!!.showAtLocation(rootView.findViewById<RelativeLayout>(R.id.layoutmaster), Gravity.CENTER, 0, 0)

        var container: View

        if (Build.VERSION.SDK_INT > 22) {
            container  = mPopupWindowPerg!!.contentView.parent.parent as (View)
        } else {
            container  = mPopupWindowPerg!!.contentView.parent as (View)
        }


        val wm = mcontext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container .layoutParams as WindowManager.LayoutParams
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.3f
        wm.updateViewLayout(container , p)

        // Android 5 LOLLIPOP Sombra
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindowPerg!!.setElevation(5.0f);
        }

        val edMsg = customViewPerguntar!!.findViewById(R.id.etPergunta) as LineEditText

        edMsg.addTextChangedListener( GenericTextWatcher( ) )

        val btX = customViewPerguntar!!.findViewById(R.id.btX) as Button
        btX.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPopupWindowPerg!!.dismiss()
                mPopupWindowPerg = null
            }
        })

        // Enviar Pergunta
        var btEnviarPergunta = customViewPerguntar!!.findViewById(R.id.btEnviarPergunta2) as Button
        btEnviarPergunta.setOnClickListener(PopupEnviarPerguntaOnClickListener(this, edMsg))
        var popup = customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1)
        var params = popup.getLayoutParams() as ConstraintLayout.LayoutParams

        // The starting margins are 60 dp at the top and 80 dp at the bottom.
        params.setMargins(params.leftMargin, ClasseApoio(mcontext!!).dipToPixels(60f).toInt(),
                params.rightMargin, ClasseApoio(mcontext!!).dipToPixels(80f).toInt())
        customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1).setLayoutParams(params)

        ///Detecta mudanças quando o teclado aparece ou desaparece.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    // Treats the keyboard as shown when the visible frame ends more than 15% of
                    // the screen height above the bottom. Example: a 2000 px screen with a frame
                    // bottom of 1200 gives 800, which is more than 300, so the margins drop to
                    // zero and rel2 is hidden. Both return when the keyboard goes away.
                    override fun onGlobalLayout() {
                        val r = Rect()
                        rootView.getWindowVisibleDisplayFrame(r)
                        val screenHeight = rootView.getRootView().getHeight()
                        val keypadHeight = screenHeight - r.bottom

                        if (keypadHeight > screenHeight * 0.15) {
                            params.setMargins(params.leftMargin, 0, params.rightMargin, 0)
                            customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel2).setVisibility(View.GONE)
                        } else {
                            params.setMargins(params.leftMargin, ClasseApoio(mcontext!!).dipToPixels(60f).toInt(),
                                    params.rightMargin, ClasseApoio(mcontext!!).dipToPixels(80f).toInt())
                            customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel2).setVisibility(View.VISIBLE)
                        }
                        customViewPerguntar!!.findViewById<RelativeLayout>(R.id.rel1).setLayoutParams(params)
                    }
                })

    }

    /**
     * Rebuilds the questions box. Old question views are removed first, so a refetch after sending
     * replaces them instead of adding another box.
     */
    fun setViewComPerguntas() {

        if (linearLayoutVertical!!.indexOfChild(viewSemPerguntas) != -1)
            linearLayoutVertical!!.removeView(viewSemPerguntas)

        if (linearLayoutVertical!!.indexOfChild(viewComPerguntas) != -1)
            linearLayoutVertical!!.removeView(viewComPerguntas)

        viewComPerguntas = View.inflate(mcontext!!, R.layout.programadetalhes_comperguntas, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewComPerguntas, 2)

        val ivFotoUsuario = view!!.findViewById<ImageView>(R.id.ivFotoComP)
        val tViniciaisNomeTopo = view!!.findViewById<TextView>(R.id.tvIniciaisComP)
        val layoutEnviarPerguntaComP = view!!.findViewById<ConstraintLayout>(R.id.layoutEnviarPerguntaComP)

        setarLayoutPerguntar(ivFotoUsuario, tViniciaisNomeTopo, layoutEnviarPerguntaComP)

        viewComPerguntas!!.findViewById<Button>(R.id.btVerTodasEF).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val bundle = Bundle()
                bundle.putParcelable("programa", programa!!)

                val fragment = PerguntasFragment()
                fragment.arguments = bundle;

                activity!!.supportFragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        })

        val listaPerguntasTemp: MutableList<Pergunta> = ArrayList()

        // Copies the list so that trimming it to two leaves listaPerguntas untouched. With the
        // ascending sort, these are the two earliest questions.
        listaPerguntasTemp.addAll(listaPerguntas!!)

        // Show at most the first two questions
        val pergunta01 = listaPerguntasTemp[0]
        var pergunta02 : Pergunta? =null

        if (listaPerguntasTemp.size > 1)
            pergunta02 = listaPerguntasTemp[1]

        listaPerguntasTemp.clear()
        listaPerguntasTemp.add(pergunta01)

        if (pergunta02 != null)
            listaPerguntasTemp.add(pergunta02)

        for (pergunta in listaPerguntasTemp) {

            val viewPergunta = View.inflate(mcontext!!, R.layout.boxdapergunta, null) as ConstraintLayout

            viewComPerguntas!!.findViewById<LinearLayout>(R.id.linearLayout).addView(viewPergunta)

            var colorText : String =""
            // The colour of the initials badge comes from the author's corLabel in the singleton
            // user list, matched by id_visitante.
            for (usuario in MeuSingleton.getInstance().listaUsuarios!!) {
                if (usuario.id == pergunta.id_visitante) {

                    colorText = usuario.corLabel!!
                    break
                }
            }

            // Drawables from the same resource can share constant state, so it is mutated before
            // setColor changes its colour.
            val layoutDrawable = ContextCompat.getDrawable(mcontext!!, R.drawable.borda_arredondada_azul_50)?.mutate() as LayerDrawable
            val shape: GradientDrawable = (layoutDrawable.findDrawableByLayerId(R.id.shape)) as GradientDrawable
            shape.setColor(Color.parseColor(colorText));
            viewPergunta.findViewById<TextView>(R.id.tvIniciaisNome).background = layoutDrawable

            // Initials are the first letters of the first and last words, so "Ab Cd Ef" gives "AE"
            // and a single word "Ab" gives "A".
            val nomeList = pergunta.nomeUsuario!!.trim().split(" ")

            var iniciais = ""

            if (nomeList.size > 1) {
                iniciais = nomeList[0].first().toString() + nomeList[nomeList.lastIndex].first().toString()
            }
            else {
                iniciais = nomeList[0].first().toString()
            }

            viewPergunta.findViewById<TextView>(R.id.tvIniciaisNome).setText(iniciais)

            if (pergunta.fotoUsuario!!.length > 0) {
                viewPergunta.findViewById<ImageView>(R.id.ivfoto).setVisibility(View.VISIBLE)
                // NO_CACHE skips Picasso's memory cache, so a changed photo at the same URL is
                // loaded again.
                Picasso.get().load(pergunta.fotoUsuario).memoryPolicy(MemoryPolicy.NO_CACHE).into(viewPergunta.findViewById<ImageView>(R.id.ivfoto))
            }
            else
                viewPergunta.findViewById<ImageView>(R.id.ivfoto).setVisibility(View.INVISIBLE)

            viewPergunta.findViewById<TextView>(R.id.tvpergunta).setText(pergunta.pergunta!!.trim())
            viewPergunta.findViewById<TextView>(R.id.tvnome).setText(pergunta.nomeUsuario)

            // Server dates in yyyy-MM-dd HH:mm:ss are shown day first for a language code
            // containing "pt" and month first otherwise, with minutes but no seconds.
            val formato : String

            if (Locale.getDefault().getLanguage().contains("pt"))
                formato = "dd/MM/yyyy HH:mm"
            else
                formato = "MM/dd/yyyy HH:mm"

            val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val displayFormat = SimpleDateFormat(formato, Locale.getDefault())

            val data : Date = parseFormat.parse(pergunta.data)
            viewPergunta.findViewById<TextView>(R.id.tvdata).setText(displayFormat.format(data))


        }
    }

    /**
     * Adds the briefing card. Text containing "<p>" is treated as HTML and rendered in a WebView
     * with a fixed-scale viewport and a remote stylesheet; any other text goes into a TextView.
     */
    private fun setViewBriefing() {

        val viewBriefing = View.inflate(mcontext!!, R.layout.programadetalhes_briefing, null) as ConstraintLayout

        linearLayoutVertical!!.addView(viewBriefing)

        // HTML briefings are rendered in a WebView, plain text in a TextView
        if (programa!!.briefing!!.contains("<p>")) {
            viewBriefing.findViewById<TextView>(R.id.tvBriefing).setVisibility(View.GONE)

            viewBriefing.findViewById<LinearLayout>(R.id.layoutwebbriefing).setVisibility(View.VISIBLE)
            // Returning true consumes long presses, so no text-selection menu opens.
            viewBriefing.findViewById<WebView>(R.id.wbBriefing).setOnLongClickListener { true }
            viewBriefing.findViewById<WebView>(R.id.wbBriefing)
                .setLongClickable(false)

            viewBriefing.findViewById<WebView>(R.id.wbBriefing)
                .loadDataWithBaseURL(
                    null,
                    "<header><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0'></header>" +
                            "<link rel=\"stylesheet\" href=\"http://www.eventos.example/app/estilo.css\" type=\"text/css\"/>" +
                            programa!!.briefing!!,
                    "text/html",
                    "utf-8",
                    null)
        }
        else {
            viewBriefing.findViewById<TextView>(R.id.tvBriefing).setVisibility(View.VISIBLE)
            viewBriefing.findViewById<LinearLayout>(R.id.layoutwebbriefing).setVisibility(View.GONE)

            viewBriefing.findViewById<TextView>(R.id.tvBriefing).setText(programa!!.briefing)
        }
    }

    /**
     * Adds the five-star card. If a rating for this programme is stored locally, it fetches the
     * average (rating 0) when online and shows the offline notice otherwise. If no rating is
     * stored, each star gets a click listener.
     */
    private fun setViewAvaliacao() {
        viewAvaliacao = View.inflate(mcontext!!, R.layout.programadetalhes_avaliacao, null) as ConstraintLayout
        linearLayoutVertical!!.addView(viewAvaliacao)
        // The list order and the tags 1 to 5 set below must match, because TarefaBdAvaliacao
        // compares the tags with the stored rating while walking the list.
        listaBtStars = ArrayList()
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar1))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar2))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar3))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar4))
        listaBtStars!!.add(viewAvaliacao!!.findViewById<ImageButton>(R.id.btStar5))


        (viewAvaliacao!!.findViewById<View>(R.id.btStar1) as ImageButton)
            .tag = 1
        (viewAvaliacao!!.findViewById<View>(R.id.btStar2) as ImageButton)
            .tag = 2
        (viewAvaliacao!!.findViewById<View>(R.id.btStar3) as ImageButton)
            .tag = 3
        (viewAvaliacao!!.findViewById<View>(R.id.btStar4) as ImageButton)
            .tag = 4
        (viewAvaliacao!!.findViewById<View>(R.id.btStar5) as ImageButton)
            .tag = 5
        val dbAdapter = DBAdapter(mcontext!!)
        val listAtv =
            dbAdapter.buscarAtividadeAvaliada(programa!!.id!!)
        if (listAtv != null) {
            if (!ConexaoInternet(mcontext!!).isOnline()) {
                ConexaoInternet(mcontext!!).mostrarAvisoSemInternet(
                    rootView.findViewById<RelativeLayout>(
                        R.id.layoutmaster
                    )
                )
            } else {
                TarefaBdAvaliacao(this, programa!!, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            // Without a stored rating, each star asks to send its rating (or shows the offline
            // notice when there is no connection).
            for (imageButton in listaBtStars!!) {
                imageButton.setOnClickListener(SetViewAvaliacaoOnClickListener(this, imageButton))
            }


        }

    }

    /**
     * Fetches every programme's like count from the server, updates this card's counter and the
     * programme, then writes the counts into the stored JSON and reloads
     * MeuSingleton.listProgramacaoTotal from it. Weak references let the fragment and its views be
     * collected while the request runs.
     */
    class TarefaBdAtualizarCurtidasProg(
        fragment: ProgramaDetalhesFragment,
        context: Context,
        layoutCurtida: ConstraintLayout
    ) :
        AsyncTask<Void?, Void?, String>() {
        private val contextRef: WeakReference<Context>
        private val layoutcurtidaRef: WeakReference<ConstraintLayout>
        private val fragmentRef: WeakReference<ProgramaDetalhesFragment>
        private lateinit var tvCurtida: TextView
        private var buttonCoracao: ImageButton? = null

        init {
            contextRef = WeakReference(context)
            layoutcurtidaRef = WeakReference(layoutCurtida)
            fragmentRef = WeakReference(fragment)
            // Scans the tap area's children once; the last TextView and the last ImageButton found
            // become the counter and the heart.
            val listViewChild =
                ClasseApoio(contextRef.get()!!).getAllChildren(layoutcurtidaRef.get()!!)
            for (v in listViewChild) {
                if (v is TextView) {
                    tvCurtida = v
                }
                if (v is ImageButton) {
                    buttonCoracao = v
                }
            }
        }

        override fun doInBackground(vararg params: Void?): String {
            val mapConex = LinkedHashMap<String, String>()
            mapConex["tabelaprograma"] = "abitrigo2019_programa"
            mapConex["tabelarelvisprog"] = "abitrigo2019_rel_vis_prog"
            mapConex["tabelavisitantes"] = "abitrigo2019_visitantes"
            mapConex["condicao"] = "buscar"
            // "buscar" asks the server for the counts instead of changing one.
            return ConexaoServidor.executaHttpPostParametros(
                "http://www.servidor-eventos.example/app/config/curtirPrograma.php?",
                mapConex,
                contextRef.get()!!
            )
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val context: Context? = contextRef.get()
            // A missing or empty answer, or a collected context, changes nothing.
            if (context != null && result != null && result.isNotEmpty()) {
                // Any JSON or database error inside ends the update without a message, and the
                // steps already done stay done.
                try {
                    val dbAdapter = DBAdapter(context)
                    val listProg =
                        arrayOf(dbAdapter.buscarJson("Programacao"))
                    val newArrayJson = JSONArray()
                    val arrayOnline = JSONArray(result)
                    for (i in 0 until arrayOnline.length()) {
                        val obj = arrayOnline.getJSONObject(i)
                        // Only the item whose id equals this programme's updates the counter, and
                        // longer counts are rounded like the card's first value.
                        if (fragmentRef.get()!!.programa!!.id == obj.getString("id")) {
                            fragmentRef.get()!!.programa!!.id = obj.getString("id")
                            fragmentRef.get()!!.programa!!.curtidas = obj.getString("curtidas")
                            var newCurtidas: String =
                                obj.getString("curtidas")
                            if (newCurtidas.length > 3) {
                                newCurtidas = ClasseApoio(
                                    context
                                ).arredondarNumero4Digitos(newCurtidas)
                                tvCurtida.text = (newCurtidas)
                            } else {
                                tvCurtida.text = (newCurtidas)
                            }
                        }
                    }
                    // Rebuilds the stored array. For each server item, the stored entries with the
                    // same id get its count and are added in server order, so stored entries
                    // missing from the answer are left out and rows sharing an id all stay.
                    // Example: server [{id 7, curtidas 12}] with two stored rows of id 7 yields
                    // both rows with count 12.
                    val arrayOffline = JSONArray(listProg[0][1])
                    for (i in 0 until arrayOnline.length()) {
                        val objOnline = arrayOnline.getJSONObject(i)
                        for (j in 0 until arrayOffline.length()) {
                            val objOffLine = arrayOffline.getJSONObject(j)
                            if (objOffLine.getString("id") == objOnline.getString("id")) {
                                objOffLine.put(
                                    "curtidas",
                                    objOnline.getString("curtidas")
                                )
                                newArrayJson.put(objOffLine)
                            }
                        }
                    }
                    val newArrayStringJson = newArrayJson.toString()
                    // Keeps the row's first field, puts the new JSON second and the key third,
                    // matching the layout that buscarJson returns with the JSON at index 1.
                    val values = arrayOf(
                        listProg[0][0],
                        newArrayStringJson,
                        "Programacao"
                    )
                    dbAdapter.manipularJson(values)
                    val listProgAtualizado =
                        dbAdapter.buscarJson("Programacao")
                    val mapper =
                        ObjectMapper().configure(
                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false
                        )

                    // The shared list is replaced from storage, so other screens see the new
                    // counts.
                    if (listProgAtualizado.isNotEmpty()) {
                        MeuSingleton.getInstance().listProgramacaoTotal = mapper.readValue(
                            listProgAtualizado[1],
                            object : TypeReference<ArrayList<Programa>>() {}
                        )
                    }
                } catch (e: Exception) {
                }
            }

        }
    }

    //AsyncTasks
    class TarefaManipularBdCurtir(
        context: Context,
        layoutCurtida: ConstraintLayout,
        fragment: ProgramaDetalhesFragment
    ) : AsyncTask<AdicionaisCurtir, Void, String>() {

        /**
         * Sends one like or unlike and applies the server's answer to the heart, the counter, the
         * programme and the shared list.
         */
        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val layoutcurtidaRef: WeakReference<ConstraintLayout> = WeakReference(layoutCurtida)
        private val fragmentRef: WeakReference<ProgramaDetalhesFragment> = WeakReference(fragment)
        private var adicionaisCurtir: AdicionaisCurtir? = null

        private lateinit var tvCurtida: TextView
        private lateinit var buttonCoracao: ImageButton

        init {
            val mcontext = contextRef.get()!!
            val classeApoio = ClasseApoio(mcontext)
            for (v in classeApoio.getAllChildren(layoutcurtidaRef.get()!!)) {
                if (v is TextView) {
                    tvCurtida = v
                }
                if (v is ImageButton) {
                    buttonCoracao = v
                }
            }
        }

        /**
         * Keeps the parameters for onPostExecute, which needs the id and the list flag.
         */
        override fun doInBackground(vararg adicionaisCurtirs: AdicionaisCurtir): String {
            adicionaisCurtir = adicionaisCurtirs[0]

            val parametros = LinkedHashMap<String, String>()

            parametros["tabelaprograma"] = "abitrigo2019_programa"
            parametros["tabelarelvisprog"] = "abitrigo2019_rel_vis_prog"
            parametros["tabelavisitantes"] = "abitrigo2019_visitantes"
            parametros["condicao"] = adicionaisCurtir!!.condicao!!
            parametros["idprograma"] = adicionaisCurtir!!.idatividade!!
            parametros["idvisitante"] = adicionaisCurtir!!.idusuario!!

            return ConexaoServidor.executaHttpPostParametros(
                "http://www.eventapp.example/app/config/curtirPrograma.php?",
                parametros,
                contextRef.get()!!
            )
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // A successful answer is "sucesso" followed by the new count, so "sucesso57" gives
            // "57". Any other answer only re-enables the tap area. s must not be null.
            if (s!!.contains("sucesso")) {
                val context = contextRef.get()!!
                val dbAdapter = DBAdapter(context)
                //Se clicou na atividade curtida
                val isCurtida = dbAdapter.clicouAtividadeCurtida(adicionaisCurtir!!.idatividade!!)
                buttonCoracao.isSelected = isCurtida

                val quantidadeCurtida = s.replace("sucesso", "")
                val textoCurtida = if (quantidadeCurtida.length > 3) {
                    ClasseApoio(context).arredondarNumero4Digitos(quantidadeCurtida)
                } else {
                    quantidadeCurtida
                }
                tvCurtida.text = textoCurtida

                //Atualiza as cores caso esteja no fragmento da lista de subscritos
                if (adicionaisCurtir!!.estaNaListaDasSubs) {
                    // In the sub-session list the count turns to corFundo when liked and to grey
                    // when not.
                    val color: Int
                    if (buttonCoracao.isSelected) {
                        color = VerificaColor().getColor(
                            fragmentRef.get()!!.mcontext,
                            R.color.corFundo
                        )
                    } else {
                        color = Color.parseColor("#9b9b9b")
                    }
                    tvCurtida.setTextColor(color)
                }

                //Seta curtida do objeto
                fragmentRef.get()!!.programa!!.curtidas = quantidadeCurtida
                // Re-enables the tap area that the click handler disabled.
                layoutcurtidaRef.get()!!.isEnabled = true

                //Alterar no Singleton da lista total
                val listProgramacaoTotal = MeuSingleton.getInstance().listProgramacaoTotal!!
                // Every entry with this id in the shared list gets the new count, so other screens
                // built from that list show the same number.
                for (programa in listProgramacaoTotal) {
                    if (programa.id == adicionaisCurtir!!.idatividade!!) {
                        programa.curtidas = quantidadeCurtida
                    }
                }

            } else {
                layoutcurtidaRef.get()!!.isEnabled = true
            }
            // frees the like of the sub-activities' list for the next tap
            fragmentRef.get()!!.adpSubPalestras?.liberarBotaoCurtir()
        }
    }

    //Classe para verificar se o texto digitado é maior que 0
    private inner class GenericTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        /**
         * Send is enabled only while the field holds at least one character.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            //Diz se o texto é maior que zero
            val bt = customViewPerguntar!!.findViewById<Button>(R.id.btEnviarPergunta2)
            bt.isEnabled = s.length > 0
        }
    }

    // Sends the given question to the server, or loads the program's questions when it is empty,
    // and then updates the fragment's view.
    class TarefaBdPerguntas(fragment: ProgramaDetalhesFragment, programa: Programa, private val pergunta: String) : AsyncTask<Void, Void, String>() {

        /**
         * Weak references let the fragment and the programme be collected while the request runs,
         * and every later step reads them through get().
         */
        private val fragmentRef = WeakReference(fragment)
        private val programaRef = WeakReference(programa)
        private var mDialog: AlertDialog? = null

        /**
         * Shows a non-cancellable progress dialog only when a question is being sent; fetches run
         * without one.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val mcontext = fragmentRef.get()!!.mcontext
            if (pergunta.length > 0) {
                val mensagem: String
                mensagem = when {
                    pergunta.isNotEmpty() -> mcontext!!.resources.getString(R.string.Enviando___)
                    else -> mcontext!!.resources.getString(R.string.Carregando___)
                }

                mDialog = SpotsDialog.Builder()
                        .setContext(fragmentRef.get()!!.activity)
                        .setMessage(mensagem)
                        .setCancelable(false)
                        .build()
                mDialog!!.show()
            }
        }

        /**
         * Both modes send the programme id and the table names. Sending adds "inserir", the
         * logged-in user's id and the text; fetching adds "buscar".
         */
        override fun doInBackground(vararg voids: Void): String {
            val parametros = mutableMapOf<String,String>()
            parametros["atividade_id"] = programaRef.get()!!.id!!
            parametros["tabelaperguntas"] = "abitrigo2019_perguntas"
            parametros["tabelavisitantes"] = "abitrigo2019_visitantes"
            if (pergunta.isNotEmpty()) {
                val usuario = fragmentRef.get()!!.datasource!!.buscarUsuario(ClasseApoio(fragmentRef.get()!!.mcontext).idDeLogin())
                parametros["condicao"] ="inserir"
                parametros["usuario_id"] = usuario!!.id!!
                parametros["pergunta"] = pergunta
            }else{
                parametros["condicao"] ="buscar"
            }
            return ConexaoServidor.executaHttpPostParametros("https://www.servidor.example/app/config/perguntas2018.php", parametros, fragmentRef.get()!!.mcontext!!)
        }

        /**
         * Handles three fixed answers before parsing. "erro" shows a server-failure notice.
         * "pergunta enviada" closes the question popup and starts a fetch that redraws the list.
         * The offline text shows the offline notice and, when fetching, the empty box. Any other
         * answer is read as a JSON array of questions.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            val context = fragmentRef.get()!!.mcontext
            if (context != null) {
                if (s != null){
                    when (s) {
                        "erro" -> {
                            mDialog?.dismiss()
                            mDialog = null
                            val apoio = ClasseApoio(context)
                            val layout = fragmentRef.get()!!.rootView.findViewById<RelativeLayout>(R.id.layoutmaster)
                            apoio.mostrarAvisoBarraSuperior(layout, fragmentRef.get()!!.getString(R.string.Falha_na_conexão_com_o_servidor))
                            return
                        }

                        "pergunta enviada" -> {
                            fragmentRef.get()!!.mPopupWindowPerg!!.dismiss()
                            mDialog?.dismiss()
                            mDialog = null
                            TarefaBdPerguntas(fragmentRef.get()!!, fragmentRef.get()!!.programa!!,"")
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            return
                        }

                        "Você não está conectado à internet" -> {
                            mDialog?.dismiss()
                            mDialog = null
                            val internet = ConexaoInternet(context)

                            val layout = fragmentRef.get()!!.rootView.findViewById<RelativeLayout>(R.id.layoutmaster)
                            internet.mostrarAvisoSemInternet(layout)
                            if (pergunta.isEmpty()) {
                                fragmentRef.get()!!.setViewSemPerguntas()
                            }
                            return
                        }
                    }
                }
                // A fresh list each time, so a refetch replaces the earlier questions.
                fragmentRef.get()!!.listaPerguntas = ArrayList()
                // On a parse error the questions read so far are kept; an answer that cannot be
                // parsed at all gives an empty list and the empty box.
                try {
                    val jsonArray = JSONArray(s)
                    val nroItens = jsonArray.length()
                    for (i in 0 until nroItens) {
                        val json = jsonArray.getJSONObject(i)

                        val pergunta = Pergunta()
                        pergunta.pergunta = json.getString("pergunta")
                        pergunta.nomeUsuario = json.getString("nome")
                        pergunta.fotoUsuario = json.getString("foto")
                        pergunta.id_atividade = json.getString("atividade_id")
                        pergunta.data = json.getString("horario")
                        pergunta.status = json.getString("status")
                        pergunta.id_visitante = json.getString("usuario_id")
                        fragmentRef.get()!!.listaPerguntas!!.add(pergunta)
                    }
                } catch (_: Exception) {
                }
                mDialog?.dismiss()
                mDialog = null
                // Dates are yyyy-MM-dd HH:mm:ss text, so string order is time order, with the
                // oldest first.
                fragmentRef.get()!!.listaPerguntas!!.sortWith(Comparator { p1, p2 -> compareValues(p1.data, p2.data) })
                if (fragmentRef.get()!!.listaPerguntas!!.isEmpty()) fragmentRef.get()!!.setViewSemPerguntas()
                else
                    fragmentRef.get()!!.setViewComPerguntas()
            }
        }
    }

    // Sends (rating != 0) or fetches (rating == 0) a program's rating in the background
    class TarefaBdAvaliacao(fragment: ProgramaDetalhesFragment, programa: Programa, avaliacao: Int) : AsyncTask<Void, Void, String>() {

        //WRefference
        private val fragmentRef = WeakReference(fragment)
        private var mDialog: AlertDialog? = null
        private val programaRef = WeakReference(programa)
        private val avaliacaoRef = WeakReference<Int>(avaliacao)

        /**
         * The dialog appears only when a rating is being sent.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val mcontext = fragmentRef.get()!!.mcontext
            val avaliacao = avaliacaoRef.get()!!
            if (avaliacao != 0){
                val mensagemFiltro = mcontext!!.resources.getString(R.string.Enviando___)
                val builderFiltro = SpotsDialog.Builder()
                val fragment = fragmentRef.get()!!
                val dialogFiltro = builderFiltro.setContext(fragment.activity).setMessage(mensagemFiltro)
                        .setCancelable(false)
                        .build()
                dialogFiltro.show()
                mDialog = dialogFiltro


            }

        }

        override fun doInBackground(vararg args: Void?): String? {
            val parametros = LinkedHashMap<String, Any>()
            val avaliacaoAtividadesTable = "abitrigo2019_avaliacao_atividades"
            val avaliacao = avaliacaoRef.get()!!
            parametros.put("avaliacao", avaliacao)
            parametros.put("tabela", avaliacaoAtividadesTable)
            val programa_id = programaRef.get()!!.id!!
            parametros.put("atividade_id", programa_id)
            // 0 means fetch ("buscar"); any other value is inserted as the user's rating.
            val condicao = if (avaliacaoRef.get()!! == 0) {
                "buscar"
            } else {
                "inserir"
            }
            parametros.put("condicao", condicao)

            val url = "http://www.servidor-app.example/app/config/avaliacao_atividades2018.php"
            val mcontext = fragmentRef.get()!!.mcontext

            return ConexaoServidor.executaHttpPostParametros(url, parametros, mcontext!!)

        }

        /**
         * "erro" shows a failure alert and the offline text shows an offline alert; in both cases
         * the dialog closes and nothing else changes. Any other answer is the average, shown in
         * tvnumeroavaliacao together with its label.
         */
        override fun onPostExecute(resultado: String?) {
            super.onPostExecute(resultado)
            val mcontext = fragmentRef.get()!!.mcontext
            if (mcontext != null) {
                if (resultado == null || resultado == "erro") {
                    if (resultado != null) {
                        if (mDialog != null) {
                            mDialog!!.dismiss()
                            mDialog = null
                        }

                        AlertDialogSimples(fragmentRef.get()!!.activity,mcontext.resources.getString(R.string.Aviso),
                                mcontext.resources.getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_))
                        return
                    }
                } else if (resultado == "Você não está conectado à internet") {
                    if (mDialog != null) {
                        mDialog!!.dismiss()
                        mDialog = null
                    }
                    AlertDialogSimples(fragmentRef.get()!!.activity,
                            mcontext.resources.getString(R.string.Semacessoàinternet),
                            mcontext.resources.getString(R.string.Verifiquesuaconexãocomainternet_))
                    return
                }
                fragmentRef.get()!!.viewAvaliacao!!.findViewById<TextView>(R.id.tvnumeroavaliacao)
                        .setText(resultado!!)
                fragmentRef.get()!!.viewAvaliacao!!.findViewById<TextView>(R.id.tvnumeroavaliacao).visibility = View.VISIBLE
                fragmentRef.get()!!.viewAvaliacao!!.findViewById<TextView>(R.id.tvmedia).visibility = View.VISIBLE
                //inicia o banco de dados
                val dbAdapter = DBAdapter(mcontext)
                val avaliacao = avaliacaoRef.get()
                // After a fetch, stars are selected from the first up to the locally stored
                // rating, so a stored "3" lights stars 1 to 3 and stops. This path runs only when
                // setViewAvaliacao found a stored rating.
                if (avaliacao != null && avaliacao == 0) {
                    val programa_id = programaRef.get()!!.id!!
                    val notas = dbAdapter.buscarAtividadeAvaliada(programa_id)
                    for (bt in fragmentRef.get()!!.listaBtStars) {
                        bt.isSelected = true
                        if (bt.tag == Integer.parseInt(notas!!)) {
                            break
                        }
                    }
                } else {
                    // After sending, the rating is stored locally, so the next visit fetches the
                    // average instead of offering the stars.
                    val programa_id = programaRef.get()!!.id!!
                    dbAdapter.inserirAtividadeAvaliada(programa_id, "" + avaliacaoRef.get())
                    Toast.makeText(mcontext, mcontext.resources.getString(R.string.Avaliaçãoenviada),
                            Toast.LENGTH_LONG).show()
                }
                if (mDialog != null) {
                    mDialog!!.dismiss()
                    mDialog = null
                }

            }
        }
    }}
