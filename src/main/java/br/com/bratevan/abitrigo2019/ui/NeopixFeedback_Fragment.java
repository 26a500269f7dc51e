/*
 * Lets the user write feedback and an email address, sends both to a server and reports the
 * outcome in dialogs. onCreateView restyles the toolbar of the host AtividadePrincipal and makes
 * this fragment the text watcher of the feedback field; onDestroy puts the toolbar colours back.
 * Each text change recomputes mostrarOK and forces the options menu to be rebuilt, so
 * onPrepareOptionsMenu shows the send item only when there is real text. Selecting a menu item
 * checks the email and connectivity, posts the data on a background AsyncTask and, back on the
 * main thread, turns the server's reply string into a thank-you or error dialog.
 */
package br.com.bratevan.abitrigo2019.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.interfaces.AlertDialogSimples;
import br.com.bratevan.abitrigo2019.interfaces.FecharTeclado;
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor;
import br.com.bratevan.abitrigo2019.model.ConexaoInternet;
import br.com.bratevan.abitrigo2019.model.ConexaoServidor;
import br.com.bratevan.abitrigo2019.model.LineEditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class NeopixFeedback_Fragment extends Fragment implements TextWatcher {

    /**
     * Application context taken in onCreateView; used for resource strings, toolbar colours and
     * the connectivity check.
     */
    private Context context;
    private AtividadePrincipal aP;
    private LineEditText lineEditText;
    private EditText etEmail;
    /**
     * True when the feedback field holds real text. onPrepareOptionsMenu reads it to choose
     * between showing the send item and clearing the menu, and it starts false so a fresh screen
     * has no menu items.
     */
    private Boolean mostrarOK;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.neopixfeedback_fragment, container, false);

        setHasOptionsMenu(true);

        context = getActivity().getApplicationContext();

        // Pegar o menu da atividade principal para configura-lo
        aP = (AtividadePrincipal) getActivity();
        // Hides the drawer icon while this screen is shown.
        aP.getMDrawerToggle().setDrawerIndicatorEnabled(false);


        aP.setTitle("FEEDBACK");
        aP.getToolbar().setBackgroundColor(Color.parseColor("#582B75"));
        aP.getToolbar().setTitleTextColor(Color.parseColor("#E55433"));
        FirebaseAnalytics  mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "FEEDBACK", "atividadeprincipal");


        lineEditText = (LineEditText) v.findViewById(R.id.feedback);
        // Every edit of the feedback field now goes through this fragment's onTextChanged.
        lineEditText.addTextChangedListener(this);

        etEmail = (EditText) v.findViewById(R.id.etEmailFeedback);
        mostrarOK = false;

        return v;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        new FecharTeclado(getActivity());
        // Restores the toolbar colours that onCreateView changed, reading them from the app colour
        // resources through VerificaColor.
        aP.getToolbar().setBackgroundColor(new VerificaColor().getColor(context, R.color.corFundo));
        aP.getToolbar().setTitleTextColor(new VerificaColor().getColor(context, R.color.branco));
    }


    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With text present, every item except the one at index 5 is hidden, so the result follows
        // the fixed order of the host's menu.
        if(mostrarOK){
            for (int i = 0; i < menu.size(); i++) {
                if (i != 5)
                    menu.getItem(i).setVisible(false);

            }

        }else{
            // Without text, the whole menu is removed for this screen.
            menu.clear();
        }



    }


    //Verifica toque no item da miniBarra
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // The selected item is not examined. Any selection runs the same checks in order: empty
        // email first, then email format, then connectivity.
        if(etEmail.getText().length() == 0){
            new AlertDialogSimples(getActivity(), context.getResources().getString(R.string.Atencao), context.getResources().getString(R.string.Preencha_o_campo_de_email_));
        }else{
            if(isValidEmail(etEmail.getText())){

                // The dialog cannot be cancelled, so the user cannot dismiss it while the send is
                // running. It is closed either in onPostExecute or, in the offline branch,
                // straight away.
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(context.getResources().getString(R.string.Enviando___));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();

                // Both values are read into finals on the main thread, so doInBackground never
                // touches the views.
                final String textofeedback = lineEditText.getText().toString();
                final String email = etEmail.getText().toString();

                new FecharTeclado(getActivity());

                ConexaoInternet conexaoInternet = new ConexaoInternet(context);
                if(conexaoInternet.isOnline()){

                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            Map<String, String> dados = new LinkedHashMap<String, String>();
                            dados.put("app", getResources().getString(R.string.app_name));
                            dados.put("feedback", textofeedback);
                            dados.put("email", email);
                            // Posts the three fields in insertion order (app, feedback, email).
                            // The reply string picks the dialog in onPostExecute.
                            String retorno = ConexaoServidor.INSTANCE.executaHttpPostParametros("https://www.app-server.example/app/config/feedback.php", dados, context);

                            return retorno;
                        }

                        @Override
                        protected void onPostExecute(String resultado) {
                            super.onPostExecute(resultado);
                            dialog.dismiss();
                            // Only this exact reply counts as success. A reply of "erro", for
                            // example, falls through to the else branch.
                            if (resultado.equals("feedback inserido")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getResources().getString(R.string.Agradecemos_a_sua_participação));
                                builder.setTitle(getResources().getString(R.string.Enviando___));
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setNeutralButton(getResources().getString(R.string.Fechar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the thank-you dialog pops the back stack down
                                        // to, and including, the entry named "feedback".
                                        getActivity().getSupportFragmentManager().popBackStack("feedback", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                });
                                builder.create();
                                builder.show();
                            } else {

                                String titulo = getResources().getString(R.string.Aviso);
                                // Any reply other than the two known errors keeps the default
                                // Aviso title and shows an empty message.
                                String msg = "";

                                if (resultado.equals("erro")) {
                                    msg = getResources().getString(R.string.Falhanaconexãocomoservidor_Tentenovamente_);

                                } else if (resultado.equals("Você não está conectado à internet")) {
                                    titulo = getResources().getString(R.string.Semacessoàinternet);
                                    msg = getResources().getString(R.string.Verifiquesuaconexãocomainternet_);
                                }
                                new AlertDialogSimples(getActivity(), titulo, msg);

                            }


                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }else{
                    // Offline case: the progress dialog is closed first, then the same no-internet
                    // alert that the server path can also show.
                    dialog.dismiss();
                    new AlertDialogSimples(getActivity(), getResources().getString(R.string.Semacessoàinternet), getResources().getString(R.string.Verifiquesuaconexãocomainternet_));
                }



            }else{
                new AlertDialogSimples(getActivity(), context.getResources().getString(R.string.Atencao), context.getResources().getString(R.string.Email_inválido_));
            }
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Turning the options menu off and then on makes the fragment ask its host to rebuild the
        // menu. onPrepareOptionsMenu then runs again with the new mostrarOK.
        setHasOptionsMenu(false);

        // Text that is only whitespace, or that equals the placeholder string, counts as empty.
        // For example, "  " trims to length 0 and sets mostrarOK to false.
        if(lineEditText.getText().toString().trim().length() > 0 && !lineEditText.getText().toString().equals(getResources().getString(R.string.placeholderFeedback))){

            mostrarOK = true;

        }else{

            mostrarOK = false;

        }

        setHasOptionsMenu(true);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }






}
