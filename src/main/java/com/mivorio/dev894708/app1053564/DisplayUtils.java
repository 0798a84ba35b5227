/*
 * Converts dp to whole pixels by the display density, rounded: 10 dp at density 1.5 gives 15.
 */
package com.mivorio.dev894708.app1053564;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
