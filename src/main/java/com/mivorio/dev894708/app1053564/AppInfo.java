package com.mivorio.dev894708.app1053564;

import android.content.Context;

/**
 * The app's name, as the manifest gives it.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's name.
     */
    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
