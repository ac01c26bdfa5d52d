/*
 * Fetches a text resource from a URL and tells the caller whether it differs from the copy already
 * held on the device. download first reads a local copy, preferring a file in the app's external
 * storage and falling back to an asset of the same name, then sends an asynchronous OkHttp
 * request. The response is compared with the local text, and the result is packed into a
 * DMAdDownloadContentInfo and passed to DMAdDownloadStringCallback. For changed content, the
 * callback's return value decides whether the downloaded text is written to the caller's saveFile.
 */
package com.cyvatix.dmadvertisement.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyvatix.dmadvertisement.model.DMAdDownloadContentInfo;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class DMAdDownloader {
    private static final String TAG = "DMAdvertisement";

    /**
     * 下载字符串回调
     */
    public interface DMAdDownloadStringCallback {

        /**
         * 下载字符串回调
         *
         * @param success     下载是否成功
         * @param contentInfo 下载文件内容
         * @return 是否将下载内容保存到本地文件
         */
        boolean callback(boolean success, DMAdDownloadContentInfo contentInfo);
    }

    /**
     * 下载字符串
     */
    public static void download(Context context, final String path, final File saveFile, final DMAdDownloadStringCallback callback) {
        String fileName = DMAdUtility.fileName(path);
        // The local copy lives under the first directory returned by getExternalFilesDirs and is
        // named by DMAdUtility.fileName(path), so the same URL always maps to the same local file.
        File dmadFile = new File(context.getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0], fileName);
        String savedString = null;
        String oldString = "";
        boolean readAsset = false;

        // 源数据类型,0:SD卡,1:assets,2:网络
        final DMAdDownloadContentInfo info = new DMAdDownloadContentInfo();

        // A null result from getConfigFileString counts as no local copy, just like a missing
        // file, and sends the lookup on to the assets.
        if (dmadFile.exists() && (savedString = DMAdUtility.getConfigFileString(dmadFile)) != null) {
            oldString = savedString;
            info.sourceType = 0;
        } else {
            readAsset = true;
        }

        if (readAsset) {
            if ((savedString = DMAdUtility.getConfigFileString(context, fileName)) != null) {
                oldString = savedString;
                info.sourceType = 1;
            }
        }

        // oldString is reassigned above, so the anonymous Callback needs an effectively final copy
        // to capture.
        final String finalLocalData = oldString;

        Request request = new Request.Builder().url(path).build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once, and both methods below run later on an OkHttp worker thread, so
        // DMAdDownloadStringCallback is not called on the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i(TAG, "download config file failure");
                if (callback != null) {
                    callback.callback(false, info);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    if (response.body() != null) {
                        MediaType mediaType = response.body().contentType();
                        // string() consumes the body, so the response is rebuilt around the text
                        // already read; that copy is what gets streamed to saveFile below.
                        String responseString = response.body().string();
                        Response responseCopy = response.newBuilder()
                                .body(ResponseBody.create(mediaType, responseString))
                                .build();
                        // When the download equals the local text, info keeps the local source
                        // type and no file is written, whatever the callback returns.
                        if (finalLocalData.equals(responseString)) {
                            if (callback != null) {
                                info.data = finalLocalData;
                                info.isSame = true;
                                callback.callback(true, info);
                            }
                        } else {
                            if (callback != null) {
                                info.data = responseString;
                                info.sourceType = 2;
                                info.isSame = false;
                                // The callback's return value alone decides whether saveFile is
                                // overwritten. A failed write is only logged, after success was
                                // already reported; the file is closed either way.
                                if (callback.callback(true, info)) {
                                    try (BufferedSink sink = Okio.buffer(Okio.sink(saveFile))) {
                                        if (responseCopy.body() != null) {
                                            sink.writeAll(responseCopy.body().source());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.callback(false, info);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.callback(false, info);
                    }
                }

            }
        });
    }
}
