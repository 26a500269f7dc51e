package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.DBAdapter
import br.com.bratevan.abitrigo2019.model.MeuSingleton
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.ArrayList

 /**
  * Detail screen for one Programa passed in the "prg" argument. It collects the speakers to list
  * and the grouped sub-talks, then sets the action buttons from the saved database and the
  * singleton lists.
  */
 class ProgramaDetalhesFragment : Fragment(), View.OnClickListener {

    var programa: Programa? = null
    lateinit var rootView: View
    var mcontext: Context? = null
    private lateinit var datasource: DBAdapter
    private var linearLayoutVertical: LinearLayout? = null

    // Declare an AtividadePrincipal variable:
    private var aP: AtividadePrincipal? = null

    private var estaNaSubpalestra: Boolean = false
    private var temSubpalestra: Boolean = false
    private var strImgSalaBd: String? = null
    private var listSubPalestras: ArrayList<Programa>? = null
    private var listSubPalestrasSimples: ArrayList<Programa>? = null
    private var listaPalesProgramaTab: ArrayList<Programa>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        rootView = inflater.inflate(R.layout.programadetalhes_fragment, container, false)

        setHasOptionsMenu(true)
        mcontext = activity!!

        // Tell AndroidKotlin: "aP" is instance of AtividadePrincipal:
        aP = activity as AtividadePrincipal

        // Turns the drawer indicator off while this detail screen is shown.
        aP!!.mDrawerToggle!!.isDrawerIndicatorEnabled = false

        aP!!.title = mcontext!!.resources.getString(R.string.Programação)
        datasource = DBAdapter(mcontext!!)
        linearLayoutVertical = rootView.findViewById<View>(R.id.linearVertical) as LinearLayout

        // The "subativ" flag defaults to false, so the screen opens as a main talk unless the
        // caller sets it.
        val umParametro = arguments!!.getBoolean("subativ", false)

        if (umParametro) {
            estaNaSubpalestra = true
        }

        if (arguments!!.getParcelable<Programa>("prg") != null) {
            programa = arguments!!.getParcelable("prg")
        }

        listaPalesProgramaTab = ArrayList()

    /* Lê a programação salva no banco e guarda a lista completa no Singleton */
    val nomesAdicPalestr: ArrayList<String> = ArrayList()
    var listProgramacaoTotal: ArrayList<Programa> = ArrayList()
   val objectMapper = ObjectMapper().configure(
       DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
   )
   // Only the second element of the stored result is parsed. An empty result leaves the full list
   // empty, and the singleton still receives that empty list.
   val jsonInString = datasource.buscarJson("Programacao")

   if(jsonInString.isNotEmpty()) {
       listProgramacaoTotal = objectMapper.readValue(
           jsonInString[1],
           object :
               TypeReference<ArrayList<Programa>>() {})
   }
    // The loop below and the sub-talk grouping both read the list stored here.
    MeuSingleton.getInstance()!!.listProgramacaoTotal = listProgramacaoTotal

        // Entries with an empty nome are ignored. When the subtitle matches, a sub-talk screen
        // takes only entries whose subtitulo differs from titulo, and a main screen only those
        // where they are equal. Each nome is added once. With no subtitle match, entries with the
        // same id are added and are not checked for duplicate names.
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

        // The roles are passed one after another, from Palestrante to Homenageado. Keep this
        // sequence if the final order of the list must stay the same.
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


        // Sub-talks are entries with the same titulo, horario, dia and sala as this one. Each id
        // is kept once.
        if (programa!!.subtitulo!!.isNotEmpty()) {
            listSubPalestras = ArrayList()
            listSubPalestrasSimples = ArrayList()
            val listIdSubPales: ArrayList<String> = ArrayList()

            for (p in MeuSingleton.getInstance()!!.listProgramacaoTotal!!) {
                if (p.titulo == programa!!.titulo
                    && p.horario!! == programa!!.horario!!
                    && p.dia == programa!!.dia && p.sala!! == programa!!.sala!!
                ) {
                    if (!listIdSubPales.contains(p.id)) {
                        listSubPalestras!!.add(p)
                        listIdSubPales.add(p.id!!)

                        // The simple list leaves out the main entry, where subtitulo equals
                        // titulo. So temSubpalestra is true only when at least one real sub-talk
                        // exists.
                        if (p.subtitulo!! != p.titulo!!) {
                            listSubPalestrasSimples!!.add(p)
                        }
                    }
                }
            }

            temSubpalestra = listSubPalestrasSimples!!.size > 0

            // Move a palestra principal para o fim da lista
            var temSubpalestraPrincipal: Programa? = null
            // The group must contain an entry whose titulo equals its subtitulo. Without one, the
            // non-null assertion on the add below throws.
            for (s in listSubPalestras!!) {
                if (s.titulo == s.subtitulo!!) {
                    temSubpalestraPrincipal = s
                    break
                }
            }

            listSubPalestras!!.remove(temSubpalestraPrincipal)

            listSubPalestras!!.add(temSubpalestraPrincipal!!)
        }

        setarTela()

        // Ajusta a altura da barra de botões à altura do botão lembrar
        val lY = rootView.findViewById<LinearLayout>(R.id.layoutbotoes)
        val vtoGlobaLayListener = lY.viewTreeObserver

        // Sets the button bar height to the height of the remind button once that button has been
        // laid out. The listener removes itself so the height is set only once.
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
            // A main talk that has sub-talks hides its buttons, so actions are taken from each
            // sub-talk instead.
            if (!estaNaSubpalestra) {
                val lyBotoes = rootView.findViewById<LinearLayout>(R.id.layoutbotoes)
                lyBotoes.visibility = View.GONE
            }
        }

        val btLembrar = rootView.findViewById<ImageButton>(R.id.btlembrar)
        // The remind button shows as selected when this id is already saved as a favorite.
        btLembrar.isSelected = datasource.atividadeEhFavorita(programa!!.id!!)

        btLembrar.setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btmapa).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btperguntar).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btnotas).setOnClickListener(this)

        // Avalia se Programa tem mapa relacionado
        strImgSalaBd = ""
        // The first content entry whose titulo equals the room name gives the map image. With no
        // match the string stays empty and the map button is hidden.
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

}
