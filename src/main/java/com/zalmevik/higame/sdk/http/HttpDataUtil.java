/*
 * Each public call builds a parameter map, mostly starting from baseParams, and hands it with a
 * Parser to post, which sends it off the main thread, reads code, msg and data, and delivers the
 * parsed object on the main thread. doGetUseGatewaySign differs: it signs its parameters into a
 * sorted query and passes the raw reply text on. realInfo, shared by three calls, also stores the
 * age in Globle as a side effect of parsing.
 */
package com.zalmevik.higame.sdk.http;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.zalmevik.higame.sdk.bean.CouponAvailableInfoReply;
import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.BusinessLogReport;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.MD5Signature;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.TaskUtil;
import com.zalmevik.hiphone.paysdk.http.HttpHandler2;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 实名认证、优惠券、游戏时长、登出上报和支付结果查询。请求在后台线程经 HttpHandler2 发出，回调在主线程。
 * 服务器应答 {"code":0,"msg":"..","data":{..}}，code 非0时回调 onFailure(msg, code)。
 */
public class HttpDataUtil {
    private static final String TAG = "HttpDataUtil";

    /**
     * data is null unless code is 0, so every parser must accept null; the code is passed so
     * verifyRealInfo can report on failures too.
     */
    private interface Parser<D> {
        D parse(int code, JSONObject data) throws JSONException;
    }

    public static void verifyRealInfo(String id, String name, HiGameSDKCallback<RealInfoReply> callback) {
        // token, deviceId and appKey, each added only when non-empty.
        Map<String, String> params = baseParams();
        params.put("idNum", id);
        params.put("realName", name);
        String guoPanAppId = Globle.hiGameSettings.getGuoPanAppId();
        // Sent only when the settings carry a non-empty value.
        if (!TextUtils.isEmpty(guoPanAppId)) {
            params.put("guoPanAppId", guoPanAppId);
        }
        post(Const.DOIMAIN_REALNAME + "realname/verify", params, callback, (code, data) -> {
            // 2003 仍在认证中，结果未定，不上报
            if (code != KeyConstant.FAIL_GUOPAN_VERIFYING) {
                // Code 0 is reported as success and any other code as failure; a reply that is not
                // JSON never reaches the parser, so nothing is reported then.
                BusinessLogReport.reportRealnameStatus(Globle.getSdkApp(), code == 0);
            }
            return realInfo(data);
        });
    }

    public static void getRealInfo(HiGameSDKCallback<RealInfoReply> callback) {
        // Uses the same parser, so each successful reply also updates the age in Globle.
        post(Const.DOIMAIN_REALNAME + "realname/info", baseParams(), callback, (code, data) -> realInfo(data));
    }

    public static void getPlayTime(long begin, long end, HiGameSDKCallback<Bundle> callback) {
        Map<String, String> params = baseParams();
        params.put("beginTime", String.valueOf(begin));
        params.put("endTime", String.valueOf(end));
        post(Const.DOIMAIN_REALNAME + "behavior/playtime", params, callback, (code, data) -> {
            Bundle bundle = new Bundle();
            // A missing data object or playTime field gives 0.
            bundle.putInt(KeyConstant.BUNDLE_KEY_PLAY_TIME, data == null ? 0 : data.optInt("playTime"));
            return bundle;
        });
    }

    public static void reportLoginout(String outSystem, int subsUserId, int projId, String outSystemUserName, int type,
                                      HiGameSDKCallback<RealInfoReply> callback) {
        Map<String, String> params = baseParams();
        // Text fields are left out when empty, while the numeric ones are always sent, 0 included.
        putIfSet(params, "outSystem", outSystem);
        params.put("subsUserId", String.valueOf(subsUserId));
        params.put("projId", String.valueOf(projId));
        putIfSet(params, "outSystemUserName", outSystemUserName);
        params.put("type", String.valueOf(type));
        post(Const.DOIMAIN_REALNAME + "behavior/loginout", params, callback, (code, data) -> realInfo(data));
    }

    /**
     * 价格可用的最优优惠券；没有时 onSuccess(null)。
     */
    public static void getUserAvailableCoupon(Double price, HiGameSDKCallback<CouponAvailableInfoReply.DataBean> callback) {
        Map<String, String> params = baseParams();
        // String.valueOf gives "6.0" for 6.0 and "null" for a null price.
        params.put("price", String.valueOf(price));
        // A code 0 reply without data reaches onSuccess with null.
        post(Const.DOIMAIN_COUPON + "coupon/available", params, callback, (code, data) -> data == null ? null
                : new CouponAvailableInfoReply.DataBean(data.optString("couponNo"), data.optInt("couponFee"),
                        data.optString("batchId"), data.optString("couponName")));
    }

