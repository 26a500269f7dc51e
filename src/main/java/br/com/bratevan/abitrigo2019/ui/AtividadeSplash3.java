package br.com.bratevan.abitrigo2019.ui;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import br.com.bratevan.abitrigo2019.R;

/**
 * Last splash screen: after SPLASH_TIME_OUT ms (3000 = 3 s) it opens the main screen when "logado"
 * is true in "UsuarioInfo", otherwise the login screen.
 */
public class AtividadeSplash3 extends Activity {

    // Duração da tela de splash em milisegundos
    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atividade_splash3);

        try {
            // Executa a thread após o tempo de SPLASH_TIME_OUT milisegundos
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Class activity;
                    boolean usuarioLogado;

                    // Verifica se o usuário esta logado
                    SharedPreferences shared = getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE);
                    // Defaults to false when the key was never written.
                    usuarioLogado = shared.getBoolean("logado", false);

                    if (usuarioLogado) {
                        activity = AtividadePrincipal.class;
                    }else{
                        activity = AtividadeLoginInicial.class;
                    }

                    // Este método é chamado quando o temporizador da tela de splash for expirado.
                    Intent i = new Intent(AtividadeSplash3.this, activity);
                    startActivity(i);
                    // Closing the splash keeps Back from reopening it.
                    finish();

                }
            }, SPLASH_TIME_OUT);
        }catch (Exception ex){


        }
    }
}
