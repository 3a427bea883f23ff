package com.ralrotra.gendaphool.fauz;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layouts that adapt their column count to large screens.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants grow from small to xlarge, so xlarge counts as large too.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The content is laid out for the screen's narrow side, so turning a tablet to landscape
     * leaves room for more columns of the same width.
     */
    static int getContentWidth(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        // In pixels: a smallest width of 600 dp at density 2.0 gives 1200.
        return Math.round(context.getResources().getConfiguration().smallestScreenWidthDp * density);
    }
}
