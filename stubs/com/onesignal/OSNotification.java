// Stand-in for the push-notification SDK: an opened notification, with only the fields
// NotificationHelper reads.
package com.onesignal;

public final class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
