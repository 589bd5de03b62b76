/*
 * Sends GET, form POST and JSON POST requests through a shared HTTP client and hands each reply
 * back as a string that the caller parses as XML or JSON. Every public request method first calls
 * initOkHttpConfig. On its first run that method gets the Application context by reflection
 * through initHttpParams and installs the client configuration, and the static fields mContext and
 * mHasSetHttp keep this setup to one pass. A 200 reply may be checked against the shared
 * publicKey, with the check chosen by respType and verifyTypeNew, while 304, 400 and other codes
 * become fixed XML or JSON error strings.
 */
package com.zalmevik.hiphone.paysdk.http;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.hitv.hicloud.util.SDKUtil;
import com.ju.lib.datacommunication.network.http.HttpConfig;
import com.ju.lib.datacommunication.network.http.HttpManager;
import com.ju.lib.datacommunication.network.http.builder.PostFormBuilder;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so its state is shared by all callers in the process.
 */
public class HttpHandler2 {
    private static final String TAG = "HttpHandler";

    /**
     * 默认编码
     */
    public static final String DEFAULT_ENCODE = "UTF-8";

    /** 参数签名的Key */
    public static final String KEY_SIGN = "newsign";

    /**
     * MD5密钥
     */
    private static final String MD5_KEY = "YOUR_MD5_KEY";

    /**
     * HTTP返回结果—成功
     */
    private static final int RESULT_OK = 200;

    /**
     * HTTP返回结果—资源未修改
     */
    private static final int RESULT_NOT_MODIFIED = 304;

    /**
     * HTTP返回结果—错误的请求。
     */
    private static final int RESULT_BAD_REQUEST = 400;

    /**
     * 加密公钥
     */
    private static PublicKey publicKey = HiCloudKey.getPublicKey();
    /**
     * 默认的请求错误描述
     */
    private static final String requestDefultErrorDesc = "networkError";
    /**
     * 请求错误XML
     */
    private static final String requestErrorXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<response><resultCode>1</resultCode><errorCode>000000</errorCode><errorDesc>"
            + requestDefultErrorDesc + "</errorDesc>" + "<error_code>000000</error_code><error_name>"
            + requestDefultErrorDesc + "</error_name></response>";
    /**
     * 请求错误Json
     */
    private static final String requestErrorJson = "{\"response\":" + "{\"resultCode\":1,\"errorCode\":\"000000\","
            + "\"errorDesc\":\"" + requestDefultErrorDesc + "\"," + "\"resultcode\":1,\"errorcode\":\"000000\","
            + "\"errordesc\":\"" + requestDefultErrorDesc + "\"}}";

    /**
     * 请求返回304错误Json
     */
    public static final String response304 = "{\"resultCode\":304,\"errorCode\":304" + ",\"errorcode\":304"
            + ",\"error_code\":304}";

    /**
     * 请求返回400错误Json
     */
    public static final String response400 = "{\"resultCode\":400,\"errorCode\":400" + ",\"errorcode\":400"
            + ",\"error_code\":400" + ",\"errorurl\":\"";

    /**
     * Application context set by initHttpParams; it stays null if the reflection fails, and
     * initOkHttpConfig builds its cache paths from it.
     */
    private static Context mContext;

