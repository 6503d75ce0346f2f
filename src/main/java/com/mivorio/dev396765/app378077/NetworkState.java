package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network connection. The predicates take no Context, so the
 * application context is captured once by init (MivorioActivity.onCreate).
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {}

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Connected through Wi-Fi.
     */
    public static boolean isWifi() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Background downloads may run now: connected, and not over a metered network.
     */
    public static boolean isDownloadAllowed() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }
}
