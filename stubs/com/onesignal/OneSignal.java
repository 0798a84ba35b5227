// Stand-in for the OneSignal push-notification SDK (com.onesignal:OneSignal), whose server can't be
// had here and whose Google services dependencies aren't served: it only keeps the handler and the
// settings the app gives it. Only the members NotificationHelper calls, under the SDK's names.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

    /** Called when the user opens a notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** How a notification that arrives while the app is in focus is shown. */
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    /** The settings the app starts the SDK with. */
    public static final class Builder {
        public final Context context;
        public NotificationOpenedHandler notificationOpenedHandler;
        public OSInFocusDisplayOption displayOption;
        public boolean unsubscribeWhenNotificationsAreDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenNotificationsAreDisabled = unsubscribe;
            return this;
        }

        public void init() {
            started = this;
        }
    }

    /** The settings the SDK was started with, null before it starts. */
    public static Builder started;
    public static boolean subscribed = true;
    public static boolean sound = true;
    public static boolean vibrate = true;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void setSubscription(boolean enabled) {
        subscribed = enabled;
    }

    public static void enableSound(boolean enabled) {
        sound = enabled;
    }

    public static void enableVibrate(boolean enabled) {
        vibrate = enabled;
    }
}
