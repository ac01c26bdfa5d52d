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
     * Filled only by the local-order constructor, one entry per title. It stays null for print
     * orders.
     */
    List<OrderSaveListModel> mOrderItemLocalList;

    public OrderItem(OrderLocalItem date){
        mType = 0;
        mOrderItemLocal = date;
        List<OrderSaveListModel> list = new ArrayList<>();
        // Titles and infos are paired by index, so the info list must be at least as long as the
        // title list.
        for (int i = 0; i< date.getMTitleArr().size(); i++){
            OrderSaveListModel orderItemLocal = new OrderSaveListModel();
            orderItemLocal.mTitle = date.getMTitleArr().get(i);
            orderItemLocal.mInfo = date.getMInfoArr().get(i);
            list.add(orderItemLocal);
        }
        this.mOrderItemLocalList = list;
    }
    public OrderItem(OrderItemPrint date){
        mType = 1;
        mOrderItemPrint = date;
    }
}
