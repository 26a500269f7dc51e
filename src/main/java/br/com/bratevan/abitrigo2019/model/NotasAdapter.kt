/*
 * Shows a list of notes grouped into coloured sections by type, with each note's date reformatted
 * for the device language and a popup per row to delete or view the note. getView reuses or
 * inflates a row, caches its child views in a ViewHolder kept in the row's tag, then sets the
 * section header and divider by comparing the note's type with its neighbours. Deleting removes
 * the note from the database and from the adapter's list, refreshes the list and tells the
 * delegate when none remain; viewing hands the note to the delegate. setListener has to be called
 * before either popup button is tapped, because the delegate is dereferenced with !!.
 */
package br.com.bratevan.abitrigo2019.model

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Nota
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio

import java.text.SimpleDateFormat
import java.util.Locale

class NotasAdapter(val context: Context, listaNotas: ArrayList<Nota>) : BaseAdapter() {

    private val inflater: LayoutInflater
    /**
     * The constructor's list is assigned to this field by reference, so deleting a note here also
     * removes it from the caller's list.
     */
    private var listaNotas : ArrayList<Nota>? = ArrayList()

    init {
        this.listaNotas = listaNotas
        inflater = LayoutInflater.from(context)
    }

    /**
     * Stays null until setListener is called; both popup actions force-unwrap it.
     */
    private var listener: NotasAdapterDelegate? = null

    override fun getCount(): Int {
        return listaNotas!!.count()
    }

    override fun getItemId(position: Int): Long {
        // Every row reports the same id, 0.
        return 0
    }

    override fun getItem(position: Int): Any {
        return this.listaNotas!![position]
    }


    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        val view: View
        val vh: ViewHolder

        var convertViewCopy = convertView

        // A row is inflated only when there is no recycled view; passing the parent with
        // attachToRoot false applies its layout params without adding the row to it.
        if (convertViewCopy == null) {
            convertViewCopy = inflater.inflate(R.layout.notas_item, viewGroup, false)
        }

        view = convertViewCopy!!
        // reaproveita o holder da view reciclada, se houver
        vh = view.tag as? ViewHolder ?: ViewHolder(view)
        view.tag = vh

        val nota = getItem(position) as Nota

        //definindo formatacao das datas
        val locale = Locale.getDefault()
        val idioma = locale.language

        val mascaraSimpleDateFormat: String

        // Any language code containing "pt" gets a day-first pattern and every other language gets
        // month-first, so the same stored date shows with day and month swapped between the two.
        mascaraSimpleDateFormat = if (idioma.contains("pt")) {
            "dd/MM/yyyy"
        } else {
            "MM/dd/yyyy"
        }

        val fmtOrigem = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val fmtDestino = SimpleDateFormat(mascaraSimpleDateFormat, Locale.getDefault())

        // The stored date must match dd/MM/yyyy and the time HH:mm:ss; if they do not, parse
        // throws and getView fails for that row.
        val d = fmtOrigem.parse(nota.data + " " + nota.hora)

        vh.tvData.text = fmtDestino.format(d)
        // Only the text after the first "-" (the id's end) is shown; without a "-" the whole name appears.
        vh.tvNomeExpPrg.text = nota.nomeExpAtiv.substringAfter("-")
        // A note with no exhibitor or activity name hides this line, so it takes up no space.
        vh.tvNomeExpPrg.visibility = if (nota.nomeExpAtiv.isEmpty()) View.GONE else View.VISIBLE
        vh.tvTexto.text = nota.texto


        //inicio section

        var tipo = nota.tipo
        var tipoNota = 0

        // Known stored types are mapped to localized titles and a colour index for setSecao. Any
        // other type keeps its raw text as the title and index 0, sharing the colour of "Outras
        // anotações".
        when {
            nota.tipo == "Programação" -> {tipo = context.resources.getString(R.string.Programação)
                tipoNota = 1}
            nota.tipo == "Expositores" -> {tipo = context.resources.getString(R.string.Expositores)
                tipoNota = 2}
            nota.tipo == "Outras anotações" -> {tipo = context.resources.getString(R.string.Outrasanotacoes)
                tipoNota = 0}

        }

            //sections

            vh.linha.visibility = View.VISIBLE

            // A header appears on the first row and wherever the type changes from the previous
            // row. If notes of one type are not next to each other, that type gets more than one
            // header.
            if (position == 0) {

                vh.secao.visibility = View.VISIBLE
                setSecao(vh.secao, tipo, tipoNota)

            } else {
                val nota1 = getItem(position - 1) as Nota
                val tipo2 = nota1.tipo
                val tipo3 = listaNotas!![position].tipo

                if (tipo3 != tipo2) {
                    vh.secao.visibility = View.VISIBLE
                    setSecao(vh.secao, tipo, tipoNota)
                } else {
                    vh.secao.visibility = View.GONE
                }
            }


