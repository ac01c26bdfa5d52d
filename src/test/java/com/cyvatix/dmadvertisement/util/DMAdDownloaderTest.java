/*
 * Checks which source DMAdDownloader uses when a page exists as a bundled asset, as a copy in the
 * external files directory, and on the server. Each result reports where the compared copy came
 * from, whether it matched, and the text, and the file is written only when the callback returns
 * true. All steps share mDir, so their order matters: the SD-card copy written in one step is
 * still there in the next.
 */
package com.cyvatix.dmadvertisement.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import com.cyvatix.dmadvertisement.model.DMAdDownloadContentInfo;
import com.cyvatix.idphotohd.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

public class DMAdDownloaderTest extends AppTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The directory where the test places the SD-card copy; a file there named after the page's
     * last path segment becomes the local source.
     */
    private final File mDir = mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0];

    /** Downloads and waits for the callback; returns its success flag and info. */
    private Object[] download(String path, File out, boolean save) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback's return value is the save decision the downloader acts on, fixed for each
        // call by save.
        DMAdDownloader.download(mContext, path, out, (success, info) -> {
            result.set(new Object[]{success, info});
            return save;
        });
        // The callback can come from a network thread, so the main looper is driven until it has
        // answered.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * sourceType values checked below are 1 for the bundled asset, 0 for the SD-card copy and 2
     * for the served file.
     */
    private static void check(Object[] result, boolean success, int sourceType, boolean same, String data) {
        DMAdDownloadContentInfo info = (DMAdDownloadContentInfo) result[1];
        assertEquals(success, result[0]);
        assertEquals(sourceType, info.sourceType);
        assertEquals(same, info.isSame);
        assertEquals(data, info.data);
    }

    @Test
    public void localCopyComparedWithServedFile() throws Exception {
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/privacy_cn.html")), UTF_8);
        String path = mBase + "/pages/privacy_cn.html";
        File out = new File(mDir, "out.html");
        // Named after the page so the downloader takes it as its local copy.
        File sdCopy = new File(mDir, "privacy_cn.html");

        // Bundled asset equal to the served file: same, nothing written.
        check(download(path, out, true), true, 1, true, page);
        // SD-card copy equal to the served file: same, from the SD card.
        Files.write(sdCopy.toPath(), page.getBytes(UTF_8));
        check(download(path, out, true), true, 0, true, page);
        // A matching copy means there is nothing to save, even though the callback returned true.
        assertFalse(out.exists());

        // An older SD-card copy: the served text, saved only when the callback asks for it.
        Files.write(sdCopy.toPath(), "<p>old</p>".getBytes(UTF_8));
        // With save false the served text still comes back, but out is never created.
        check(download(path, out, false), true, 2, false, page);
        assertFalse(out.exists());
        check(download(path, out, true), true, 2, false, page);
        // The write can finish after the callback, so the test waits for the length instead of
        // checking once: with N bytes in the page, the loop ends when out.length() equals N.
        waitFor(() -> out.length() == page.getBytes(UTF_8).length);
        assertEquals(page, new String(Files.readAllBytes(out.toPath()), UTF_8));

        // No server: failure, still naming the local source, no data.
        check(download("http://127.0.0.1:1/privacy_cn.html", out, true), false, 0, false, null);
    }
}
