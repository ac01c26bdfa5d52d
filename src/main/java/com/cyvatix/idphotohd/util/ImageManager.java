/*
 * Passes the photo flow's bitmaps and chosen size between screens through one process-wide
 * instance whose public fields any screen reads and writes. The fields are plain, with no locking,
 * and each bitmap stays held until it is overwritten.
 */
package com.cyvatix.idphotohd.util;

import android.graphics.Bitmap;

import com.cyvatix.idphotohd.activity.model.SizeItem;

/**
 * Holds the images and the chosen size that the photo screens pass on to each other.
 */
public class ImageManager {
    private static volatile ImageManager instance;

    public Bitmap mBitmapCamera; // 拍照或相册原图
    public Bitmap mBitmapEdit; // 抠图裁剪后的图
    public Bitmap mBitmapResult; // 编辑完成的结果图
    public Bitmap mBitmapPrint; // 排版图
    public SizeItem mSizeItem; // 选中的尺寸
    public int mResultColor; // 背景色序号，0 为白色
    public boolean mCameraPhoto; // true：拍照，false：相册

    private ImageManager() {
    }

    /**
     * Double-checked locking: the volatile field makes sure an instance seen as non-null is fully
     * built, and the second check stops two threads from each creating one.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            synchronized (ImageManager.class) {
                if (instance == null) {
                    instance = new ImageManager();
                }
            }
        }
        return instance;
    }
}
