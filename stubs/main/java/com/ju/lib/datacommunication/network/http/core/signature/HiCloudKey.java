package com.ju.lib.datacommunication.network.http.core.signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replacement for the HTTP library's request digest: hex MD5 of a string, or of a map's entries
 * sorted by key as k=v&k=v (a null value counts as "", a null map as "").
 */
public class HiCloudKey {

    public static String encyptMapMD5(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(e.getValue() == null ? "" : e.getValue());
            }
        }
        return encyptStringMD5(sb.toString());
    }

    public static String encyptStringMD5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
