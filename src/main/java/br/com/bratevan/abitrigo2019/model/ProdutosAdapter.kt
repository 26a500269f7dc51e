/*
 * Shows products in a list with a photo, the product name and a header row for each initial
 * letter, and can switch between the full list and a search result. The pesquisando flag decides
 * whether getCount and getItem read listaProdutos or listaPesquisas, so every row lookup follows
 * the latest search. pesquisar fills listaPesquisas, sets the flag and calls notifyDataSetChanged
 * to redraw. Headers compare each item's initial with the previous item's, so names must come
 * sorted for letters to group.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable

import com.squareup.picasso.Picasso

import java.text.Normalizer
import java.util.Locale

class ProdutosAdapter(private val mcontext: Context, private val listaProdutos: ArrayList<ProdutoExpositor>) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(mcontext)
    private val produtosTodos = ArrayList<ProdutoExpositor>()
    private var pesquisando: Boolean? = false
    val listaPesquisas = ArrayList<ProdutoExpositor>()

    init {
        MeuSingleton.getInstance().listProdutosTodos?.let { produtosTodos.addAll(it) }
    }

    class ViewHolder(view: View) {

        val ivLogoPa: ImageView? = view.findViewById(R.id.imagemLogoPa)
        val tvEmpresaPa: TextView? = view.findViewById(R.id.item_tvNomePa)
        val tvSecao: TextView? = view.findViewById(R.id.tvSecao)
        val secao: ConstraintLayout? = view.findViewById(R.id.section)
    }

    override fun getCount(): Int = if (pesquisando!!) listaPesquisas.size else listaProdutos.size

    override fun getItem(position: Int): Any = if (pesquisando!!) listaPesquisas[position] else listaProdutos[position]

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.patrocinador_item, viewGroup, false)

        // A recycled view keeps its holder in the tag, so findViewById runs only when a row is
        // first inflated.
        val holder: ViewHolder = (view.tag as? ViewHolder) ?: ViewHolder(view)
        view.tag = holder

        val expositor = getItem(position) as ProdutoExpositor
        holder.tvEmpresaPa!!.text = expositor.nomeProduto
        holder.ivLogoPa!!.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.ivLogoPa.setImageDrawable(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco))

        // Cancels any pending load on a recycled ImageView, so a slow earlier request cannot put
        // another product's photo into this row.
        Picasso.get().cancelRequest(holder.ivLogoPa)
        // Only the first photo is used; an empty entry leaves the grey border placeholder set just
        // above.
        if (expositor.fotos!![0].isNotEmpty()) {

            Picasso.get().load(expositor.fotos!![0])
                    .error(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco))
                    .into(holder.ivLogoPa)
        }

        val nomeExibir : Char = expositor.nomeProduto!!.toUpperCase()[0]

        // A recycled row may have been left GONE, so the header is made visible again before
        // deciding.
        holder.secao!!.visibility = View.VISIBLE

        // Cabeçalho com a inicial só aparece quando a letra muda em relação ao item anterior
        if ( position == 0 ){
            holder.tvSecao!!.text = nomeExibir.toString()
        } else  {
            val prev = getItem(position - 1) as ProdutoExpositor

            // For example, "Bolo" after "Arroz" shows header B, while "Açúcar" after "Arroz"
            // shares 'A' and hides it; an empty previous name also hides it.
            if (prev.nomeProduto!!.isNotEmpty() && nomeExibir != prev.nomeProduto!!.toUpperCase()[0]) {
                holder.tvSecao!!.text = nomeExibir.toString()
            }else{
                holder.secao.visibility = View.GONE
            }
        }

        return view

    }

    fun pesquisar(charText: String): Boolean{

        pesquisando = true

        // The query is stripped of accents and lowercased, so "Pão" becomes "pao" and matches
        // names in either form.
        val charText = removerAcentos(charText).toLowerCase(Locale.getDefault())
        listaPesquisas.clear()
        // An empty query restores every product and clears the flag, so the adapter reads
        // listaProdutos again.
        if (charText.isEmpty()) {
            listaPesquisas.addAll(listaProdutos)
            pesquisando = false
        } else {
            for (prod in listaProdutos) {

                val nome = removerAcentos(prod.expositor!!.empresa!!)
                        .toLowerCase(Locale.getDefault())
                if ( nome.contains(charText)) {
                    listaPesquisas.add(prod)
                }

                val nomeProd = removerAcentos(prod.nomeProduto!!)
                if (!nomeProd.isEmpty()){
                    val nomeP = nomeProd.toLowerCase(Locale.getDefault())

                    if ( nomeP.contains(charText)) {
                        // A product whose company and product name both match is added only once.
                        if (!listaPesquisas.contains(prod)) {
                            listaPesquisas.add(prod)
                        }
                    }
                }

            }
        }

        notifyDataSetChanged()
        // Reports whether anything matched; an empty query returns true unless listaProdutos
        // itself is empty.
        return listaPesquisas.size != 0

    }

    companion object {
        fun removerAcentos(string: String):String {
            // NFD splits "ã" into "a" plus a combining tilde, and the regex then deletes the
            // combining marks.
            val nfdNormalizedString = Normalizer.normalize(string, Normalizer.Form.NFD)
            val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            return nfdNormalizedString.replace(pattern, "")
        }
    }

}
