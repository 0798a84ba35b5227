// Stand-in for the push-notification SDK: the result of opening a notification, with only the
// fields NotificationHelper reads.
package com.onesignal;

public final class ab {

    public static final class Notification {
        /** True when the app was in focus. */
        public boolean a;
        public Payload d;
    }

    public static final class Payload {
        /** The launch url. */
        public String k;
    }

    public Notification a;
}
