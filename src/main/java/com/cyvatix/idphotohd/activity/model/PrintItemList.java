/*
 * Data for one copies row. mImgIndex picks the background: 1 to 3 select a numbered drawable,
 * while 0 and any other value use print_list_bg0. mNum is shown as text.
 */
package com.cyvatix.idphotohd.activity.model;

public class PrintItemList {
    public String           mTitle;         //标题
    public String           mSubTitle;      //Size
    public String           mDesc;          //描述
    public String           mNum;           //份数
    public boolean          mFirstFlag;     //是否是第一个
    public boolean          mSubtractFlag;  //减1钮是否可用
    public int              mImgIndex;
    public SizeItem         mSizeItem;
    public PrintItemList() {
        mFirstFlag = false;
        mImgIndex = 0;
    }
}
