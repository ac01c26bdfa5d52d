/*
 * Holds an order query result with its numeric status.
 */
package com.cyvatix.pymanager;

/**
 * 订单查询的返回，status 为订单状态 (2 已支付)。
 */
public class PYOrderDetailModel {
    public boolean success;
    public int status;
}
