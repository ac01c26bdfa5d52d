/*
 * Texts for the free and urgent courier options. mFreeFlag true highlights free; false highlights
 * urgent.
 */
package com.cyvatix.idphotohd.activity.model;

public class PrintItemCourier {
    public boolean          mFreeFlag;
    public String           mFreeName;
    public String           mFreeDesc;
    public String           mUrgentName;
    public String           mUrgentDesc;
}
