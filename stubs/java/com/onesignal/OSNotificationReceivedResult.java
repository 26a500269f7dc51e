/*
 * Stand-in for com.onesignal.OSNotificationReceivedResult (the OneSignal 3.x push SDK): a small
 * stand-in written for this app, not the library. What NotificationExtenderService hands to
 * onNotificationProcessing.
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;

    OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
