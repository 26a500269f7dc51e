/*
 * Stand-in for com.onesignal.OSNotificationPayload (the OneSignal 3.x push SDK): a small
 * stand-in written for this app, not the library. The notification's text.
 */
package com.onesignal;

public class OSNotificationPayload {
    public String body;
    public String title;

    OSNotificationPayload(String body, String title) {
        this.body = body;
        this.title = title;
    }
}
