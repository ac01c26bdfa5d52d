/*
 * Lets layouts use pt as a width-relative unit by rewriting xdpi, and converts pt and dp values to
 * pixels.
 */
package com.cyvatix.idphotohd.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.cyvatix.idphotohd.MyApplication;

/**
 * Screen adaptation through the "pt" unit: after adaptWidth(resources, designWidth), designWidth
 * pt span the screen's width (1 pt = widthPixels / designWidth px).
 */
public class DMAdaptScreenUtils {

    public static Resources adaptWidth(Resources resources, int designWidth) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A pt is xdpi / 72 px.
        float xdpi = metrics.widthPixels * 72f / designWidth;
        metrics.xdpi = xdpi;
        // The application's metrics get the same value because pt2Px reads them, not the resources
        // passed in.
        MyApplication.mContext.getResources().getDisplayMetrics().xdpi = xdpi;
        return resources;
    }

    public static int pt2Px(float ptValue) {
        DisplayMetrics metrics = MyApplication.mContext.getResources().getDisplayMetrics();
        // Adding 0.5 rounds to the nearest pixel for positive input: 10 pt at xdpi 207.36 is 28.8
        // px, giving 29.
        return (int) (ptValue * metrics.xdpi / 72f + 0.5f);
    }

    public static int dp2px(float dpValue) {
        // Uses the system density rather than xdpi, so the result does not depend on adaptWidth.
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
