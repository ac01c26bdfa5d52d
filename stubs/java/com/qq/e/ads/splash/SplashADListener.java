// Stand-in for the GDT ad SDK's SplashADListener (com.qq.e, Tencent's ad service, not available):
// the splash ad callbacks LaunchActivity implements.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError adError);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();

    void onADLoaded(long expireTimestamp);
}
