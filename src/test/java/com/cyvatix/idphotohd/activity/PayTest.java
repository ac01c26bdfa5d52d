/*
 * Shared base for the save, result and print tests: static helpers put a finished photo into
 * ImageManager, register the two pay app packages with Robolectric's package manager, press dialog
 * buttons by their text, replay the pay page's return and drive the status poll by advancing the
 * main looper. payPageReturns and poll reach the activity's onActivityResult and mHandler by
 * reflection, so they work only with activities that declare those members. galleryCount and fetch
 * let tests check saved pictures and server responses.
 */
package com.cyvatix.idphotohd.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the save, result and print tests share: the edited photo, the pay apps, the pay page's return and the poll. */
abstract class PayTest extends AppTest {

    /** The edit step's output: a solid photo of the first common size (一寸, 25x35 mm), white background. */
    protected static SizeItem givePhoto(int color) {
        ImageManager manager = ImageManager.getInstance();
        manager.mSizeItem = ProjectManager.getInstance().mSizeList0.get(0);
        // Result and edit bitmaps are 250 x 350 and the camera bitmap twice that, 500 x 700; the
        // print test expects uploads of exactly these sizes plus a half-size one.
        manager.mBitmapResult = solid(250, 350, color);
        manager.mBitmapEdit = solid(250, 350, color);
        manager.mBitmapCamera = solid(500, 700, color);
        // Colour index 0 is written with the photo, so any result colour a previous test left
        // behind is overwritten.
        manager.mResultColor = 0;
        return manager.mSizeItem;
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** WeChat and Alipay on the device, so the pay sheet's entries can pay. */
    protected static void installPayApps() {
        // Only package entries are registered, with no activities behind them, which is enough for
        // the apps to count as installed.
        for (String name : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    protected static void tapInDialog(String text) {
        // Throws NullPointerException when no dialog view carries the text, so callers wait for
        // the button first; the idle afterwards runs what the click posted.
        inDialog(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pay page's return, as the pay app hands back to the activity (request code 1000). */
    protected static void payPageReturns(Activity activity) {
        // onActivityResult is protected, hence the reflective call with request code 1000,
        // RESULT_OK and a null Intent.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 1000),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
    }

    /** Runs the status poll, each retry (291) after its 3 s, until done; returns the looper time taken. */
    protected static long poll(Activity activity, BooleanSupplier done) {
        // Each pass of the wait loop that finds a queued retry message advances the looper by 3000
        // ms so it runs; the loop ends once done is true.
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        long start = SystemClock.uptimeMillis();
        waitFor(() -> {
            if (handler.hasMessages(291)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            }
            return done.getAsBoolean();
        });
        // Under the paused looper the clock moves with idleFor, so two retries before done report
        // about 6000 ms.
        return SystemClock.uptimeMillis() - start;
    }

    protected static int galleryCount() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the Pictures directory does not exist, which counts as 0
        // files.
        return files == null ? 0 : files.length;
    }

    protected static byte[] fetch(String url) throws IOException {
        // Reads the whole response body; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
