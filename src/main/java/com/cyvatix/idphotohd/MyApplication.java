/*
 * Sets up process-wide state when the app starts: the static instance and context, OpenCV's native
 * library, a greenDAO session on "idphoto.db", and the built-in goods and clothes. initProData is
 * called separately to fix the user ID, hand it and the app ID to PYManager and start the remote
 * refreshes. initGetApp posts the app ID and version and keeps the returned integer in
 * SharedPreferences.
 */
package com.cyvatix.idphotohd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatix.idphotohd.activity.model.DaoMaster;
import com.cyvatix.idphotohd.activity.model.DaoSession;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.config.IDGetAppData;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

import org.opencv.android.OpenCVLoader;

import okhttp3.FormBody;

public class MyApplication extends Application {

    public static Context mContext;

    // 远程config地址
    public static String mConfigUrl = "http://api.example/idphoto/id_config.json";

    private static MyApplication instance;
    private DaoSession mDaoSession;

    public interface MyApplicationInitProInterface {
        void callBack();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so getInstance and mContext are non-null for code
        // that runs afterwards.
        instance = this;
        mContext = this;

        // OpenCV 的 native 库，PreviewActivity 的 Mat 需要
        OpenCVLoader.initDebug();

        // One writable session for the app's lifetime, handed out through getDaoSession.
        mDaoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "idphoto.db").getWritableDb()).newSession();

        // 内置商品与衣服
        ProjectManager.getInstance().loadLocalGoods(this);
        ClothesManager.getInstance().loadLocalData(this);
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    // 用户id、PYManager 的 appID 与 userID，然后刷新商品、远程config 与远程衣服
    public void initProData(MyApplicationInitProInterface callback) {
        UserIDManager userIDManager = UserIDManager.getInstance();
        // initUserID runs first because the flag and the IDs read on the next lines come from it.
        userIDManager.initUserID(this);

        PYManager pyManager = PYManager.getInstance();
        pyManager.mAppID = IDConfig.getInstance().mConfigData.appID;
        // A flag of 1 means a temporary ID has been stored (SaveActivity sets it after binding an
        // email), and that ID then takes precedence over the current one.
        pyManager.mUserID = userIDManager.mTempUserIDFlag == 1 ? userIDManager.mTempUserID : userIDManager.mCurrentUserID;

        ProjectManager.getInstance().loadRemoteData();
        IDConfig.getInstance().loadRemoteConfig(mConfigUrl);
        ClothesManager.getInstance().loadRemoteData(this);

        // The callback is invoked on the calling thread once the calls above have returned.
        if (callback != null) {
            callback.callBack();
        }
    }

    // 向服务器取保存方式，存入 SharedPreferences "getApp"
    public void initGetApp() {
        FormBody body = new FormBody.Builder()
                .add("appid", IDConfig.getInstance().mConfigData.appID)
                .add("version", DTUtils.getAppVersionName())
                .build();
        ReqManager.getInstance().apiPost("/getApp", body, IDGetAppData.class, data -> {
            if (data != null && data.success && data.data != null) {
                try {
                    // data.data must be an integer string; anything else is logged and the stored
                    // value stays as it was.
                    int getApp = Integer.parseInt(data.data);
                    SharedPreferences preferences = getSharedPreferences("getApp", MODE_PRIVATE);
                    preferences.edit().putInt("getApp", getApp).apply();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
