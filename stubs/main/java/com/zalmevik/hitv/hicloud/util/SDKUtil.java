package com.zalmevik.hitv.hicloud.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Replacement for the account SDK's utility class: empty check, locale language, URL encoding of
 * what a URL cannot carry, debug log.
 */
public class SDKUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Percent-encodes, as UTF-8, spaces, control and non-ASCII characters; the rest is kept. */
    public static String toUTF_8(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            i += Character.charCount(cp);
            if (cp > 0x20 && cp < 0x7f) {
                sb.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append(String.format("%%%02X", b & 0xff));
                }
            }
        }
        return sb.toString();
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
