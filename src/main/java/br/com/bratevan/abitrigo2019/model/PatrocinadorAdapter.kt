/*
 * Binds a list of Patrocinador records to rows built from the patrocinador_item layout, showing
 * each expositor's company name and logo. A section header with tipoPatrocinador is shown on the
 * first row and wherever the type differs from the previous row's type. Because only the previous
 * row is compared, rows of one type must be adjacent for the same header not to repeat.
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
import br.com.bratevan.abitrigo2019.bean.Patrocinador
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable

import com.squareup.picasso.Picasso

class PatrocinadorAdapter(
    private val mcontext: Context,
    private val patrocinadores: ArrayList<Patrocinador>
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(mcontext)

    /**
     * Every view is looked up as nullable, but getView dereferences each one with !!, so the
     * layout must contain all four ids.
     */
    class ViewHolder(view: View) {
        val ivLogoPa: ImageView? = view.findViewById(R.id.imagemLogoPa)
        val tvEmpresaPa: TextView? = view.findViewById(R.id.item_tvNomePa)
        val tvSecao: TextView? = view.findViewById(R.id.tvSecao)
        val secao: ConstraintLayout? = view.findViewById(R.id.section)

    }


    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        if (convertView == null){
            view      = inflater.inflate(R.layout.patrocinador_item, viewGroup, false)
            viewHolder = ViewHolder(view)
        }else{
            view      = convertView
            viewHolder = view.tag as? ViewHolder ?: ViewHolder(view)
        }
        view.tag  = viewHolder

        val patrocinador: Patrocinador = getItem(position) as Patrocinador
        viewHolder.tvEmpresaPa!!.text = patrocinador.expositor!!.empresa
        // The bordered placeholder is set first, so a recycled row never shows the previous logo
        // while loading or when logotipo is empty.
        viewHolder.ivLogoPa!!.setImageDrawable(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco))

        Picasso.get().cancelRequest(viewHolder.ivLogoPa)
        // expositor and logotipo must be non-null; an empty logotipo leaves the placeholder in
        // place.
        val iLogo = patrocinador.expositor!!.logotipo!!.length
        if (iLogo > 0)
          Picasso.get()
                .load(patrocinador.expositor!!.logotipo)
                .fit()
                .centerInside()
                .error(VerificaDrawable().getDrawable(mcontext, R.drawable.bordacinza6e_fundobranco))
                .into(viewHolder.ivLogoPa)

        val tipo = patrocinador.expositor!!.tipoPatrocinador
        // Reset to visible because a recycled row may have had its header hidden.
        viewHolder.secao!!.visibility = View.VISIBLE
        if (position == 0)
           viewHolder.tvSecao!!.text = tipo
        else{
            val patrocinadorAnterior = getItem(position - 1) as Patrocinador
            val tipoPatrocinadorAnterior  = patrocinadorAnterior.expositor!!.tipoPatrocinador
            // With the types "Ouro", "Ouro", "Prata", row 0 shows "Ouro", row 1 hides its header
            // and row 2 shows "Prata". An empty previous type also hides the header, even when the
            // current type differs.
            if (tipoPatrocinadorAnterior  == "" || tipo == tipoPatrocinadorAnterior)
                viewHolder.secao.visibility = View.GONE
            else viewHolder.tvSecao!!.text = patrocinador.expositor!!.tipoPatrocinador
        }


        return view
    }

    override fun getItem(position: Int): Any {
        return patrocinadores[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return patrocinadores.size
    }

}
