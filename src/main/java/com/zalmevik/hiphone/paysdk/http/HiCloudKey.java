package com.zalmevik.hiphone.paysdk.http;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the platform's public key. encypt makes a request's "sign": the parameter string
 * (or, when longer than one RSA block holds, the hex SHA-256 of it) encrypted with
 * RSA/ECB/PKCS1Padding, Base64. Signed JSON replies are
 * {"sign":"..","signature":"..","response":{..}}: "signature" is SHA256withRSA (new scheme) and
 * "sign" SHA1withRSA (old scheme) over the exact text of the response object. A signed XML reply
 * carries &lt;signature&gt;..&lt;/signature&gt; inside its root, SHA256withRSA over the body
 * without that element. The checks give back the body, or an error body when they fail.
 */
public class HiCloudKey {
    private static final String TAG = "HiCloudKey";

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyohBdd9Q/DBxp2JjTrpz2yTJgb1+jv9OPEPb2Otmos6xO2S5VKsDD5THut1zH/vAEWogA5YYSBnEpZWuJAa37JuF4LgYtTaD+1FrZflIEHKPW0Ou2M2T2Jpr7Rd4rgZHLHGyFEJSkIAH6hVdO7r+w81IwlLjFrS4K39WuzTw0AX+VBtajRUnSwhHjhefWFvbImr9XqVEi1J7Md552Sz64ukGaaRuhm2m6JciELI7EZ5SqEK3jA9XTw3bKK80xGxcqdaEcz7Wxxq+igka1Td8sxgA4DuVKXXXDIJSmxYZr7TuXkJaPcfFt5S1T3kEWXbtWrxtyVOM2n0pbmnjNJLe8QIDAQAB";

    private static final String ERROR_DESC = "signature verification failed";
    private static final String ERROR_JSON = "{\"response\":{\"resultCode\":1,\"errorCode\":\"000000\",\"errorDesc\":\""
            + ERROR_DESC + "\",\"resultcode\":1,\"errorcode\":\"000000\",\"errordesc\":\"" + ERROR_DESC + "\"}}";
    private static final String ERROR_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><resultCode>1</resultCode>"
            + "<errorCode>000000</errorCode><errorDesc>" + ERROR_DESC + "</errorDesc><error_code>000000</error_code>"
            + "<error_name>" + ERROR_DESC + "</error_name></response>";
    private static final String RESPONSE_KEY = "\"response\":";

    public static PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encypt(String data, PublicKey publicKey) throws GeneralSecurityException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // PKCS#1 v1.5 padding leaves the key's byte length minus 11 for the data.
        if (bytes.length > ((RSAPublicKey) publicKey).getModulus().bitLength() / 8 - 11) {
            bytes = sha256Hex(bytes).getBytes(StandardCharsets.UTF_8);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
    }

    public static String verifySignature(String xmlBody, PublicKey publicKey) {
        try {
            int start = xmlBody.indexOf("<signature>");
            int end = xmlBody.indexOf("</signature>");
            String signed = xmlBody.substring(0, start) + xmlBody.substring(end + "</signature>".length());
            if (verify(signed, xmlBody.substring(start + "<signature>".length(), end), "SHA256withRSA", publicKey)) {
                return xmlBody;
            }
        } catch (Exception e) {
            Log.e(TAG, "verifySignature", e);
        }
        return ERROR_XML;
    }

    public static String verifySignatureJson(String jsonBody, PublicKey publicKey) {
        return verifyJson(jsonBody, "sign", "SHA1withRSA", publicKey);
    }

    public static String verifySignatureJson2(String jsonBody, PublicKey publicKey) {
        return verifyJson(jsonBody, "signature", "SHA256withRSA", publicKey);
    }

    private static String verifyJson(String body, String field, String algorithm, PublicKey publicKey) {
        try {
            // The response object is the body's last member, so its text runs to the closing brace.
            String response = body.substring(body.indexOf(RESPONSE_KEY) + RESPONSE_KEY.length(), body.lastIndexOf('}'));
            if (verify(response, new JSONObject(body).getString(field), algorithm, publicKey)) {
                return body;
            }
        } catch (Exception e) {
            Log.e(TAG, "verifySignatureJson", e);
        }
        return ERROR_JSON;
    }

    private static boolean verify(String text, String signature, String algorithm, PublicKey publicKey)
            throws GeneralSecurityException {
        Signature s = Signature.getInstance(algorithm);
        s.initVerify(publicKey);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return s.verify(Base64.decode(signature, Base64.NO_WRAP));
    }

    private static String sha256Hex(byte[] bytes) throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
