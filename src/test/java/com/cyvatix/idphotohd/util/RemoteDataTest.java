/*
 * Checks that configuration and goods load first from the bundle and then from the test server,
 * and that an image uploaded with a server-issued sign is served back byte for byte. Goods are
 * sorted into the three size lists of ProjectManager, with price and English name kept in
 * mGoodsMap. The served configuration must be loaded before the remote goods load or the upload,
 * because it points these calls at the test server.
 */
package com.cyvatix.idphotohd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.activity.model.IDUploadSignData;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.config.IDConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The remote config, the goods (bundled and served) and an image upload served back. */
public class RemoteDataTest extends AppTest {

    @Test
    public void configAndGoodsLoadFromBundleThenServer() {
        // Before loadServedConfig, the bundled image host is still in effect.
        assertTrue(IDConfig.getInstance().mConfigData.imgHost.startsWith("http://api.example/"));
        loadServedConfig();
        assertEquals(mBase + "/face", IDConfig.getInstance().mConfigData.idFaceUrl);
        assertEquals("2004", IDConfig.getInstance().mConfigData.goodsPayID);

        // Bundled goods, decoded and sorted into the three size types; service goods are left out.
        ProjectManager projects = ProjectManager.getInstance();
        // Bundled goods are 5, 4 and 3 sizes across the three lists; service goods such as 2004
        // appear in the map but in no size list.
        projects.loadLocalGoods(RuntimeEnvironment.getApplication());
        assertSizes(projects);
        assertEquals("9.9", projects.mGoodsMap.get("2004").ppd);

        // The served goods replace them, decoded the same way.
        List<SizeItem> local = projects.mSizeList0;
        projects.loadRemoteData();
        // The remote load replaces the list asynchronously, so the wait compares references rather
        // than contents.
        waitFor(() -> projects.mSizeList0 != local);
        // A new item object shows the sizes were decoded again, not reused from the bundled list.
        assertNotSame(local.get(0), projects.mSizeList0.get(0));
        assertSizes(projects);
        assertEquals("9.9", projects.mGoodsMap.get("2004").ppd);
    }

    private static void assertSizes(ProjectManager projects) {
        assertEquals(5, projects.mSizeList0.size());
        assertEquals(4, projects.mSizeList1.size());
        assertEquals(3, projects.mSizeList2.size());
        assertEquals("\u4e00\u5bf8", projects.mSizeList0.get(0).name);
        assertEquals("10", projects.mGoodsMap.get("1001").ppd);
        assertEquals("One inch", projects.mGoodsMap.get("1001").name_en);
    }

    @Test
    public void uploadedImageIsServedBackUnderImgHost() throws Exception {
        loadServedConfig();
        Bitmap photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        assertTrue(DTUtils.imageSave(".upload_test", photo, Bitmap.CompressFormat.PNG));
        String localPath = DTUtils.imageReadFilePath(".upload_test");
        // The remote path is mImgDir plus the file name; the same path is signed, uploaded and
        // then fetched.
        String path = COSManager.getInstance().mImgDir + "upload_test.png";

        String sign = ((IDUploadSignData) await(cb -> ReqManager.getInstance().idUploadSign(path, cb::accept))[1]).data;
        AtomicReference<Boolean> uploaded = new AtomicReference<>();
        COSManager.getInstance().uploadImage(RuntimeEnvironment.getApplication(), sign, path, localPath, uploaded::set);
        waitFor(() -> uploaded.get() != null);
        assertTrue(uploaded.get());

        String url = ReqManager.getInstance().imgHost() + path;
        // A plain HTTP fetch of imgHost plus the path; equal bytes show the stored object is
        // exactly the local PNG.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(new File(localPath).toPath()), served);
    }
}
