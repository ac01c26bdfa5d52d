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
    public HashMap<String, PYGoodsItem> mGoodsMap = new HashMap<>();
    public PYGoodsItem mGoodsItemPreferential;

    public List<SizeItem> mSizeList0 = new ArrayList<>();
    public List<SizeItem> mSizeList1 = new ArrayList<>();
    public List<SizeItem> mSizeList2 = new ArrayList<>();
    public List<ColorItem> mColorList = new ArrayList<>();

    private ProjectManager() {
    }

    public static ProjectManager getInstance() {
        synchronized (ProjectManager.class){
            if (instance == null) {
                synchronized (ProjectManager.class) {
                    if (instance == null) {
                        instance = new ProjectManager();
                        instance.initData();
                    }
                }
            }
            return instance;
        }
    }

    private void initData() {
        ColorItem colorItem = new ColorItem();
        colorItem.mIndex = 0;
        colorItem.mText = MyApplication.mContext.getString(R.string.id_white);
        colorItem.mTextColor = Color.BLACK;
        colorItem.mImage = R.drawable.color_white;
        colorItem.mImageEdit = R.drawable.id_edit_color_white;
        colorItem.mColorEdit = R.color.colorEditWhite;
        mColorList.add(colorItem);

        ColorItem colorItem1 = new ColorItem();
        colorItem1.mIndex = 1;
        colorItem1.mText = MyApplication.mContext.getString(R.string.id_blue);
        colorItem1.mTextColor = Color.WHITE;
        colorItem1.mImage = R.drawable.color_blue;
        colorItem1.mImageEdit = R.drawable.id_edit_color_blue;
        colorItem1.mColorEdit = R.color.colorEditBlue;
        mColorList.add(colorItem1);

        ColorItem colorItem2 = new ColorItem();
        colorItem2.mIndex = 2;
        colorItem2.mText = MyApplication.mContext.getString(R.string.id_red);
        colorItem2.mTextColor = Color.WHITE;
        colorItem2.mImage = R.drawable.color_red;
        colorItem2.mImageEdit = R.drawable.id_edit_color_red;
        colorItem2.mColorEdit = R.color.colorEditRed;
        mColorList.add(colorItem2);

        ColorItem colorItem3 = new ColorItem();
        colorItem3.mIndex = 3;
        colorItem3.mText = MyApplication.mContext.getString(R.string.id_gray);
        colorItem3.mTextColor = Color.WHITE;
        colorItem3.mImage = R.drawable.color_gray;
        colorItem3.mImageEdit = R.drawable.id_edit_color_gray;
        colorItem3.mColorEdit = 0;
        mColorList.add(colorItem3);
    }

    public void loadRemoteData() {
        PYManager.getInstance().pyQueryGoods((status, data) -> {
            if (status) loadGoods(data);
        });
    }

    private void loadGoods(ArrayList<PYGoodsItem> data) {
        List<SizeItem> sizeList0 = new ArrayList<>();
        List<SizeItem> sizeList1 = new ArrayList<>();
        List<SizeItem> sizeList2 = new ArrayList<>();

        for (PYGoodsItem goodsItem : data) {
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

        for (PYGoodsItem goodsItem : data) {
            mGoodsMap.put(goodsItem.goodsID, goodsItem);
        }

        mGoodsList = data;
        mSizeList0 = sizeList0;
        mSizeList1 = sizeList1;
        mSizeList2 = sizeList2;
    }

    public void loadLocalGoods(Context context) {
        mSizeList0.removeAll(mSizeList0);
        mSizeList1.removeAll(mSizeList1);
        mSizeList2.removeAll(mSizeList2);

        mGoodsList = DTUtils.getGoodsItem(context);
        for (PYGoodsItem goodsItem : mGoodsList) {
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
