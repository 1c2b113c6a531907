/*
 * Always gives index 0 and the app_name string; neither method reads the context's theme, and
 * getName ignores its index.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;

/**
 * The names that the app goes by. It has one, whatever its theme.
 */
final class ThemeNames {

    private ThemeNames() {
    }

    static int getIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
