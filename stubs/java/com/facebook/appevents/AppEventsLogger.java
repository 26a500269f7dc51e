/*
 * Stand-in for com.facebook.appevents.AppEventsLogger (the Facebook SDK's app events): a small
 * stand-in written for this app, not the library. Nothing is logged or sent.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /**
     * Empty here; the SDK logs an app activation event.
     */
    public static void activateApp(Application application) {
    }
}
