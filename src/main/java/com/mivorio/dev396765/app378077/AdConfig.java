package com.mivorio.dev396765.app378077;

/**
 * Part of the stand-in for an ad service (see AdHelper): how often an interstitial may be shown.
 */
public final class AdConfig {
    public static final int FREQUENCY = 0;

    private AdConfig() {}
}
