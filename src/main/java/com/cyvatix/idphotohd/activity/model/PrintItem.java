/*
 * Wraps one row of the print list. mType chooses the row layout in PrintAdapter, and each
 * constructor fills only the one payload that type reads, leaving the other three null.
 */
package com.cyvatix.idphotohd.activity.model;

public class PrintItem {
    public int                  mType;
    public PrintItemAddress     mPrintItemAddress;
    public PrintItemCourier     mPrintItemCourier;
    public PrintItemList        mPrintItemList;
    PrintItemCover              mPrintItemCover;
    public PrintItem(int type, PrintItemAddress printItem) {
        mType = type;
        mPrintItemAddress = printItem;
    }

    public PrintItem(int type, PrintItemCourier printItem) {
        mType = type;
        mPrintItemCourier = printItem;
    }

    public PrintItem(int type, PrintItemList printItem) {
        mType = type;
        mPrintItemList = printItem;
    }

    public PrintItem(int type, PrintItemCover printItem) {
        mType = type;
        mPrintItemCover = printItem;
    }
}
