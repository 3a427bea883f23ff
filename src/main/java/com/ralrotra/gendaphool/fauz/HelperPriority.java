package com.ralrotra.gendaphool.fauz;

/**
 * Priorities that interstitial helpers report; a higher one is preferred.
 */
final class HelperPriority {
    /**
     * Reported by a helper that claims no preference over the others.
     */
    static final int DEFAULT = 0;

    private HelperPriority() {
    }
}
