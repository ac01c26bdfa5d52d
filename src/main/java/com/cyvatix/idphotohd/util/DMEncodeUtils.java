/*
 * Turns Base64 text, written without line breaks, back into bytes.
 */
package com.cyvatix.idphotohd.util;

import android.util.Base64;

public class DMEncodeUtils {

    public static byte[] base64Decode(String input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }
}
