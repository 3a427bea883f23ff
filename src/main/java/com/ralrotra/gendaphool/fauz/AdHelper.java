package com.ralrotra.gendaphool.fauz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an ad network, which the app does not have: a content ad leaves its layout empty,
 * and interstitials go only through the registered helpers, none of which can show one.
 */
final class AdHelper {

    /**
     * Registration order is kept, so onActivityCreated visits helpers in the order they were
     * registered. A second helper with the same name replaces the first.
     */
    private static final Map<String, InterstitialHelperBase> interstitialHelpers =
            new LinkedHashMap<String, InterstitialHelperBase>();

    static {
        register(new AppBrainInterstitialHelper());
        register(new NoOpInterstitialHelper());
    }

    private AdHelper() {
    }

    /**
     * The key is the helper's getName(), so names must differ for both helpers to stay registered.
     */
    static void register(InterstitialHelperBase helper) {
        interstitialHelpers.put(helper.getName(), helper);
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // No network fills the layout, so it takes no room on the screen.
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Called as each screen is created: a helper may keep an interstitial for a later screen only
     * while its network is supported and it preloads; every other helper is reset.
     */
    static void onActivityCreated() {
        // Only a helper that is both supported and preloadable keeps its state across screens.
        for (InterstitialHelperBase helper : interstitialHelpers.values()) {
            if (!(helper.isSupported() && helper.isPreloadable())) {
                helper.reset();
            }
        }
    }
}
