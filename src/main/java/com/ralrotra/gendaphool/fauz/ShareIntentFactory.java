package com.ralrotra.gendaphool.fauz;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent of the share item, which tells of the app by its name.
 */
final class ShareIntentFactory {

    private ShareIntentFactory() {
    }

    static Intent createShareIntent(Activity activity) {
        final String appName = activity.getString(R.string.app_name);
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName)
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, appName));
    }
}
