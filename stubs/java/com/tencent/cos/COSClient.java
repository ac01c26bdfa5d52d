// Stand-in for the Tencent COS v4 SDK's COSClient (the SDK can't be had): putObject uploads the
// source file over HTTP to the stand-in server's storage at COSClientConfig.mHost
// (POST <mHost>/files/v2/<appid>/<bucket>/<cosPath>, the sign as Authorization), reports progress,
// then success with the object's addresses or failure with a code and message.
package com.tencent.cos;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class COSClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String mAppid;

    /**
     * Only the appid is kept; the context, config and persistenceId are ignored. The config's end
     * point therefore has no effect here, and uploads always go to COSClientConfig.mHost, unlike
     * the SDK, which takes its region from the config.
     */
    public COSClient(Context context, String appid, COSClientConfig config, String persistenceId) {
        mAppid = appid;
    }

    // The upload runs on its own thread; the listener hears from that thread.
    public void putObject(PutObjectRequest request) {
        new Thread(() -> upload(request)).start();
    }

    private void upload(PutObjectRequest request) {
        IUploadTaskListener listener = request.getListener();
        PutObjectResult result = new PutObjectResult();
        File file = new File(String.valueOf(request.getSrcPath()));
        if (!file.isFile()) {
            result.code = -1;
            result.msg = "no such file: " + request.getSrcPath();
            listener.onFailed(request, result);
            return;
        }
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    Buffer buffer = new Buffer();
                    long done = 0;
                    long read;
                    while ((read = source.read(buffer, 8192)) != -1) {
                        sink.write(buffer, read);
                        done += read;
                        listener.onProgress(request, done, file.length());
                    }
                }
            }
        };
        String cosPath = String.valueOf(request.getCosPath());
        String url = COSClientConfig.mHost + "/files/v2/" + mAppid + "/" + request.getBucket()
                + (cosPath.startsWith("/") ? "" : "/") + cosPath;
        Request httpRequest = new Request.Builder().url(url)
                .header("Authorization", String.valueOf(request.getSign())).post(body).build();
        try (Response response = CLIENT.newCall(httpRequest).execute()) {
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            result.code = json.get("code").getAsInt();
            result.msg = json.get("message").getAsString();
            if (result.code == 0) {
                JsonObject data = json.getAsJsonObject("data");
                result.access_url = data.get("access_url").getAsString();
                result.resource_path = data.get("resource_path").getAsString();
                result.url = data.get("url").getAsString();
                listener.onSuccess(request, result);
            } else {
                listener.onFailed(request, result);
            }
        } catch (Exception e) {
            result.code = -1;
            result.msg = String.valueOf(e);
            listener.onFailed(request, result);
        }
    }
}
