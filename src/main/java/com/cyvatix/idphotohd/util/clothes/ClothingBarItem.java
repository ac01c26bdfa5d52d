/*
 * Plain holder for one clothing category, filled from the catalogue JSON.
 */
package com.cyvatix.idphotohd.util.clothes;

import java.util.ArrayList;

/**
 * 衣服分类，简体 / 繁体名称及该分类下的衣服。
 */
public class ClothingBarItem {
    public String mNameSimplified;
    public String mNameTraditional;
    /**
     * Starts empty so a category with no items, or a new merged bar, can be appended to at once.
     */
    public ArrayList<ClothingItem> mClothesArr = new ArrayList<>();
}
