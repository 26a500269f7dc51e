/*
 * Stand-in for com.onesignal.OneSignal (the OneSignal 3.x push SDK): a small stand-in written
 * for this app, not the library. No network, no FCM/GCM, no subscription.
 *
 * How a notification comes in and is opened (tests do the same):
 *  - Arrival: start the app's NotificationExtenderService subclass (declared in the manifest)
 *    with an Intent carrying the String extra "body" and, optionally, "titulo":
 *      Intent(context, NotificationExtenderOneSignal::class.java).putExtra("body", "Texto")
 *    (context.startService(intent), or in Robolectric
 *    Robolectric.buildService(NotificationExtenderOneSignal::class.java, intent).create().startCommand(0, 1)).
 *    Its onStartCommand builds an OSNotificationReceivedResult (payload.body, payload.title) and
 *    calls onNotificationProcessing on the service, on the calling (main) thread. When that
 *    returns false the stand-in posts a system notification (NotificationManager, channel
 *    "onesignal_stand_in"; none while the app is in focus with OSInFocusDisplayOption.None);
 *    tapping it starts the same service with the boolean extra "aberta" = true.
 *  - Opening: OneSignal.abrirNotificacao(context, body, titulo), or the service Intent above with
 *    "aberta" = true, builds an OSNotificationOpenResult (notification.payload.body/title,
 *    notification.isAppInFocus) and calls the handler given to setNotificationOpenedHandler, on
 *    the calling thread. Nothing happens before init() or without a handler.
 *  - "In focus" means an activity of the app is resumed (counted with activity lifecycle
 *    callbacks registered by init()).
 *  - idsAvailable answers a moment later on the main thread with the fixed user id
 *    "onesignal-stand-in-user" and a null push token (no push registration).
 *  - clearOneSignalNotifications() removes the notifications the stand-in posted.
 */
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class OneSignal {

    public enum OSInFocusDisplayOption { Notification, InAppAlert, None }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    static final String EXTRA_BODY = "body";
    static final String EXTRA_TITLE = "titulo";
    static final String EXTRA_OPENED = "aberta";
    static final String EXTRA_NOTIFICATION_ID = "onesignal_notification_id";
    private static final String USER_ID = "onesignal-stand-in-user";
    private static final String CHANNEL = "onesignal_stand_in";

    private static Context appContext;
    private static NotificationOpenedHandler openedHandler;
    private static OSInFocusDisplayOption inFocusDisplay = OSInFocusDisplayOption.Notification;
    private static boolean lifecycleRegistered;
    private static int resumedActivities;
    private static int nextNotificationId = 1;
    private static final List<Integer> shownIds = new ArrayList<>();

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        /**
         * Notification by default here; the SDK's default is InAppAlert.
         */
        private OSInFocusDisplayOption display = OSInFocusDisplayOption.Notification;
        private NotificationOpenedHandler handler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            display = option;
            return this;
        }

        /** Kept for the call; the stand-in has no subscription to drop. */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            inFocusDisplay = display;
            openedHandler = handler;
            if (!lifecycleRegistered && appContext instanceof Application) {
                lifecycleRegistered = true;
                ((Application) appContext).registerActivityLifecycleCallbacks(new FocusCounter());
            }
        }
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        if (handler == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(USER_ID, null);
            }
        });
    }

    public static void clearOneSignalNotifications() {
        if (appContext == null) return;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (Integer id : shownIds) manager.cancel(id);
        }
        shownIds.clear();
    }

    /** Test entry and the tap on a posted notification: hands an opened notification to the app. */
    public static void abrirNotificacao(Context context, String body, String titulo) {
        if (openedHandler == null) return;
        OSNotification notification = new OSNotification(new OSNotificationPayload(body, titulo), isAppInFocus());
        openedHandler.notificationOpened(new OSNotificationOpenResult(notification));
    }

    static boolean isAppInFocus() {
        return resumedActivities > 0;
    }

    /** What the SDK does when the app's extender did not handle the notification. */
    static void showNotification(Context context, Class<?> serviceClass, OSNotificationPayload payload) {
        // InAppAlert posts a system notification here, as Notification does; the SDK shows an
        // in-app alert dialog while the app is in focus.
        if (isAppInFocus() && inFocusDisplay == OSInFocusDisplayOption.None) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        int id = nextNotificationId++;
        Intent tap = new Intent(context, serviceClass)
                .putExtra(EXTRA_BODY, payload.body)
                .putExtra(EXTRA_TITLE, payload.title)
                .putExtra(EXTRA_OPENED, true)
                .putExtra(EXTRA_NOTIFICATION_ID, id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getService(context, id, tap, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notificações", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        CharSequence title = payload.title != null ? payload.title : context.getApplicationInfo().loadLabel(context.getPackageManager());
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(payload.body)
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
        shownIds.add(id);
    }

    static void forgetNotification(Context context, int id) {
        if (id <= 0) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(id);
        shownIds.remove(Integer.valueOf(id));
    }

    private static final class FocusCounter implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
        @Override public void onActivityPaused(Activity activity) { resumedActivities = Math.max(0, resumedActivities - 1); }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
