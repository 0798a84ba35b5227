package com.mivorio.dev894708.app1053564;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public final class NotificationHelper {

    /**
     * Kept in a static field because SharedPreferences holds its listeners only weakly. A local
     * listener could be collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Set by init and read by the handler, so init must run before any notification is opened.
     */
    private static Context appContext;

    /**
     * Handles opened notifications: an http url is opened in the browser, an "mivorio://" url
     * is resolved to an activity of this app, otherwise the app's launch activity is started.
     */
    private static final OneSignal.NotificationOpenedHandler notificationHandler = new OneSignal.NotificationOpenedHandler() {
        @Override
        public final void notificationOpened(OSNotificationOpenResult result) {

            // If either level is null, control falls through to the default launch below.
            if (result.notification != null && result.notification.payload != null) {

                String url = result.notification.payload.launchURL;

                // An empty url is treated the same as a missing one.
                if (url != null && !url.isEmpty()) {
                    // Launch the specified url
                    if (url.startsWith("http")) {
                        // Open links with http on the browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                        return;
                    }

                    if (url.startsWith("mivorio://")) {
                        // Resolve the destination activity name from the part after the scheme
                        String destination = url.split("://")[1];
                        // If the name can't be resolved or loaded, the Throwable is swallowed and
                        // control falls through to the default launch below.
                        String activityName = resolveActivityName(appContext, destination);

                        try {
                            // Try to resolve the class and launch it
                            Class<?> destinationClass = appContext.getClassLoader().loadClass(activityName);
                            // Only Activity subclasses are started. Any other loaded class falls
                            // through.
                            if (Activity.class.isAssignableFrom(destinationClass)) {
                                Intent intent = new Intent(appContext, destinationClass);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                appContext.startActivity(intent);
                                return;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }

            // Reached whenever no url route returned. The launch activity starts unless
            // the app is in focus.
            if (result.notification == null || !result.notification.isAppInFocus) {
                // Launch the app's default activity
                Intent intent = appContext.getPackageManager()
                        .getLaunchIntentForPackage(appContext.getPackageName());

                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing is started.
                if (intent != null) {
                    // NEW_TASK is needed because appContext may not be an Activity.
                    // REORDER_TO_FRONT brings an existing instance forward.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    appContext.startActivity(intent);
                }
            }
        }
    };

    /**
     * Try to resolve an activity name from its "friendly" version.
     * @param context just a context
     * @param activityName The activity name to resolve
     * @return The "real" activity name, including package, or an empty string, if the name
     * couldn't be resolved.
     */
    static String resolveActivityName(Context context, String activityName) {

        // Entries are friendly class names matched case-insensitively. The loop bound below must
        // track this array's length.
        int[] resIds = {
            R.array.activity_000_classes
        };

        for (int i = 0; i <= 0; i++) {
            String[] classArray = context.getResources().getStringArray(resIds[i]);
            for (String className : classArray) {
                if (className.equalsIgnoreCase(activityName)) {
                    // For example, package "a.b" with entry "ui.Main" gives "a.b.ui.Main". The
                    // entry's own case is kept.
                    return context.getPackageName() + "." + className;
                }
            }
        }

        // An empty string means unresolved, and loading it fails in the handler.
        return "";
    }

    /**
     * Sets up OneSignal and applies the notification preferences
     * @param context context
     */
    public static void init(Context context) {

        // Stored for the static notification handler, which has no context of its own.
        appContext = context;

        final OneSignal.Builder builder = OneSignal.startInit(context);
        builder.setNotificationOpenedHandler(notificationHandler);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);

        // The builder is passed on only after all of its fields are set.
        builder.init();

        // Get access to the Default Shared Preferences and assign a change-listener
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Apply the current notification settings
        applyPreferences(prefs);

        // Create the listener that will get called when a preference has been changed
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any key change re-applies all three settings, not just the one that changed.
                applyPreferences(sharedPreferences);
            }
        };

        // then register the listener
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    // Apply the notification settings to OneSignal
    private static void applyPreferences(SharedPreferences prefs) {

        // Missing keys default to true, so notifications, sound and vibration stay on until the
        // user turns them off.
        boolean enabled = prefs.getBoolean("notification_enabled", true);
        boolean sound = prefs.getBoolean("notification_sound", true);
        boolean vibrate = prefs.getBoolean("notification_vibrate", true);

        OneSignal.setSubscription(enabled);
        OneSignal.enableSound(sound);
        OneSignal.enableVibrate(vibrate);
    }
}
