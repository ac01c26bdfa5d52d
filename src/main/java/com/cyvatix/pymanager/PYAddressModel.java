/*
 * Holds one saved address as sent by the server, still encoded.
 */
package com.cyvatix.pymanager;

/**
 * 收货地址。传输时 phone 为异或后 Base64，其余文本为 Base64，由 PYManager 解码。
 */
public class PYAddressModel {
    /**
     * Identifies the address in later save calls.
     */
    public String addressID;
    public String userName;
    public String phone;
    public String province;
    public String city;
    public String district;
    public String address;
}
