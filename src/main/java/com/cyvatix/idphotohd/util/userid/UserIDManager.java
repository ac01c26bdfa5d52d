/*
 * Works out the app's user ID and keeps it in a singleton. initUserID picks an ID source once,
 * from the device ID when available and from ANDROID_ID otherwise, storing an MD5 hash in
 * mCurrentUserID. emailUserID asks the server for an ID tied to an email and hands it to
 * PYManager. The email is cached in SharedPreferences so it can be offered again later.
 */
package com.cyvatix.idphotohd.util.userid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.config.IDGetAppData;
import com.cyvatix.idphotohd.util.DMEncryptUtils;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.pymanager.PYManager;

import okhttp3.FormBody;

/*
用户id:
1.mUserIDType 1: 能取到设备 IMEI (READ_PHONE_STATE) 时，用户id 为 IMEI 的 MD5。
2.mUserIDType 0: 取不到 IMEI 时以邮箱识别用户: 邮箱向服务器换得的用户id 为临时用户id
  (mTempUserID, 本次运行 mTempUserIDFlag = 1)，之前用 ANDROID_ID 的 MD5 (取不到时为空)。
邮箱缓存在 SharedPreferences "userid" 的 "email"。
 */
public class UserIDManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile UserIDManager instance;

    /**
     * Set by initUserID: 1 when the ID is derived from the device ID, 0 when it is derived from
     * ANDROID_ID.
     */
    public int mUserIDType = 0;
    public String mCurrentUserID = "";
    public String mTempUserID = "";
    public int mTempUserIDFlag = 0;

    private UserIDManager() {
    }

    public static UserIDManager getInstance() {
        if (instance == null) {
            synchronized (UserIDManager.class) {
                if (instance == null) {
                    instance = new UserIDManager();
                }
            }
        }
        return instance;
    }

    public interface EmailUserIDInterface {
        void callback(boolean success, String userID);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public void initUserID(Context context) {
        // Stays null when the call throws, which sends the code to the ANDROID_ID branch.
        String deviceID = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs READ_PHONE_STATE; without it the SecurityException is caught below
            // rather than failing start-up.
            deviceID = manager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // An empty device ID is treated the same as none.
        if (deviceID != null && !deviceID.equals("")) {
            mUserIDType = 1;
            mCurrentUserID = DMEncryptUtils.encryptMD5ToString(deviceID);
        } else {
            mUserIDType = 0;
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no ANDROID_ID the user ID is the empty string, not a hash of it.
            mCurrentUserID = androidID == null ? "" : DMEncryptUtils.encryptMD5ToString(androidID);
        }
    }

    public String getEmailCacheInfo() {
        // Returns "" when no email has been cached yet.
        return preferences().getString("email", "");
    }

    public void setEmailInfo(String email) {
        // apply writes to disk later, but the in-memory preferences change at once, so
        // getEmailCacheInfo sees the new email straight away.
        preferences().edit().putString("email", email).apply();
    }

    // 邮箱换用户id; 成功时 PYManager 改用该id。回调在主线程
    public void emailUserID(String email, EmailUserIDInterface callback) {
        // Sends whatever PYManager's mAppID holds at call time, which may still be empty.
        FormBody body = new FormBody.Builder()
                .add("appid", PYManager.getInstance().mAppID)
                .add("email", email)
                .build();
        ReqManager.getInstance().apiPost("/emailUserID", body, IDGetAppData.class, data -> {
            // A reply counts as success only with data present, its success flag set and a
            // non-null user ID; anything else, including no reply, is failure.
            boolean success = data != null && data.success && data.data != null;
            if (success) {
                // PYManager switches to the new ID before the callback runs, so the callback
                // already sees it there.
                PYManager.getInstance().mUserID = data.data;
            }
            // On failure the callback gets null rather than a partial value.
            callback.callback(success, success ? data.data : null);
        });
    }

    private SharedPreferences preferences() {
        // Both email methods go through MyApplication.mContext, so it must be set before either is
        // called.
        return MyApplication.mContext.getSharedPreferences("userid", Context.MODE_PRIVATE);
    }
}
