/*
 * Holds the save result and the ID of the saved address.
 */
package com.cyvatix.pymanager;

/**
 * /user/saveAddress 的返回。
 */
public class PYEditAddressData {
    public boolean success;
    public String addressID;
}
