/*
 * Shows the user agreement or the privacy policy in a web view, in a traditional or simplified
 * Chinese version, and keeps a cached HTML copy current. initData picks a cache file name and a
 * remote URL from IDConfig. It shows the cached file if one exists, or otherwise the bundled asset
 * of the same name, and then starts a download. The download runs on an OkHttp worker thread,
 * writes to a temporary file, renames it over the cache and reports back on the main thread. A
 * successful download reloads the view from the fresh cache.
 */
package com.cyvatix.idphotohd.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.DTUtils;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class WebActivity extends BaseActivity {
    private ImageButton mBtnBack;
    private TextView mTextViewTitle;
    private AdvancedWebView mWebView;

    private File mFile;
    /**
     * One client per activity; each download enqueues one asynchronous call on it.
     */
    private OkHttpClient mClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Objects.requireNonNull(getSupportActionBar()).hide();

        mBtnBack = findViewById(R.id.web_back);
        mTextViewTitle = findViewById(R.id.web_title);
        mWebView = findViewById(R.id.web_view);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
    }

    private void initData() {
        // Only the first returned directory is used, both to read and to write the cached HTML
        // files.
        File[] files = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        String type = getIntent().getStringExtra("type");
        String url = "";
        // Any other type, including a missing extra, shows the privacy policy.
        if (type != null && type.equals("agreement")) {
            mTextViewTitle.setText(getString(R.string.id_web_agreement));

            if (DTUtils.isTraditionalChineseCharacters()) {
                mFile = new File(files[0], "user_agreement_tc.html");
                url = IDConfig.getInstance().mConfigData.agreementUrlTC;
            }
            else {
                mFile = new File(files[0], "user_agreement_cn.html");
                url = IDConfig.getInstance().mConfigData.agreementUrlCN;
            }
        }
        else {
            mTextViewTitle.setText(getString(R.string.id_web_privacy));

            if (DTUtils.isTraditionalChineseCharacters()) {
                mFile = new File(files[0], "privacy_tc.html");
                url = IDConfig.getInstance().mConfigData.privacyUrlTC;
            }
            else {
                mFile = new File(files[0], "privacy_cn.html");
                url = IDConfig.getInstance().mConfigData.privacyUrlCN;
            }
        }
        if (mFile.exists()) {
            loadUrl();
        }
        else {
            mWebView.loadUrl("file:///android_asset/" + mFile.getName()) ;
        }
        Log.i("TAG", "initData: file:///android_asset/" + mFile.getName());

        // Runs even when a cached copy is already on screen, so each visit refreshes the cache; on
        // failure the page already loaded stays as it is.
        download(url, (success) -> {
            if (success) {
                loadUrl();
            }
        });
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(v -> {
            finish();
        });
    }

    private void loadUrl() {
        // Always points at the local cache file, never at the remote URL, so the view only shows
        // what download has fully written and renamed.
        String url = "file://" + mFile.getAbsolutePath();
        mWebView.loadUrl(url);
    }

    private void download(String url, HtmlDownloadCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once and OkHttp calls back on a worker thread, so each outcome is
        // posted to the main looper before the callback can touch the web view.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.callback(false);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only a successful response replaces the cached file, once it is whole; an error
                // status or a broken transfer reports failure and leaves the file as it was.
                File part = new File(mFile.getPath() + ".part");
                // Both the response and the sink are closed when this block ends, whether it
                // finishes normally or throws.
                try (response; BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (response.body() != null) {
                        sink.writeAll(response.body().source());
                    }
                    // Closed here so the buffered bytes reach the .part file before the rename.
                    sink.close();
                    // A false return from renameTo is turned into an exception so that the catch
                    // below reports failure.
                    if (!part.renameTo(mFile)) {
                        throw new IOException("cannot replace " + mFile);
                    }

                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) {
                            callback.callback(true);
                        }
                    });
                } catch (Exception e) {
                    // Any failure lands here and reports false, including the HTTP error status
                    // thrown above.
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
     * Receives its value on the main thread; true means the cache file was replaced.
     */
    private interface HtmlDownloadCallback {
        void callback(boolean success);
    }

}
