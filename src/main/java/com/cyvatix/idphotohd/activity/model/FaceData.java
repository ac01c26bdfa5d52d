/*
 * Gson model for a face or body image reply; it maps snake_case JSON keys to fields and turns its
 * two image strings into Bitmaps on request.
 */
package com.cyvatix.idphotohd.activity.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cyvatix.idphotohd.util.DTUtils;

public class FaceData {
    @SerializedName("image_id")
    public String imageID;
    @SerializedName("request_id")
    public String requestID;
    public String result;
    @SerializedName("body_image")
    public String bodyImage;

    /**
     * Both Bitmap fields stay null until the two methods below convert the parsed strings, so call
     * those methods after parsing.
     */
    @Expose(serialize = false, deserialize = false)
    public Bitmap bitmapResult;
    @Expose(serialize = false, deserialize = false)
    public Bitmap bitmapBodyImage;

    public void bitmapResultImage() {
        bitmapResult = DTUtils.stringToBitmap(result);
    }

    public void bitmapBodyImage() {
        bitmapBodyImage = DTUtils.stringToBitmap(bodyImage);
    }
}
