/*
 * Drives ResultActivity under Robolectric against the test server's save mode, which each test
 * sets first through setMode. Mode 1 saves for free, modes 2 and 3 hand saving to SaveActivity,
 * mode 4 asks for an email, and mode 5 runs the paid path. That path binds an email, shows the pay
 * sheet, and creates a local order that later gets the server's order ID. It then returns from the
 * pay page and polls until the server reports the order paid or the retries run out. Each step is
 * checked against the newest local order and the page the server serves for it.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvatix.idphotohd.MainActivity;
import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.userid.UserIDManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ResultActivityTest extends PayTest {

    /** The server's save mode, stored by the app's own getApp request. */
    private static void setMode(int mode) {
        sServer.setGetApp(mode);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.initGetApp();
        // While nothing is stored the value reads as 3, so the wait ends once initGetApp's answer
        // has written the requested mode.
        waitFor(() -> app.getSharedPreferences("getApp", 0).getInt("getApp", 3) == mode);
    }

    private static ResultActivity start() {
        // setupActivity takes the activity through create, start and resume, so its previews and
        // buttons exist when the test reads them.
        return Robolectric.setupActivity(ResultActivity.class);
    }

    private static int visibility(ResultActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static OrderLocalItem newestOrder() {
        List<OrderLocalItem> orders = LocalOrderUtil.getInstance().selectAllLocalOrder();
        // Takes the last entry of selectAllLocalOrder as the newest order. Returning null on an
        // empty table lets placedOrder's wait keep polling instead of failing on get.
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    /** The newest local order once it holds the server's order ID (its first ID is its own time). */
    private static OrderLocalItem placedOrder() {
        // Each call re-reads the table, so the condition sees the row once the server's order ID
        // has been written into it.
        waitFor(() -> newestOrder() != null && !newestOrder().getMOrderID().equals(String.valueOf(newestOrder().getMTime())));
        return newestOrder();
    }

    private String servedOrder(String orderID) throws Exception {
        // The served pay page holds Chinese item names, so it is decoded as UTF-8 before the tests
        // search it.
        return new String(fetch(mBase + "/pay?order_id=" + orderID), StandardCharsets.UTF_8);
    }

    @Test
    public void paidSaveGoesEmailPaySheetOrderPayPageAndPollUntilPaid() throws Exception {
        // Mode 5 is the paid path, and the red photo makes each preview checkable by single
        // pixels.
        setMode(5);
        givePhoto(Color.RED);
        installPayApps();
        ResultActivity activity = start();

        // The photo and its print sheet (white paper, photo copies across it).
        LinearLayout previews = activity.findViewById(R.id.result_preview_bg);
        // Child 0 of the preview strip is the photo and child 1 is the print sheet.
        Bitmap small = ((BitmapDrawable) ((ImageView) previews.getChildAt(0)).getDrawable()).getBitmap();
        Bitmap sheet = ((BitmapDrawable) ((ImageView) previews.getChildAt(1)).getDrawable()).getBitmap();
        // A pixel in the middle of the photo keeps givePhoto's red.
        assertEquals(Color.RED, small.getPixel(125, 175));
        assertEquals(ImageManager.getInstance().mBitmapPrint, sheet);
        // (2, 2) lies in the sheet's white margin, while its centre falls on a photo copy.
        assertEquals(Color.WHITE, sheet.getPixel(2, 2));
        assertEquals(Color.RED, sheet.getPixel(sheet.getWidth() / 2, sheet.getHeight() / 2));
        // result_good_bg is hidden in modes 5, 1 and 3 and shown in modes 2 and 4.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.result_good_bg));

        // User type 0 without an email: the fill-in dialog binds one first.
        activity.findViewById(R.id.result_button_save).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dm_alert_fill_dialog_edit_text)).setText("li@mail.cn");
        ShadowDialog.getLatestDialog().findViewById(R.id.dm_alert_fill_dialog_done).performClick();
        // Waiting for the pay sheet's WeChat entry lets the email binding finish before its cache
        // is checked.
        waitFor(() -> inDialog(activity.getString(R.string.id_pay_wx)) != null);
        assertEquals("li@mail.cn", UserIDManager.getInstance().getEmailCacheInfo());
        tapInDialog(activity.getString(R.string.id_pay_wx));

        OrderLocalItem order = placedOrder();
        // Pay type 2 marks the WeChat choice, and the Alipay test below sees 3.
        assertEquals(2, order.getMPayType());
        assertEquals("一寸", order.getMGoodsNameArr().get(0));
        assertFalse(order.getMPay());
        String served = servedOrder(order.getMOrderID());
        assertTrue(served, served.contains("电子版证件照 x1") && served.contains("Amount: 9.90") && served.contains("weixin://"));

        // Back from the pay page: unpaid at first, paid during the retries, then saved.
        payPageReturns(activity);
        // mHandler is private, so it is read by reflection to watch for a queued message with what
        // 291. Marking the order paid only after that message is queued puts the payment among the
        // retries, as the comment above describes.
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        waitFor(() -> handler.hasMessages(291));
        // The gallery is counted before payment so the save can be measured as new entries.
        int gallery = galleryCount();
        assertTrue(sServer.markPaid(order.getMOrderID()));
        poll(activity, () -> visibility(activity, R.id.result_tip_save_success) == View.VISIBLE);
        // Two new gallery entries are expected: the photo and its print sheet.
        assertEquals(gallery + 2, galleryCount());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.result_btn_save_bg));
        assertTrue(newestOrder().getMPay());
    }

    @Test
    public void mode1SavesFreeToGalleryAsPaidLocalOrder() {
        // Mode 1 saves without any payment step.
        setMode(1);
        givePhoto(Color.BLUE);
        ResultActivity activity = start();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.result_good_bg));
        int gallery = galleryCount();

        activity.findViewById(R.id.result_button_save).performClick();
        waitFor(() -> visibility(activity, R.id.result_tip_save_success) == View.VISIBLE);
        assertNotNull(withText(activity.findViewById(R.id.result_tip_save_success), activity.getString(R.string.id_save_success)));
        assertEquals(gallery + 2, galleryCount());
        OrderLocalItem order = newestOrder();
        // Pay type 0 with the paid flag set records the free save, and it still gets an order ID.
        assertEquals(0, order.getMPayType());
        assertTrue(order.getMPay());
        assertNotNull(order.getMOrderID());
    }

    @Test
    public void modesRouteSaveAndReviewButtonAndPrintAndDoneLeave() {
        givePhoto(Color.BLUE);
        // Modes 2 and 3 both send save to SaveActivity, but only mode 2 shows result_good_bg.
        for (int mode : new int[]{2, 3}) {
            setMode(mode);
            ResultActivity activity = start();
            assertEquals(mode == 2 ? View.VISIBLE : View.INVISIBLE, visibility(activity, R.id.result_good_bg));
            activity.findViewById(R.id.result_button_save).performClick();
            assertEquals(SaveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Mode 4 shows result_good_bg, but save opens the email dialog and starts no screen.
        setMode(4);
        ResultActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.result_good_bg));
        activity.findViewById(R.id.result_button_save).performClick();
        assertNotNull(inDialog(activity.getString(R.string.id_fill_email_title)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.result_button_print).performClick();
        assertEquals(PrintActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.result_button_done).performClick();
        // Done asks for confirmation first, and its OK button returns to MainActivity.
        tapInDialog(activity.getString(R.string.id_ok));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flags are compared for exact equality: the home intent carries NEW_TASK and
        // CLEAR_TASK and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void unpaidPollGivesUpAfterFiveRetriesWithUnpaidDialog() throws Exception {
        setMode(5);
        givePhoto(Color.RED);
        installPayApps();
        // User type 1 reaches the pay sheet directly, without the email dialog that type 0 goes
        // through in the first test.
        UserIDManager.getInstance().mUserIDType = 1;
        ResultActivity activity = start();
        activity.findViewById(R.id.result_button_save).performClick();
        // Runs the queued main-thread work so the pay sheet is showing before its Alipay entry is
        // tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tapInDialog(activity.getString(R.string.id_pay_ali));
        OrderLocalItem order = placedOrder();
        assertEquals(3, order.getMPayType());
        assertTrue(servedOrder(order.getMOrderID()).contains("alipays://"));
        int gallery = galleryCount();

        payPageReturns(activity);
        // First query at once, then five retries 3 s apart before giving up.
        long took = poll(activity, () -> inDialog(activity.getString(R.string.id_pay_failure_desc1)) != null);
        // Five retries 3000 ms apart add 15000 ms after the immediate first query. Staying under
        // 18000 ms rules out a sixth retry.
        assertTrue(took + " ms", took >= 15000 && took < 18000);
        assertEquals(gallery, galleryCount());
        assertFalse(newestOrder().getMPay());
    }
}
