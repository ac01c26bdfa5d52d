/*
 * Calls each PYManager request against the test backend and checks the decoded answers. These
 * cover goods, address edit and list, save and print orders, repay, free order, order status and
 * the order list. Each call's callback gives a success flag and a result, which await turns into
 * an array. mAppID and mUserID are set first because every request is made for them. The second
 * test sets mUrlHost to an error page and loads a pay page whose pay app is missing, and expects
 * failure both times.
 */
package com.cyvatix.pymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.cyvatix.idphotohd.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Every PYManager call against the stand-in backend; the rule: its signs and encodings. */
public class PYManagerTest extends AppTest {
    /**
     * Order data with an image path; the order list must give it back as the same string.
     */
    private static final String DATA = "{\"version\":\"1\",\"imgUrlBig\":\"a/b.jpg\",\"data\":[]}";

    @Test
    @SuppressWarnings("unchecked")
    public void everyCallAnswersWithDecodedData() {
        PYManager py = PYManager.getInstance();
        // Set directly rather than through the app's start-up, so every request below is made for
        // this app and user.
        py.mAppID = "100001";
        py.mUserID = "py-user";

        // Goods: text Base64, price XOR the answer's key, all decoded.
        ArrayList<PYGoodsItem> goods = (ArrayList<PYGoodsItem>) await(cb -> py.pyQueryGoods(cb::accept))[1];
        assertEquals("One inch", goods.get(0).name_en);
        assertEquals("\u4e00\u5bf8", goods.get(0).name_cn);
        assertEquals("\u00a5", goods.get(0).ppdtype);
        assertEquals("10", goods.get(0).ppd);
        assertEquals("9.9", goods.get(goods.size() - 1).ppd);

        // Address: phone XOR md5(secret) both ways; an edit keeps its id.
        String addressID = (String) await(cb -> py.pyEditAddress("0", "Li Lei", "GD,SZ,NS", "Road 1", "13800138000", "518000", cb::accept))[1];
        await(cb -> py.pyEditAddress(addressID, "Li Lei", "GD,SZ,NS", "Road 2", "13900139000", "518000", cb::accept));
        ArrayList<PYAddressModel> addresses = (ArrayList<PYAddressModel>) await(cb -> py.pyAddressList(cb::accept))[1];
        // One address after the edit: it kept its id and took the new phone and street.
        assertEquals(1, addresses.size());
        assertEquals(addressID, addresses.get(0).addressID);
        assertEquals("13900139000", addresses.get(0).phone);
        assertEquals("Li Lei", addresses.get(0).userName);
        assertEquals("SZ", addresses.get(0).city);
        assertEquals("Road 2", addresses.get(0).address);

        // Saves (cbuy), both forms: the pay page address decoded; unpaid until the server marks it paid.
        PYPlaceOrderModel save = place(cb -> py.pyPlaceOrder(PYManager.PYChannelType1001, "2004:2", cb::accept));
        assertEquals(mBase + "/pay?order_id=" + save.orderID + "&channel=1001", save.jumpurl);
        PYPlaceOrderModel saveLang = place(cb -> py.pyPlaceOrder(PYManager.PYChannelType1002, "2004", "cn", cb::accept));
        assertEquals(mBase + "/pay?order_id=" + saveLang.orderID + "&channel=1002", saveLang.jumpurl);
        // Status 2 is what the detail shows once the server has marked the order paid, so any
        // other value means unpaid.
        assertNotEquals(2, status(cb -> py.pyQueryOrderDetailCBuy(save.orderID, false, cb::accept)));
        assertTrue(sServer.markPaid(save.orderID));
        assertEquals(2, status(cb -> py.pyQueryOrderDetailCBuy(save.orderID, false, cb::accept)));

        // Print order (buy) to the address with its data; a repay while unpaid gives a new id.
        PYPlaceOrderModel print = place(cb -> py.pyPlaceOrder(PYManager.PYChannelType1002, "1001:2,2003", true, addressID, DATA, cb::accept));
        assertNotEquals(2, status(cb -> py.pyQueryOrderDetailBuy(print.orderID, false, cb::accept)));
        // Repaying an unpaid order gives a new order id and pay link.
        PYPlaceOrderModel repay = place(cb -> py.pyRepay(PYManager.PYChannelType1001, print.orderID, cb::accept));
        assertNotEquals(print.orderID, repay.orderID);
        assertEquals(mBase + "/pay?order_id=" + repay.orderID + "&channel=1001", repay.jumpurl);
        assertTrue(sServer.markPaid(repay.orderID));
        // Once paid, a repay answers the same id with status 2 instead of placing a new order.
        PYPlaceOrderModel repaid = place(cb -> py.pyRepay(PYManager.PYChannelType1001, repay.orderID, cb::accept));
        assertEquals(repay.orderID, repaid.orderID);
        assertEquals(2, repaid.status);

        // A free order of free goods (info sealed with md5(secret)).
        assertTrue((Boolean) await(cb -> py.pyFreeOrder("2002", DATA, cb::accept))[0]);

        // The order list carries each order with the data it was placed with (decoded).
        PYOrderListData list = (PYOrderListData) await(cb -> py.pyOrderList(0, true, true, 0, 100, cb::accept))[1];
        assertEquals(2, list.data.size());
        PYOrderListModel listed = list.data.get(1);
        assertEquals(repay.orderID, listed.orderID);
        assertEquals("2", listed.status);
        assertEquals(DATA, listed.data);
    }

    @Test
    public void errorPageOrMissingPayAppAnswersFailure() {
        PYManager py = PYManager.getInstance();
        // An error page where the backend should answer.
        py.mUrlHost = mBase + "/none";
        assertFalse((Boolean) await(cb -> py.pyQueryOrderDetailCBuy("1", false, cb::accept))[0]);

        // The pay page hands over to a pay app that is not on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        WebView page = py.pyLoadRequest(Robolectric.setupActivity(Activity.class), 1000, PYManager.PYChannelType1002, mBase + "/pay", loaded::set);
        // A link in the "alipays" scheme from the pay page is handed to the pay app; with none
        // installed, the load callback answers false.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alipays://platformapi/startApp?order_id=1");
        assertFalse(loaded.get());
    }

    /**
     * Fails the test unless the call succeeded, then gives back the placed order.
     */
    private static PYPlaceOrderModel place(Consumer<BiConsumer<Boolean, Object>> call) {
        Object[] answer = await(call);
        assertTrue((Boolean) answer[0]);
        return (PYPlaceOrderModel) answer[1];
    }

    /**
     * Takes the status from the detail model in the answer's second slot.
     */
    private static int status(Consumer<BiConsumer<Boolean, Object>> call) {
        return ((PYOrderDetailModel) await(call)[1]).status;
    }
}
