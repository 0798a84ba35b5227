package com.mivorio.dev894708.app1053564;

import android.app.Application;

/**
 * The app's process: sets up push-notification routing once, when the app starts.
 */
public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.init(this);
    }
}
