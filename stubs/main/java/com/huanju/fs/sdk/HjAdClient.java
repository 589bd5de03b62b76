package com.huanju.fs.sdk;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the ad SDK's client: remembers the ad app id between init and onDestroy.
 */
public class HjAdClient {
    private static String sAppId;

    public static synchronized void init(Application application, String appId, int type) {
        Log.d(HjVideoAd.TAG, "init appId=" + appId + ", type=" + type);
        sAppId = appId;
    }

    public static synchronized void onDestroy() {
        sAppId = null;
    }

    static synchronized boolean isInit() {
        return sAppId != null && !sAppId.isEmpty();
    }
}
