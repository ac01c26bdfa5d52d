/*
 * Wraps either a locally saved order (type 0) or a server print order (type 1) as one list row for
 * OrderAdapter. The local constructor also flattens the order's parallel title and info lists into
 * OrderSaveListModel pairs for the nested list.
 */
package com.cyvatix.idphotohd.activity.model;

import java.util.ArrayList;
import java.util.List;

public class OrderItem {
    /*
        type 0 本地订单
        1 网络返回的打印订单
     */
    public int mType;
    public OrderItemPrint mOrderItemPrint;
    public OrderLocalItem mOrderItemLocal;

    /**
     * Left null for print orders; only the local constructor fills it.
     */
    List<OrderSaveListModel> mOrderItemLocalList;

    public OrderItem(OrderLocalItem localItem){
        mType = 0;
        mOrderItemLocal = localItem;
        List<OrderSaveListModel> list = new ArrayList<>();
        // Pairs the two lists by index, so the info list must be at least as long as the title
        // list or get(i) throws.
        for (int i = 0; i< localItem.getMTitleArr().size(); i++){
            OrderSaveListModel model = new OrderSaveListModel();
            model.mTitle = localItem.getMTitleArr().get(i);
            model.mInfo = localItem.getMInfoArr().get(i);
            list.add(model);
        }
        this.mOrderItemLocalList = list;
    }
    public OrderItem(OrderItemPrint printItem){
        mType = 1;
        mOrderItemPrint = printItem;
    }
}
