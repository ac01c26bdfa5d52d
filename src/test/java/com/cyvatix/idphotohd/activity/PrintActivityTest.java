/*
 * Tests the print order screen, whose list holds an address row, a courier row and one row per
 * print size with add and subtract buttons. The first test walks the whole order: pay is blocked
 * first by the missing address, then by the missing email, then the counts and courier set the
 * price, the WeChat entry creates an order whose product string and four uploaded images are
 * checked on the server, and the paid poll ends in a dialog that leads home. The second test
 * checks how counts and courier feed productIDStr and the price texts. click() presses a button in
 * a row view freshly built by the adapter's getView.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.idphotohd.MainActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYOrderListData;
import com.cyvatix.pymanager.PYOrderListModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

public class PrintActivityTest extends PayTest {

    private static void click(PrintActivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.print_list_view);
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void printOrderWithAddressCourierCountsUploadsOrderAndPaidPoll() throws Exception {
        loadServedConfig();
        givePhoto(Color.BLUE);
        installPayApps();
        // The served config, the blue photo and the pay apps are all set up before the activity is
        // created.
        PrintActivity activity = Robolectric.setupActivity(PrintActivity.class);
        ListView list = activity.findViewById(R.id.print_list_view);

        // No address yet: the row asks for one, and pay stops at the address check.
        View addressRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, addressRow.findViewById(R.id.print_address_text_edit).getVisibility());
        activity.findViewById(R.id.print_button_pay).performClick();
        assertEquals(activity.getString(R.string.id_please_fill_address_tip), ShadowToast.getTextOfLatestToast());
        // A click on row 0 starts the address screen for a result with request code 500.
        list.performItemClick(addressRow, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditAddressActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(500, edit.requestCode);

        // What the address screen does for user type 0: an email user ID, then the address saved under it.
        String email = "wang@mail.cn";
        await(cb -> UserIDManager.getInstance().emailUserID(email, cb::accept));
        // editAddress reports a single boolean, passed on as (ok, null) so that index 0 of await's
        // result holds it.
        assertTrue((Boolean) await(cb -> ReqManager.getInstance().editAddress("0", "王五", "广东省", "广州市", "天河区", "天河路1号", "13800138000", ok -> cb.accept(ok, null)))[0]);
        // Replaying request code 500 with RESULT_OK makes the address row refresh; the wait holds
        // until the row shows the new name.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 500),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent()));
        waitFor(() -> "王五".contentEquals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.print_address_text_name)).getText()));
        assertEquals("广东省广州市天河区天河路1号", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.print_address_text_address)).getText().toString());

        // No email cached for this user type 0 run: the email check stops pay.
        activity.findViewById(R.id.print_button_pay).performClick();
        assertEquals(activity.getString(R.string.id_please_fill_email), ShadowToast.getTextOfLatestToast());
        // With the email now cached, the next pay passes the email check.
        UserIDManager.getInstance().setEmailInfo(email);

        // Urgent courier and a second print: 5 + 12 + 10 x 2.
        click(activity, 1, R.id.print_courier_urgent_button);
        click(activity, 2, R.id.print_list0_add);
        assertEquals("¥ 37.00", text(activity, R.id.print_text_view_price));

        activity.findViewById(R.id.print_button_pay).performClick();
        waitFor(() -> inDialog(activity.getString(R.string.id_pay_wx)) != null);
        tapInDialog(activity.getString(R.string.id_pay_wx));
        // mOrderModel is read by reflection and becomes non-null once the order has been created,
        // which the server checks below need.
        waitFor(() -> ReflectionHelpers.getField(activity, "mOrderModel") != null);

        // The order on the server: the product string's price, the four uploads in its data.
        PYOrderListModel order = ((PYOrderListData) await(cb -> PYManager.getInstance().pyOrderList(0, true, true, 0, 20, cb::accept))[1]).data.get(0);
        String served = new String(fetch(mBase + "/pay?order_id=" + order.orderID), StandardCharsets.UTF_8);
        assertTrue(served, served.contains("加急快递 x1") && served.contains("一寸 x2") && served.contains("Amount: 37.00"));
        JsonObject data = JsonParser.parseString(order.data).getAsJsonObject();
        // Expected sizes follow givePhoto: big and PNG at the result's 250 x 350, small at half of
        // that, JPG at the camera's 500 x 700; index 3 is the only PNG.
        int[][] sizes = {{250, 350}, {125, 175}, {500, 700}, {250, 350}};
        String[] keys = {"imgUrlBig", "imgUrlSmall", "imgUrlJpg", "imgUrlPng"};
        for (int i = 0; i < keys.length; i++) {
            String path = data.get(keys[i]).getAsString();
            assertTrue(path, path.startsWith("/android_idphotohd/") && path.endsWith(i == 3 ? ".png" : ".jpg"));
            // The stored paths are relative and are joined to the image host before fetching.
            byte[] bytes = fetch(ReqManager.getInstance().imgHost() + path);
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(keys[i], sizes[i][0], image.getWidth());
            assertEquals(keys[i], sizes[i][1], image.getHeight());
        }

        // Back from the pay page: unpaid, then paid during the retries; the paid dialog leads home.
        payPageReturns(activity);
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // A queued retry message means the first status check found the order unpaid; only then
        // does the test server mark it paid, so the paid state is found during the retries.
        waitFor(() -> handler.hasMessages(291));
        assertTrue(sServer.markPaid(order.orderID));
        poll(activity, () -> inDialog(activity.getString(R.string.id_go_main_pay_desc)) != null);
        tapInDialog(activity.getString(R.string.id_ok));
        // OK in the paid dialog starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void priceAndProductStringFollowCountsAndCourier() {
        givePhoto(Color.BLUE);
        PrintActivity activity = Robolectric.setupActivity(PrintActivity.class);
        // Rows: 0 address, 1 courier, 2 一寸 (1001, at least 1), then 二寸 1002, 小一寸 1003, 大一寸 1005 (from 0).
        assertPrice(activity, "2001:1,2002:1,1001:1", "¥ 15.00", "首版: ¥ 15", "加印: ¥ 0(0版)", "快递: ¥ 0");

        click(activity, 1, R.id.print_courier_urgent_button);
        click(activity, 2, R.id.print_list0_add);
        click(activity, 2, R.id.print_list0_add);
        click(activity, 4, R.id.print_list1_add);
        click(activity, 5, R.id.print_list1_add);
        click(activity, 5, R.id.print_list1_add);
        // 一寸 at 3, 小一寸 at 1 and 大一寸 at 2 make (3 - 1) + 1 + 2 = 5 extra prints at ¥ 10 each, so 15
        // + 50 + 12 courier = ¥ 77.
        assertPrice(activity, "2001:1,2003:1,1001:3,1003:1,1005:2", "¥ 77.00", "首版: ¥ 15", "加印: ¥ 50(5版)", "快递: ¥ 12");

        // Counts stop at their floors (1 for the chosen size, 0 for the others); a 0 leaves the string.
        for (int i = 0; i < 3; i++) {
            click(activity, 2, R.id.print_list0_subtract);
            click(activity, 4, R.id.print_list1_subtract);
        }
        click(activity, 3, R.id.print_list1_subtract);
        click(activity, 1, R.id.print_courier_free_button);
        // Three subtracts take 一寸 from 3 to its floor of 1 and 小一寸 from 1 to 0, which drops it
        // from the string, and 二寸 stays at 0; the two 大一寸 prints give ¥ 20, so 15 + 20 = ¥ 35 with
        // the free courier.
        assertPrice(activity, "2001:1,2002:1,1001:1,1005:2", "¥ 35.00", "首版: ¥ 15", "加印: ¥ 20(2版)", "快递: ¥ 0");
    }

    private static void assertPrice(PrintActivity activity, String product, String price, String first, String reprint, String courier) {
        // productIDStr is called by reflection, and the four texts are read straight from the
        // price views.
        assertEquals(product, ReflectionHelpers.callInstanceMethod(activity, "productIDStr"));
        assertEquals(price, text(activity, R.id.print_text_view_price));
        assertEquals(first, text(activity, R.id.print_text_view0));
        assertEquals(reprint, text(activity, R.id.print_text_view1));
        assertEquals(courier, text(activity, R.id.print_text_view2));
    }
}
