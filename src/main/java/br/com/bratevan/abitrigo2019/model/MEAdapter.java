/*
 * ListView adapter for a short menu of string labels. Each row has a fixed light background and an
 * icon chosen by row position. The label text comes from the caller's list, and the icon is
 * fetched again through VerificaDrawable on every getView call.
 */
package br.com.bratevan.abitrigo2019.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.interfaces.VerificaDrawable;

import java.util.List;

@SuppressWarnings("all")
public class MEAdapter extends BaseAdapter
{
    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ----------------------------------- VARIAVEIS LOCAIS -------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    private LayoutInflater inflater;
    /**
     * The caller's list, stored without copying; getCount and getView read it live.
     */
    private List<String> lista3;
    /**
     * Kept only to resolve drawables for the row icons.
     */
    private Context context;

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ------------------------------------ METODO CONSTRUTOR -------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    public MEAdapter(Context context, List<String> lista)
    {
        super();
        this.lista3     = lista;
        this.inflater   = LayoutInflater.from(context);
        this.context    = context;
    }

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ----------------------------------- METODOS DE INTERFACES --------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    @Override
    public int getCount()
    {
        return lista3.size();
    }

    @Override
    public Object getItem(int position)
    {
        return lista3.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // All rows share id 0, so ids cannot identify a row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Inflated only when the list offers no recycled row; the steps below overwrite text,
            // background and icon each time, so a reused row keeps nothing from its earlier
            // position.
            convertView = inflater.inflate(R.layout.item_meuevento, parent, false);
        }

        TextView txt    = convertView.findViewById(R.id.tvMeuFavorito);
        ImageView ivMe  = convertView.findViewById(R.id.ivMe);

        // The text is read straight from the list rather than through getItem, which gives the
        // same result.
        txt.setText(lista3.get(position));
        convertView.setBackgroundColor(Color.parseColor("#f2f6f9"));

        // Icons follow position, not label text: row 0 gets ic_bt_anotacoes, row 1 gets
        // ic_bt_agenda, and each row from 2 on gets ic_bt_expositores. A five-row list therefore
        // shows ic_bt_expositores three times, and reordering the labels changes which icon each
        // one sits beside.
        if (position == 0) // Item 1
        {
            ivMe.setImageDrawable(new VerificaDrawable().getDrawable(context, R.drawable.ic_bt_anotacoes));
        }
        else if (position == 1) // Item 2
        {
            ivMe.setImageDrawable(new VerificaDrawable().getDrawable(context, R.drawable.ic_bt_agenda));
        }
        else // Item 3
        {
            ivMe.setImageDrawable(new VerificaDrawable().getDrawable(context, R.drawable.ic_bt_expositores));
        }


        return convertView;
    }
}
