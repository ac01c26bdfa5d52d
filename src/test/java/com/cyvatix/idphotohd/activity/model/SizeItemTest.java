/*
 * Checks SizeItem.init's parsing of a goods item: ppd becomes a float price, and businessinfo is
 * split on ';'. Its fields are a kind, colour names, and size and print entries, where the last of
 * each kind counts.
 */
package com.cyvatix.idphotohd.activity.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyvatix.idphotohd.R;
import com.cyvatix.pymanager.PYGoodsItem;

import org.junit.Test;

public class SizeItemTest {

    private static SizeItem init(String ppd, String businessinfo) {
        PYGoodsItem goods = new PYGoodsItem();
        goods.goodsID = "9";
        goods.name_cn = "name";
        goods.ppd = ppd;
        goods.businessinfo = businessinfo;
        return SizeItem.init(goods);
    }

    @Test
    public void parsesLastSizeAndPrintAndColours() {
        // The later size:35,45 and print:1,6,a,b replace the earlier entries. Print's first field
        // 1 sets flag, and the next fields give num, offset and display.
        SizeItem item = init("12.5", "visa;white,Gradual Grey;size:1,2;size:35,45;print:0,3,x,y;print:1,6,a,b");
        assertEquals(12.5f, item.price, 0f);
        assertEquals("35x45mm", item.getSizeStr());
        assertTrue(item.flag);
        assertEquals(6, item.num);
        assertEquals("a", item.offset);
        assertEquals("b", item.display);
        assertEquals("白、渐变灰", item.getColorStr());
        assertEquals(R.drawable.id_size_visa, item.mImageID);

        item = init("1", "certificate;blue,red;size:26,32;print:0,8,0,0");
        assertEquals("蓝、红", item.getColorStr());
        assertEquals(false, item.flag);
        assertEquals(R.drawable.id_size_other, item.mImageID);
        // "common" wins over the other kinds.
        assertEquals(R.drawable.id_size_default, init("1", "common visa;size:1,1;print:1,1,0,0").mImageID);
        assertEquals("", init("1", "other;size:1,1;print:1,1,0,0").getColorStr());
    }

    @Test
    public void badGoodsThrow() {
        // A ppd that is not a number makes init throw.
        assertThrows(NumberFormatException.class, () -> init("abc", "common;size:25,35;print:1,8,0,0"));
    }
}
