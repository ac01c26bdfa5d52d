/*
 * Holds the product list and the flags that say how to decode it.
 */
package com.cyvatix.pymanager;

import java.util.ArrayList;

/**
 * /product/query_ext 的返回：abc 为 "1" 时商品文本字段经过编码，val 为 ppd 的异或密钥。
 */
public class PYGoodsData {
    public boolean success;
    /**
     * Compared as a string, so "1" means encoded.
     */
    public String abc;
    public String val;
    public ArrayList<PYGoodsItem> data;
}
