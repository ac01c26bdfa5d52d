/*
 * Holds one product's names and descriptions in two languages, plus its price and price type.
 */
package com.cyvatix.pymanager;

/**
 * 商品信息 (/product/query_ext 返回的一项，也是内置 goods.json 的一项)。
 * 文本字段在传输时为 Base64，由 PYManager / ProjectManager 解码；ppd 为价格，ppdtype 为价格符号。
 */
public class PYGoodsItem {
    public String goodsID;
    public String name_cn;
    public String name_en;
    public String desc_cn;
    public String desc_en;
    public String ppdtype;
    public String ppd;
    /**
     * Kept as received; nothing here decodes it.
     */
    public String businessinfo;
}
