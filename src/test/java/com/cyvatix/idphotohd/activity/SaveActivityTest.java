/*
 * Drives SaveActivity's multi-size paid save end to end. It lists the sizes that fit the photo's
 * shape, prices the chosen ones and places one order for them. After payment it saves a photo and
 * a print sheet for each chosen size. The result bitmap gets blue edges so each saved file shows
 * whether it was cropped. Two returns from the pay page are exercised: first with the order
 * unpaid, then after the test marks it paid on the server. New files in the public Pictures folder
 * are told apart from older ones by comparing directory listings.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.userid.UserIDManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SaveActivityTest extends PayTest {

    private static File[] pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a new row view with no convertView, so the result does not depend
        // on which rows the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsNarrowerSizesTogglesPaysAndSavesEveryChosenSizeOncePaid() throws Exception {
        givePhoto(Color.RED);
        // Blue 4 px edges, outside the centre that 大一寸's narrower photo and sheet copies keep.
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The result bitmap is 250x350, so these strips cover x 0–3 and x 246–249 over its full
        // height.
        new Canvas(ImageManager.getInstance().mBitmapResult).drawRect(0, 0, 4, 350, blue);
        new Canvas(ImageManager.getInstance().mBitmapResult).drawRect(246, 0, 250, 350, blue);
        installPayApps();
        // Binding an email up front lets the pay click go straight to the pay sheet this test
        // waits for.
        UserIDManager.getInstance().setEmailInfo("li@mail.cn");
        SaveActivity activity = Robolectric.setupActivity(SaveActivity.class);
        ListView list = activity.findViewById(R.id.save_list_view);
        TextView price = activity.findViewById(R.id.save_text_view_price);

        // 一寸 (25x35) first, then the common sizes no wider: 二寸 35x49, 小一寸 22x32, 大一寸 33x48 (not 小二寸 35x45).
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row 0 uses its own layout with save_list0_title, while the other rows use
            // save_list1_title.
            titles.add(((TextView) row(list, i).findViewById(i == 0 ? R.id.save_list0_title : R.id.save_list1_title)).getText().toString());
        }
        // By width over height, 一寸 25/35 ≈ 0.714 and 二寸 35/49 = 0.714, while 小一寸 22/32 and 大一寸
        // 33/48 are both 0.6875. 小二寸 35/45 ≈ 0.778 is wider than the photo and is left out.
        assertEquals(Arrays.asList("一寸", "二寸", "小一寸", "大一寸"), titles);
        // isSaveAll "1": all chosen; 2 titles per size at 9.9 each.
        assertEquals("¥ 79.20", price.getText().toString());
        row(list, 2).findViewById(R.id.save_list1_button).performClick();
        // Unchoosing 小一寸 leaves 3 × 2 × 9.9 = 59.40.
        assertEquals("¥ 59.40", price.getText().toString());
        row(list, 1).findViewById(R.id.save_list1_button).performClick();
        // Two taps on 二寸 unchoose it and choose it again, so the total is back at 59.40.
        row(list, 1).findViewById(R.id.save_list1_button).performClick();
        assertEquals("¥ 59.40", price.getText().toString());

        activity.findViewById(R.id.save_button_pay).performClick();
        waitFor(() -> inDialog(activity.getString(R.string.id_pay_wx)) != null);
        tapInDialog(activity.getString(R.string.id_pay_wx));
        // Exactly one order whose ID is no longer its creation time means the server's order ID
        // has arrived.
        waitFor(() -> {
            List<OrderLocalItem> orders = LocalOrderUtil.getInstance().selectAllLocalOrder();
            return orders.size() == 1 && !orders.get(0).getMOrderID().equals(String.valueOf(orders.get(0).getMTime()));
        });
        OrderLocalItem order = LocalOrderUtil.getInstance().selectAllLocalOrder().get(0);
        assertEquals(Arrays.asList("一寸", "二寸", "大一寸"), order.getMGoodsNameArr());
        // Six titles are 3 sizes × 2 each, matching the served "x6" at 59.40.
        assertEquals(6, order.getMTitleArr().size());
        String served = new String(fetch(mBase + "/pay?order_id=" + order.getMOrderID()), StandardCharsets.UTF_8);
        assertTrue(served, served.contains("电子版证件照 x6") && served.contains("Amount: 59.40"));

        // Left unpaid: the unpaid dialog, nothing saved.
        List<File> before = Arrays.asList(pictures());
        int gallery = before.size();
        payPageReturns(activity);
        poll(activity, () -> inDialog(activity.getString(R.string.id_pay_failure_desc1)) != null);
        // The unpaid dialog is dismissed before the second return from the pay page.
        tapInDialog(activity.getString(R.string.id_ok));
        assertEquals(gallery, galleryCount());

        // Paid by the test's own call: back from the pay page again, each size's photo and sheet saved.
        assertTrue(sServer.markPaid(order.getMOrderID()));
        payPageReturns(activity);
        // On this screen success shows as a toast, not the tip ResultActivity uses.
        poll(activity, () -> activity.getString(R.string.id_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // Per size its photo (一寸 as it is, 二寸 and 大一寸 cut to their ratio) and its print sheet.
        // Each with its blue edges but 大一寸's, whose sheet copies are cut as its photo, not squeezed.
        List<String> saved = new ArrayList<>();
        for (File file : pictures()) {
            if (!before.contains(file)) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                // Each new file is reduced to its width, plus a " blue" marker when any pixel is
                // exactly Color.BLUE.
                saved.add(image.getWidth() + (Arrays.stream(pixels).anyMatch(p -> p == Color.BLUE) ? " blue" : ""));
            }
        }
        Collections.sort(saved);
        // 一寸 and 二寸 (35/49 = 25/35) keep the full 250 width and their blue edges. 大一寸 becomes 350
        // × 33/48 ≈ 240 wide, losing 5 px a side, which is more than the 4 px strips. All three
        // sheets are 1205 wide, and only 大一寸's has no blue.
        assertEquals(Arrays.asList("1205", "1205 blue", "1205 blue", "240", "250 blue", "250 blue"), saved);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.save_button_pay).getVisibility());
        assertTrue(LocalOrderUtil.getInstance().selectAllLocalOrder().get(0).getMPay());
        // The activity stays open after a successful save.
        assertFalse(activity.isFinishing());
    }
}
