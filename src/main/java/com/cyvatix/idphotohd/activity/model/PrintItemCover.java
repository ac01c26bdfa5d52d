/*
 * Drawable resource id that PrintAdapter sets on a cover row's image.
 */
package com.cyvatix.idphotohd.activity.model;

public class PrintItemCover {
    public int              mImageID;
}
