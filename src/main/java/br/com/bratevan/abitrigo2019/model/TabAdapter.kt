package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Tab

/**
 * Defines a [BaseAdapter] to return [Tab] views inside a [android.widget.ListView].
 */
class TabAdapter
/**
 * Constructor.
 *
 * @param mcontext      A [Context] used to inflate layout xml file
 * @param lista         A [ArrayList] of [Tab] objects to display in a list
 * @param nivel         Level whose title is shown (1 or 2)
 */
(val mcontext: Context, private val lista: ArrayList<Tab>, private val nivel: Int) : BaseAdapter() {

    // Used to inflate layout xml file
    private val inflater: LayoutInflater = LayoutInflater.from(mcontext)

    // ViewHolder "pattern". Using this optimizes performance of the ListAdapter
    class ViewHolder(view: View) {

        val tvTitulo: TextView = view.findViewById(R.id.tvTitulo)
    }

    //Quantidade de Itens
    override fun getCount(): Int = lista.size

    override fun isEnabled(position: Int): Boolean {
        val tab = getItem(position) as Tab
        // A tab with empty content cannot be selected in the list; a null content throws instead.
        return tab.conteudo!!.isNotEmpty()
    }

    //Retorna Item na Posição
    override fun getItem(i: Int): Any = lista[i]

    //Retorna(0)
    override fun getItemId(i: Int): Long = 0

    //Retorna a View na posição
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        // Rows are inflated without attaching to viewGroup; the ListView adds them itself.
        val view = convertView ?: inflater.inflate(R.layout.tab_item, viewGroup, false)

        // A recycled row reuses the holder stored in its tag, so tvTitulo is looked up only when
        // the row is first inflated.
        val holder = (view.tag as? ViewHolder) ?: ViewHolder(view)
        view.tag = holder

        val tab = getItem(position) as Tab

        // Any nivel other than 1 shows the level-2 title.
        holder.tvTitulo.text = if ( nivel == 1) tab.tituloNivel1 else tab.tituloNivel2

        return view

    }

}
