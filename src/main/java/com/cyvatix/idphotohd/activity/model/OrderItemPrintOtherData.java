/*
 * Target type that Gson fills from the order's data JSON, so field names must match the JSON keys.
 */
package com.cyvatix.idphotohd.activity.model;

import java.util.ArrayList;

public class OrderItemPrintOtherData {
    public String imgUrlSmall;
    public String imgUrlBig;
    public String imgUrlPng;
    public String imgUrlJpg;
    public String printWidth;
    public String printHeight;
    public String isWhiteBG;
    public String version;

    public ArrayList<OrderPrintListModel> data;
}
