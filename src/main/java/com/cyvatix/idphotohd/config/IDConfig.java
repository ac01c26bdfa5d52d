/*
 * Keeps the app's settings in one shared IDConfigData. They come from a JSON cache file in the
 * app's external files directory or, failing that, from the id_config.json asset bundled with the
 * app. The constructor loads them at once, so mConfigData is set before getInstance first returns.
 * loadRemoteConfig fetches a fresh copy over HTTP into the cache file and then reloads on the main
 * thread, whether or not the fetch worked. The cache is used only when it parses and isValidConfig
 * finds every field present; otherwise the bundled asset is loaded.
 */
package com.cyvatix.idphotohd.config;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.cyvatix.idphotohd.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/*
1.该类维护下载到本地缓存的远程config文件，同时维护app内置的一份config.
2.本地缓存文件存在且有效时使用缓存文件，否则使用内置文件
 */
public class IDConfig {
    private static final String TAG = "IDConfig";

    /**
     * One client serves every download made through this instance.
     */
    private final OkHttpClient mClient;
    /**
     * Swapped for a new object on each reload, so a reference kept from earlier still shows the
     * old values.
     */
    public IDConfigData mConfigData;
    /**
     * Target of downloads and first source for initData; the leading dot makes it a hidden file
     * name.
     */
    private final File mFile;
    private volatile static IDConfig instance = null;

    public static IDConfig getInstance() {

        // The lock is taken on every call, so two threads racing on first use still create only
        // one instance.
        synchronized (IDConfig.class) {
            if (instance == null) {
                instance = new IDConfig();
            }
            return instance;
        }

    }

    private IDConfig() {
        mClient = new OkHttpClient();

        // The first entry of the returned array is the primary external storage, where the cache
        // lives.
        File[] files = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        mFile = new File(files[0], ".config.json");



        // Runs on the calling thread and reads storage, so the first getInstance call does disk
        // work.
        initData();
    }

    //加载远程config文件
    public void loadRemoteConfig(String url) {

        // The lambda runs on the main thread, posted there by download. Reloading even on failure
        // is harmless, because an untouched cache or the asset is simply read again.
        download(url, isSuccess -> {
            initData();
            if (isSuccess) {
                Log.i(TAG, "xxx loadRemoteConfig: yes");
            } else {
                Log.i(TAG, "xxx loadRemoteConfig: no");
            }
        });

    }

    private void initData() {
        // A cache that is missing, fails to parse or fails validation ends, in each case, in the
        // bundled asset.
        if (mFile.exists()) {
            try {
                initCacheData();
            } catch (Exception e) {
                e.printStackTrace();
                initProData();
            }
        } else {
            initProData();
        }
    }

    private void initProData() {
        String jsonStr = getProJson();
        Gson gson = new Gson();
        mConfigData = gson.fromJson(jsonStr, IDConfigData.class);
    }

    private void initCacheData() {
        String jsonStr = getCacheJson();
        Gson gson = new Gson();
        // An empty file gives null here; isValidConfig then throws on the null, and initData's
        // catch loads the asset instead.
        IDConfigData cacheData = gson.fromJson(jsonStr, IDConfigData.class);
        if (isValidConfig(cacheData)) {
            mConfigData = cacheData;
        } else {
            initProData();
        }
    }

    /**
     * Accepts the data only if all 29 fields of IDConfigData are non-null; empty strings and empty
     * lists still pass, so only a key absent from the JSON, or set to null, rejects it.
     */
    private boolean isValidConfig(IDConfigData data) {
        if (data.appID == null) {
            return false;
        }
        if (data.resultTip0 == null) {
            return false;
        }
        if (data.resultTip1 == null) {
            return false;
        }
        if (data.resultTip2 == null) {
            return false;
        }
        if (data.resultTip3 == null) {
            return false;
        }
        if (data.tipPlaceOrder == null) {
            return false;
        }
        if (data.imgHost == null) {
            return false;
        }
        if (data.privacyUrlCN == null) {
            return false;
        }
        if (data.privacyUrlTC == null) {
            return false;
        }
        if (data.agreementUrlCN == null) {
            return false;
        }
        if (data.agreementUrlTC == null) {
            return false;
        }

        if (data.printSizeWidth == null) {
            return false;
        }
        if (data.printSizeHeight == null) {
            return false;
        }
        if (data.printSizeSpacing == null) {
            return false;
        }
        if (data.printWaterHeight == null) {
            return false;
        }
        if (data.goodsBasicID == null) {
            return false;
        }
        if (data.goodsBasicName == null) {
            return false;
        }
        if (data.goodsFreeID == null) {
            return false;
        }
        if (data.goodsFreeName == null) {
            return false;
        }
        if (data.goodsUrgentID == null) {
            return false;
        }
        if (data.goodsUrgentName == null) {
            return false;
        }
        if (data.goodsPayID == null) {
            return false;
        }
        if (data.hotSizeArr == null) {
            return false;
        }
        if (data.idFaceUrl == null) {
            return false;
        }
        if (data.idFaceArr == null) {
            return false;
        }
        if (data.isSaveAll == null) {
            return false;
        }
        if (data.isPrintAll == null) {
            return false;
        }
        if (data.hasReportID == null) {
            return false;
        }
        if (data.goodTime == null) {
            return false;
        }



        return true;
    }

    private String getProJson() {
        StringBuilder jsonStr = new StringBuilder();
        try {
            AssetManager asset = MyApplication.mContext.getAssets();
            InputStream input = asset.open("id_config.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line;
            // Lines are joined with no separator; JSON treats line breaks between tokens as
            // whitespace, so parsing is unaffected.
            while ((line = br.readLine()) != null) {
                jsonStr.append(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonStr.toString();
    }

    private String getCacheJson() {
        StringBuilder jsonStr = new StringBuilder();
        try {
            InputStream inputStream = new FileInputStream(mFile);
            // Read as UTF-8 and joined line by line the same way as the asset.
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                jsonStr.append(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonStr.toString();
    }

    /**
     * Only a successful response replaces the cache file, once it is whole, and initData alone
     * decides whether it is used. An error status or a broken transfer leaves the cache as it was.
     */
    private void download(String url, IDConfig.ConfigDownloadCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns at once; OkHttp calls back on its own worker thread, and each outcome is
        // posted to the main looper.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Reached on transport errors such as no connection or a timeout, before any
                // response exists.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.callback(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {

                // The body goes to a side file that replaces the cache only when complete. A null
                // body therefore leaves an empty file, which then loads the bundled config.
                File part = new File(mFile.getPath() + ".part");
                try (response; BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                    // A non-2xx status becomes an exception so it takes the same failure path as a
                    // write or rename error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (response.body() != null) {
                        sink.writeAll(response.body().source());
                    }
                    // Closing here flushes the buffered bytes to disk before the rename, so the
                    // cache path never receives a half-written file.
                    sink.close();
                    if (!part.renameTo(mFile)) {
                        throw new IOException("cannot replace " + mFile);
                    }

                    // Success is reported only after the new file sits at mFile's path.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) {
                            callback.callback(true);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) {
                            callback.callback(false);
                        }
                    });
                }


            }
        });
    }


    /**
     * Receives true only when the cache file was replaced and false for any failure, and is called
     * on the main thread in every case.
     */
    private interface ConfigDownloadCallback {
        void callback(boolean success);
    }


}
