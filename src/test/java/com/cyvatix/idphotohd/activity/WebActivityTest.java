/*
 * Checks how WebActivity loads a page. It first shows a cached copy from the app's external files
 * directory, or the bundled asset when there is none. It then downloads the served page, saves it
 * over the cache and shows the saved file. An error answer leaves both the cache and the shown
 * page as they were. Each case starts the activity in steps, so the first URL is checked before
 * the download can answer. The view is then blanked so a later reload can be seen.
 */
package com.cyvatix.idphotohd.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.config.IDConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;

public class WebActivityTest extends AppTest {

    private static String read(String path) {
        try {
            // Returns null when the file cannot be read.
            return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts the page as the agreement dialog's and the Mine tab's links do; checks title and first URL. */
    private static WebView start(String type, int title, String firstUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("type", type);
        // create() runs no queued main-thread work, so the download's answer can't have arrived.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).create();
        WebActivity web = controller.get();
        assertEquals(web.getString(title), ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        WebView view = web.findViewById(R.id.web_view);
        assertEquals(firstUrl, shadowOf(view).getLastLoadedUrl());
        // After blanking, a reload of the same cached URL shows up as a change in
        // getLastLoadedUrl.
        view.loadUrl("about:blank");
        // The rest of the lifecycle runs only after the first load has been checked.
        controller.start().resume().visible();
        return view;
    }

    @Test
    public void pageFromAssetOrCacheThenDownloadedAndReloaded() throws Exception {
        loadServedConfig();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0];

        // No cached copy: the bundled asset, then the served page is saved and shown.
        File agreement = new File(dir, "user_agreement_cn.html");
        WebView view = start("agreement", R.string.id_web_agreement, "file:///android_asset/user_agreement_cn.html");
        // The view's last URL becomes the saved file's URL once the download has been stored.
        waitFor(() -> ("file://" + agreement.getAbsolutePath()).equals(shadowOf(view).getLastLoadedUrl()));
        // The served page equals the bundled asset, so the saved copy must match it byte for byte.
        assertEquals(read("src/main/assets/user_agreement_cn.html"), read(agreement.getPath()));

        // A cached copy is shown first, then replaced by the served page and shown again.
        File privacy = new File(dir, "privacy_cn.html");
        // Seeds a stale cached copy so the cached-copy case is taken.
        Files.write(privacy.toPath(), "<p>old</p>".getBytes(UTF_8));
        String cacheUrl = "file://" + privacy.getAbsolutePath();
        WebView privacyView = start("privacy", R.string.id_web_privacy, cacheUrl);
        // This is the same URL as the first load, so only the earlier blanking lets the wait see a
        // reload.
        waitFor(() -> cacheUrl.equals(shadowOf(privacyView).getLastLoadedUrl()));
        assertEquals(read("src/main/assets/privacy_cn.html"), read(privacy.getPath()));

        // An error page for an answer: the cached copy stays as it was and is not shown again.
        Files.write(privacy.toPath(), "<p>old</p>".getBytes(UTF_8));
        // Points the privacy page at a path the test server has no page for.
        IDConfig.getInstance().mConfigData.privacyUrlCN = mBase + "/pages/none.html";
        WebView failedView = start("privacy", R.string.id_web_privacy, cacheUrl);
        OkHttpClient client = ReflectionHelpers.getField(failedView.getContext(), "mClient");
        // mClient is the activity's private OkHttp client. Once it has no running calls the
        // download is over, and idling the looper then runs anything its answer posted.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(failedView).getLastLoadedUrl());
        assertEquals("<p>old</p>", read(privacy.getPath()));
    }
}
