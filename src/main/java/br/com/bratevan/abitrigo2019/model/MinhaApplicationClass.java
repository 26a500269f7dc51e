/*
 * Process-wide setup and notification routing. attachBaseContext installs MultiDex first; onCreate
 * then starts the camera library, Facebook app events and OneSignal, and registers lifecycle
 * callbacks. When a OneSignal notification is opened, its body is either broadcast locally, if the
 * app is in the foreground, or a preference flag is set and the main or login activity is
 * launched. The callbacks reset some preferences whenever AtividadePrincipal is created.
 */
package br.com.bratevan.abitrigo2019.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.interfaces.Constantes;
import br.com.bratevan.abitrigo2019.ui.AtividadeLoginInicial;
import br.com.bratevan.abitrigo2019.ui.AtividadePrincipal;

import com.selleria.camera.CameraApplication;
import com.facebook.appevents.AppEventsLogger;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.List;

public class MinhaApplicationClass extends Application
{
    //  *****************************************************************************
    //  -----------------------------------------------------------------------------
    //  --------------------------------- MÉTODOS -----------------------------------
    //  -----------------------------------------------------------------------------
    //  *****************************************************************************

    @Override
    public void onCreate()
    {
        super.onCreate();
         CameraApplication.init(this, true);

        AppEventsLogger.activateApp(this);

        //  ---------------------------- Inicializacao do OneSignal --------------------------------

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification) // Habilita mostrar Notifications quando o app eh chamado no Foregrace
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .init();

        // Works here because the callback object is an instance field, already built when the
        // Application was constructed; from this point every activity creation passes through it.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so secondary dex files are loaded before any
        // class in them is needed during onCreate.
        MultiDex.install(this);
    }

    /**
     * Receives taps on OneSignal notifications; onCreate registers it through
     * setNotificationOpenedHandler.
     */
    private class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler
    {
        @Override
        public void notificationOpened(OSNotificationOpenResult result)
        {
            OSNotification notification = result.notification;

            String body = notification.payload.body;

            // A notification with no body neither broadcasts nor opens a screen; only the log line
            // at the end runs.
            if(body != null)
            {

                if(isOnForeground())
                {
                    // In the foreground no activity is launched. Whatever is registered for this
                    // action on LocalBroadcastManager gets the body, plus an "S" value under the
                    // key_gcm_appaberto string.
                    Intent intentMsg = new Intent(Constantes.REGISTRATION_COMPLETE);
                    intentMsg.putExtra(getResources().getString(R.string.key_gcm_appaberto), "S");
                    intentMsg.putExtra(getResources().getString(R.string.key_msg_gcm), body);
                    LocalBroadcastManager.getInstance(MinhaApplicationClass.this.getApplicationContext()).sendBroadcast(intentMsg);
                }
                else
                {
                    // Defaults to the main screen. With eventoComLogin true, a user whose
                    // UsuarioInfo preferences lack logado=true is sent to AtividadeLoginInicial
                    // instead. Example: right after install there is no logado entry, getBoolean
                    // falls back to false, and the login screen opens.
                    Class classe = AtividadePrincipal.class;
                    if(Constantes.eventoComLogin)
                    {
                        SharedPreferences preferencesLogin = getSharedPreferences(Constantes.sharedPreferencesUsuarioInfo, Context.MODE_PRIVATE);
                        if(preferencesLogin.getBoolean("logado", false))
                        {
                            classe = AtividadePrincipal.class;
                        }
                        else
                        {
                            classe = AtividadeLoginInicial.class;
                        }
                    }

                    // This flag goes to the default preferences file, not UsuarioInfo. apply
                    // updates the in-memory preferences at once, so the activity started next can
                    // already see it.
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(MinhaApplicationClass.this.getApplicationContext()).edit();
                    mEditor.putBoolean(getResources().getString(R.string.key_gcm_clicoubanner), true);
                    mEditor.apply();

                    Intent trigger_intent = new Intent(MinhaApplicationClass.this.getApplicationContext(), classe);
                    // NEW_TASK is needed because startActivity is called from the Application
                    // context, which has no task of its own; REORDER_TO_FRONT brings an existing
                    // instance of the target forward instead of stacking a duplicate.
                    trigger_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(trigger_intent);
                }
            }

            Log.d("OneSignalExample", "App in focus: " + notification.isAppInFocus);
        }
    }

    /**
     * Metodo responsavel por determinar se o app esta no Foreground ou no Background.
     *
     * @return boolean
     */
    private boolean isOnForeground()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Above KITKAT_WATCH, meaning API 21 and later, the running-process list is checked; older
        // releases use getRunningTasks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            boolean isInForeground = false;
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                // The app counts as foreground when any process at IMPORTANCE_FOREGROUND lists
                // this package; scanning continues after a match and only sets the flag again.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {

                    for (String d : appProcess.pkgList)
                    {
                        if (d.equals(this.getPackageName()))
                        {
                            isInForeground = true;
                        }
                    }
                }
            }
            return isInForeground;
        }
        else
        {
            // Only the topmost task is fetched, and its top activity's package is compared with
            // this app's package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;

            return componentInfo.getPackageName().equals(this.getPackageName());
        }
    }

    //  *****************************************************************************
    //  -----------------------------------------------------------------------------
    //  -------------------------- CALLBACk DE ACTIVITYS --------------------------
    //  -----------------------------------------------------------------------------
    //  *****************************************************************************

    ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("TAG","created");
            // Exact class comparison, so subclasses do not count. Every creation, including one
            // caused by a notification tap, writes contagem_banner 5, setTelaInicial false and
            // primeiraAberturaApp true.
            if (activity.getClass() == AtividadePrincipal.class)
            {
                SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(MinhaApplicationClass.this.getApplicationContext()).edit();

                mEditor.putInt("contagem_banner", 5);
                mEditor.putBoolean("setTelaInicial", false);
                mEditor.putBoolean("primeiraAberturaApp", true);

                mEditor.apply();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("TAG","started");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("TAG","Resumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("TAG","Paused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("TAG","stopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("TAG","aveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("TAG","destroyed");
        }
    };
}
