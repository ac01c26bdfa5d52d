/*
 * Turns one goods record into a photo-size option: it copies the name, ID, price and description,
 * then reads the colours, millimetre size, print settings and icon out of the record's
 * businessinfo text. The display text for size and colours and the colour list for the picker are
 * built on demand from the parsed fields.
 */
package com.cyvatix.idphotohd.activity.model;

import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.util.ProjectManager;
import com.cyvatix.pymanager.PYGoodsItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SizeItem implements Serializable {
    public String goodsID;
    public String name;
    public String desc;
    public float price;

    public String width;
    public String height;
    public boolean flag; // 连印标识
    public int num; // 连印张数
    public String offset; // 偏移位置
    public String display; // 显示区域

    /**
     * Set from plain substring tests on businessinfo, so any occurrence of "white", "blue", "red"
     * or "Gradual Grey" anywhere in the text turns a colour on.
     */
    private boolean isWhite, isBlue, isRed, isGray;
    private String sizeStr;
    private String colorStr;
    /**
     * Filled lazily by getColorArr and kept after that.
     */
    private ArrayList<ColorItem> colorArr;
    public int mImageID;

    public SizeItem() {
        colorArr = new ArrayList<>();
        mImageID = R.drawable.id_size_default;
    }

    public static SizeItem init(PYGoodsItem item) {
        SizeItem sizeItem = new SizeItem();
        sizeItem.name = item.name_cn;
        sizeItem.goodsID = item.goodsID;
        // Float.parseFloat throws NumberFormatException if ppd is null-free but not a number, so a
        // bad price aborts the whole conversion.
        sizeItem.price = Float.parseFloat(item.ppd);
        sizeItem.desc = item.desc_cn;
        sizeItem.init(item.businessinfo);
        // The first match wins in the order common, certificate, visa; if none matches, the
        // default icon set by the constructor stays.
        if (item.businessinfo.contains("common")) {
            sizeItem.mImageID = R.drawable.id_size_default;
        } else if (item.businessinfo.contains("certificate")) {
            sizeItem.mImageID = R.drawable.id_size_other;
        } else if (item.businessinfo.contains("visa")) {
            sizeItem.mImageID = R.drawable.id_size_visa;
        }
        return sizeItem;
    }

    /**
     * Takes the text after the last "size:" up to the first ";" as "width,height", and the text
     * after the last "print:" as "flag,num,offset,display"; fewer parts than that throw
     * ArrayIndexOutOfBoundsException.
     */
    private void init(String info) {
        isWhite = info.contains("white");
        isBlue = info.contains("blue");
        isRed = info.contains("red");
        isGray = info.contains("Gradual Grey");

        // Example: "size:35,45;print:1,4,10,20" gives width "35", height "45", flag true, num 4,
        // offset "10", display "20".
        String[] sizeSections = info.split("size\\:");
        String afterSize = sizeSections[sizeSections.length-1];
        String[] afterSizeFields = afterSize.split("\\;");
        String sizeValue = afterSizeFields[0];
        String[] sizeParts = sizeValue.split("\\,");

        this.width = sizeParts[0];
        this.height = sizeParts[1];

        String[] printSections = info.split("print\\:");
        String afterPrint = printSections[printSections.length-1];
        String[] printParts = afterPrint.split("\\,");
        this.flag = (printParts[0].equals("1"));
        this.num = Integer.valueOf(printParts[1]);
        this.offset = printParts[2];
        this.display = printParts[3];
    }

    /**
     * Recomputed on every call, so the sizeStr field only holds the last result; e.g. 35 and 45
     * give "35x45mm".
     */
    public String getSizeStr() {
        if (width == null || height == null || width.equals("") || height.equals("")) {
            sizeStr = "";
        } else {
            sizeStr = width + "x" + height + "mm";
        }
        return sizeStr;
    }

    public String getColorStr() {
        StringBuilder sb = new StringBuilder();
        if (isWhite) sb.append("白、");
        if (isBlue) sb.append("蓝、");
        if (isRed) sb.append("红、");
        if (isGray) sb.append("渐变灰、");
        if (sb.length() > 0) {
            // Drops the trailing "、", so white and red give "白、红".
            colorStr = sb.substring(0, sb.length() - 1);
        } else {
            colorStr = "";
        }
        return colorStr;
    }

    public ArrayList<ColorItem> getColorArr() {
        // A size with no colour flags leaves the list empty, so the check runs again on each call;
        // the returned list is the cached field itself.
        if (colorArr.size() == 0) {
            if (isWhite) colorArr.add(ProjectManager.getInstance().mColorList.get(0));
            if (isBlue) colorArr.add(ProjectManager.getInstance().mColorList.get(1));
            if (isRed) colorArr.add(ProjectManager.getInstance().mColorList.get(2));
            if (isGray) colorArr.add(ProjectManager.getInstance().mColorList.get(3));
        }
        return colorArr;
    }

}
