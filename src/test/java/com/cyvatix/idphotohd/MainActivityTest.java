/*
 * Drives MainActivity's start-up paths: the help screen shown once for a result, the agreement
 * dialog with its cancel, links and accept, the phone-state permission that decides whether
 * PYManager gets its app ID, the three-tab bar, and the double Back that goes to the home screen.
 * Each test first sets the first-run flags it needs in SharedPreferences, because those flags
 * decide which screens appear. AppTest clears the singletons between tests, so PYManager's app ID
 * starts empty every time.
 */
package com.cyvatix.idphotohd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvatix.idphotohd.activity.HelpActivity;
import com.cyvatix.idphotohd.activity.WebActivity;
import com.cyvatix.idphotohd.activity.tabbar.HomePageFragment;
import com.cyvatix.idphotohd.activity.tabbar.MinePageFragment;
import com.cyvatix.idphotohd.activity.tabbar.OrderPageFragment;
import com.cyvatix.idphotohd.activity.view.DMTabBarView;
import com.cyvatix.idphotohd.util.LaunchedDialog;
import com.cyvatix.pymanager.PYManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Comparator;

public class MainActivityTest extends AppTest {

    /**
     * Indexed by help page, so HELP_BACKS[page] is the back button on that page.
     */
    private static final int[] HELP_BACKS = {R.id.help_item0_button_back, R.id.help_item1_button_back,
            R.id.help_item2_button_back, R.id.help_item3_button_back, R.id.help_item4_button_back};

    private static void prefs(String name, String key) {
        // commit writes synchronously, so the flag is in place before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
    }

    /** Answers the phone-state permission request as the system does. */
    private static void answerPermission(Activity activity, boolean granted) throws Exception {
        // Also checks that phone state is the only permission asked for, in one request.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                answerPermissions(activity, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED));
    }

    private static TableRow tabRow(MainActivity main) {
        TableLayout table = main.findViewById(R.id.main_table_layout);
        // Returns null while the tab bar is still empty, which is how the tests see that tabs are
        // not built yet.
        return table.getChildCount() == 0 ? null : (TableRow) table.getChildAt(0);
    }

    @Test
    public void firstStartShowsHelpOnceThenTabs() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Help is started for a result, and the tab bar waits for that result.
        ShadowActivity.IntentForResult help = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
        assertEquals(1280, help.requestCode);
        assertNull(tabRow(main));

