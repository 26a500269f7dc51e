package br.com.bratevan.abitrigo2019.push

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import br.com.bratevan.abitrigo2019.R
import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult

class NotificationExtenderOneSignal : NotificationExtenderService() {

    /**
     * True when a process at IMPORTANCE_FOREGROUND lists this package, or, on older releases, when
     * the top task's top activity belongs to it.
     */
    private val isOnForeground: Boolean
        get() {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            var apptaaberto = false
            if (Build.VERSION.SDK_INT > 20) {

                for (runningAppProcess in am.runningAppProcesses) {
                    if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (process in runningAppProcess.pkgList) {
                            if (process == packageName) {
                                apptaaberto = true
                            }
                        }
                    }
                }
            } else {

                // Only the single top task is asked for; an empty result would throw at index 0.
                val taskInfo = am.getRunningTasks(1)
                val componentInfo = taskInfo[0].topActivity

                if (componentInfo.packageName == packageName) {
                    apptaaberto = true
                }
            }
            return apptaaberto
        }

    override fun onNotificationProcessing(notification: OSNotificationReceivedResult): Boolean {

        var returno = true
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()

        // The counter is stored as a string, so it is parsed back to Int and written back as a
        // string.
        val contadorString = preferences.getString("contadorPushsNovos", "0")
        val contador = Integer.parseInt(contadorString!!)

        val ultimoPushObtidoAntigo = preferences.getString(resources.getString(R.string.key_msg_gcm), "")

        // A body equal to the stored one is not counted again, so a repeated message leaves the
        // counter unchanged.
        if (ultimoPushObtidoAntigo != notification.payload.body) {

            editor.putString("contadorPushsNovos", (contador + 1).toString())
            editor.putString(resources.getString(R.string.key_msg_gcm), notification.payload.body)
            editor.putBoolean("chegouPush", true)

            editor.putBoolean(resources.getString(R.string.key_gcm_clicoubanner), false)
            editor.apply()
        }

        // Returning true tells OneSignal this service handled the notification, so while the app
        // is open no system notification is shown and the receiver of "registrationComplete" gets
        // the body instead.
        if (isOnForeground) {

            val intent = Intent("registrationComplete")
            intent.putExtra(resources.getString(R.string.key_gcm_appaberto), "S")
            intent.putExtra(resources.getString(R.string.key_msg_gcm), notification.payload.body)

            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        } else {
            returno = false
        }

        return returno
    }
}
