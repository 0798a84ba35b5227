// Stand-in for the ad service, which can't be had here: it shows no ad and lets the screens'
// calls run.
package com.mivorio.dev894708.app1053564;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into the layout: leaves it empty.
     */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /**
     * Would load fresh ads: does nothing.
     */
    static void refresh() {
    }
}
