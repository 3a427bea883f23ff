package com.ralrotra.gendaphool.fauz;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options-menu items that every screen shares; a screen's own items are left to it.
 */
final class MenuActionHandler {

    private MenuActionHandler() {
    }

    /**
     * Returns true only for the home item, and the screen is finished then.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Each screen is opened from the one below it, so going home is going back to it.
            activity.finish();
            return true;
        }
        // False lets the screen handle the item itself or pass it on to the platform.
        return false;
    }
}
