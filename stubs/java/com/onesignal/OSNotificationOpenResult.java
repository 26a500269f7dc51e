/*
 * Stand-in for com.onesignal.OSNotificationOpenResult (the OneSignal 3.x push SDK): a small
 * stand-in written for this app, not the library. What the opened-notification handler gets.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
