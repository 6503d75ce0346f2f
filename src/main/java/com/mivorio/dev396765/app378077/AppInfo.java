package com.mivorio.dev396765.app378077;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {}

    /**
     * The token getAppName takes: the resource id of the application label, 0 if the label is
     * not a resource.
     */
    public static int getAppNameResId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /**
     * The app's display label.
     */
    public static String getAppName(Context c, int token) {
        if (token != 0) {
            return c.getString(token);
        }
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
