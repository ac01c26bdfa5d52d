// Stand-in for the maker's ad library's DMAdvertiseManager (com.cyvatix.dmadvertisement, not
// available): there is no ad service, so banners and full-screen ads report failureBlock on the
// main looper and an interstitial never loads.
package com.cyvatix.dmadvertisement;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class DMAdvertiseManager {
    private static final DMAdvertiseManager sInstance = new DMAdvertiseManager();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static DMAdvertiseManager sharedInstance() {
        return sInstance;
    }

    public void presentBannerAd(String key, Activity activity, ViewGroup container, ViewGroup.LayoutParams params,
                                int width, int height, int type, DMAdDefine.AdvertiseListener listener) {
        fail(key, listener);
    }

    public void presentFullScreenAD(String key, Activity activity, DMAdDefine.AdvertiseListener listener) {
        fail(key, listener);
    }

    /** Loads nothing, so the listener is never called. */
    public void loadTencentInterstitialAD(String key, Activity activity, DMAdDefine.AdvertiseLoadListener listener) {
    }

    private void fail(String key, DMAdDefine.AdvertiseListener listener) {
        mHandler.post(() -> listener.failureBlock("no ad for " + key));
    }
}
