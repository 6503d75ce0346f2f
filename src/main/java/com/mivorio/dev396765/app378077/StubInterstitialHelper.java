/*
 * Interstitial helper with no ads: the readiness, loaded and show checks all return false and
 * loading does nothing. Only the frequency is taken from AdConfig.
 */
package com.mivorio.dev396765.app378077;

import android.app.Activity;

final public class StubInterstitialHelper extends InterstitialHelperBase {
	@Override
	protected boolean isInterstitialReady() {
		return false;
	}

	@Override
	protected int getAdFrequency() {
		return AdConfig.FREQUENCY;
	}

	@Override
	protected boolean canShowInterstitial(Activity activity) {
		return false;
	}

	@Override
	protected boolean showInterstitial(Activity activity) {
		return false;
	}

	@Override
	protected void loadInterstitial() {}

	@Override
	protected boolean isLoaded() {
		return false;
	}
}
