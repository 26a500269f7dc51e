/*
 * Backs a list of Programa rows with two row layouts, chosen by whether an item has a room or an
 * activity type. The full schedule is copied from MeuSingleton. filtrarCategoria narrows it by
 * activity type and room into programacaoExibidos and listaProgTabela, and pesquisar runs that
 * filter and then narrows further by accent-insensitive text. Tapping the reminder icon toggles
 * favourites in DBAdapter for every stored entry that shares title, time, day and room, and adds
 * or removes calendar events. Like taps go to the delegate and stay blocked until
 * liberarBotaoCurtir is called.
 */
package br.com.bratevan.abitrigo2019.model

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * subativ shows subtitulo and subhorario instead of titulo and horario, and changes how favourites
 * are toggled. meuevento and popuppales turn on date headers and hide likes, and popuppales also
 * swaps the backgrounds. verMaisAtiv drops a row from the list after its reminder is tapped.
 */
class ProgramaAdapter(

    private val activity: Activity,
    private val context: Context,
    private var listaProgTabela: ArrayList<Programa>,
    private var subativ: Boolean,
    private var meuevento: Boolean,
    private var popuppales: Boolean,
    private var verMaisAtiv: Boolean
) : BaseAdapter() {

    /**
     * Dereferenced with !! in atualizaAdapter, when the search text is non-empty, and in
     * filtrarCategoria outside a search, so setListener must be called before either runs.
     */
    private var listener: ProgramaAdapterDelegate? = null
    /**
     * True only while pesquisar runs the category filter, so that filtrarCategoria skips the
     * filtrou callback.
     */
    private var pesquisando = false
    private var datasource = DBAdapter(this.context)
    /**
     * Full unfiltered schedule; filtrarCategoria replaces it with the singleton's list whenever
     * that list is non-empty.
     */
    private var programacaoTodas =  ArrayList<Programa>()
    /**
     * Output of the category filter and the only input to the text search.
     */
    private val programacaoExibidos = ArrayList<Programa>()
    /**
     * Adapter-wide gate, so while one like is pending, like taps on every row are ignored.
     */
    private var podeClicarCurtir = true
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * If the singleton list is still null, programacaoTodas starts empty until filtrarCategoria
     * refreshes it.
     */
    init {
        if (MeuSingleton.getInstance().listProgramacaoTabela != null) {
            programacaoTodas.addAll(MeuSingleton.getInstance().listProgramacaoTabela!!)
        }
    }

    interface ProgramaAdapterDelegate {
        fun atualizouListView(resultado: Boolean)
        fun filtrou(lista: ArrayList<Programa>)
        /**
         * listaDeSubs is true when the tapped item has a non-empty subtitulo.
         */
        fun clicouBotaoCurtidas(imageButton: ImageButton, idatividade: String, layoutCurtida: ConstraintLayout, listaDeSubs: Boolean)

    }

    /**
     * Type 0 means both sala and tipoatividade are empty, so the row shows only colour, title and
     * time. Either field being null throws here.
     */
    override fun getItemViewType(position: Int): Int {
        val programa = getItem(position) as Programa
        return if ((programa.sala!!.isEmpty()) && (programa.tipoatividade!!.isEmpty())) {
            0
        } else {
            1
        }
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Every row reports id 0, so rows can't be told apart by id.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    fun setListener(listener: ProgramaAdapterDelegate) {
        this.listener = listener
    }

    override fun getCount(): Int {
        return this.listaProgTabela.size
    }
    override fun getItem(position: Int): Any {
        return this.listaProgTabela[position]
    }

    /**
     * Keeps the caller's list itself, not a copy, so the clear() calls in pesquisar and
     * filtrarCategoria empty the caller's list too.
     */
    fun atualizaAdapter( lista: ArrayList<Programa>, textoPesquisa: String, listaAtivFiltro: ArrayList<String>, listaSalaFiltro: ArrayList<String>) {
        this.listaProgTabela = lista
        notifyDataSetChanged()
        // The search is reapplied only for non-empty text, and its boolean result is passed on
        // through atualizouListView.
        if (textoPesquisa.isNotEmpty()){ listener!!.atualizouListView(pesquisar(textoPesquisa, listaAtivFiltro, listaSalaFiltro)) }
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        // convertView is not used: each call inflates a fresh row, so the tag check below normally
        // builds a new holder.
        var view: View
        val type = getItemViewType(position)

        if (type == 0) {view = inflater.inflate(R.layout.programa_item1, viewGroup, false)}
        else{view = inflater.inflate(R.layout.programa_item, viewGroup, false)}

        var holder = view.tag as? ViewHolder
        if (holder == null){holder = ViewHolder(view, type)}
        view.setTag(holder)

        val programa = getItem(position) as Programa

        // An empty colour falls back to grey, and a missing '#' is added, so "ff0000" becomes
        // "#ff0000". A null colour or a string Color.parseColor rejects throws.
        val cor = programa.cor
        var corHexa = "#c5c5c5"
        if (cor!!.isNotEmpty()) {corHexa = cor}
        if (!corHexa.contains("#")) {corHexa = "#$corHexa"}
        holder.viewCor.setBackgroundColor(Color.parseColor(corHexa))

        holder.tvTitulo.text = if (subativ == false) {programa.titulo} else{ programa.subtitulo }
        // Spaces become line breaks, so "08:00 09:00" is shown on two lines.
        holder.tvHorario.text = (if (subativ == false) {programa.horario} else{ programa.subhorario})!!.replace(" ", "\n")

        // Only the first row of the plain list gets a 7dp top spacer. Every other row, and every
        // row in meuevento or popuppales mode, gets a 1px spacer.
        if ((position == 0) && (meuevento == false) && (popuppales == false)){
            val layout =  holder.viewTop.layoutParams as ViewGroup.MarginLayoutParams
            layout.height = ClasseApoio(context).dipToPixels(7.0f).toInt()
            holder.viewTop.layoutParams = layout
        }else{
            val layout =  holder.viewTop.layoutParams as ViewGroup.MarginLayoutParams
            layout.height = 1
            holder.viewTop.layoutParams = layout
        }
        view.background = if (popuppales){VerificaDrawable().getDrawable(context, R.drawable.listas_selectorcinza_fundocinzapale)}else{VerificaDrawable().getDrawable(context, R.drawable.listas_selectorcinza_fundobranco)}
        holder.viewBottom.setBackgroundColor(if (popuppales){ VerificaColor().getColor(context, R.color.branco) }else{ VerificaColor().getColor(context, R.color.cinzaPale_grey) })
        holder.viewTop.setBackgroundColor(if (popuppales){ VerificaColor().getColor(context, R.color.branco) }else{ VerificaColor().getColor(context, R.color.cinzaPale_grey) })

        if (type == 1) {

            holder.tvSala!!.text = programa.sala
            holder.tvSala?.visibility = if (programa.sala!!.isEmpty()){View.INVISIBLE}else{View.VISIBLE}
            holder.icSala!!.visibility = if (programa.sala!!.isEmpty()){View.INVISIBLE}else{View.VISIBLE}

            holder.tvAtividade!!.text = programa.tipoatividade
            holder.tvAtividade?.visibility = if (programa.tipoatividade!!.isEmpty()){View.INVISIBLE}else{View.VISIBLE}
            holder.icAtividade!!.visibility = if (programa.tipoatividade!!.isEmpty()){View.INVISIBLE}else{View.VISIBLE}

            // The icon's selected state mirrors the favourite flag stored in DBAdapter for this
            // id.
            val salvaLembrete = datasource.atividadeEhFavorita(programa.id!!)
            holder.ivLembrar!!.isSelected = salvaLembrete
            // The position is stored in the tag so that the click handler reads the item from the
            // list at click time.
            holder.ivLembrar?.tag = position
            holder.ivLembrar?.setOnClickListener { view ->
                val item = getItem(view.tag as Int)
                val programa = item as Programa

                // Loads the stored Programacao JSON, taking element 1 of buscarJson's result, so
                // that every copy of the tapped session can be found. Unknown JSON fields are
                // ignored.
                val objectMapper = ObjectMapper()
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                var listProg = ArrayList<Programa>()
                val resultJson = datasource.buscarJson("Programacao")
                if (resultJson.isNotEmpty()) {
                    listProg = objectMapper.readValue(resultJson[1], object : TypeReference<List<Programa>>() {}) as ArrayList<Programa>
                }

                // Each stored id is handled once, even if it appears several times in the JSON.
                var idAdicionadosJaAlterados = ArrayList<String>()
                // Favourite state of the tapped item before anything is toggled.
                var salvaPreferencia = datasource.atividadeEhFavorita(programa.id!!)
                val iteratorProg = listProg.iterator()
                while (iteratorProg.hasNext()) {
                    val program = iteratorProg.next() as Programa
                    // Copies are matched on titulo, horario, dia and sala together, not on id.
                    if ((program.titulo == programa.titulo) && (program.horario == programa.horario) && (program.dia == programa.dia) && (program.sala == programa.sala) && (idAdicionadosJaAlterados.contains(program.id) == false)) {

                        // Only copies whose state equals the tapped item's old state are toggled,
                        // so all copies end in the opposite state. For example, if the tapped item
                        // was true and the copies are A=true and B=false, A is toggled and B is
                        // left, and both end false. This is skipped in subativ mode unless
                        // popuppales is set.
                        if ((salvaPreferencia == datasource.atividadeEhFavorita(program.id!!)) && (this.subativ == false || popuppales)) {
                            datasource.clicouAtividadeFavoritar(program.id!!)
                            // Calendar events are changed for every toggled copy, except that a
                            // tapped item with a subtitle skips its own id.
                            if ((programa.subtitulo!!.isNotEmpty() && program.id != programa.id) || programa.subtitulo!!.isEmpty()) {
                                var tipoevento = "remover evento"
                                if (datasource.atividadeEhFavorita(program.id!!)) {tipoevento = "adicionar evento"}
                                programa.criarOuRemoverEventoCalendario(tipoevento, activity, context, program)
                            }
                        }

                        idAdicionadosJaAlterados.add(program.id!!)
                    }
                }
                MeuSingleton.getInstance().exibiuMsgCalendario = false

                salvaPreferencia = datasource.atividadeEhFavorita(programa.id!!)

                // Refreshes the icon from the database after the loop.
                view.isSelected = salvaPreferencia
                // In sub-activity mode the tapped item is toggled on its own. The main entry is
                // then kept in line with its subs among the matched ids, and the main entry is the
                // one whose titulo equals its subtitulo.
                if (subativ){

                    // view.isSelected was just set from the database, so this is the tapped item's
                    // state before its own toggle.
                    salvaPreferencia = view.isSelected
                    view.isSelected = datasource.clicouAtividadeFavoritar(programa.id!!)

                    val tipoevento = if (datasource.atividadeEhFavorita(programa.id!!)) {"adicionar evento"}else{"remover evento"}
                    programa.criarOuRemoverEventoCalendario(tipoevento, activity, context, programa)

                    var salvalembrete = false
                    var idprincipal = ""
                    for (programa1 in listProg) {
                        if ((programa1.titulo == programa1.subtitulo) && (idAdicionadosJaAlterados.contains(programa1.id))) {
                            salvalembrete = datasource.atividadeEhFavorita(programa1.id!!)
                            idprincipal = programa1.id!!
                            break
                        }
                    }

                    var falhou = false
                    // falhou becomes true if any matched id other than the main one is still a
                    // favourite.
                    for (programa1 in idAdicionadosJaAlterados) {
                        if ((datasource.atividadeEhFavorita(programa1)) && (programa1 != idprincipal)){
                            falhou = true
                        }
                    }

                    // Only runs when more than one id matched. For example, with main P and subs
                    // S1 and S2: favouriting S1 while P is off favourites P, and later
                    // unfavouriting S1 as the last sub toggles P.
                    if (idAdicionadosJaAlterados.size > 1) {
                        if ((falhou) && (salvalembrete == false)) {
                            datasource.clicouAtividadeFavoritar(idprincipal) //Se verificou que o idprincipal n estava salvo, é porque o evento n estava salvo e precisa salvar
                        }else if ((falhou == false) && (salvaPreferencia)) {
                            datasource.clicouAtividadeFavoritar(idprincipal) //Se verificou que n tem nenhum evento salvo, mas a prefencia antes d fazer as validaçơes era o evento salvo, tem que deletar.
                        }
                    }
                    MeuSingleton.getInstance().appFoiParaBackgroundPermissao = false
                }
                // Removes the tapped item from the backing list right away and redraws.
                if (verMaisAtiv){
                    listaProgTabela.remove(programa)
                    notifyDataSetChanged()
                    MeuSingleton.getInstance().appFoiParaBackgroundPermissao = false
                }
            }

            // dia and mesAno are joined and parsed as dd/MM/yyyy, so mesAno must read "MM/yyyy".
            // For dia "05" and mesAno "03/2019", Portuguese locales show "05/03/2019" and other
            // locales show "03/05/2019". Text that can't be parsed throws ParseException.
            if ((meuevento || popuppales)) {

                var formatoTimeCalendar = "MM/dd/yyyy"
                if (Locale.getDefault().language.contains("pt")){formatoTimeCalendar = "dd/MM/yyyy"}

                val formatoPadrao = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                val formatoMascara = SimpleDateFormat(formatoTimeCalendar, Locale.getDefault())
                val data = formatoMascara.format(formatoPadrao.parse("${programa.dia}/${programa.mesAno}"))
                if (position == 0) {
                    holder.tvSecao!!.text = data
                    holder.tvSecao?.visibility = View.VISIBLE
                } else {
                    // A header appears only where the formatted date differs from the row above,
                    // which groups rows by day only if the list is sorted by date.
                    val programaAnterior = getItem(position - 1) as Programa
                    if (formatoMascara.format(formatoPadrao.parse("${programaAnterior.dia}/${programaAnterior.mesAno}")) != data) {
                        holder.tvSecao!!.text = data
                        holder.tvSecao?.visibility = View.VISIBLE
                    } else {
                        holder.tvSecao!!.visibility = View.GONE
                    }
                }
            }

            // Likes are hidden in these modes, but the values below are still filled in.
            if (popuppales || meuevento){holder.layoutCurtidas!!.visibility = View.GONE}
            var numCurtidas = programa.curtidas!!
            // Counts longer than three characters are shortened by arredondarNumero4Digitos.
            if (numCurtidas.length > 3){numCurtidas = ClasseApoio(context).arredondarNumero4Digitos(numCurtidas)}
            holder.tvCurtidas!!.text = numCurtidas
            holder.btcoracao!!.isSelected = datasource.atividadeEstaCurtida(programa.id!!)
            // The count text takes the theme colour when this id is liked locally, and grey
            // otherwise.
            holder.tvCurtidas?.setTextColor(if (holder.btcoracao!!.isSelected) { VerificaColor().getColor(context, R.color.corFundo) }else{ Color.parseColor("#9b9b9b") })
            // The activity id travels in the tags, so the delegate gets it from view1.tag.
            holder.layoutCurtidas!!.tag = programa.id!!
            holder.btcoracao?.tag = programa.id!!
            // The first tap closes the gate for every row, and only liberarBotaoCurtir reopens it.
            holder.layoutCurtidas?.setOnClickListener{view1 ->
                if (podeClicarCurtir){
                    podeClicarCurtir = false
                    val listaDeSubs = programa.subtitulo!!.isNotEmpty()
                    listener?.clicouBotaoCurtidas(holder.btcoracao!!, view1.tag.toString(), holder.layoutCurtidas!!, listaDeSubs)
                }
            }
        }
        return view
    }

    /**
     * The delegate must call this after handling clicouBotaoCurtidas, or later like taps are
     * ignored.
     */
    fun liberarBotaoCurtir(){
        podeClicarCurtir = true
    }

    @SuppressLint("DefaultLocale")
    fun pesquisar(chartext: String, listaAtivFiltro: ArrayList<String>, listaSalaFiltro: ArrayList<String>): Boolean {
        pesquisando = true
        filtrarCategoria(listaAtivFiltro, listaSalaFiltro)
        pesquisando = false
        val caractere = chartext.toLowerCase(Locale.getDefault())
        listaProgTabela.clear()
        // An empty query keeps everything that passed the category filter.
        if (caractere.isEmpty()) {
            listaProgTabela.addAll((this.programacaoExibidos))
        } else {
            for (prog in this.programacaoExibidos) {
                val titulo = removerAcentos(prog.titulo!!).toLowerCase()
                val atividade = removerAcentos(prog.tipoatividade!!).toLowerCase()
                val sala = removerAcentos(prog.sala!!).toLowerCase()
                val caeacteresemacento = removerAcentos(caractere).toLowerCase()

                // Each of the three checks skips rows already added, so a row that matches several
                // fields appears once.
                if (titulo.contains(caeacteresemacento) && !listaProgTabela.contains(prog)) {
                    listaProgTabela.add(prog)
                }

                if (atividade.contains(caeacteresemacento) && !listaProgTabela.contains(prog)) {
                    listaProgTabela.add(prog)
                }

                if (sala.contains(caeacteresemacento) && !listaProgTabela.contains(prog)) {
                    listaProgTabela.add(prog)
                }
            }
        }
        // Publishes the same list instance the adapter displays, not a copy.
        MeuSingleton.getInstance().listProgsFiltradosOuBuscados = listaProgTabela
        // Redraws through the main looper, so the list has already changed by the time the redraw
        // runs.
        Handler(Looper.getMainLooper()).post {
            notifyDataSetChanged()
        }
        return listaProgTabela.size != 0
    }

    /**
     * Filters programacaoTodas into listaProgTabela and programacaoExibidos, and tells the
     * delegate unless a search is running. Throws if the singleton's listProgramacaoTabela is
     * null.
     */
    fun filtrarCategoria(listaAtivFiltro: ArrayList<String>, listaSalaFiltro: ArrayList<String>) {
        val listFiltrados = ArrayList<Programa>()
        this.programacaoExibidos.clear()
        val listaatualizada = MeuSingleton.getInstance().listProgramacaoTabela!!
        if (listaatualizada.size != 0){programacaoTodas = listaatualizada
        }

        // No filters means every item.
        if (listaAtivFiltro.isEmpty() && listaSalaFiltro.isEmpty()) {
            listFiltrados.addAll(programacaoTodas)
        } else {
            val listaAtividadeFiltros = ArrayList<Programa>()
            // When both kinds of filter are given, an item must match an activity type and a room.
            // For example, ["Palestra"] with ["Sala 1"] keeps only items with both values.
            if (listaAtivFiltro.size > 0) {
                for (prog in programacaoTodas) {
                    for (atividade in listaAtivFiltro) {
                        if (prog.tipoatividade == atividade) {
                            // Unlike the room checks, there is no duplicate check here, so a
                            // repeated activity name in listaAtivFiltro adds the same item twice
                            // when no room filter follows.
                            listaAtividadeFiltros.add(prog)
                        }
                    }
                }
                if (listaSalaFiltro.size > 0) {
                    for (prog in listaAtividadeFiltros) {
                        for (sala in listaSalaFiltro) {
                            if (prog.sala == sala && !listFiltrados.contains(prog)) {
                                listFiltrados.add(prog)
                            }
                        }
                    }
                } else {
                    for (prog in listaAtividadeFiltros) {
                        listFiltrados.add(prog)
                    }
                }
            } else {
                for (prog in programacaoTodas) {
                    for (sala in listaSalaFiltro) {
                        if (prog.sala == sala && !listFiltrados.contains(prog)) {
                            listFiltrados.add(prog)
                        }
                    }
                }
            }
        }
        listaProgTabela.clear()
        listaProgTabela.addAll(listFiltrados)

        // A separate copy, because pesquisar later clears listaProgTabela and would otherwise
        // empty this list too.
        val listprogfiltrados = ArrayList<Programa>()
        listprogfiltrados.addAll(this.listaProgTabela)
        this.programacaoExibidos.addAll(listprogfiltrados)

        // The singleton gets null when no filter is set, or the filtered copy otherwise.
        MeuSingleton.getInstance().listProgsFiltradosOuBuscados = if (listaSalaFiltro.isEmpty() && listaAtivFiltro.isEmpty()){null}else{listprogfiltrados}
        MeuSingleton.getInstance().listProgramacaoTabela = programacaoTodas
        if (!pesquisando) {
            listener!!.filtrou(listprogfiltrados)
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex deletes
     * the marks, so "ç" becomes "c" and "é" becomes "e".
     */
    private fun removerAcentos(string: String): String {
        val p = Regex("\\p{InCombiningDiacriticalMarks}+")
        val nfdNormalizedString = Normalizer.normalize(string, Normalizer.Form.NFD)
        return p.replace(nfdNormalizedString, "")
    }

    /**
     * Type 0 rows read the common views from ids ending in 1. The other views are nullable, but
     * getView dereferences them with !! for type 1 rows, so programa_item must contain them.
     */
    class ViewHolder(view: View, typecell: Int) {

        val tvHorario: TextView = if (typecell == 0){ view.findViewById(R.id.tvHorario1) as TextView}else{ view.findViewById(R.id.tvHorario) as TextView }
        val icSala: ImageView? = view.findViewById(R.id.icSala)
        val icAtividade: ImageView? = view.findViewById(R.id.icAtividade)
        val ivLembrar: ImageView? = view.findViewById(R.id.ivLembrar)
        val tvSala: TextView? = view.findViewById(R.id.tvSala)
        val tvAtividade: TextView? = view.findViewById(R.id.tvAtividade)
        val tvTitulo: TextView = if (typecell == 0){ view.findViewById(R.id.tvTitulo1) as TextView}else{ view.findViewById(R.id.tvTitulo) as TextView }
        val viewCor: View = if (typecell == 0){ view.findViewById(R.id.viewCor1) as View}else{ view.findViewById(R.id.viewCor) as View }

        val viewTop: View = if (typecell == 0){ view.findViewById(R.id.viewtop1) as View}else{ view.findViewById(R.id.viewtop) as View }
        val viewBottom: View = if (typecell == 0){ view.findViewById(R.id.viewbottom1) as View}else{ view.findViewById(R.id.viewbottom) as View }

        val btcoracao: ImageButton? = view.findViewById(R.id.btCoracao)
        val tvCurtidas: TextView? = view.findViewById(R.id.tvCurtidas)
        val layoutCurtidas: ConstraintLayout? = view.findViewById(R.id.layoutBotaoCurtir)
        val tvSecao: TextView? = view.findViewById(R.id.tvsecao)
    }
}
