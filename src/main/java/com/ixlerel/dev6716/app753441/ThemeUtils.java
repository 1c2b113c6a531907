/*
 * Each lookup resolves one attribute against the context's current theme through
 * obtainStyledAttributes and recycles the typed array straight away, since the array must be
 * returned after use. Colour lookups fall back to a default when the theme lacks the attribute: 0
 * for getThemeColor, the fixed ARGB value 0xdfffffff for the toolbar text colour, and the caller's
 * value for the accent. resolveTheme wraps a context so that these lookups see another theme's
 * values.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours and styles of the app's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style that a theme attribute names, or 0. */
    static int getToolbarTheme(Context context, int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // Gives 0 when the attribute is unset or is not a resource reference.
        final int style = values.getResourceId(0, 0);
        values.recycle();
        return style;
    }

    static Context resolveTheme(Context context, int themeRes) {
        // Lookups through the returned wrapper see themeRes laid over the context's own theme,
        // e.g. a style id from getToolbarTheme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the toolbar's theme. */
    static int getToolbarColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The secondary text colour of the toolbar's theme. */
    static int getAccentColor(Context context, int defaultColor) {
        return getThemeColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    static int getThemeColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        final int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
