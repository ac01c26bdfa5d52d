/*
 * Sends the app's HTTP form posts and returns the parsed results by callback. post runs the OkHttp
 * call and the Gson parsing on OkHttp's thread, and apiPost adds the app host and moves the result
 * to the main thread. faceRequest, lastAddress, editAddress and idUploadSign each build a request
 * and hand the caller's listener a success flag. One OkHttpClient and one main-thread Handler
 * serve every request.
 */
package com.cyvatix.idphotohd.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.cyvatix.idphotohd.activity.model.FaceData;
import com.cyvatix.idphotohd.activity.model.IDUploadSignData;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.config.IDConfigData;
import com.cyvatix.pymanager.PYAddressModel;
import com.cyvatix.pymanager.PYManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*
1.app 自己的接口 (mApiHost 下: /getApp 保存方式, /emailUserID 邮箱用户id, /uploadSign 上传签名)，
  应答为 {"success":true,"data":"..."}。
2.抠图请求 (config 的 idFaceUrl，密钥取自 idFaceArr)，地址接口走 PYManager。
所有回调都在主线程。
 */
public class ReqManager {

    // app 接口地址
    public static String mApiHost = "http://api.example/idphoto";

    private static volatile ReqManager instance;

    /**
     * One client for all requests, so connections and threads are pooled.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Posts listener calls onto the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ReqManager() {
    }

    public static ReqManager getInstance() {
        // The same double-checked locking as ImageManager: volatile plus a second check inside the
        // lock gives exactly one instance.
        if (instance == null) {
            synchronized (ReqManager.class) {
                if (instance == null) {
                    instance = new ReqManager();
                }
            }
        }
        return instance;
    }

    public interface ApiCallbackListener<T> {
        void callback(T data);
    }

    public interface FaceRequestCallbackListener {
        void callback(boolean success, FaceData faceData);
    }

    public interface LastAddressCallbackListener {
        void callback(boolean success, PYAddressModel model);
    }

    public interface EditAddressCallbackListener {
        void callback(boolean success);
    }

    public interface UploadSignCallbackListener {
        void callback(boolean success, IDUploadSignData model);
    }

    public String imgHost() {
        return IDConfig.getInstance().mConfigData.imgHost;
    }

    // 抠图: 照片以 JPEG 的 Base64 (image_base64) 连同一对密钥发出，应答的 mask 与人像在后台线程解成位图
    public void faceRequest(Bitmap bitmap, FaceRequestCallbackListener listener) {
        IDConfigData config = IDConfig.getInstance().mConfigData;
        // One key pair is picked at random for each request; each entry holds the key at index 0
        // and the secret at index 1. An empty idFaceArr makes nextInt throw
        // IllegalArgumentException.
        ArrayList<String> keyPair = config.idFaceArr.get(new Random().nextInt(config.idFaceArr.size()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, then Base64 without line breaks for the form field.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        FormBody body = new FormBody.Builder()
                .add("api_key", keyPair.get(0))
                .add("api_secret", keyPair.get(1))
                .add("image_base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                .build();
        // This callback runs on OkHttp's thread, so the two bitmap decodes happen off the main
        // thread.
        post(config.idFaceUrl, body, FaceData.class, data -> {
            if (data != null && data.result != null && data.bodyImage != null) {
                data.bitmapResultImage();
                data.bitmapBodyImage();
            }
            // Success needs a parsed reply whose result decoded to a bitmap; otherwise the
            // listener gets null data.
            boolean success = data != null && data.bitmapResult != null;
            mHandler.post(() -> listener.callback(success, success ? data : null));
        });
    }

    // 最近保存的地址 (地址列表的第一条)
    public void lastAddress(LastAddressCallbackListener listener) {
        PYManager.getInstance().pyAddressList((success, data) -> {
            // Success needs a non-empty list; only its first entry is handed over.
            boolean has = success && data != null && data.size() > 0;
            mHandler.post(() -> listener.callback(has, has ? data.get(0) : null));
        });
    }

    // 省市区以 "," 连接后发出; addressID 为 "0" 时新建
    public void editAddress(String addressID, String userName, String province, String city, String district, String address, String phone, EditAddressCallbackListener listener) {
        // The newAddressID from PYManager is dropped, so callers learn only whether the call
        // succeeded.
        PYManager.getInstance().pyEditAddress(addressID, userName, province + "," + city + "," + district, address, phone, "", (success, newAddressID) ->
                mHandler.post(() -> listener.callback(success)));
    }

    public void idUploadSign(String imagePath, UploadSignCallbackListener listener) {
        // appid and uid are PYManager's current values at the time of the call.
        FormBody body = new FormBody.Builder()
                .add("appid", PYManager.getInstance().mAppID)
                .add("uid", PYManager.getInstance().mUserID)
                .add("path", imagePath)
                .build();
        // Success needs a parsed reply with success true and data set; the parsed object is passed
        // even on failure, and it is null when the request or the parse failed.
        apiPost("/uploadSign", body, IDUploadSignData.class, data ->
                listener.callback(data != null && data.success && data.data != null, data));
    }

    // app 接口: 解析后的应答 (失败为 null) 在主线程交给 listener
    public <T> void apiPost(String name, FormBody body, Class<T> type, ApiCallbackListener<T> listener) {
        // Only the hop to the main thread is added here; post does the rest of the work.
        post(mApiHost + name, body, type, data -> mHandler.post(() -> listener.callback(data)));
    }

    // 应答在请求线程交给 listener; 网络失败、非 2xx 或无法解析时为 null
    private <T> void post(String url, FormBody body, Class<T> type, ApiCallbackListener<T> listener) {
        // A form-encoded POST; enqueue runs it on OkHttp's own thread.
        Request request = new Request.Builder().url(url).post(body).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures reach the listener as null, not as an exception.
                listener.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T data = null;
                // try-with-resources closes the response, freeing the connection, on every path.
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        // body().string() reads the whole body and Gson maps it onto type; a read
                        // or JSON error is caught below and leaves data null.
                        data = new Gson().fromJson(r.body().string(), type);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called exactly once per response, after the body is closed.
                listener.callback(data);
            }
        });
    }
}
