package com.ralrotra.gendaphool.fauz;

import android.app.Activity;

/**
 * An interstitial-ad helper: AdHelper registers it under getName() and asks its checks before an
 * interstitial may show.
 */
public abstract class InterstitialHelperBase {

    /**
     * Helpers need distinct simple class names, as this name is the registration key.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    protected abstract boolean isLoaded(Activity activity);

    protected abstract boolean isSupported();

    protected abstract boolean canShowAd(Activity activity);

    /**
     * Compared with the HelperPriority values; the higher is preferred.
     */
    protected abstract int getPriority();

    protected abstract boolean isPreloadable();

    /** Drops whatever interstitial the helper holds. */
    protected abstract void reset();
}
