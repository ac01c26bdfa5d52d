package com.cyvatix.idphotohd.activity.model;

/**
 * One background color option for the color lists.
 */
public class ColorItem {
    public int mImage; // 底图
    public int mImageEdit; // 编辑底图
    public int mIndex; // 底图索引
    public String mText; // 颜色名称
    public int mTextColor; // 颜色名称字体颜色
    public int mColorEdit; // 换色
}