    /**
     * 通过反射获取当前Application作为Context
     */
    public static void initHttpParams() {
        // Only the first successful lookup is kept; while the field is still null, each call
        // repeats the reflection.
        if (mContext == null) {
            try {
                // ActivityThread is reached by its class name, and currentActivityThread is a
                // static method, so it is invoked with a null receiver.
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = activityThread.getMethod("currentActivityThread");
                Object obj = currentActivityThread.invoke(null);
                Method getApplication = activityThread.getMethod("getApplication");
                // getApplication is an instance method, called on the object returned above; any
                // failure in this chain ends in one of the catches below and leaves mContext null.
                mContext = (Application) getApplication.invoke(obj);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /** 是否完成OkHtpp的配置 */
    private static boolean mHasSetHttp = false;

    /**
     * Connect and read timeout in milliseconds, 10 * 1000 = 10000 ms, applied by initOkHttpConfig.
     */
    protected static final int TIME_OUT = 10 * 1000;

    private static void initOkHttpConfig() {
        // Runs the setup once per process; once the flag is set, later calls skip straight past
        // it.
        if (!mHasSetHttp) {
            Log.i(TAG, "initOkHttpConfig " + mHasSetHttp);
            // The context has to be in place before the cache paths below are built from it.
            initHttpParams();

            // Responses are cached in a httpcache subfolder of the app cache directory.
            File cacheDir = new File(mContext.getCacheDir(), "httpcache");
            if (!cacheDir.exists()) {
                // /if cacheDir not exist,we create it
                try {
                    cacheDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // /if cache create failed, we use the default cache dir
                if (!cacheDir.exists()) {
                    // Falls back to the app cache directory itself when the subfolder could not be
                    // created.
                    cacheDir = mContext.getCacheDir();
                }
            }

            HttpConfig config;
            try {
                // The cache limit is 10 * 1024 * 1024 = 10485760 bytes; HTTP DNS is switched on
                // with the device id and its own dns folder under the app cache directory.
                config = HttpManager.obtainHttpConfig().setCache(cacheDir, 10 * 1024 * 1024)
                        .setConnectTimeOut(TIME_OUT).setReadTimeOut(TIME_OUT)
                        .setHttpDns(true, Globle.getDeviceId(),
                                new File(mContext.getCacheDir(), "dns"));
                // Installs the config that HttpManager.getHttpApi() uses in every request method
                // below.
                HttpManager.setupHttpApi(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when the setup above threw, so a failed setup is not attempted again on
            // later calls.
            mHasSetHttp = true;
        }
    }

    /**
     * 使用get方式进行网络请求，不带任何请求参数。
     * 
     * @param url
     *            请求地址
     * @param enc
     *            编码（未使用）
     * @param flag
     *            是否需要验签,true为需要验签，false不需要验签
     * @param respType
     *            服务器返回值类型，0:xml，1:json
     * @param verifyTypeNew
     *            判断json的签名是否需要新的签名验证，true为新的，false为老版本
     * @return 请求返回结果
     */
    public static String httpGetString(String url, String enc, boolean flag, int respType, boolean verifyTypeNew) {
        // The enc argument is not passed on, and with null params the GET carries no X-Sign-For
        // header.
        return okHttpGetString(url, null, flag, respType, verifyTypeNew);
    }

    /**
     * The params are never added to the URL here; they only feed the X-Sign-For header digest.
     */
    public static String okHttpGetString(String url, Map<String, String> params, boolean flag, int respType,
            boolean verifyTypeNew) {
        initOkHttpConfig();
        HiResponse response = null;
        String result = null;
        Log.i(TAG, "okHttpGetString url = "+url);
        try {
            if(params != null){
                // Uses the library's HiCloudKey, not the one in this package, to turn the params
                // into the X-Sign-For header value.
                String paramString = com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey.encyptMapMD5(params);
                response = HttpManager.getHttpApi().get().url(url).addHeader("X-Sign-For", paramString).execute();
            }else{
                response = HttpManager.getHttpApi().get().url(url).execute();
            }
            // The body is read before the status check, so error bodies are read as well, but only
            // a 200 body is returned.
            result = response.getBody().string();
            int code = response.getCode();
            Log.i(TAG, "okHttp get code = "+code+",result = "+result);
            // Only a 200 reply can be verified; with flag false or an empty body, the body comes
            // back unchanged.
            if (code == RESULT_OK) {
                if (flag && !TextUtils.isEmpty(result)) {
                    if (0 == respType) {
                        // respType 0 means XML: the body is passed to verifySignature with
                        // publicKey, and the return value replaces it.
                        result = HiCloudKey.verifySignature(result, publicKey);
                    } else if (1 == respType && !response304.equals(result)) {
                        // 根据接口版本选择json验签方式
                        if (verifyTypeNew) {
                            // A JSON body that equals response304 skips verification;
                            // verifyTypeNew selects verifySignatureJson2 over verifySignatureJson.
                            result = HiCloudKey.verifySignatureJson2(result, publicKey);
                        } else {
                            result = HiCloudKey.verifySignatureJson(result, publicKey);
                        }
                    }
                }
                return result;
            } else if (code == RESULT_NOT_MODIFIED) {
                // A 304 gives the fixed response304 JSON whatever respType is.
                return response304;
            } else if (code == RESULT_BAD_REQUEST) {
                // response400 ends inside an open errorurl value, so appending the url and a
                // closing quote and brace completes the JSON, with errorurl equal to the requested
                // url.
                return response400 + url + "\"}";
            } else {
                if(0 == respType){
                    // Every occurrence of networkError in the template is replaced by the code;
                    // for 500, both errorDesc and error_name in the XML become 500.
                    return requestErrorXml.replace(requestDefultErrorDesc, String.valueOf(code));
                }else if(1 == respType){
                    return requestErrorJson.replace(requestDefultErrorDesc, String.valueOf(code));
                }else{
                    // Unlike the POST methods, a respType other than 0 or 1 gets an empty string
                    // here.
                    return "";
                }
            }
        } catch (HttpException e) {
            Log.e(TAG, "okHttpGetString ", e);
            Log.e(TAG, "" + e.getMessage() + " " + e.toString() + " ");
            e.printStackTrace();
            return "";
        }catch (AssertionError e){
            Log.e(TAG, e.getMessage());
            // An AssertionError becomes an error document with its message in place of
            // networkError, picked by respType the same way as a bad status code.
            if (0 == respType) {
                return requestErrorXml.replace(requestDefultErrorDesc, e.getMessage());
            } else if (1 == respType) {
                return requestErrorJson.replace(requestDefultErrorDesc, e.getMessage());
            } else {
                return "";
            }
        }  catch (Exception e) {
            Log.e(TAG, "okHttpGetString ", e);
            Log.e(TAG, "" + e.getMessage() + " " + e.toString() + " ");
            e.printStackTrace();
            return "";
        } 
    }

    /**
     * 给参数签名，签名结果以sign参数放入Map并追加到参数串末尾
     * @param parameter
     *            参数的Map集合
     * @param flag
     *            是否按参数名排序
     * @return 拼接后的参数串
     */
    private static String getPostSignString(Map<String, String> parameter, boolean flag) {
       
        // A null map gives an empty string and adds no sign entry.
        if (parameter == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // 参数名按ASC排序
        List<String> keys = new ArrayList<String>(parameter.keySet());
        // With flag set, keys are sorted in ascending string order; otherwise the map's own
        // iteration order is used.
        if(flag){
            Collections.sort(keys);
        }
        // Example: {b=2, a=1, c=} with sorting gives a=1&b=2, because c is skipped.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = parameter.get(key);
            // Null or empty values are left out of the joined string but stay in the map.
            if (!TextUtils.isEmpty(value)) {
                try {
                    sb.append((sb.length() == 0) ? "" : "&").append(key).append("=").append(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String sign = "";
        try {
            // The joined string is encrypted with a public key fetched here rather than the cached
            // publicKey; if that fails, sign stays empty but is still added.
            sign = HiCloudKey.encypt(sb.toString(), HiCloudKey.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This changes the caller's map, which is how the sign entry travels with the form fields
        // that okHttpPostString sends from params.
        parameter.put("sign", sign);
        // Continuing the example, the result is a=1&b=2&sign=S; if every value was empty, the
        // result starts with &sign=.
        sb.append("&").append("sign").append("=").append(sign);
        SDKUtil.LogD(TAG, "postParameter:" + sb.toString());
        // okHttpPostString only logs this string; the request body is built from the map.
        return sb.toString();
    }
    /**
     * @param url
     *            请求的URL地址
     * @param params
     *            请求传递的参数，传递参数的是就是一个Map，相当于HttpClient传递参数要使用NameValuePair
     * @param flag
     *            是否需要验签,true为需要验签，false不需要验签
     * @param respType
     *            服务器返回值类型，0:xml，1:json
     * @param verifyTypeNew
     *            判断json的签名是否需要新的签名验证，true为新的，false为老版本
     * @return 请求返回结果
     */
    public static String okHttpPostStringWithSign(String url, Map<String, String> params, boolean flag, int respType, boolean verifyTypeNew) {
        // Signed variant: params gain a sign field, and no X-Sign-For header is sent.
        return okHttpPostString(url, params, flag, respType, verifyTypeNew, true);
    }
    
    /**
     * Unsigned variant: params are sent as given, with the library digest of them in the
     * X-Sign-For header.
     */
    public static String okHttpPostStringWithoutSign(String url, Map<String, String> params, boolean flag, int respType, boolean verifyTypeNew) {
        return okHttpPostString(url, params, flag, respType, verifyTypeNew , false);
    }

    private static String okHttpPostString(String url, Map<String, String> params, boolean flag, int respType, boolean verifyTypeNew, boolean dosign) {
        initOkHttpConfig();
        Log.i(TAG, "okHttpPostString url = "+url);
        Log.i(TAG, "post param Map = "+params);
        String result = "";
        HiResponse response = null;
        String paramString;
        if(dosign){
            // dosign is true here, so it also acts as the sort flag: signed params are always
            // joined in sorted key order.
            paramString = getPostSignString(params,dosign);
            Log.i(TAG, "post param string appendSign= "+paramString);
        }else{
            // Computed before the try block, so an exception from the digest reaches the caller
            // instead of the catches below.
            paramString = com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey.encyptMapMD5(params);
            Log.i(TAG, "post param string = "+paramString);
        }
        try {
            PostFormBuilder builder = null; 
            if(dosign){
                // The URL goes through SDKUtil.toUTF_8, and params now include the sign entry
                // added above.
                builder = HttpManager.getHttpApi().postForm().params(params).url(SDKUtil.toUTF_8(url));
            }else{
                builder = HttpManager.getHttpApi().postForm().params(params).url(SDKUtil.toUTF_8(url)).addHeader("X-Sign-For", paramString);
            }
            response = builder.execute();
            result = response.getBody().string();
            int code = response.getCode();
            Log.i(TAG, "post response return = "+result);
            if (code == RESULT_OK) {
                if (flag && !TextUtils.isEmpty(result)) {
                    if (0 == respType) {
                        result = HiCloudKey.verifySignature(result, publicKey);
                    } else if (1 == respType && !response304.equals(result)) {
                        // 根据接口版本选择json验签方式
                        if (verifyTypeNew) {
                            result = HiCloudKey.verifySignatureJson2(result, publicKey);
                        } else {
                            result = HiCloudKey.verifySignatureJson(result, publicKey);
                        }
                    }
                }
                Log.i(TAG, "post result = "+result);
                return result;
            } else if (code == RESULT_NOT_MODIFIED) {
                return response304;
            } else if (code == RESULT_BAD_REQUEST) {
                return response400 + url + "\"}";
            } else {
                // Here any respType other than 0 is treated as JSON.
                if(0 == respType){
                    return requestErrorXml.replace(requestDefultErrorDesc, String.valueOf(code));
                }else{
                    return requestErrorJson.replace(requestDefultErrorDesc, String.valueOf(code));
                }
            }
        } catch (HttpException e) {
            Log.e(TAG, "okHttpPostString", e);
        } catch (Exception e) {
            Log.e(TAG, "okHttpPostString", e);
        } 
        // After an exception nothing verified came back: a body read before a failed signature
        // check is not handed on.
        return "";
    }

    /**
     * Posts the json string as an application/json body with the library digest of that string in
     * X-Sign-For; the reply is handled the same way as in okHttpPostString.
     */
    public static String okHttpPostJson(String url, String json, boolean flag, int respType, boolean verifyTypeNew) {
        initOkHttpConfig();
        Log.i(TAG, "okHttpPostString url = "+url);
        Log.i(TAG, "post param Map = "+json);
        String result = "";
        HiResponse response = null;
        try {
            response = HttpManager.getHttpApi().postString().content(json).contentType("application/json").url(url)
                    .addHeader("X-Sign-For", com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey.encyptStringMD5(json)).execute();
            result = response.getBody().string();
            int code = response.getCode();
            Log.i(TAG, "post response return = "+result);
            if (code == RESULT_OK) {
                if (flag && !TextUtils.isEmpty(result)) {
                    if (0 == respType) {
                        result = HiCloudKey.verifySignature(result, publicKey);
                    } else if (1 == respType && !response304.equals(result)) {
                        // 根据接口版本选择json验签方式
                        if (verifyTypeNew) {
                            result = HiCloudKey.verifySignatureJson2(result, publicKey);
                        } else {
                            result = HiCloudKey.verifySignatureJson(result, publicKey);
                        }
                    }
                }
                Log.i(TAG, "post result = "+result);
                return result;
            } else if (code == RESULT_NOT_MODIFIED) {
                return response304;
            } else if (code == RESULT_BAD_REQUEST) {
                return response400 + url + "\"}";
            } else {
                if(0 == respType){
                    return requestErrorXml.replace(requestDefultErrorDesc, String.valueOf(code));
                }else{
                    return requestErrorJson.replace(requestDefultErrorDesc, String.valueOf(code));
                }
            }
        } catch (HttpException e) {
            Log.e(TAG, "okHttpPostString", e);
        } catch (Exception e) {
            Log.e(TAG, "okHttpPostString", e);
        } 
        // Reached only after an exception; the empty string is the failure signal to callers.
        return "";
    }
}
