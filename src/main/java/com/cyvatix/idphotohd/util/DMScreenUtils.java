/*
 * Reads the display size and size class from Resources.getSystem(), so the results describe the
 * whole display rather than any app's own resources.
 */
package com.cyvatix.idphotohd.util;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen facts from the system resources.
 */
public class DMScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** A large or larger screen counts as a tablet. */
    public static boolean isTablet() {
        // The mask keeps only the size bits of screenLayout; large and xlarge pass, while small,
        // normal and undefined fail.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
