// Stand-in for the push-notification SDK: the result of opening a notification, with only the
// fields NotificationHelper reads.
package com.onesignal;

public final class OSNotificationOpenResult {
    public OSNotification notification;
}
