/*
 * Drives the Orders tab through MainActivity under Robolectric. Each test first places server
 * orders and local orders, then opens the tab and clicks through the email dialog, row buttons and
 * pay dialogs. It checks the toasts, clipboard, started activities, saved files and stored orders
 * that follow. Asynchronous work is awaited with waitFor and with settle, which waits for the
 * pull-to-refresh header to be GONE. openOrdersTab must run before any row, idText or settle call,
 * because it fills mPage, mList and mHeader. The CountingAds shadow turns the interstitial load
 * into a counter, and grant resets it before each test.
 */
package com.cyvatix.idphotohd.activity.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.dmadvertisement.DMAdDefine;
import com.cyvatix.dmadvertisement.DMAdvertiseManager;
import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.MainActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.PrintActivity;
import com.cyvatix.idphotohd.activity.model.IDUploadSignData;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.util.COSManager;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.LocalOrderUtil;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;
import com.cyvatix.pymanager.PYPlaceOrderModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

/** The Orders tab and its rule: server print orders and local orders merged newest first. */
@Config(shadows = OrderPageFragmentTest.CountingAds.class, instrumentedPackages = "com.cyvatix.dmadvertisement")
public class OrderPageFragmentTest extends AppTest {
    /**
     * Typed into the email dialog; emailUserID is called with it first, so the refresh lists that
     * user's server orders.
     */
    private static final String EMAIL = "orders@example.com";
    /**
     * Data for print orders, which a print order needs in order to be listed. Its imgUrlBig
     * "big.jpg" is the name the test later uploads, so a print row's save can fetch it.
     */
    private static final String PRINT_DATA = "{\"version\":\"1\",\"imgUrlBig\":\"big.jpg\",\"imgUrlSmall\":\"small.jpg\","
            + "\"printWidth\":\"102\",\"printHeight\":\"152\",\"isWhiteBG\":\"1\",\"data\":[{\"isUrgent\":\"0\",\"title\":\"t\","
            + "\"number\":\"2\",\"priceType\":\"Y\",\"priceNum\":\"20.00\",\"goodsID\":\"1001\",\"printNum\":\"8\","
            + "\"sizeWidth\":\"25\",\"sizeHeight\":\"35\"}]}";

    /** Counts the interstitial requests (the ad stand-in loads nothing, so nothing else shows them). */
    @Implements(DMAdvertiseManager.class)
    public static class CountingAds {
        /**
         * Static so the test can read it without the shadow instance; it outlives each test, so
         * grant sets it back to 0.
         */
        static int sInterstitials;

        @Implementation
        protected void loadTencentInterstitialAD(String key, Activity activity, DMAdDefine.AdvertiseLoadListener listener) {
            // Only counts; the listener is never called, so no ad is shown.
            sInterstitials++;
        }
    }

    private OrderPageFragment mPage;
    private ListView mList;
    private View mHeader;

