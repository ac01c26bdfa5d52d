/*
 * Serialises any object to JSON through one shared Gson, which is thread-safe, so callers need no
 * instance of their own.
 */
package com.cyvatix.idphotohd.util;

import com.google.gson.Gson;

public class DMGsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
