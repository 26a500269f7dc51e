/*
 * Shows a PDF inside a WebView by loading the public Google Docs viewer with the address passed in
 * the "pdf" argument. The title of the host activity and the analytics screen name both come from
 * the title held in MeuSingleton, and the options menu is emptied for this screen.
 */
package br.com.bratevan.abitrigo2019.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.model.MeuSingleton;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Trabalho_Pdf_Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.trabalho_pdf_fragment, container, false);
        // Without this call onPrepareOptionsMenu would not run, and it is what clears the host's
        // menu.
        setHasOptionsMenu(true);

        // Pegar o menu da atividade principal para configura-lo
        AtividadePrincipal aP =(AtividadePrincipal) getActivity();
        aP.getMDrawerToggle().setDrawerIndicatorEnabled(false);
        aP.setTitle(MeuSingleton.Companion.getInstance().getTituloBarra());
        FirebaseAnalytics  mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), MeuSingleton.Companion.getInstance().getTituloBarra(), "atividadeprincipal");


        WebView web = (WebView) v.findViewById(R.id.webPDF);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setSupportZoom(true);
        // The "pdf" argument is appended to the viewer query exactly as given, with no URL
        // encoding.
        web.loadUrl("https://docs.google.com/viewer?url="+getArguments().getString("pdf"));




        return v;

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }





}