    @Before
    public void grant() {
        // Reset here because the static count would otherwise carry over from an earlier test in
        // the same run.
        CountingAds.sInterstitials = 0;
        // Grants phone-state and storage permissions on the application, so code that checks them
        // finds them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void refreshBindsEmailListsOrdersNewestFirstAndRowButtonsWork() throws Exception {
        // Server orders of the user the email stands for, placed beforehand.
        await(cb -> UserIDManager.getInstance().emailUserID(EMAIL, cb::accept));
        // await answers an array whose [0] is the success flag and [1] the result, so [1] is cast
        // to the placed order.
        PYPlaceOrderModel print = (PYPlaceOrderModel) await(cb -> PYManager.getInstance().pyPlaceOrder(0, "1001:2", false, "0", PRINT_DATA, cb::accept))[1];
        await(cb -> PYManager.getInstance().pyPlaceOrder(0, "1002", false, "0", null, cb::accept)); // no data: not listed
        // A save order of goods 2004 ×2; marking it paid on the server lets the paid-status check
        // flag the local order linked to it.
        PYPlaceOrderModel paid = (PYPlaceOrderModel) await(cb -> PYManager.getInstance().pyPlaceOrder(1, "2004:2", cb::accept))[1];
        assertTrue(sServer.markPaid(paid.orderID));
        long now = System.currentTimeMillis();
        // Times bracket the server order placed just now: now+100000 sorts above it and now−100000
        // below. Newest first, that gives newer, print, older.
        OrderLocalItem newer = localOrder("1.0", now + 100_000, paid.orderID);
        OrderLocalItem older = localOrder("1.0", now - 100_000, null);
        // Only version "1.0" local orders are listed, as the count of 3 below shows.
        localOrder("0.9", now, null); // another version: not listed

        // No email is bound yet, so opening the tab shows the email dialog handled next.
        openOrdersTab();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.dm_alert_fill_dialog_edit_text)).setText(EMAIL);
        email.findViewById(R.id.dm_alert_fill_dialog_done).performClick();
        // The paid-status check marks the local order whose server order is paid.
        waitFor(() -> stored(newer).getMPay());
        settle();
        assertEquals(EMAIL, UserIDManager.getInstance().getEmailCacheInfo());
        // Three rows are newer, print and older; the no-data server order and the "0.9" local
        // order are left out.
        assertEquals(3, mList.getAdapter().getCount());
        // Local and print rows use different id views, so the flag picks the layout: rows 0 and 2
        // are local, row 1 is the print order.
        assertTrue(idText(0, true).endsWith(paid.orderID));
        assertEquals(str(R.string.id_has_been_pay), ((TextView) row(0).findViewById(R.id.order_list_save_text_view_state)).getText());
        assertTrue(idText(1, false).endsWith(print.orderID));
        assertTrue(idText(2, true).endsWith(older.getMOrderID()));

        // One interstitial request however often the list scrolls.
        AbsListView.OnScrollListener scroll = shadowOf(mList).getOnScrollListener();
        // Six state changes alternate touch-scroll and idle, that is three scrolls, yet only one
        // interstitial is requested.
        for (int i = 0; i < 6; i++) {
            scroll.onScrollStateChanged(mList, i % 2 == 0 ? AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        assertEquals(1, CountingAds.sInterstitials);

        row(0).findViewById(R.id.order_list_save_button_copy).performClick();
        assertEquals(paid.orderID, mMain.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.id_copy_success), ShadowToast.getTextOfLatestToast());

        // Registers an app for the "mqq" scheme so the customer-service intent resolves and is
        // recorded as started.
        installApp("com.tencent.mobileqq", "mqq");
        row(1).findViewById(R.id.order_list_print_button_customer_service).performClick();
        Intent chat = shadowOf(mMain).getNextStartedActivity();
        assertEquals("123456789", chat.getData().getQueryParameter("uin"));

        // The print button puts the local order's photo and first size into ImageManager before
        // starting PrintActivity. Pixel (10,10) is blue because localOrder saved an all-blue
        // photo.
        row(0).findViewById(R.id.order_list_save_button_print).performClick();
        assertEquals(PrintActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Color.BLUE, ImageManager.getInstance().mBitmapResult.getPixel(10, 10));
        assertEquals(newer.getMGoodsNameArr().get(0), ImageManager.getInstance().mSizeItem.name);

        // Counted before and after each save; every successful save adds two files.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        row(0).findViewById(R.id.order_list_save_button_save).performClick();
        waitFor(() -> str(R.string.id_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, pictures.list().length); // the photo and its print sheet

        // The print order's photo, not on the image host: the save ends with its failure toast.
        loadServedConfig();
        row(1).findViewById(R.id.order_list_print_button_save).performClick();
        waitFor(() -> str(R.string.id_save_failure).equals(ShadowToast.getTextOfLatestToast()));
        // Once there, it saves with its print sheet, and again from the image loader's copy.
        Bitmap photo = Bitmap.createBitmap(250, 350, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Saves a blue photo locally as ".big", then gets an upload sign for "big.jpg" and uploads
        // it, so the print order's photo now exists on the host.
        DTUtils.imageSave(".big", photo, Bitmap.CompressFormat.JPEG);
        String sign = ((IDUploadSignData) await(cb -> ReqManager.getInstance().idUploadSign("big.jpg", cb::accept))[1]).data;
        assertTrue((Boolean) await(cb -> COSManager.getInstance().uploadImage(mMain, sign, "big.jpg", DTUtils.imageReadFilePath(".big"), ok -> cb.accept(ok, null)))[0]);
        // Two saves: the count goes to 4, then to 6, each adding the photo and its print sheet;
        // the second save uses the image loader's copy.
        for (int saved = 4; saved <= 6; saved += 2) {
            // Cleared so the wait stops only at this click's toast and not at the last one.
            ShadowToast.reset();
            row(1).findViewById(R.id.order_list_print_button_save).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(str(R.string.id_save_success), ShadowToast.getTextOfLatestToast());
            assertEquals(saved, pictures.list().length);
        }

        // The print order, paid elsewhere while it is listed unpaid: the repay says so and ends the wait.
        installApp("com.eg.android.AlipayGphone", "alipays");
        // The order is paid on the server while the list still shows it unpaid.
        assertTrue(sServer.markPaid(print.orderID));
        row(1).findViewById(R.id.order_list_print_button_pay).performClick();
        inDialog(str(R.string.id_pay_ali)).performClick();
        waitFor(() -> str(R.string.id_pay_print_order_ispay).equals(ShadowToast.getTextOfLatestToast()));
        // The pay wait's dialog is dismissed after the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        settle();

        // Pay the older order by Alipay; the pay app hands back to MainActivity with request 1000.
        row(2).findViewById(R.id.order_list_save_button_pay).performClick();
        inDialog(str(R.string.id_pay_ali)).performClick();
        // Paying gives the stored local order a new order id; waiting for the change proves the
        // pay request was made.
        waitFor(() -> !stored(older).getMOrderID().equals(older.getMOrderID()));
        // The new id is marked paid, so the check that request code 1000 triggers finds it paid.
        assertTrue(sServer.markPaid(stored(older).getMOrderID()));
        activityResult(1000);
        waitFor(() -> str(R.string.id_pay_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stored(older).getMPay());
        settle();

        // Deletes the older local order after confirming in the dialog.
        row(2).findViewById(R.id.order_list_save_button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dm_alert_fill_dialog_done).performClick();
        // The reload changes the list on the main thread only, when the messages that show it are handled.
        while (mHeader.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Sleeps in 10 ms steps for up to 15 s until the fragment's handler holds a message with
        // what 256; the reload posts its result that way.
        for (long end = System.currentTimeMillis() + 15000; !mPage.mHandler.hasMessages(256) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Still 3 because that message is not yet handled; settle runs it, and then the list and
        // the store both hold 2.
        assertEquals(3, mList.getAdapter().getCount());
        settle();
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals(2, LocalOrderUtil.getInstance().selectAllLocalOrder().size());
    }

    @Test
    public void printOrderRepayGetsNewIdAndUnpaidPollEndsInDialog() throws Exception {
        // A separate email, so this test's orders are not mixed with other tests' orders on the
        // shared server.
        String email = "repay@example.com"; // a user of its own on the shared server
        // With the email already set, opening the tab refreshes at once without the email dialog.
        UserIDManager.getInstance().setEmailInfo(email); // bound before: no dialog
        await(cb -> UserIDManager.getInstance().emailUserID(email, cb::accept));
        PYPlaceOrderModel print = (PYPlaceOrderModel) await(cb -> PYManager.getInstance().pyPlaceOrder(1, "1001", false, "0", PRINT_DATA, cb::accept))[1];
        openOrdersTab();
        settle();
        installApp("com.eg.android.AlipayGphone", "alipays");
        row(0).findViewById(R.id.order_list_print_button_pay).performClick();
        inDialog(str(R.string.id_pay_ali)).performClick();
        settle();
        // 1001 is the request code of a print-order repay, unlike 1000 for a local order.
        activityResult(1001);
        // Unpaid: five retries 3 s apart, then the unpaid dialog and a reload.
        waitFor(() -> {
            // Each poll moves the main looper's clock on 3 s, so the five 3 s retries pass on
            // virtual time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return str(R.string.id_pay_failure_title).equals(text(ShadowDialog.getLatestDialog(), R.id.dm_alert_fill_dialog_title));
        });
        settle();
        String shown = idText(0, false);
        // The repay gave the row's order a new id, so the old one no longer ends the text.
        assertFalse(shown.endsWith(print.orderID));
        // Repaid elsewhere meanwhile, the row's order is gone: the failed repay ends the wait with a toast.
        assertTrue((Boolean) await(cb -> PYManager.getInstance().pyRepay(1, shown.substring(shown.lastIndexOf(' ') + 1), cb::accept))[0]);
        row(0).findViewById(R.id.order_list_print_button_pay).performClick();
        inDialog(str(R.string.id_pay_ali)).performClick();
        waitFor(() -> str(R.string.id_network_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * An address without a valid form is refused: no email is stored, nothing is listed and the
     * refresh ends with a toast.
     */
    @Test
    public void wrongEmailEndsRefreshWithToast() {
        openOrdersTab();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.dm_alert_fill_dialog_edit_text)).setText("not-an-email");
        email.findViewById(R.id.dm_alert_fill_dialog_done).performClick();
        settle();
        assertEquals(str(R.string.id_wrong_email), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mList.getAdapter().getCount());
        assertEquals("", UserIDManager.getInstance().getEmailCacheInfo());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the Orders tab ("1"). */
    private void openOrdersTab() {
        // "1" is the Orders tab key passed to openTab.
        mPage = openTab("1", OrderPageFragment.class);
        View page = mPage.requireView();
        mList = page.findViewById(R.id.order_list_view);
        // The refresh layout's first child is its header, whose visibility settle and the delete
        // wait watch.
        mHeader = ((ViewGroup) page.findViewById(R.id.order_list_view_refresh)).getChildAt(0);
    }

    /** Waits until the pull-to-refresh has ended (its header hidden). */
    private void settle() {
        waitFor(() -> mHeader.getVisibility() == View.GONE);
    }

    private View row(int position) {
        // Builds a new row with no recycled view each time, so it shows the adapter's current data
        // and its click listeners.
        return mList.getAdapter().getView(position, null, mList);
    }

    private String idText(int position, boolean local) {
        return ((TextView) row(position).findViewById(local ? R.id.order_list_save_text_view_id : R.id.order_list_print_text_view_id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Dialog dialog, int id) {
        // Null when there is no dialog or no such view, so a waitFor poll just returns false until
        // the dialog appears.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** An installed app whose activity opens links of the scheme. */
    private static void installApp(String packageName, String scheme) {
        // Installs the package, adds its activity and gives that activity a VIEW filter for the
        // scheme, so links of that scheme resolve to it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The pay app returning to MainActivity with the request code pyLoadRequest was given. */
    private void activityResult(int requestCode) throws Exception {
        // onActivityResult is not public, so it is found and called by reflection, with RESULT_OK
        // and no data.
        Method result = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(mMain, requestCode, Activity.RESULT_OK, null);
    }

    /** A local order as the result screen saves it: one size, its three images, two rows of titles. */
    private static OrderLocalItem localOrder(String version, long time, String orderID) {
        // Uses the first size of mSizeList0, so the order's first goods name is that size's name.
        SizeItem size = ProjectManager.getInstance().mSizeList0.get(0);
        OrderLocalItem item = new OrderLocalItem();
        item.initData();
        item.setMVersion(version);
        item.setMTime(time);
        if (orderID != null) {
            item.setMOrderID(orderID);
        }
        item.getMGoodsNameArr().add(size.name);
        item.getMWidthArr().add(size.width);
        item.getMHeightArr().add(size.height);
        item.getMTitleArr().add(size.name + "1");
        item.getMInfoArr().add("a");
        item.getMTitleArr().add(size.name + "2");
        item.getMInfoArr().add("b");
        Bitmap photo = Bitmap.createBitmap(250, 350, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The name is keyed on the time, so each order's three images have their own files; the
        // "j" and "p" suffixes hold the JPEG and PNG copies.
        String name = ".order_" + time;
        DTUtils.imageSave(name, photo, Bitmap.CompressFormat.PNG);
        DTUtils.imageSave(name + "j", photo, Bitmap.CompressFormat.JPEG);
        DTUtils.imageSave(name + "p", photo, Bitmap.CompressFormat.PNG);
        item.setMImgName(name);
        item.setMImgNameJpg(name + "j");
        item.setMImgNamePng(name + "p");
        LocalOrderUtil.getInstance().addLocalOrder(item);
        return item;
    }

    private static OrderLocalItem stored(OrderLocalItem item) {
        // Re-reads the store and matches by id. get() throws if the order is no longer stored.
        return LocalOrderUtil.getInstance().selectAllLocalOrder().stream().filter(o -> o.getId().equals(item.getId())).findFirst().get();
    }
}
