/*
 * Holds a place-order result: order ID, status and the payment page link.
 */
package com.cyvatix.pymanager;

/**
 * 下单 / 重新支付的返回：encrypt 为 "1" 时 jumpurl 经过编码，abc 为其异或密钥；status 为订单状态 (2 已支付)。
 */
public class PYPlaceOrderModel {
    public boolean success;
    public String orderID;
    public int status;
    /**
     * Must be decoded with abc before use whenever encrypt is "1".
     */
    public String jumpurl;
    public String encrypt;
    public String abc;
}
