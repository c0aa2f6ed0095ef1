package com.velterex.songspop;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True for large and extra-large screens.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
