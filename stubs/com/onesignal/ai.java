// Stand-in for the push-notification SDK, whose server can't be had here: it only keeps the
// handler and the settings the app gives it. Only the members NotificationHelper calls.
package com.onesignal;

import android.content.Context;

public final class ai {

    /** Called when the user opens a notification. */
    public interface i {
        void a(ab result);
    }

    /** How a notification that arrives while the app is in focus is shown. */
    public enum k {
        a, b, c
    }

    /** The settings the app starts the SDK with. */
    public static final class a {
        public final Context context;
        /** The opened-notification handler. */
        public i b;
        public k i;
        public boolean f;

        a(Context context) {
            this.context = context;
        }
    }

    /** Settings that apply before the SDK starts. */
    public static final class Settings {
        public boolean h = true;
    }

    /** The settings the SDK was started with, null before it starts. */
    public static a started;
    public static final Settings settings = new Settings();
    public static boolean subscribed = true;
    public static boolean sound = true;
    public static boolean vibrate = true;

    private ai() {
    }

    public static a b(Context context) {
        return new a(context);
    }

    public static void a(a builder) {
        started = builder;
    }

    public static Settings c() {
        return settings;
    }

    public static void c(boolean enabled) {
        subscribed = enabled;
    }

    public static void b(boolean enabled) {
        sound = enabled;
    }

    public static void a(boolean enabled) {
        vibrate = enabled;
    }
}
