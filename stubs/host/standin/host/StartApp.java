// The app's start on its host (not a test): Robolectric stands in for the device, the stand-in
// server for the app's servers. Starts the server, points the app's settings at it, grants the
// manifest's permissions, launches LaunchActivity as the launcher does, runs the main loop past
// the splash to MainActivity (on a first start the help is left by its back button), prints the
// screen in front and writes its PNG to target/. Run: mvn test-compile exec:exec@start
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.cyvatix.idphotohd.LaunchActivity;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.clothes.ClothesManager;
import com.cyvatix.pymanager.PYManager;
import com.tencent.cos.COSClientConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.server.StandInServer;

public class StartApp {

    public static void main(String[] args) {
        // as surefire's argLine: Robolectric instruments android-all itself
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs in Robolectric's sandbox, where the app lives. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            StandInServer server = StandInServer.start(0);
            try {
                String base = server.baseUrl();
                PYManager.getInstance().mUrlHost = base + "/index.php";
                ReqManager.mApiHost = base + "/idphoto";
                MyApplication.mConfigUrl = base + "/idphoto/id_config.json";
                COSClientConfig.mHost = base + "/cos";
                ClothesManager.getInstance().mUrlHost = base + "/clothes/";

                // what the user grants on the device
                android.app.Application app = RuntimeEnvironment.getApplication();
                String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions;
                shadowOf(app).grantPermissions(permissions);

                // the launcher's start, then the splash's no-ad wait (wall clock, at most 2000 ms)
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                Activity splash = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
                Intent next = null;
                for (int i = 0; i < 21 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    next = shadowOf(splash).getNextStartedActivity();
                }
                if (next == null) {
                    throw new AssertionError("the splash did not move on");
                }

                // the system starts the splash's next screen
                Activity main = startNext(next);
                // first start: MainActivity opens the help over it (request 1280); the user leaves
                // it by its back button and the system hands MainActivity the result
                Intent help = shadowOf(main).getNextStartedActivity();
                if (help != null) {
                    Activity helpActivity = startNext(help);
                    System.out.println("First start: " + helpActivity.getClass().getName() + " shown, left by its back button");
                    helpActivity.findViewById(R.id.help_item0_button_back).performClick();
                    shadowOf(main).receiveResult(help, shadowOf(helpActivity).getResultCode(),
                            shadowOf(helpActivity).getResultIntent());
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("Screen in front: " + main.getClass().getName());
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    System.out.println("  dialog over it: " + ShadowDialog.getLatestDialog().getClass().getName());
                }

                // the screen as a PNG (native graphics draw real pixels)
                DisplayMetrics dm = main.getResources().getDisplayMetrics();
                View decor = main.getWindow().getDecorView();
                decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
                Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File png = new File("target/start-" + main.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Wrote " + png.getPath() + " (" + dm.widthPixels + "x" + dm.heightPixels + ")");
            } finally {
                server.stop();
            }
        }

        /** Starts an activity from its intent as the system would. */
        private static Activity startNext(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        }
    }
}
