/*
 * Plain holder for an icon resource, title and description.
 */
package com.cyvatix.idphotohd.activity.model;

public class SizeTypeItem {
    public int mImageID;
    public String mTitle;
    public String mDesc;
}
