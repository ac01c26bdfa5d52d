package com.cyvatix.idphotohd.activity.model;

/*
 * @ClassName: OrderSaveListModel
 * @Description: 本地订单列表尺寸项
 */
public class OrderSaveListModel {
    // 订单名称
    public String mTitle = "";
    // 信息
    String mInfo = "";
}