            // The divider is hidden on the last row of each group. For types [A, A, B], row 0 has
            // a header and a divider, row 1 has neither, and row 2 has a header and keeps its
            // divider because it is the final row.
            if (position + 1 <= listaNotas!!.size - 1) {
                val linha = listaNotas!![position + 1].tipo!!
                val linha_atual = nota.tipo
                if (linha != linha_atual) {
                    vh.linha.visibility = View.GONE
                }
            }

            // fim das sections

        vh.btn3dots.tag = position
        vh.btn3dots.setOnClickListener(object : View.OnClickListener{
            @SuppressLint("NewApi")
            override fun onClick(view: View) {


                view.isSelected = true

                //arrumando o popup para aparecer abaixo do botao que chamou
                //pode aparecer acima do botao se nao houver espaco abaixo para mostrar
                //todas as opcoes do popup

                val popupView = View.inflate(context, R.layout.notas_item_popup, null)

                // The 70dp margin and the 25dp allowance below are converted to pixels so the
                // check against the screen height works on any density.
                val margem = ClasseApoio(context).dipToPixels(70f).toInt()

                val popupWindow = PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                popupWindow.isFocusable = true
                popupWindow.isOutsideTouchable = true

                popupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))

                if(Build.VERSION.SDK_INT>=21){
                    popupWindow.elevation = 10.0f;
                }

                popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        view.isSelected = false
                    }
                })

                val resources = context.getResources()
                val height = resources.getDisplayMetrics().heightPixels
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                val posYAbaixoEncontrado = location[1]
                val pixels = ClasseApoio(context).dipToPixels(25f).toInt()

                var startOffset = 0

                // When the button's top edge plus 25dp comes within 70dp of the screen bottom, the
                // popup is shifted upward. For example, with height 1920, margin 210, pixels 75
                // and y 1700, 1775 ≥ 1710, so the offset is 1920 − 210 − 75 − 1700 = −65.
                if (posYAbaixoEncontrado + pixels >= height - margem) {

                    startOffset =
                        -margem - pixels - posYAbaixoEncontrado + height
                }

                popupView.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
                )
                popupWindow.showAsDropDown(view, 0, startOffset)

                ClasseApoio(
                    context
                ).customizarCliqueDoBotao(popupView.findViewById<Button>(R.id.btExcluirNota))

                popupView.findViewById<Button>(R.id.btExcluirNota).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        //aqui vai apagar a nota em questão


                        val dba = DBAdapter(context)
                        // The database row is deleted by the note's posicao field, not by its
                        // position in the adapter.
                        dba.apagarNota(nota.posicao)

                        // The note is removed from the list before notifyDataSetChanged so the
                        // redraw no longer includes it. An empty list is then reported to the
                        // delegate.
                        listaNotas!!.remove(nota)
                        notifyDataSetChanged()

                        if (listaNotas!!.isEmpty()){

                            listener!!.onListaNotasEmpty()

                        }

                        popupWindow.dismiss()

                    }

                })

                ClasseApoio(
                    context
                ).customizarCliqueDoBotao(popupView.findViewById<Button>(R.id.btVerNota))

                popupView.findViewById<Button>(R.id.btVerNota).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                        // The popup is dismissed before the delegate runs, so its dismiss listener
                        // clears the button's selected state first.
                        popupWindow.dismiss()

                        listener!!.onVerNotaClick(nota)

                    }

                })

            }

        })

        return view
    }

    /**
     * Puts the title in the header's TextView and colours the header by type index: 0 for other
     * notes, 1 for programme, 2 for exhibitors. Any other index clears the background to
     * transparent.
     */
    private fun setSecao(secao: LinearLayout, titulo: String, numeroTipo: Int) {

        val tvSecao = secao.findViewById<TextView>(R.id.tvSecao)

        tvSecao.text = titulo

        when(numeroTipo){
            0 -> secao.setBackgroundColor(Color.parseColor("#2e3951"))
            1 -> secao.setBackgroundColor(Color.parseColor("#0d87de"))
            2 -> secao.setBackgroundColor(Color.parseColor("#f15243"))
            else -> secao.setBackgroundColor(0)
        }
    }

    /**
     * Implemented by the screen hosting the list, so it can open a note and react when the last
     * note is deleted.
     */
    interface NotasAdapterDelegate {
        fun onVerNotaClick(nota: Nota)
        fun onListaNotasEmpty()
    }

    fun setListener(listener: NotasAdapterDelegate){
        this.listener = listener
    }

    /**
     * Looks up each child view once per inflated row, so recycled rows skip the findViewById
     * calls.
     */
    class ViewHolder(row: View) {
        val tvData: TextView = row.findViewById(R.id.tvdatanota)
        val tvNomeExpPrg: TextView = row.findViewById(R.id.tvnomeExpPrgnota)
        val tvTexto: TextView = row.findViewById(R.id.tvtextonota)
        val secao: LinearLayout
        val tvsecao: TextView
        val linha: View
        val btn3dots: ImageButton

        init {
            this.secao = row.findViewById(R.id.section)
            this.tvsecao = row.findViewById(R.id.tvSecao)
            this.linha = row.findViewById(R.id.linha)
            this.btn3dots = row.findViewById(R.id.tresdots)
        }
    }
}
