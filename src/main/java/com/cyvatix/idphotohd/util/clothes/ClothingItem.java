/*
 * Plain holder for one clothing entry, filled from the catalogue JSON and flagged by
 * ClothesManager.
 */
package com.cyvatix.idphotohd.util.clothes;

/**
 * 一件衣服。mType 0 为"无衣服"项，1 为衣服；mIsLocal 为内置 (assets/clothes/) 或已下载 (外部文件目录)。
 * 图片文件: <mFileName>_small.png (缩略图)、<mFileName>.png.dat (衣服图)，mKey 为读图的密钥 (十进制整数)。
 */
public class ClothingItem {
    public int mType;
    public boolean mIsLocal;
    public String mClothesID;
    public String mFileName;
    /**
     * Kept as text exactly as the JSON gives it.
     */
    public String mKey;
}
