/*
 * Stand-in for com.onesignal.OSNotification (the OneSignal 3.x push SDK): a small stand-in
 * written for this app, not the library.
 */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
    /** An activity of the app was resumed when the notification was opened. */
    public boolean isAppInFocus;

    OSNotification(OSNotificationPayload payload, boolean isAppInFocus) {
        this.payload = payload;
        this.isAppInFocus = isAppInFocus;
    }
}
