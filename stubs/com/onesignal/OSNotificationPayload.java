// Stand-in for the push-notification SDK: a notification's content, with only the field
// NotificationHelper reads.
package com.onesignal;

public final class OSNotificationPayload {
    public String launchURL;
}
