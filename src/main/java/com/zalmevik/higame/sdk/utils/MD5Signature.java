/*
 * Hashes a string to a 32-character lower-case hex MD5 digest. A null text throws inside the try
 * and also gives "".
 */
package com.zalmevik.higame.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Signature {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text; "" when MD5 is unavailable.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps each of the 16 digest bytes at two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            SdkLog.e("MD5Signature", "md5 failed", e);
            return "";
        }
    }
}
