/*
 * Stand-in for com.onesignal.NotificationExtenderService (the OneSignal 3.x push SDK): a small
 * stand-in written for this app, not the library. See OneSignal for how a notification is handed
 * in: an Intent to the app's subclass with the String extra "body" (and "titulo"); with the
 * boolean extra "aberta" = true it is opened instead. The work runs in onStartCommand, on the
 * main thread; the service then stops itself.
 */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {

    /** Returns true when the app handled the notification itself (nothing is shown then). */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (intent.hasExtra(OneSignal.EXTRA_BODY) || intent.hasExtra(OneSignal.EXTRA_TITLE))) {
            String body = intent.getStringExtra(OneSignal.EXTRA_BODY);
            String title = intent.getStringExtra(OneSignal.EXTRA_TITLE);
            if (intent.getBooleanExtra(OneSignal.EXTRA_OPENED, false)) {
                OneSignal.forgetNotification(this, intent.getIntExtra(OneSignal.EXTRA_NOTIFICATION_ID, 0));
                OneSignal.abrirNotificacao(this, body, title);
            } else {
                OSNotificationPayload payload = new OSNotificationPayload(body, title);
                // Called on the main thread here; the SDK calls it on a background thread.
                if (!onNotificationProcessing(new OSNotificationReceivedResult(payload))) {
                    OneSignal.showNotification(this, getClass(), payload);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
