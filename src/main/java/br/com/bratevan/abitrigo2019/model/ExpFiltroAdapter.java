/*
 * ListView adapter that shows a list of strings as rows and highlights one row, chosen by a
 * position passed as a string at construction. getView reuses recycled row views and sets the
 * background on every call, so a reused row never keeps another row's highlight.
 */
package br.com.bratevan.abitrigo2019.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.bratevan.abitrigo2019.R;

import java.util.ArrayList;

public class ExpFiltroAdapter extends BaseAdapter
{
    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ----------------------------------- VARIAVEIS LOCAIS -------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    private LayoutInflater inflater;
    /**
     * Stored by reference, not copied; changes the caller makes appear after notifyDataSetChanged.
     */
    private ArrayList<String> lista;
    /**
     * Zero-based row index as a decimal string, or null for no highlight; a non-numeric value
     * makes getView throw NumberFormatException.
     */
    private String posicaoItem;

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ------------------------------------ METODO CONSTRUTOR -------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    public ExpFiltroAdapter(Context context, ArrayList<String> lista, String posicaoItem)
    {
        super();
        
        this.lista          = lista;
        this.posicaoItem    = posicaoItem;
        inflater            = LayoutInflater.from(context);
    }

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ----------------------------------- METODOS DE INTERFACES --------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    @Override
    public int getCount()
    {
        return lista.size();
    }

    @Override
    public Object getItem(int position)
    {
        return lista.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Passing parent with attachToRoot false lets the row take its layout parameters from
            // the list without being attached to it here.
            convertView = inflater.inflate(R.layout.item_categoria, parent, false);
        }

        TextView tvItemCateg    = convertView.findViewById(R.id.tvItemCateg);
        // getItem returns the String at this position, so toString yields the label text itself.
        tvItemCateg.setText(getItem(position).toString());

        // Example: posicaoItem "2" parses to 2, so only the third row gets the highlight colour
        // and every other row is reset to white.
        if (posicaoItem != null && Integer.parseInt(posicaoItem) == position)
        {
            convertView.setBackgroundResource(R.color.azulAlertDialog);
        }
        else
        {
            convertView.setBackgroundResource(R.color.branco);
        }

        return convertView;
    }
}
