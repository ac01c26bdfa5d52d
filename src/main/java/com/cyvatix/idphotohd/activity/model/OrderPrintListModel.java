/*
 * Plain holder for one print-list entry. Every field is a string that defaults to "" rather than
 * null, so OrderPrintListAdapter can call isUrgent.equals and concatenate price parts without null
 * checks.
 */
package com.cyvatix.idphotohd.activity.model;

import java.util.HashMap;
import java.util.Map;

/*
 * @ClassName: OrderPrintListModel
 * @Description: Order List Item Model
 */
public class OrderPrintListModel {
    // 是否加急
    public String isUrgent = "";
    // 订单名称
    public String title = "";
    // 订单大图地址
    public String imgUrlBig = "";
    // 订单小图地址
    public String imgUrlSmall = "";
    // 排版张数
    public String printNum = "";
    // 商品个数
    public String number = "";
    // 币种
    public String priceType = "";
    // 价格
    public String priceNum = "";
    // 商品ID
    public String goodsID = "";
    // 宽度
    public String sizeWidth = "";
    // 高度
    public String sizeHeight = "";

    /*
     * 生成HashMap
     */
    public Map<String, String> getMap() {
        // Builds a new map on each call with one entry per field, each keyed by the field's own
        // name. Later changes to the map leave the model untouched.
        Map<String, String> map = new HashMap<>();
        map.put("isUrgent", isUrgent);
        map.put("title", title);
        map.put("number", number);
        map.put("imgUrlBig", imgUrlBig);
        map.put("imgUrlSmall", imgUrlSmall);
        map.put("priceType", priceType);
        map.put("priceNum", priceNum);
        map.put("goodsID", goodsID);
        map.put("printNum", printNum);
        map.put("sizeWidth", sizeWidth);
        map.put("sizeHeight", sizeHeight);

        return map;
    }
}
