/*
 * Plain row record read by MineAdapter for its icon, title and badge.
 */
package com.cyvatix.idphotohd.activity.model;

public class MineItem {
    /*
        type 0 列表头
        1 普通列表项
     */
    public int mType;
    public int mImageIcon;
    public String mTitle;
    public int mNum;
    public int mFlag;




}
