package com.cyvatix.idphotohd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.cyvatix.idphotohd.AppTest;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The rule: local orders round-trip through LocalOrderUtil (lists through DMStringListConverter). */
public class LocalOrderUtilTest extends AppTest {

    @Test
    public void saveQueryMarkPaidAndDelete() {
        LocalOrderUtil orders = LocalOrderUtil.getInstance();
        OrderLocalItem kept = order("kept", Arrays.asList("One inch", "Two, \"inch\""));
        OrderLocalItem other = order("other", Arrays.asList("Visa"));
        orders.addLocalOrder(kept);
        orders.addLocalOrder(other);

        List<OrderLocalItem> all = orders.selectAllLocalOrder();
        assertEquals(2, all.size());
        OrderLocalItem read = all.get(0);
        assertNotSame(kept, read);
        assertEquals(kept.getId(), read.getId());
        assertEquals("1.0", read.getMVersion());
        assertEquals(kept.getMOrderID(), read.getMOrderID());
        assertEquals(kept.getMTime(), read.getMTime());
        assertEquals(1, read.getMPayType());
        assertFalse(read.getMPay());
        assertEquals(102, read.getMPrintWidth());
        assertEquals(152, read.getMPrintHeight());
        assertEquals(Arrays.asList("One inch", "Two, \"inch\""), read.getMGoodsNameArr());
        assertEquals(Arrays.asList("25", "35"), read.getMWidthArr());
        assertEquals(Arrays.asList("35", "49"), read.getMHeightArr());
        assertEquals(Arrays.asList("t1", "t2"), read.getMTitleArr());
        assertEquals(Arrays.asList("i1", "i2"), read.getMInfoArr());
        assertEquals(2, read.getMColorFlag());
        assertEquals(Arrays.asList("kept", "kept.jpg", "kept.png"), Arrays.asList(read.getMImgName(), read.getMImgNameJpg(), read.getMImgNamePng()));

        read.setMPay(true);
        read.setMOrderID("server-1");
        orders.updateLocalOrder(read);
        OrderLocalItem updated = orders.selectAllLocalOrder().get(0);
        assertTrue(updated.getMPay());
        assertEquals("server-1", updated.getMOrderID());
        assertFalse(orders.selectAllLocalOrder().get(1).getMPay());

        orders.deleteLocalOrder(updated);
        all = orders.selectAllLocalOrder();
        assertEquals(1, all.size());
        assertEquals(other.getId(), all.get(0).getId());
    }

    private static OrderLocalItem order(String image, List<String> names) {
        OrderLocalItem item = new OrderLocalItem();
        item.initData();
        item.setMPayType(1);
        item.setMColorFlag(2);
        item.getMGoodsNameArr().addAll(names);
        item.getMWidthArr().addAll(Arrays.asList("25", "35"));
        item.getMHeightArr().addAll(Arrays.asList("35", "49"));
        item.getMTitleArr().addAll(Arrays.asList("t1", "t2"));
        item.getMInfoArr().addAll(Arrays.asList("i1", "i2"));
        item.setMImgName(image);
        item.setMImgNameJpg(image + ".jpg");
        item.setMImgNamePng(image + ".png");
        return item;
    }
}
