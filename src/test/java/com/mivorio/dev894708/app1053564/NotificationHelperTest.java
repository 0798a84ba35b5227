/*
 * Checks what the app does when a push notification is opened and when its notification settings
 * change. open builds an open result carrying a launch URL and the in-focus flag, passes it to the
 * handler the app gave the push SDK at start, and returns the activity that handler started, or
 * null if none. The settings test writes the preferences and expects the SDK's flags to have
 * changed right after the commit.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a notification through the handler the app gave the push SDK when it started. */
    private Intent open(String url, boolean inFocus) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.isAppInFocus = inFocus;
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.launchURL = url;
        OneSignal.started.notificationOpenedHandler.notificationOpened(result);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void httpUrlOpensInTheBrowser() {
        Intent intent = open("https://example.org/news", true);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());
        // The browser is started with a new task flag, since the handler starts it from outside an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mivorioUrlOpensTheNamedScreen() {
        Intent intent = open("mivorio://activity000", true);
        // The host of a mivorio URL names the screen to open.
        assertEquals(Activity000.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void otherwiseTheLaunchActivityStartsUnlessTheAppIsInFocus() {
        // A mivorio URL naming no screen falls back to the launch screen when the app is not in
        // focus.
        assertEquals(Activity000.class.getName(), open("mivorio://nowhere", false).getComponent().getClassName());
        // With no URL and the app in focus nothing is started.
        assertNull(open(null, true));

        // A result with no notification at all also starts the launch screen.
        OneSignal.started.notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult());
        assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedSettingsReachThePushService() {
        // commit writes at once, so the checks that follow see the change already passed to the
        // push service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notification_enabled", false).putBoolean("notification_vibrate", false).commit();
        assertFalse(OneSignal.subscribed);
        // Sound was not written, so it keeps true while subscription and vibration follow the
        // false values.
        assertTrue(OneSignal.sound);
        assertFalse(OneSignal.vibrate);
    }
}
