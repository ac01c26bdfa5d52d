/*
 * Hashes text with MD5 and writes the digest out in hex.
 */
package com.cyvatix.idphotohd.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DMEncryptUtils {

    /** MD5 of the UTF-8 text as upper-case hex. */
    public static String encryptMD5ToString(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X prints each byte as two unsigned hex digits and keeps leading zeros, so the
                // 16-byte digest always gives 32 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Reached only if the platform offers no MD5.
            return "";
        }
    }
}
