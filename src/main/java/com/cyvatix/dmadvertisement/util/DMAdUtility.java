/*
 * Turns a URL into its file name and reads a local file or an asset fully into a UTF-8 string,
 * returning null whenever opening or reading throws. Both readers hand their open stream to
 * readString, which closes it.
 */
package com.cyvatix.dmadvertisement.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DMAdUtility {

    /**
     * 由地址得到文件名: 最后一个 "/" 之后、"?" 之前的部分
     */
    public static String fileName(String url) {
        // url must not be null. Example: "a/b/c.json?v=1" gives "c.json"; with no "/" the whole
        // query-free string comes back.
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * 读取本地文件内容，读取失败返回 null
     */
    public static String getConfigFileString(File file) {
        try {
            return readString(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 读取 assets 文件内容，读取失败返回 null
     */
    public static String getConfigFileString(Context context, String assetName) {
        try {
            return readString(context.getAssets().open(assetName));
        } catch (IOException e) {
            return null;
        }
    }

    private static String readString(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads in 4 KB chunks until the end of the stream, so an empty file gives an empty
            // string.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }
}
