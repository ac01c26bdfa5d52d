/*
 * Tests the address form, whose rows are found by string tag inside edit_address_linear_layout:
 * "0" name, "1" phone, "2" region, "3" street, "4" email. Text rows are filled straight through
 * their EditText, while the region can only be set through the picker dialog that pickRegion
 * drives. lastAddress reads back what the server stored through ReqManager, so one test proves a
 * full save reaches the server and the other proves that every failed check leaves nothing there.
 * PayTest supplies tapInDialog.
 */
package com.cyvatix.idphotohd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.view.EditAddressItemView;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYAddressModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class EditAddressActivityTest extends PayTest {

    private static EditAddressItemView row(Activity activity, String tag) {
        return activity.findViewById(R.id.edit_address_linear_layout).findViewWithTag(tag);
    }

    private static void fill(Activity activity, String tag, String text) {
        row(activity, tag).mEditText.setText(text);
    }

    /**
     * Depth-first walk that collects every ListView in child order; pickRegion relies on that
     * order giving the province, city and area lists as indexes 0, 1 and 2.
     */
    private static void listViews(View view, List<ListView> out) {
        if (view instanceof ListView) {
            out.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The region row's button loads province.json and opens the picker; picks 广东省 / 深圳市 / its second area. */
    private static void pickRegion(Activity activity) {
        row(activity, "2").mButton.performClick();
        // The picker opens only after its data has loaded, so the test waits for a showing dialog
        // instead of reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        List<ListView> lists = new ArrayList<>();
        listViews(picker.getWindow().getDecorView(), lists);
        // Position 2 of the first list, then position 1 of the second and third; the clicks go in
        // list order and pass a null row view.
        lists.get(0).performItemClick(null, 2, 2);
        lists.get(1).performItemClick(null, 1, 1);
        lists.get(2).performItemClick(null, 1, 1);
        // Confirms that the area list holds the expected entry at the picked position before OK is
        // pressed.
        assertEquals("南山区", lists.get(2).getAdapter().getItem(1));
        tapInDialog(activity.getString(android.R.string.ok));
        // The row shows province, city and area joined with no separator.
        assertEquals("广东省深圳市南山区", row(activity, "2").mEditText.getText().toString());
    }

    private static Optional<PYAddressModel> lastAddress() {
        // await hands back the callback's arguments; index 1 is the address model, null when
        // nothing is saved, so the Optional is empty in that case.
        return Optional.ofNullable((PYAddressModel) await(cb -> ReqManager.getInstance().lastAddress(cb::accept))[1]);
    }

    @Test
    public void formWithRegionPickerSavesAddressOnServerAndFinishesOk() {
        EditAddressActivity activity = Robolectric.setupActivity(EditAddressActivity.class);
        // User type 0: a fifth row for the email.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.edit_address_linear_layout)).getChildCount());
        fill(activity, "0", "赵六");
        fill(activity, "1", "13912345678");
        pickRegion(activity);
        fill(activity, "3", "科技园1栋");
        fill(activity, "4", "zhao@mail.cn");

        activity.findViewById(R.id.edit_address_button_save).performClick();
        // Saving finishes the activity asynchronously, so the result code and the cached email are
        // checked only after isFinishing turns true.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("zhao@mail.cn", UserIDManager.getInstance().getEmailCacheInfo());

        PYAddressModel address = lastAddress().get();
        assertEquals("赵六", address.userName);
        assertEquals("13912345678", address.phone);
        assertEquals("广东省", address.province);
        assertEquals("深圳市", address.city);
        assertEquals("南山区", address.district);
        assertEquals("科技园1栋", address.address);
    }

    @Test
    public void checksRunInOrderEachStoppingWithItsToast() {
        EditAddressActivity activity = Robolectric.setupActivity(EditAddressActivity.class);
        View save = activity.findViewById(R.id.edit_address_button_save);
        // Each step gives the row tag to change (null changes nothing, "2" runs the region
        // picker), the text to enter and the toast expected after Save. Each step fixes the check
        // that failed before, so Save gets one check further: the 10-digit phone gives
        // id_wrong_phone, the 11-digit one passes on to the area check.
        Object[][] steps = {
                {null, null, R.string.id_please_fill_name},
                {"0", "赵六", R.string.id_please_fill_phone},
                {"1", "1391234567", R.string.id_wrong_phone},
                {"1", "13912345678", R.string.id_please_select_area},
                {"2", null, R.string.id_please_fill_address},
                {"3", "科技园1栋", R.string.id_please_fill_email},
                {"4", "zhao@mail", R.string.id_wrong_email},
        };
        for (Object[] step : steps) {
            if ("2".equals(step[0])) {
                pickRegion(activity);
            } else if (step[0] != null) {
                fill(activity, (String) step[0], (String) step[1]);
            }
            save.performClick();
            // Every click must raise the toast of the first check that still fails, showing the
            // checks run in this fixed order and stop at the first failure.
            assertEquals(activity.getString((Integer) step[2]), ShadowToast.getTextOfLatestToast());
        }
        // The last step still fails on the email, so the activity stays open and no address
        // reaches the server.
        assertFalse(activity.isFinishing());
        assertTrue(lastAddress().isEmpty());
    }
}
