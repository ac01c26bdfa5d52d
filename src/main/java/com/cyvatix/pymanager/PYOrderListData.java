/*
 * Holds the query result and the print orders returned.
 */
package com.cyvatix.pymanager;

import java.util.ArrayList;

/**
 * /buy/queryOrderList 的返回。
 */
public class PYOrderListData {
    public boolean success;
    public ArrayList<PYOrderListModel> data;
}
