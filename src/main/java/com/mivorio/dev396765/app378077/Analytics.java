package com.mivorio.dev396765.app378077;

import android.util.Log;

/**
 * Stand-in for an analytics service: no analytics SDK is part of this app, so events are only
 * written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {}

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
