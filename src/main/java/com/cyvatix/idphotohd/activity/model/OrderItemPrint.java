/*
 * Builds a print-order row from a PYOrderListModel by copying its fields and decoding its data
 * JSON string into OrderItemPrintOtherData with Gson. Package-private fields are read by
 * OrderAdapter when it draws the row.
 */
package com.cyvatix.idphotohd.activity.model;

import com.google.gson.Gson;
import com.cyvatix.pymanager.PYOrderListModel;

public class OrderItemPrint {
    private String mData;
    //pyapi返回数据
    public String mOrderID;
    public String mPayTime;
    String mStatus;
    String mMoneyType;
    String mMoney;
    private String mProductInfo;
    String mExpressCompany;
    String mExpressNum;
    String mRemark;

//mData全部信息
    public OrderItemPrintOtherData mOtherData;



    public OrderItemPrint(PYOrderListModel data) {
        this.mOrderID = data.orderID;
        this.mPayTime = data.payTime;
        this.mStatus = data.status;
        this.mMoneyType = data.moneyType;
        this.mMoney = data.money;
        this.mProductInfo = data.productInfo;
        this.mExpressCompany = data.expressCompany;
        this.mExpressNum = data.expressNum;
        this.mRemark = data.remark;

        this.mData = data.data;
        // A null or empty data string leaves mOtherData null.
        if(this.mData != null && this.mData.length() > 0){
            Gson gson = new Gson();
            this.mOtherData = gson.fromJson(this.mData, OrderItemPrintOtherData.class);
        }
    }

    boolean flag;
    /**
     * True only when the decoded version is exactly "1"; it is false if data was absent or had no
     * version.
     */
    public boolean isVersion1(){
        if(this.mOtherData != null && this.mOtherData.version != null){
            return this.mOtherData.version.equals("1");
        }
        return false;
    }

}
