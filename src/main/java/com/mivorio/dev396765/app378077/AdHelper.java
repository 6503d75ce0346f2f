package com.mivorio.dev396765.app378077;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: no ad SDK is part of this app, so no banner is loaded or shown and
 * the banner container stays hidden.
 */
public final class AdHelper {
    private AdHelper() {}

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen restarts. There is no ad session to restart.
     */
    public static void reset() {}
}
