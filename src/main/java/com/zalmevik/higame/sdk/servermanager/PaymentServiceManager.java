/*
 * Sends signed form posts to three platform hosts and wraps each reply in a bean. The singleton
 * holds three HiPayInfo records (pay, platform and platform web), and getInstance replaces them on
 * every call. Each public method picks one record and posts to a fixed path through post(), which
 * adds the token, device id, version and language, then builds its result from the returned JSON
 * object. A null from post, meaning no body or unparsable JSON, gives a null result. A server
 * error still yields a bean whose BaseReply part carries the error.
 */
package com.zalmevik.higame.sdk.servermanager;

import android.text.TextUtils;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.PayLog;
import com.zalmevik.hiphone.paysdk.HiPayInfo;
import com.zalmevik.hiphone.paysdk.bean.Appinfo;
import com.zalmevik.hiphone.paysdk.bean.BaseReply;
import com.zalmevik.hiphone.paysdk.bean.CreatOrderReply;
import com.zalmevik.hiphone.paysdk.bean.PaytypelistReply;
import com.zalmevik.hiphone.paysdk.bean.TransportGameForumInfo;
import com.zalmevik.hiphone.paysdk.bean.UploadTradeInfoResult;
import com.zalmevik.hiphone.paysdk.bean.WhiteListInfoList;
import com.zalmevik.hiphone.paysdk.http.HttpHandler2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Client of the platform services. Pay tasks go to the pay domain, the forum address and exit
 * recommendations to the platform domain, the system parameters to the game web domain. Each
 * request is a signed form post with the token, device id, version and language added, and each
 * reply must carry the server's signature. A method returns null when no reply came back.
 */
public class PaymentServiceManager {
    private static final String TAG = "PaymentServiceManager";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PaymentServiceManager sInstance;

    /**
     * volatile so that worker threads running requests see the records written by refreshInfo on
     * another thread. The three fields are written one at a time.
     */
    private volatile HiPayInfo mPayInfo;
    private volatile HiPayInfo mPlatformInfo;
    private volatile HiPayInfo mPlatformInfoWeb;

    public static synchronized PaymentServiceManager getInstance(HiPayInfo payInfo, HiPayInfo platformInfo,
            HiPayInfo platformInfoWeb) {
        if (sInstance == null) {
            sInstance = new PaymentServiceManager();
        }
        // Runs on every call, so new records passed to getInstance also update an existing
        // instance. Each post needs the record it uses to be non-null.
        sInstance.refreshInfo(payInfo, platformInfo, platformInfoWeb);
        return sInstance;
    }

    public void refreshInfo(HiPayInfo payInfo, HiPayInfo platformInfo, HiPayInfo platformInfoWeb) {
        mPayInfo = payInfo;
        mPlatformInfo = platformInfo;
        mPlatformInfoWeb = platformInfoWeb;
    }

    public WhiteListInfoList getWhiteList(Map<String, String> params) {
        JSONObject response = post(mPayInfo, "/pay/whitelist/get", params);
        return response == null ? null : new WhiteListInfoList(response);
    }

    public PaytypelistReply getPayPlatForm(Map<String, String> params) {
        JSONObject response = post(mPayInfo, "/pay/paytype/list", params);
        return response == null ? null : new PaytypelistReply(response);
    }

    public CreatOrderReply creatOrder(Map<String, String> params) {
        JSONObject response = post(mPayInfo, "/pay/order/create", params);
        return response == null ? null : new CreatOrderReply(response);
    }

    public UploadTradeInfoResult uploadTradeInfo(Map<String, String> params) {
        JSONObject response = post(mPayInfo, "/pay/trade/upload", params);
        return response == null ? null : new UploadTradeInfoResult(response);
    }

    public TransportGameForumInfo getForumUrl(Map<String, String> params) {
        JSONObject response = post(mPlatformInfo, "/game/forum/address", params);
        return response == null ? null : new TransportGameForumInfo(response);
    }

    /**
     * forceCert, showNotice, maxShowTime, bbsAddress and whatever else the server keeps; null when
     * the request fails.
     */
    public HashMap<String, String> getSystemParamList() {
        JSONObject response = post(mPlatformInfoWeb, "/game/system/params", null);
        // Unlike the bean methods, an error reply gives null here. The check is
        // BaseReply.isSuccess, which needs resultCode 0.
        if (response == null || !BaseReply.isSuccess(response)) {
            return null;
        }
        HashMap<String, String> result = new HashMap<>();
        JSONObject params = response.optJSONObject("params");
        // The loop runs zero times when "params" is missing, giving an empty map rather than null.
        // optString keeps each value in string form, so a number 3 is stored as "3".
        for (Iterator<String> it = params == null ? null : params.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            result.put(key, params.optString(key));
        }
        return result;
    }

    public List<Appinfo> getExitRecommendList() {
        JSONObject response = post(mPlatformInfo, "/game/exit/recommend", null);
        if (response == null || !BaseReply.isSuccess(response)) {
            return null;
        }
        List<Appinfo> result = new ArrayList<>();
        JSONArray apps = response.optJSONArray("appList");
        // Entries that are not JSON objects are skipped, and a missing "appList" gives an empty
        // list.
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject jo = apps.optJSONObject(i);
            if (jo != null) {
                result.add(new Appinfo(jo));
            }
        }
        return result;
    }

    /**
     * Posts the signed request and returns the reply's "response" object (or the whole body when
     * it has none, as HttpHandler2's 304/400 bodies), null when nothing usable came back.
     */
    private JSONObject post(HiPayInfo info, String path, Map<String, String> params) {
        // The fields are copied into a new map, so the caller's map is left unchanged. Null values
        // are sent as "".
        HashMap<String, String> map = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                map.put(e.getKey(), orEmpty(e.getValue()));
            }
        }
        // These four entries are put after the caller's, so they replace any caller key with the
        // same name.
        map.put("accessToken", orEmpty(info.getToken()));
        map.put("deviceId", orEmpty(Globle.getDeviceId()));
        map.put("version", orEmpty(info.getVersion()));
        map.put("languageId", orEmpty(info.getLanguageId()));
        // The URL is always https, the record's domain name followed by the fixed path.
        String body = HttpHandler2.okHttpPostStringWithSign("https://" + info.getDomainName() + path, map, true, 1,
                true);
        if (TextUtils.isEmpty(body)) {
            PayLog.e(TAG, path + " no reply");
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            // Example: the body {"response":{"resultCode":0}} returns the inner object, while
            // {"resultCode":1} is returned as it is.
            JSONObject response = json.optJSONObject("response");
            return response != null ? response : json;
        } catch (JSONException e) {
            PayLog.e(TAG, path + " bad reply: " + body);
            return null;
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
