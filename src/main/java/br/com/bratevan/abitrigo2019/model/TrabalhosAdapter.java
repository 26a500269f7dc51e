/*
 * ListView adapter for papers, with in-place text search. The constructor copies the full paper
 * list from MeuSingleton into trabalhosTodos, while lista is the caller's list held by reference.
 * pesquisar empties lista and refills it from trabalhosTodos with papers whose accent-stripped,
 * lower-cased title or authors contain the query. It then notifies the list, stores both lists in
 * MeuSingleton and reports whether anything matched. getView shows the title and authors of each
 * entry in lista.
 */
package br.com.bratevan.abitrigo2019.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.bean.Trabalho;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public class TrabalhosAdapter extends BaseAdapter
{
    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ----------------------------------- VARIAVEIS LOCAIS -------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    private ArrayList<Trabalho> lista;
    /**
     * Own copy taken at construction. If the singleton has no list yet, this stays empty: searches
     * then find nothing, and an empty query clears the list.
     */
    private ArrayList<Trabalho> trabalhosTodos;
    private Context context;
    private LayoutInflater inflater;
    private Boolean pesquisando     = false;

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ------------------------------------ METODO CONSTRUTOR -------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************


    public TrabalhosAdapter(Context context, ArrayList<Trabalho> lista)
    {
        super();

        this.context        = context;
        this.inflater       = LayoutInflater.from(context);
        // Not copied: pesquisar clears and refills this exact list, so the caller's list changes
        // too.
        this.lista          = lista;

        trabalhosTodos      = new ArrayList<>();
        if(MeuSingleton.Companion.getInstance().getTrabalhosTodos()!=null)
            this.trabalhosTodos.addAll(MeuSingleton.Companion.getInstance().getTrabalhosTodos());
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.trabalho_item, parent, false);
        }

        // The cast holds because getItem returns elements of lista, an ArrayList of Trabalho.
        Trabalho trabalho   = (Trabalho) getItem(position);

        // ---------------------- WIDGETS -------------------------

        TextView tvTitulo   = convertView.findViewById(R.id.tvTitulo);
        TextView tvAutores  = convertView.findViewById(R.id.tvAutores);

        // --------------------- AÇOES ----------------------

        tvTitulo.setText(trabalho.titulo);
        tvAutores.setText(trabalho.autores);

        return convertView;
    }

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ---------------------------------- METODOS DE AÇÕES --------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    private static String removerAcentos(String str)
    {
        // NFD splits each accented letter into a base letter plus a combining mark, and the regex
        // drops the marks: "Avaliação" becomes "Avaliacao".
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    public boolean pesquisar(String s)
    {
        pesquisando             = true;
        // The query's accents are removed as well, so an accented query matches the stripped titles.
        String word             = removerAcentos(s).toLowerCase(Locale.getDefault());
        // Cleared first, so each search starts from the full copy in trabalhosTodos rather than
        // from the previous result.
        lista.clear();

        // An empty query, checked after accent removal, restores the full list and clears
        // pesquisando.
        if (word.length() == 0)
        {
            lista.addAll(trabalhosTodos);

            pesquisando         = false;
        }
        else
        {
            for (Trabalho wp : trabalhosTodos)
            {
                String titulo   = removerAcentos(wp.titulo);
                String autores  = removerAcentos(wp.autores);

                // The else-if adds a paper at most once, even when both title and authors match.
                // Example: the query "joao" matches a paper whose autores is "João" through the
                // stripped authors string.
                if (titulo.toLowerCase(Locale.getDefault()).contains(word))
                {
                    lista.add(wp);
                }
                else if (autores.toLowerCase(Locale.getDefault()).contains(word))
                {
                    lista.add(wp);
                }
            }
        }

        // Notified before returning, so the ListView redraws from the refilled lista.
        notifyDataSetChanged();

        boolean encontrado      = (lista.size() != 0);

        // Both lists are stored after every search, including an empty-query reset.
        MeuSingleton.Companion.getInstance().setTrabalhosPesquisa(lista);

        MeuSingleton.Companion.getInstance().setTrabalhosTodos(trabalhosTodos);

        // True when at least one paper is in lista; an empty trabalhosTodos gives false even for
        // an empty query.
        return encontrado;
    }
}
