/*
 * Holds one print order's payment, product, shipping and attached data.
 */
package com.cyvatix.pymanager;

/**
 * 打印订单列表的一项。data 为下单时附带的数据 (传输时 URL 编码后 Base64，由 PYManager 解码)。
 */
public class PYOrderListModel {
    public String orderID;
    public String payTime;
    /**
     * Text here, unlike the numeric status of the order detail and place order replies.
     */
    public String status;
    public String moneyType;
    public String money;
    public String productInfo;
    public String expressCompany;
    public String expressNum;
    public String remark;
    public String data;
}
