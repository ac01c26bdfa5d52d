/*
 * Opens the Mine tab in the main activity and taps its list rows, checking what each one starts.
 * Rate starts a market details link, share starts a chooser around plain text, and privacy and
 * agreement open WebActivity. Feedback instead opens a dialog whose text reports user and device
 * details. Feedback first needs four permissions, and when one is denied after asking, a settings
 * dialog appears instead. openMineTab must run before click because it stores the row list that
 * click taps.
 */
package com.cyvatix.idphotohd.activity.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.WebActivity;
import com.cyvatix.idphotohd.util.DTUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/** The Mine tab: version, rate, share, feedback, privacy and agreement, banner ad. */
public class MinePageFragmentTest extends AppTest {
    /**
     * Order matters: the second test grants the first entry and expects the other three to be
     * asked for, in this order.
     */
    private static final String[] FEEDBACK_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set by openMineTab and read by click.
     */
    private ListView mList;

    @Test
    public void mineRowsOpenMarketShareFeedbackAndPages() {
        // Granting all four lets feedback open its dialog without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FEEDBACK_PERMISSIONS);
        // A market app that opens market:// links.
        ComponentName market = new ComponentName("com.example.market", "com.example.market.Details");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(market, filter);
        View page = openMineTab();

        assertEquals("v" + DTUtils.getAppVersionName(), ((TextView) page.findViewById(R.id.mine_version)).getText().toString());
        // The banner is asked for; the ad service has none, so its holder stays empty.
        assertTrue(ShadowLog.getLogsForTag("DMAdvertisement").stream().anyMatch(log -> log.msg.contains("mine_banner")));
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.mine_ad_bg)).getChildCount());

        Intent rate = click(1);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + mMain.getPackageName(), rate.getDataString());

        Intent share = click(2);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

        // Feedback starts no activity, so its details are read from the alert dialog instead.
        assertNull(click(3));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String details = feedbackDetails(ShadowAlertDialog.getLatestAlertDialog());
        // The report includes user type 0, the app version, the granted storage permission and no
        // WeChat app installed.
        assertTrue(details, details.contains("\"user_type\": \"0\""));
        assertTrue(details, details.contains("\"app_version_name\": \"" + DTUtils.getAppVersionName() + "\""));
        assertTrue(details, details.contains("\"write_external_storage\": \"yes\""));
        assertTrue(details, details.contains("\"wx_installed\": \"no\""));

        Intent privacy = click(4);
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("privacy", privacy.getStringExtra("type"));
        assertEquals("agreement", click(5).getStringExtra("type"));
    }

    @Test
    public void feedbackWithADeniedPermissionAsksForSettingsInstead() throws Exception {
        // Only phone state is granted, so the other three are requested, and camera is answered as
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        openMineTab();
        click(3);
        String[] asked = answerPermissions(mMain, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(FEEDBACK_PERMISSIONS).subList(1, 4), Arrays.asList(asked));

        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dm_alert_fill_dialog_title);
        assertEquals(mMain.getString(R.string.id_permission_title), title.getText().toString());
        // No alert dialog exists, so the feedback screen never opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no feedback screen
    }

    /** Opens the Mine tab ("2"). */
    private View openMineTab() {
        // Tab "2" is the Mine fragment, and requireView throws if its view was not created.
        View page = openTab("2", MinePageFragment.class).requireView();
        mList = page.findViewById(R.id.mine_list_view);
        return page;
    }

    /** Taps a row once the 2 s click gate is open again; returns the screen it started, if any. */
    private Intent click(int position) {
        // Advancing 2 s first opens the gate even right after the previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, position);
        // Runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the row started no activity.
        return shadowOf(mMain).getNextStartedActivity();
    }

    private static String feedbackDetails(AlertDialog dialog) {
        StringBuilder text = new StringBuilder();
        // Walks the dialog's whole view tree from the decor view, so text in custom layouts is
        // included.
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // Depth-first, so texts come in layout order; a view that is not a ViewGroup ends the loop
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
