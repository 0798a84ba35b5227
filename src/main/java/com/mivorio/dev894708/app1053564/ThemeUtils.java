package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style (or other resource) that a theme attribute names, or 0 when it names none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour that a theme attribute names (the default colour of a colour list), or 0.
     */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
