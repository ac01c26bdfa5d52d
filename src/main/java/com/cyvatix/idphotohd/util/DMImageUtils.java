/*
 * Cuts out and rescales bitmaps; each call returns a bitmap built by Bitmap.createBitmap.
 */
package com.cyvatix.idphotohd.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class DMImageUtils {

    /** The part of src at (x, y) of width x height pixels. */
    public static Bitmap clip(Bitmap src, int x, int y, int width, int height) {
        // The rectangle must lie within src, or createBitmap throws IllegalArgumentException.
        return Bitmap.createBitmap(src, x, y, width, height);
    }

    /** src scaled by the two factors. */
    public static Bitmap scale(Bitmap src, float scaleWidth, float scaleHeight) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight);
        // Filtering on smooths the scaled pixels; factors 0.5 and 0.5 turn 200 x 100 into 100 x
        // 50.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
