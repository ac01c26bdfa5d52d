/*
 * Holds one province with its cities and each city's area names, and hands the province name to
 * the picker as its display text.
 */
package com.cyvatix.idphotohd.util.bean;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * One province of asset province.json: {"name":"省","city":[{"name":"市","area":["区",...]}]}.
 */
public class JsonBean implements IPickerViewData {
    private String name;
    private List<CityBean> city;

    public String getName() {
        return name;
    }

    /**
     * Either list may be null if the source has no such entry, so callers iterating cities or
     * areas should check first.
     */
    public List<CityBean> getCityList() {
        return city;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    public static class CityBean {
        private String name;
        private List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            return area;
        }
    }
}
