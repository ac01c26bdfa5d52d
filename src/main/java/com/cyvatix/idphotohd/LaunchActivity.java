/*
 * Splash screen that requests a full-screen ad into splash_container, then opens MainActivity and
 * finishes. Three paths can trigger the jump: the ad being dismissed, an ad failure after a
 * minimum wait, or a main-thread polling message that gives up when no ad has appeared. Each path
 * sets mCanJump and calls next(), and mNextFlag makes sure MainActivity starts only once.
 */
package com.cyvatix.idphotohd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class LaunchActivity extends BaseActivity implements SplashADListener {
    private static final String TAG = "LaunchActivity";
    private static final String mPosID = "YOUR_SPLASH_POS_ID";

    private SplashAD mSplashAD;
    private ViewGroup mContainer;
    private boolean mCanJump = false;
    private boolean mADPresent = false;
    private boolean mNextFlag = false;
    /**
     * Minimum time in milliseconds the splash stays up when no ad is shown, counted from
     * mFetchSplashADTime.
     */
    private int mMinSplashTimeWhenNoAD = 2000;
    private long mFetchSplashADTime = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAY:
                    mCanJump = true;
                    next();
                    break;
                // Polling continues only while no ad is present; once onADPresent fires, the
                // message is not re-sent and the jump waits for onADDismissed. Example: fetch at 0
                // ms, first check at 1000, then 1500 and 2000, and at about 2500 more than 2000 ms
                // have passed, so the activity moves on.
                case MSG_REQUEST: {
                    if (!mADPresent) {
                        if (System.currentTimeMillis() - mFetchSplashADTime > mMinSplashTimeWhenNoAD
                                && !mCanJump) {
                            mCanJump = true;
                            next();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_REQUEST, 500);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        mContainer = this.findViewById(R.id.splash_container);
        mFetchSplashADTime = System.currentTimeMillis();
        fetchSplashAD(this, mContainer, mPosID, this, 0);
        mHandler.sendEmptyMessageDelayed(MSG_REQUEST, 1000);

    }

    private void fetchSplashAD(Activity activity, ViewGroup container, String posID, SplashADListener adListener,
                               int timeout) {
        mSplashAD = new SplashAD(activity, posID, adListener, timeout);
        mSplashAD.fetchFullScreenAndShowIn(container);
    }

    private void next() {
        if (mCanJump && !mNextFlag) {
            mNextFlag = true;
            // Clears any pending MSG_REQUEST or MSG_DELAY so none fire after this activity is
            // finished.
            mHandler.removeCallbacksAndMessages(null);
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes BACK and HOME here, so the splash cannot be left through the
        // default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static final int MSG_DELAY = 0x100;
    private static final int MSG_REQUEST = 0x200;

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i(TAG, "SplashADTick " + millisUntilFinished + "ms");
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "SplashADExposure");
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.i(TAG, "SplashADLoaded");
    }

    @Override
    public void onADDismissed() {
        Log.i(TAG, "SplashADDismissed");
        mCanJump = true;
        next();
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i(
                TAG,
                String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", adError.getErrorCode(),
                        adError.getErrorMsg())
        );
        // The wait tops up to the minimum: an error after 600 ms schedules MSG_DELAY in 1400 ms,
        // and one after 2500 ms schedules it at once.
        long alreadyDelayMillis = System.currentTimeMillis() - mFetchSplashADTime;
        long shouldDelayMillis = alreadyDelayMillis > mMinSplashTimeWhenNoAD ? 0 : mMinSplashTimeWhenNoAD
                - alreadyDelayMillis;
        mHandler.sendEmptyMessageDelayed(MSG_DELAY, shouldDelayMillis);
    }

    @Override
    public void onADPresent() {
        Log.i(TAG, "SplashADPresent");
        mADPresent = true;
    }

    @Override
    public void onADClicked() {
        // getExt may return null, in which case an empty click URL is logged.
        Log.i(TAG, "SplashADClicked clickUrl: " + (mSplashAD.getExt() != null ? mSplashAD.getExt().get("clickUrl") : ""));
    }
}
