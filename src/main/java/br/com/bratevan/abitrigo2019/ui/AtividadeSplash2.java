package br.com.bratevan.abitrigo2019.ui;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.interfaces.Constantes;

/**
 * Splash screen that waits SPLASH_TIME_OUT ms, then routes to AtividadeSplash3 when
 * Constantes.splash3Habilitado is set, otherwise straight to the main or login screen.
 */
public class AtividadeSplash2 extends Activity {

    // Duração da tela de splash em milisegundos
    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atividade_splash2);

        try {
            // Executa a thread após o tempo de SPLASH_TIME_OUT milisegundos
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {



                    Class activity;
                    boolean usuarioLogado;
                    // When the third splash is enabled the login check is left to
                    // AtividadeSplash3.
                    if(Constantes.splash3Habilitado) {

                        activity = AtividadeSplash3.class;
                    }else{

                        // Verifica se o usuário esta logado
                        SharedPreferences shared = getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE);
                        // A missing "logado" key counts as not logged in, so a fresh install goes
                        // to the login screen.
                        usuarioLogado = shared.getBoolean("logado", false);

                        if (usuarioLogado) {
                            activity = AtividadePrincipal.class;
                        } else {
                            activity = AtividadeLoginInicial.class;
                        }
                    }

                    // Este método é chamado quando o temporizador da tela de splash for expirado.
                    Intent i = new Intent(AtividadeSplash2.this, activity);
                    startActivity(i);
                    // finish() keeps the splash off the back stack, so Back from the next screen
                    // does not return here.
                    finish();


                }
            }, SPLASH_TIME_OUT);
        }catch (Exception ex){


        }
    }
}
