/*
 * Holds app-wide catalog data: four background colours built when the instance is created, and
 * products sorted into three size lists, a lookup map and one discount item. Products come either
 * from an asynchronous remote query (loadRemoteData) or from stored data (loadLocalGoods), which
 * first base64-decodes the text fields. Both paths skip items whose businessinfo contains basic,
 * express or charge, keeping only the one marked gaoqingdiscountcharge. The rest go to list 0, 1
 * or 2 by the first match of common, certificate or visa. All fields are public and read directly.
 */
package com.cyvatix.idphotohd.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.ColorItem;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.pymanager.PYGoodsItem;
import com.cyvatix.pymanager.PYManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectManager {

    private static volatile ProjectManager instance;

    //商品列表
    public List<PYGoodsItem> mGoodsList = new ArrayList<>();
    /**
     * Keyed by goodsID. Both loaders only add or overwrite, never remove, so ids from an earlier
     * load stay.
     */
    public HashMap<String, PYGoodsItem> mGoodsMap = new HashMap<>();
    /**
     * Null until a load finds a matching item; a later match replaces it.
     */
    public PYGoodsItem mGoodsItemPreferential;

    /**
     * List 0 takes common items, list 1 certificate items, list 2 visa items.
     */
    public List<SizeItem> mSizeList0 = new ArrayList<>();
    public List<SizeItem> mSizeList1 = new ArrayList<>();
    public List<SizeItem> mSizeList2 = new ArrayList<>();
    public List<ColorItem> mColorList = new ArrayList<>();

    private ProjectManager() {
    }

    public static ProjectManager getInstance() {
        synchronized (ProjectManager.class){
            if (instance == null) {
                instance = new ProjectManager();
                // Runs inside the lock, so no other caller gets the instance before the colour
                // list is filled.
                instance.initData();
            }
            return instance;
        }
    }

    private void initData() {
        ColorItem whiteItem = new ColorItem();
        whiteItem.mIndex = 0;
        whiteItem.mText = MyApplication.mContext.getString(R.string.id_white);
        whiteItem.mTextColor = Color.BLACK;
        whiteItem.mImage = R.drawable.color_white;
        whiteItem.mImageEdit = R.drawable.id_edit_color_white;
        whiteItem.mColorEdit = R.color.colorEditWhite;
        mColorList.add(whiteItem);

        ColorItem blueItem = new ColorItem();
        blueItem.mIndex = 1;
        blueItem.mText = MyApplication.mContext.getString(R.string.id_blue);
        blueItem.mTextColor = Color.WHITE;
        blueItem.mImage = R.drawable.color_blue;
        blueItem.mImageEdit = R.drawable.id_edit_color_blue;
        blueItem.mColorEdit = R.color.colorEditBlue;
        mColorList.add(blueItem);

        ColorItem redItem = new ColorItem();
        redItem.mIndex = 2;
        redItem.mText = MyApplication.mContext.getString(R.string.id_red);
        redItem.mTextColor = Color.WHITE;
        redItem.mImage = R.drawable.color_red;
        redItem.mImageEdit = R.drawable.id_edit_color_red;
        redItem.mColorEdit = R.color.colorEditRed;
        mColorList.add(redItem);

        ColorItem grayItem = new ColorItem();
        grayItem.mIndex = 3;
        grayItem.mText = MyApplication.mContext.getString(R.string.id_gray);
        grayItem.mTextColor = Color.WHITE;
        grayItem.mImage = R.drawable.color_gray;
        grayItem.mImageEdit = R.drawable.id_edit_color_gray;
        // Gray is the only colour with no edit colour resource, so readers of mColorEdit get 0 for
        // it.
        grayItem.mColorEdit = 0;
        mColorList.add(grayItem);
    }

    public void loadRemoteData() {
        PYManager.getInstance().pyQueryGoods((success, data) -> {
            // On failure nothing changes and the previous data stays.
            if (success) loadGoods(data);
        });
    }

    private void loadGoods(ArrayList<PYGoodsItem> data) {
        // Built in fresh lists and swapped in at the end, so lists handed out earlier keep their
        // old contents.
        List<SizeItem> sizeList0 = new ArrayList<>();
        List<SizeItem> sizeList1 = new ArrayList<>();
        List<SizeItem> sizeList2 = new ArrayList<>();

        for (PYGoodsItem goodsItem : data) {
            // The skip check comes first. An item tagged both "charge" and "common" is left out of
            // the size lists. "gaoqingdiscountcharge" contains "charge", so the discount item also
            // passes this check.
            if (goodsItem.businessinfo.contains("basic") || goodsItem.businessinfo.contains("express") || goodsItem.businessinfo.contains("charge")) {
                Log.e("sizeItem", "loadGoods: " + goodsItem.goodsID + goodsItem.name_cn + goodsItem.businessinfo);
                if (goodsItem.businessinfo.contains("gaoqingdiscountcharge")) {
                    mGoodsItemPreferential = goodsItem;
                }
                continue;
            }

            // If SizeItem.init throws, only that item is left out and the loop goes on.
            try {
                SizeItem sizeItem = SizeItem.init(goodsItem);
                // First match wins, in the order common, certificate, visa. An item matching none
                // of them is in no list but is still in the map.
                if (goodsItem.businessinfo.contains("common")) {
                    sizeList0.add(sizeItem);
                } else if (goodsItem.businessinfo.contains("certificate")) {
                    sizeList1.add(sizeItem);
                } else if (goodsItem.businessinfo.contains("visa")) {
                    sizeList2.add(sizeItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The map gets every item, including the ones skipped above.
        for (PYGoodsItem goodsItem : data) {
            mGoodsMap.put(goodsItem.goodsID, goodsItem);
        }

        mGoodsList = data;
        mSizeList0 = sizeList0;
        mSizeList1 = sizeList1;
        mSizeList2 = sizeList2;
    }

    public void loadLocalGoods(Context context) {
        // Unlike loadGoods, this empties the current list objects in place, so anyone holding them
        // sees them cleared.
        mSizeList0.clear();
        mSizeList1.clear();
        mSizeList2.clear();

        mGoodsList = DTUtils.getGoodsItem(context);
        for (PYGoodsItem goodsItem : mGoodsList) {
            // Put in the map before decoding; it is the same object, so the map also sees the
            // decoded fields.
            mGoodsMap.put(goodsItem.goodsID, goodsItem);

            //解码商品字段
            goodsItem.name_cn = new String(DMEncodeUtils.base64Decode(goodsItem.name_cn));
            goodsItem.name_en = new String(DMEncodeUtils.base64Decode(goodsItem.name_en));
            goodsItem.desc_cn = new String(DMEncodeUtils.base64Decode(goodsItem.desc_cn));
            goodsItem.desc_en = new String(DMEncodeUtils.base64Decode(goodsItem.desc_en));
            goodsItem.ppdtype = new String(DMEncodeUtils.base64Decode(goodsItem.ppdtype));
            String value = DTUtils.xorEncode("", new String(DMEncodeUtils.base64Decode(goodsItem.ppd)));
            goodsItem.ppd = value;

            if (goodsItem.businessinfo.contains("basic") || goodsItem.businessinfo.contains("express") || goodsItem.businessinfo.contains("charge")) {
                Log.e("sizeItem", "loadGoods: " + goodsItem.goodsID + goodsItem.name_cn + goodsItem.businessinfo);
                if (goodsItem.businessinfo.contains("gaoqingdiscountcharge")) {
                    mGoodsItemPreferential = goodsItem;
                }
                continue;
            }

            try {
                SizeItem sizeItem = SizeItem.init(goodsItem);
                if (goodsItem.businessinfo.contains("common")) {
                    mSizeList0.add(sizeItem);
                } else if (goodsItem.businessinfo.contains("certificate")) {
                    mSizeList1.add(sizeItem);
                } else if (goodsItem.businessinfo.contains("visa")) {
                    mSizeList2.add(sizeItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
