/*
 * Interstitial helper that does nothing: it is unsupported, never loaded or able to show, not
 * preloadable, has default priority and an empty reset, and it keeps the inherited getName.
 */
package com.ralrotra.gendaphool.fauz;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
	@Override
	protected final boolean isLoaded(Activity activity) {
		return false;
	}

	@Override
	protected final boolean isSupported() {
		return false;
	}

	@Override
	protected final boolean canShowAd(Activity activity) {
		return false;
	}

	@Override
	protected final int getPriority() {
		return HelperPriority.DEFAULT;
	}

	@Override
	protected final boolean isPreloadable() {
		return false;
	}

	@Override
	protected final void reset() {
	}
}
