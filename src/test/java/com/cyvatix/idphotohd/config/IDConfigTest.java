/*
 * Tests which configuration IDConfig starts with: a cached ".config.json" in the first external
 * files directory, or the bundled id_config.json asset. The singleton is cleared by reflection so
 * each check builds a new instance that reads from disk again. The remote-load test then shows
 * that a failed download and an error page both leave the cache file unchanged, and that it is
 * reloaded.
 */
package com.cyvatix.idphotohd.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.cyvatix.idphotohd.AppTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IDConfigTest extends AppTest {

    private final File mCache = new File(RuntimeEnvironment.getApplication()
            .getExternalFilesDirs(Environment.MEDIA_MOUNTED)[0], ".config.json");

    private static JsonObject bundled() throws Exception {
        // Read from the source tree, so it depends on the test running with the module directory
        // as the working directory.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/main/assets/id_config.json")), UTF_8)).getAsJsonObject();
    }

    private void writeCache(String text) throws Exception {
        Files.write(mCache.toPath(), text.getBytes(UTF_8));
    }

    /** The app ID of a newly started IDConfig, as at the app's next start. */
    private static String appIDAtStart() throws Exception {
        Field field = IDConfig.class.getDeclaredField("instance");
        field.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a new IDConfig that reads
        // the cache or asset again.
        field.set(null, null);
        return IDConfig.getInstance().mConfigData.appID;
    }

    @Test
    public void validCacheWinsElseBundledConfig() throws Exception {
        // No cache file yet, so the bundled appID is used.
        assertEquals("100001", appIDAtStart());

        JsonObject cached = bundled();
        cached.addProperty("appID", "777");
        writeCache(cached.toString());
        assertEquals("777", appIDAtStart());
        assertEquals(bundled().get("goodTime").getAsString(), IDConfig.getInstance().mConfigData.goodTime);

        // A cache without goodTime is rejected as a whole, and the bundled appID returns rather
        // than "777".
        cached.remove("goodTime");
        writeCache(cached.toString());
        assertEquals("100001", appIDAtStart());

        // Truncated JSON is rejected in the same way.
        writeCache("{\"appID\": \"777\",");
        assertEquals("100001", appIDAtStart());
    }

    @Test
    public void remoteLoadReloadsCacheWhateverTheDownload() throws Exception {
        loadServedConfig();
        IDConfigData served = IDConfig.getInstance().mConfigData;
        assertEquals("100001", served.appID);
        assertEquals(mBase + "/pages/privacy_cn.html", served.privacyUrlCN);

        // A failed download (nothing listens) keeps and reloads the cache on disk.
        JsonObject cached = bundled();
        cached.addProperty("appID", "555");
        writeCache(cached.toString());
        // Port 1 on the loopback address refuses the connection, so the download fails.
        IDConfig.getInstance().loadRemoteConfig("http://127.0.0.1:1/id_config.json");
        waitFor(() -> "555".equals(IDConfig.getInstance().mConfigData.appID));

        // An error page leaves the cache as it was, and it is reloaded.
        IDConfig.getInstance().mConfigData.appID = "reloading";
        IDConfig.getInstance().loadRemoteConfig(mBase + "/idphoto/none.json");
        waitFor(() -> !"reloading".equals(IDConfig.getInstance().mConfigData.appID));
        assertEquals("555", IDConfig.getInstance().mConfigData.appID);
    }
}
