// Stand-in for the GDT ad SDK's SplashAD (com.qq.e, Tencent's ad service, not available): there is
// no ad service, so a fetch reports onNoAD on the main looper and shows nothing.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public class SplashAD {
    private final SplashADListener mListener;

    /**
     * The activity, posID and fetchDelay are ignored here, whereas the GDT SDK fetches the ad for
     * slot posID and waits at most fetchDelay for it.
     */
    public SplashAD(Activity activity, String posID, SplashADListener listener, int fetchDelay) {
        mListener = listener;
    }

    public void fetchFullScreenAndShowIn(ViewGroup container) {
        new Handler(Looper.getMainLooper()).post(() -> mListener.onNoAD(new AdError(5004, "no ad")));
    }

    /** Extra details of the shown ad; none, since no ad is shown. */
    public Map<String, Object> getExt() {
        return null;
    }
}
