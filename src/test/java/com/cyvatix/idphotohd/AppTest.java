package com.cyvatix.idphotohd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;
import com.cyvatix.pymanager.PYManager;
import com.tencent.cos.COSClientConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.server.StandInServer;

/**
 * Base of the app's tests: the app runs in Robolectric, its settings point at the stand-in server
 * on 127.0.0.1, and the app's singletons start anew in each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer sServer;
    protected String mBase;

    @Before
    public void pointAtStandInServer() {
        if (sServer == null) {
            sServer = StandInServer.start(0);
        }
        sServer.setGetApp(3);
        mBase = sServer.baseUrl();
        PYManager.getInstance().mUrlHost = mBase + "/index.php";
        ReqManager.mApiHost = mBase + "/idphoto";
        MyApplication.mConfigUrl = mBase + "/idphoto/id_config.json";
        COSClientConfig.mHost = mBase + "/cos";
        ClothesManager.getInstance().mUrlHost = mBase + "/clothes/";
    }

    @After
    public void resetSingletons() throws Exception {
        for (String name : new String[]{"com.cyvatix.idphotohd.config.IDConfig", "com.cyvatix.idphotohd.util.ProjectManager",
                "com.cyvatix.idphotohd.util.ReqManager", "com.cyvatix.idphotohd.util.LocalOrderUtil",
                "com.cyvatix.idphotohd.util.COSManager", "com.cyvatix.idphotohd.util.userid.UserIDManager",
                "com.cyvatix.idphotohd.util.clothes.ClothesManager", "com.cyvatix.pymanager.PYManager"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The app's own remote-config load, from the stand-in server: its addresses then point here. */
    protected void loadServedConfig() {
        IDConfig.getInstance().loadRemoteConfig(MyApplication.mConfigUrl);
        waitFor(() -> IDConfig.getInstance().mConfigData.imgHost.startsWith(mBase));
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs an asynchronous call whose callback gets (success, data) and returns both once it answers. */
    public static Object[] await(Consumer<BiConsumer<Boolean, Object>> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((success, data) -> answer.set(new Object[]{success, data}));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }
}