    /**
     * 网关签名的 GET：参数加 appKey 后按名排序，去掉空值，sign = md5("k1=v1&k2=v2..." + APPSECRET)。
     * onSuccess 得到服务器的 JSON 文本；无应答或服务器错误时 onFailure。
     */
    public static void doGetUseGatewaySign(final String url, ArrayMap<String, String> params,
                                           final HiGameSDKCallback<String> callback) {
        // The TreeMap sorts by key so the signed string does not depend on the caller's map order;
        // empty values are dropped here, so they are neither signed nor sent.
        final TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            putIfSet(signed, e.getKey(), e.getValue());
        }
        // Overwrites any appKey the caller passed whenever the settings hold a non-empty key.
        putIfSet(signed, "appKey", Globle.hiGameSettings.getAppkey());
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            // For {b=2, a=1} and appKey k this builds "a=1&appKey=k&b=2", in sorted order.
            plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        // Added after the plain text is built, so the sign is not part of its own input but does
        // go into the query.
        signed.put("sign", MD5Signature.md5(plain + Const.APPSECRET));
        TaskUtil.getInstance().doTaskBack(() -> {
            StringBuilder query = new StringBuilder();
            try {
                for (Map.Entry<String, String> e : signed.entrySet()) {
                    // Values are URL-encoded in the query but signed raw; keys are not encoded. If
                    // encoding fails, it is logged and the query is sent as built so far.
                    query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
                            .append(URLEncoder.encode(e.getValue(), Const.CHARSET));
                }
            } catch (Exception e) {
                SdkLog.e(TAG, "encode query", e);
            }
            String result = HttpHandler2.okHttpGetString(url + query, signed, false, 1, false);
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (Exception e) {
                SdkLog.d(TAG, "gateway reply is not json: " + result);
            }
            JSONObject response = json == null ? null : json.optJSONObject("response");
            // HttpHandler2 turns HTTP errors into JSON carrying errorCode, without a response object or
            // inside it; an empty reply (no answer) and a body that is no JSON go to the caller as they are
            if (json != null && (response == null || response.has("errorCode"))) {
                // errorDesc from the response object when there is one, else "server error"; the
                // code is always FAIL_DEFAULT_CODE.
                String msg = response != null ? response.optString("errorDesc") : "server error";
                TaskUtil.getInstance().doTaskMain(() -> callback.onFailure(msg, KeyConstant.FAIL_DEFAULT_CODE));
            } else {
                TaskUtil.getInstance().doTaskMain(() -> callback.onSuccess(result));
            }
        });
    }

    private static Map<String, String> baseParams() {
        Map<String, String> params = new HashMap<>();
        putIfSet(params, "token", Globle.getToken());
        putIfSet(params, "deviceId", Globle.getDeviceId());
        putIfSet(params, "appKey", Globle.hiGameSettings.getAppkey());
        return params;
    }

    /**
     * Null and empty values are skipped.
     */
    private static void putIfSet(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * Builds the record from the reply's data and keeps its age in Globle; null without data.
     */
    private static RealInfoReply realInfo(JSONObject data) {
        if (data == null) {
            return null;
        }
        RealInfoReply reply = new RealInfoReply(data.optString("realName"), data.optString("idNum"),
                data.optInt("age"));
        // Every parse with data stores the age, 0 when the field is missing.
        Globle.setAge(reply.getAge());
        return reply;
    }

    private static <D> void post(final String url, final Map<String, String> params,
                                 final HiGameSDKCallback<D> callback, final Parser<D> parser) {
        TaskUtil.getInstance().doTaskBack(() -> {
            // Posted without a signature, unlike doGetUseGatewaySign.
            String result = HttpHandler2.okHttpPostStringWithoutSign(url, params, false, 1, false);
            // If the reply is not JSON these defaults stand, so the callback gets
            // onFailure("network error", FAIL_DEFAULT_CODE).
            int code = KeyConstant.FAIL_DEFAULT_CODE;
            String msg = "network error";
            D reply = null;
            try {
                JSONObject json = new JSONObject(result);
                // {"code":0,"data":{..}} reaches the parser with data; {"code":1001,"msg":"x"}
                // reaches it with null data, then onFailure("x", 1001); a missing code counts as
                // FAIL_DEFAULT_CODE.
                code = json.optInt("code", code);
                msg = json.optString("msg", msg);
                reply = parser.parse(code, code == 0 ? json.optJSONObject("data") : null);
            } catch (Exception e) {
                SdkLog.e(TAG, "bad reply from " + url + ": " + result, e);
                // A parser exception forces failure even for code 0, while msg keeps whatever the
                // server sent.
                code = KeyConstant.FAIL_DEFAULT_CODE;
            }
            final int finalCode = code;
            final String finalMsg = msg;
            final D finalReply = reply;
            // With no callback the request is still sent and parsed, so side effects such as the
            // stored age and the realname report still happen.
            if (callback != null) {
                TaskUtil.getInstance().doTaskMain(() -> {
                    if (finalCode == 0) {
                        // reply may be null here when the parser returned null.
                        callback.onSuccess(finalReply);
                    } else {
                        callback.onFailure(finalMsg, finalCode);
                    }
                });
            }
        });
    }
}
