/*
 * Runs on the IntentService worker thread: it reads the payment service kept in Globle, overwrites
 * the Globle settings one at a time with what the server returns, each falling back to its current
 * value, and finally signals the ResultReceiver carried by the intent.
 */
package com.zalmevik.higame.sdk.exit;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.servermanager.PaymentServiceManager;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.hiphone.paysdk.bean.Appinfo;

import java.util.HashMap;
import java.util.List;

/**
 * Fetches the platform's system parameters and the exit recommendations into Globle, then sends
 * result 1 to the "key_receiver" ResultReceiver. A failed fetch keeps the current values; the
 * result is sent in every case, because the login screens wait for it.
 */
public class GetRecommendIntentService extends IntentService {
    private static final String TAG = "GetRecommendService";
    public static final String KEY_RECEIVER = "key_receiver";

    public GetRecommendIntentService() {
        super("GetRecommendIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a payment service nothing is fetched, but the receiver is still signalled below.
        PaymentServiceManager service = Globle.mPaymentService;
        try {
            if (service != null) {
                HashMap<String, String> params = service.getSystemParamList();
                if (params != null) {
                    // toInt keeps the current value when the key is missing or not a number: " 2 "
                    // gives 2, "abc" leaves it unchanged.
                    Globle.sForceCert = toInt(params.get("forceCert"), Globle.sForceCert);
                    // Changed only when the key is present; any value but "1", empty included,
                    // turns notices off.
                    if (params.containsKey("showNotice")) {
                        Globle.isCanShowNotice = "1".equals(params.get("showNotice"));
                    }
                    Globle.maxShowTime = toInt(params.get("maxShowTime"), Globle.maxShowTime);
                    // An empty or missing address keeps the current one.
                    if (!TextUtils.isEmpty(params.get("bbsAddress"))) {
                        Globle.defaultBBSAddress = params.get("bbsAddress");
                    }
                }
                // Shares the try block with the parameter fetch, so an exception there skips the
                // recommend list as well.
                List<Appinfo> apps = service.getExitRecommendList();
                if (apps != null) {
                    Globle.appinfoList = apps;
                }
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "get system params failed", e);
        }
        SdkLog.d(TAG, "forceCert:" + Globle.sForceCert + " showNotice:" + Globle.isCanShowNotice
                + " apps:" + (Globle.appinfoList == null ? 0 : Globle.appinfoList.size()));
        // Result code 1 with no bundle; a null intent or an intent without a receiver means
        // nothing is sent.
        ResultReceiver receiver = intent == null ? null : (ResultReceiver) intent.getParcelableExtra(KEY_RECEIVER);
        if (receiver != null) {
            receiver.send(1, null);
        }
    }

    /**
     * A null value throws inside the try and returns def; trim lets surrounding spaces pass.
     */
    private static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
