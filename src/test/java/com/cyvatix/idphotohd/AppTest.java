/*
 * Base class for the app's tests. Before each test it starts or reuses one local HTTP server and
 * points every host the app reads at it; after each test it clears the app's singletons by
 * reflection, so the next test's getInstance calls build fresh objects that the next @Before
 * configures again. The helpers drive the main looper while network threads answer, open a tab
 * past the first-run screens, answer permission requests, and find views by their text.
 */
package com.cyvatix.idphotohd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvatix.idphotohd.config.IDConfig;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;
import com.cyvatix.pymanager.PYManager;
import com.tencent.cos.COSClientConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
    protected MainActivity mMain;

    @Before
    public void pointAtStandInServer() {
        if (sServer == null) {
            sServer = StandInServer.start(0);
        }
        // Applied before every test, so no test depends on a value left by an earlier one.
        sServer.setGetApp(3);
        mBase = sServer.baseUrl();
        // Because @After clears the singletons, the PYManager and ClothesManager set up here are
        // new instances in every test.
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
            // Each listed class must declare a static field named instance, or the lookup throws
            // and the test fails in teardown.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // Nulling the field makes the next getInstance build a fresh object, so state such as
            // a merged clothes catalogue or a user ID never carries into the next test.
            field.set(null, null);
        }
    }

    /** The app's own remote-config load, from the stand-in server: its addresses then point here. */
    protected void loadServedConfig() {
        // The load is asynchronous; the wait ends once imgHost starts with mBase, which shows that
        // the config from this server is in place.
        IDConfig.getInstance().loadRemoteConfig(MyApplication.mConfigUrl);
        waitFor(() -> IDConfig.getInstance().mConfigData.imgHost.startsWith(mBase));
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15-second budget: a callback that arrives after 300 ms is seen after roughly fifteen
        // rounds of 20 ms, well inside the limit.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs whatever was posted to the main looper, such as ClothesManager's
            // main-thread merge, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep lets OkHttp and server threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the main screen past help and agreement, opens the tab of the tag and returns its page. */
    protected <T extends Fragment> T openTab(String tag, Class<T> page) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both flags are in place before the activity reads them;
        // MainActivityTest shows helpFlag skips the help screen and isUser the agreement dialog.
        app.getSharedPreferences("helpFlag", 0).edit().putBoolean("helpFlag", true).commit();
        app.getSharedPreferences("user", 0).edit().putBoolean("isUser", true).commit();
        mMain = Robolectric.setupActivity(MainActivity.class);
        // Tabs are found by tag; MainActivityTest shows the tags are the tab indices "0", "1" and
        // "2".
        mMain.findViewById(R.id.main_table_layout).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // get() throws if no fragment of that class has been added, which fails the test.
        return page.cast(mMain.getSupportFragmentManager().getFragments().stream().filter(page::isInstance).findFirst().get());
    }

    /** Answers the activity's last permission request as the system does; returns the permissions asked for. */
    protected static String[] answerPermissions(Activity activity, int... results) throws Exception {
        // Robolectric records the request instead of showing a system prompt; results must follow
        // the order of requestedPermissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public, so it is called by reflection with the
        // extras the system puts in its result Intent.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, data);
        // Idling lets whatever the activity posts in response run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    /** The view showing text in the latest dialog still open, or null. */
    protected static View inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so text is never matched in a dialog that has
        // already closed.
        return dialog == null || !dialog.isShowing() ? null : withText(dialog.getWindow().getDecorView(), text);
    }

    /** The view, or the first view under it, showing text; or null. */
    protected static View withText(View view, String text) {
        // contentEquals compares characters, so styled text such as a Spanned still matches a
        // plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth first in child order; for a view that is not a group, the instanceof test
        // in the loop condition ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs an asynchronous call whose callback gets (success, data) and returns both once it answers. */
    public static Object[] await(Consumer<BiConsumer<Boolean, Object>> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The callback may run on any thread; the AtomicReference makes the pair visible to the
        // test thread that waits for it.
        call.accept((success, data) -> answer.set(new Object[]{success, data}));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }
}
