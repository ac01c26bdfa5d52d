/*
 * Holds one locally stored order as a plain mutable record that OrderLocalItemDao maps to and from
 * a table row. A new order comes from the no-argument constructor followed by initData, which
 * stamps the order ID and time and loads the print size from IDConfig. Rows read back use the
 * all-fields constructor or the setters. The five list fields hold goods names, sizes, titles and
 * info as strings. They are shared by reference with whoever sets or gets them, so edits made
 * through a getter's list change the entity itself.
 */
package com.cyvatix.idphotohd.activity.model;

import com.cyvatix.idphotohd.config.IDConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: OrderLocalItem
 * @Description:数据库数据实体类
 */
public class OrderLocalItem {
    // 版本号
    private String mVersion;
    // 付款类型
    private int mPayType;
    // 订单号
    private String mOrderID;
    // 是否已经付款
    private boolean mPay;
    // 订单创建时间
    private Long mTime;
    // 创建照片排版的宽度
    private int mPrintWidth;
    // 创建照片排版的高度
    private int mPrintHeight;
    // 商品名称数组
    private List<String> mGoodsNameArr;
    // 商品宽度数组
    private List<String> mWidthArr;
    // 商品高度数组
    private List<String> mHeightArr;
    // 商品全名数组
    private List<String> mTitleArr;
    // 商品信息数组
    private List<String> mInfoArr;
    // 背景色类型
    private int mColorFlag;
    // 图片名称
    private String mImgName;
    // 图片jpg名称
    private String mImgNameJpg;
    // 图片png名称
    private String mImgNamePng;

    // ID
    private Long id;

    /**
     * Used when a row is read back. Every argument is stored as given, lists included, so the
     * entity and the caller hold the same list objects.
     */
    public OrderLocalItem(Long id, String mVersion, int mPayType, String mOrderID,
            boolean mPay, Long mTime, int mPrintWidth, int mPrintHeight,
            List<String> mGoodsNameArr, List<String> mWidthArr, List<String> mHeightArr,
            List<String> mTitleArr, List<String> mInfoArr, int mColorFlag, String mImgName,
            String mImgNameJpg, String mImgNamePng) {
        this.id = id;
        this.mVersion = mVersion;
        this.mPayType = mPayType;
        this.mOrderID = mOrderID;
        this.mPay = mPay;
        this.mTime = mTime;
        this.mPrintWidth = mPrintWidth;
        this.mPrintHeight = mPrintHeight;
        this.mGoodsNameArr = mGoodsNameArr;
        this.mWidthArr = mWidthArr;
        this.mHeightArr = mHeightArr;
        this.mTitleArr = mTitleArr;
        this.mInfoArr = mInfoArr;
        this.mColorFlag = mColorFlag;
        this.mImgName = mImgName;
        this.mImgNameJpg = mImgNameJpg;
        this.mImgNamePng = mImgNamePng;
    }

    /**
     * Leaves every field at its default (null objects, zero numbers, false) until initData or the
     * setters fill it.
     */
    public OrderLocalItem() {
    }

    /*
     * 初始化数据
     */
    public void initData() {
        // The clock is read once so the order ID and mTime hold the same value. A reading of
        // 1234567 ms gives ID "1234567" and time 1234567.
        long time = System.currentTimeMillis();
        // initData leaves mPayType, mColorFlag, id and the three image names untouched, so the
        // caller sets them; the image columns are NOT NULL in the table.
        this.mVersion = "1.0";
        this.mOrderID = String.valueOf(time);
        this.mPay = false;
        this.mTime = time;
        // Fresh empty lists, so later adds through the getters start from nothing and each NOT
        // NULL list column has a list to convert.
        this.mGoodsNameArr = new ArrayList<String>();
        this.mWidthArr = new ArrayList<String>();
        this.mHeightArr = new ArrayList<String>();
        // Integer.parseInt throws NumberFormatException unless the configured width and height are
        // plain integer strings, so the config data must be loaded and hold such values before
        // this runs.
        this.mPrintWidth = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeWidth);
        this.mPrintHeight = Integer.parseInt(IDConfig.getInstance().mConfigData.printSizeHeight);
        this.mTitleArr = new ArrayList<String>();
        this.mInfoArr = new ArrayList<String>();
    }

    /**
     * Null until the DAO writes the row id back after an insert; OrderLocalItemDao.hasKey returns
     * false while it is null.
     */
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMVersion() {
        return this.mVersion;
    }

    public void setMVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public int getMPayType() {
        return this.mPayType;
    }

    public void setMPayType(int mPayType) {
        this.mPayType = mPayType;
    }

    public String getMOrderID() {
        return this.mOrderID;
    }

    public void setMOrderID(String mOrderID) {
        this.mOrderID = mOrderID;
    }

    /**
     * The DAO stores this flag as 1 or 0 and reads any nonzero value back as true.
     */
    public boolean getMPay() {
        return this.mPay;
    }

    public void setMPay(boolean mPay) {
        this.mPay = mPay;
    }

    /**
     * Boxed, but bindValues unboxes it, so it must be non-null when the entity is saved.
     */
    public Long getMTime() {
        return this.mTime;
    }

    public void setMTime(Long mTime) {
        this.mTime = mTime;
    }

    public int getMPrintWidth() {
        return this.mPrintWidth;
    }

    public void setMPrintWidth(int mPrintWidth) {
        this.mPrintWidth = mPrintWidth;
    }

    public int getMPrintHeight() {
        return this.mPrintHeight;
    }

    public void setMPrintHeight(int mPrintHeight) {
        this.mPrintHeight = mPrintHeight;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes what the DAO writes next.
     */
    public List<String> getMGoodsNameArr() {
        return this.mGoodsNameArr;
    }

    public void setMGoodsNameArr(List<String> mGoodsNameArr) {
        this.mGoodsNameArr = mGoodsNameArr;
    }

    public List<String> getMWidthArr() {
        return this.mWidthArr;
    }

    public void setMWidthArr(List<String> mWidthArr) {
        this.mWidthArr = mWidthArr;
    }

    public List<String> getMHeightArr() {
        return this.mHeightArr;
    }

    public void setMHeightArr(List<String> mHeightArr) {
        this.mHeightArr = mHeightArr;
    }

    public List<String> getMTitleArr() {
        return this.mTitleArr;
    }

    public void setMTitleArr(List<String> mTitleArr) {
        this.mTitleArr = mTitleArr;
    }

    public List<String> getMInfoArr() {
        return this.mInfoArr;
    }

    public void setMInfoArr(List<String> mInfoArr) {
        this.mInfoArr = mInfoArr;
    }

    public int getMColorFlag() {
        return this.mColorFlag;
    }

    public void setMColorFlag(int mColorFlag) {
        this.mColorFlag = mColorFlag;
    }

    public String getMImgName() {
        return this.mImgName;
    }

    public void setMImgName(String mImgName) {
        this.mImgName = mImgName;
    }

    public String getMImgNameJpg() {
        return this.mImgNameJpg;
    }

    public void setMImgNameJpg(String mImgNameJpg) {
        this.mImgNameJpg = mImgNameJpg;
    }

    public String getMImgNamePng() {
        return this.mImgNamePng;
    }

    public void setMImgNamePng(String mImgNamePng) {
        this.mImgNamePng = mImgNamePng;
    }
}
