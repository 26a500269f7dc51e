/*
 * Shows the title, authors and abstract of one Trabalho passed as the "trabalho" Parcelable
 * argument. When that work has a PDF address, a button opens Trabalho_Pdf_Fragment with it. The
 * host's title comes from the title in MeuSingleton, and the analytics screen name adds the work's
 * title to it. If the argument is missing, the text views keep their layout contents and no click
 * listener is set. The options menu is cleared.
 */
package br.com.bratevan.abitrigo2019.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.bean.Trabalho;
import br.com.bratevan.abitrigo2019.model.MeuSingleton;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Trabalhos_Detalhes_Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.trabalhos_detalhes_fragment, container, false);
        setHasOptionsMenu(true);

        // Pegar o menu da atividade principal para configura-lo
        AtividadePrincipal aP =(AtividadePrincipal) getActivity();
        aP.getMDrawerToggle().setDrawerIndicatorEnabled(false);
        aP.setTitle(MeuSingleton.Companion.getInstance().getTituloBarra());

        TextView autores = (TextView) v.findViewById(R.id.tvAutores);
        TextView resumo = (TextView) v.findViewById(R.id.tvResumo);
        TextView titulo = (TextView) v.findViewById(R.id.tvTitulo);

        // The Parcelable is read twice, once to test it for null and once to keep it.
        if(getArguments().getParcelable("trabalho") != null){

            final Trabalho trabalho = getArguments().getParcelable("trabalho");
            /*Registra a tela no Firebase Analytics com o titulo do trabalho*/
            FirebaseAnalytics  mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
            // The screen name is the bar title, a colon and the work title: a bar title "Pôsteres"
            // and a work "Farinha" give "Pôsteres: Farinha".
            mFirebaseAnalytics.setCurrentScreen(getActivity(), MeuSingleton.Companion.getInstance().getTituloBarra()+": "+trabalho.titulo, "atividadeprincipal");

            titulo.setText(trabalho.titulo);

            autores.setText(trabalho.autores);

            resumo.setText(trabalho.resumo);

            // The button is shown only when the pdf string is non-empty. An empty string sets it
            // to GONE, so it takes no space in the layout.
            Button btnPDF = (Button) v.findViewById(R.id.btVerTrabalho);
            //Verifica se o trabalho tem pdf cadsatrado, se tiver mostra o botão
            if(trabalho.pdf.length() > 0)
                btnPDF.setVisibility(View.VISIBLE);
            else
                btnPDF.setVisibility(View.GONE);

            btnPDF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    //Abre a tela do Web PDF
                    Bundle args = new Bundle();
                    // Only the PDF address is passed on; the PDF screen takes its title from
                    // MeuSingleton.
                    args.putString("pdf", trabalho.pdf);
                    Trabalho_Pdf_Fragment trabalhos_pdf_fragment = new Trabalho_Pdf_Fragment();
                    trabalhos_pdf_fragment.setArguments(args);
                    FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, trabalhos_pdf_fragment);
                    // Added to the back stack, so Back returns to these details.
                    ft.addToBackStack(null);
                    ft.commit();


                }
            });

        }








        return v;

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }





}
