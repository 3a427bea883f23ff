/*
 * Interstitial helper named "appbrain" that reports itself as unsupported, never loaded, unable to
 * show an ad and not preloadable, with default priority and a reset that does nothing.
 */
package com.ralrotra.gendaphool.fauz;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	@Override
	public final String getName() {
		return "appbrain";
	}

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
