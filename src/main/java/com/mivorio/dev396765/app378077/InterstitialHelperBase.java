package com.mivorio.dev396765.app378077;

import android.app.Activity;

/**
 * Stand-in for an ad service's interstitial helper: no ad SDK is part of this app. The only
 * implementation, StubInterstitialHelper, loads and shows nothing.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isInterstitialReady();

    protected abstract int getAdFrequency();

    protected abstract boolean canShowInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void loadInterstitial();

    protected abstract boolean isLoaded();
}
