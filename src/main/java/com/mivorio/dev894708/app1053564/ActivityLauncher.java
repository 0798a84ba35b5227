package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.Intent;

/**
 * A Runnable implementation that will launch an activity using the specified {@link Context}
 * and {@link Intent}.
 */
public final class ActivityLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public ActivityLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Runs on whichever thread executes this Runnable, using the context and intent exactly as
        // given.
        context.startActivity(intent);
    }
}
