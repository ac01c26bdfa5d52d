/*
 * Holds the parsed response: whether the call succeeded and the addresses returned.
 */
package com.cyvatix.pymanager;

import java.util.ArrayList;

/**
 * /user/queryAddressList 的返回。
 */
public class PYAddressData {
    public boolean success;
    public ArrayList<PYAddressModel> data;
}
