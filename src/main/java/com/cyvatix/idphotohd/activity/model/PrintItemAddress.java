/*
 * Data for the address row. PrintAdapter shows the name, phone and address only when mAddressFlag
 * is true.
 */
package com.cyvatix.idphotohd.activity.model;

public class PrintItemAddress {
    public boolean          mAddressFlag;   //true有地址， false无地址
    public String           mAddressID;     //地址id
    public String           mName;          //姓名
    public String           mPhone;         //手机
    public String           mAddress;       //地址
}
