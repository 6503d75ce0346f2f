package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Colors for the stations' controls bar, read from the style that the theme attribute
 * R.attr.toolbar_theme names. The color getters take only the style, so the application context
 * is remembered when the style is looked up.
 */
public final class ThemeUtils {
    private static Context appContext;

    private ThemeUtils() {}

    /**
     * The resource id that attrResId holds in c's theme, 0 if the theme does not set it.
     */
    public static int resolveThemeAttr(Context c, int attrResId) {
        appContext = c.getApplicationContext();
        TypedValue value = new TypedValue();
        if (c.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The style the colors are read from: the theme resource itself.
     */
    public static int getThemeStyle(Context c, int themeResId) {
        appContext = c.getApplicationContext();
        return themeResId;
    }

    /**
     * The style's primary text color, -1 if it has none.
     */
    public static int getPrimaryColor(int themeStyle) {
        return readColor(themeStyle, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The style's secondary text color, primary if it has none.
     */
    public static int getAccentColor(int themeStyle, int primary) {
        return readColor(themeStyle, android.R.attr.textColorSecondary, primary);
    }

    private static int readColor(int themeStyle, int attr, int fallback) {
        TypedArray a = appContext.obtainStyledAttributes(themeStyle, new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /**
     * Grid columns are adjusted in landscape, where the list is wider than the base width.
     */
    public static boolean shouldAdjustColumns(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in portrait, in pixels.
     */
    public static int getBaseWidth(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