        // Five pages; each page's back button ends the help screen.
        for (int page = 0; page < 5; page++) {
            // A finished activity cannot be reused, so each page is checked in a new HelpActivity
            // built from the same intent.
            HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help.intent).setup().get();
            ViewPager pager = helpActivity.findViewById(R.id.help_view_pager);
            assertEquals(5, pager.getAdapter().getCount());
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(helpActivity.isFinishing());
            helpActivity.findViewById(HELP_BACKS[page]).performClick();
            assertTrue(helpActivity.isFinishing());
            // Every page's back button ends help with RESULT_OK, which is what lets the main
            // screen go on.
            assertEquals(Activity.RESULT_OK, shadowOf(helpActivity).getResultCode());
        }

        // Delivering the help result is what builds the three tabs and shows the agreement dialog.
        shadowOf(main).receiveResult(help.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tabRow(main).getChildCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LaunchedDialog);

        // A second launch skips help, showing the first run stored the flag.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(3, tabRow(again).getChildCount());
    }

    @Test
    public void agreementDialogCancelLinksAndAccept() throws Exception {
        prefs("helpFlag", "helpFlag");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LaunchedDialog && dialog.isShowing());

        // Cancel shows a toast but keeps the dialog open; the agreement cannot be dismissed
        // without accepting.
        dialog.findViewById(R.id.launched_dialog_cancle).performClick();
        assertEquals(main.getString(R.string.launched_dialog_cancle_desc), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The two links of the description, in text order: privacy policy, then user agreement.
        TextView desc = dialog.findViewById(R.id.launched_dialog_desc);
        Spanned text = (Spanned) desc.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The spans are sorted by start so index 0 is the link that comes first in the text.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        assertEquals(2, spans.length);
        String[] titles = {"《隐私政策》", "《用户协议》"};
        String[] types = {"privacy", "agreement"};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(desc);
            // Each link opens WebActivity, with the "type" extra choosing the page shown.
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(types[i], web.getStringExtra("type"));
        }
        // Following the links leaves the dialog open.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.launched_dialog_done).performClick();
        // Accepting closes the dialog but does not yet fill the app ID.
        assertFalse(dialog.isShowing());
        assertEquals("", PYManager.getInstance().mAppID);
        answerPermission(main, true);
        // The ID is filled only once phone state is granted.
        assertEquals("100001", PYManager.getInstance().mAppID);

        // Texts a caller sets before the first show() are the ones shown.
        LaunchedDialog custom = new LaunchedDialog(main).setStrTitle("T").setStrDone("D").setStrCancel("C");
        // The setters are called before the first show, and these checks confirm the layout
        // applies their texts.
        custom.show();
        assertEquals("T", ((TextView) custom.findViewById(R.id.launched_dialog_title)).getText().toString());
        assertEquals("D", ((TextView) custom.findViewById(R.id.launched_dialog_done)).getText().toString());
        assertEquals("C", ((TextView) custom.findViewById(R.id.launched_dialog_cancle)).getText().toString());
    }

    @Test
    public void acceptedAgreementNotShownAgainAndDenialSkipsProData() throws Exception {
        prefs("helpFlag", "helpFlag");
        prefs("user", "isUser");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With isUser set no agreement dialog appears, yet the permission request is still made.
        assertNull(ShadowDialog.getLatestDialog());
        answerPermission(main, false);
        // Denial leaves the app ID empty.
        assertEquals("", PYManager.getInstance().mAppID);
    }

    @Test
    public void tabsSwitchFragmentsAndBackTwiceGoesHome() {
        prefs("helpFlag", "helpFlag");
        prefs("user", "isUser");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TableRow row = tabRow(main);
        int[] icons = {R.drawable.main_home, R.drawable.main_order, R.drawable.main_mine};
        int[] chosenIcons = {R.drawable.main_home_click, R.drawable.main_order_click, R.drawable.main_mine_click};
        Class<?>[] fragments = {HomePageFragment.class, OrderPageFragment.class, MinePageFragment.class};
        int root = ContextCompat.getColor(main, R.color.colorRoot);
        int grey = ContextCompat.getColor(main, R.color.colorTabBar);

        // The order 1, 2, 0, 1 leaves each tab at least once and returns to tab 1 after its
        // fragment already exists.
        for (int chosen : new int[]{1, 2, 0, 1}) {
            DMTabBarView tab = (DMTabBarView) row.getChildAt(chosen);
            // Each tab button's tag is its index as text, the tag openTab relies on.
            assertEquals(String.valueOf(chosen), tab.mButton.getTag());
            tab.mButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 3; i++) {
                DMTabBarView view = (DMTabBarView) row.getChildAt(i);
                assertEquals(i == chosen, view.mButton.isSelected());
                // Only the chosen tab is selected, drawn in the root color and given its _click
                // icon; the others stay grey with plain icons.
                assertEquals(i == chosen ? root : grey, view.mTextView.getCurrentTextColor());
                assertEquals((i == chosen ? chosenIcons : icons)[i], shadowOf(view.mImageView.getDrawable()).getCreatedFromResId());
                Fragment shown = null;
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (fragments[i].isInstance(f)) {
                        // Revisiting a tab must reuse its fragment instead of adding a second one.
                        assertNull("one instance per tab", shown);
                        shown = f;
                        // Tabs switch by hiding and showing fragments, so only the chosen one is
                        // not hidden.
                        assertEquals(i == chosen, !f.isHidden());
                    }
                }
                if (i == chosen) {
                    assertTrue(shown != null && shown.isVisible());
                }
            }
        }

        // Clears the intents started so far, so the check below sees only what Back starts.
        shadowOf(main).clearNextStartedActivities();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The first Back is consumed, shows this toast and starts nothing.
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The second Back sends the user to the home screen.
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The app goes to the background instead of finishing MainActivity.
        assertFalse(main.isFinishing());
    }
}
