package com.mivorio.dev894708.app1053564;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    /**
     * A public no-argument constructor lets the system instantiate the receiver.
     */
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
