/*
 * One save-list row: mType picks the layout, mIsClick the check image, mImgIndex the background,
 * mTipEnable the type 0 tip.
 */
package com.cyvatix.idphotohd.activity.model;

public class SaveItem {
    public int              mType;
    public String           mTitle;
    public String           mSubTitle;
    public boolean          mIsClick;
    public int              mImgIndex;
    public SizeItem         mSizeItem;
    public boolean          mTipEnable;
    public SaveItem() {
        mImgIndex = 0;
        mTipEnable = false;
    }
}
