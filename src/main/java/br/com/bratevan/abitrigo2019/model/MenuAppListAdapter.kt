/*
 * Fills a list of menu entries from an ArrayList of MenuApp. Each row reuses its view and a
 * ViewHolder that it keeps in the view's tag. The row shows the entry's title and loads its icon
 * with Picasso, using a default arrow while loading and on error. It shows a push counter read
 * from the default SharedPreferences, but only on the GCMFragment entry.
 */
package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable

import com.squareup.picasso.Picasso

import java.util.ArrayList

class MenuAppListAdapter(private val context: Context, private val listaMenuAppItens: ArrayList<MenuApp>) : BaseAdapter() {

    override fun getCount(): Int {
        return listaMenuAppItens.size
    }

    override fun getItem(position: Int): Any {
        return listaMenuAppItens[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Reuses a recycled row when one is given and inflates a new one only otherwise.
        val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.menuapp_item, parent, false)

        // A freshly inflated view has no tag, so a new holder is built once and stored, and later
        // calls skip the findViewById lookups.
        val viewHolder: ViewHolder = view.tag as? ViewHolder ?: ViewHolder(view)


        view.tag = viewHolder

        val menuApp: MenuApp = getItem(position) as MenuApp

        viewHolder.tvTitulo.text=menuApp.tituloMenu

        // The icon must not be null, or the !! throws. When the icon is empty, no load is started
        // for this row.
        if (menuApp.icone!!.isNotEmpty())
            Picasso.get().load(menuApp.icone)
                    .placeholder(VerificaDrawable().getDrawable(context, R.drawable.seta_padrao))
                    .error(VerificaDrawable().getDrawable(context, R.drawable.seta_padrao))
                    .into(viewHolder.ivIcone)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The count is stored as a string, with "0" used when the key is missing. For example, "3"
        // shows a badge reading 3 on the GCMFragment row.
        val contador = sharedPreferences.getString("contadorPushsNovos","0")
        if (menuApp.nomeFragmentAd != null && menuApp.nomeFragmentAd == "GCMFragment" && contador != "0") {
            viewHolder.tvContadorPush.visibility = View.VISIBLE
            viewHolder.tvContadorPush.text = contador
        }else{
            // INVISIBLE rather than GONE keeps the badge's space, so row layouts stay aligned, and
            // it also clears a badge left on a recycled view.
            viewHolder.tvContadorPush.visibility = View.INVISIBLE
        }

        return view
    }

    /**
     * Looks up the row's three child views once, when the holder is created.
     */
    class ViewHolder(view: View) {
        val tvTitulo: TextView = view.findViewById(R.id.tvTituloMenu)
        val ivIcone: ImageView = view.findViewById(R.id.ivIconeMenu)
        val tvContadorPush: TextView = view.findViewById(R.id.tvNumeroPush)
    }
}
