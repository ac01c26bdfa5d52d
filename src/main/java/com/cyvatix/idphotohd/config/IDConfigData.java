/*
 * Plain holder that Gson fills from the config JSON by matching keys to these public field names;
 * numbers and flags arrive as strings too.
 */
package com.cyvatix.idphotohd.config;

import java.util.ArrayList;

public class IDConfigData {
    public String appID;
    public String resultTip0;
    public String resultTip1;
    public String resultTip2;
    public String resultTip3;
    public String tipPlaceOrder;
    public String imgHost;
    public String privacyUrlCN;
    public String privacyUrlTC;
    public String agreementUrlCN;
    public String agreementUrlTC;

    public String printSizeWidth;
    public String printSizeHeight;
    public String printSizeSpacing;
    public String printWaterHeight;

    public String goodsBasicID;
    public String goodsBasicName;
    public String goodsFreeID;
    public String goodsFreeName;

    public String goodsUrgentID;
    public String goodsUrgentName;

    public String goodsPayID;

    public ArrayList<String> hotSizeArr;
    public String idFaceUrl;
    /**
     * A JSON array of arrays: each inner list is one group of strings.
     */
    public ArrayList<ArrayList<String>> idFaceArr;

    public String isSaveAll;
    public String isPrintAll;
    public String hasReportID;

    public String goodTime;

}
