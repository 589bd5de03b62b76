/*
 * Encrypts and decrypts stored strings with AES-CBC and the key held in KEY. AESEncrypt draws a
 * fresh IV on each call, so the same text gives different output each time. AESDecrypt reads the
 * IV from the first 16 decoded bytes and needs the same key. Failures are logged and give "".
 */
package com.zalmevik.higame.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) of the values the SDK stores. The text is Base64 of a random 16-byte IV
 * followed by the cipher text. Empty or undecodable input gives "".
 */
public class EncryptUtils {

    private static final String TAG = "EncryptUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Its length has to stay valid for AES (16, 24 or 32 bytes). It must also stay unchanged, or
     * values stored earlier can no longer be decrypted.
     */
    private static final byte[] KEY = "hG7#sdK2q9Lw!x4Z".getBytes(StandardCharsets.UTF_8);

    public static String AESEncrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf pads the IV with zeros to the full length, and the cipher text then fills the
            // tail. A 16-byte IV plus 32 bytes of cipher text gives 48 bytes.
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            SdkLog.e(TAG, "AESEncrypt failed", e);
            return "";
        }
    }

    public static String AESDecrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // 32 is the 16 IV bytes plus at least one 16-byte block. PKCS5 padding makes every
            // cipher text a non-zero multiple of 16, so shorter input cannot decrypt.
            if (in.length < 32) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
            // A wrong key or corrupted data normally fails the padding check in doFinal and ends
            // in the catch, giving "".
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SdkLog.e(TAG, "AESDecrypt failed", e);
            return "";
        }
    }
}
