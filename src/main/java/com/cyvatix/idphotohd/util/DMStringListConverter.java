/*
 * Lets greenDAO keep a List<String> property in one text column by writing it as a JSON array with
 * Gson and reading it back.
 */
package com.cyvatix.idphotohd.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a List<String> column as one TEXT value, a JSON array.
 */
public class DMStringListConverter implements PropertyConverter<List<String>, String> {
    private static final Gson GSON = new Gson();

    @Override
    public List<String> convertToEntityProperty(String databaseValue) {
        // The TypeToken carries the String element type at runtime; the text ["a","b"] becomes a
        // two-item ArrayList.
        return GSON.fromJson(databaseValue, new TypeToken<ArrayList<String>>() {}.getType());
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        // The list is written as JSON, so a list of a and b is stored as the text ["a","b"].
        return GSON.toJson(entityProperty);
    }
}
