/*
 * Implements the SDK entry point as a lazily created singleton that connects the game to the
 * account, payment, ad and overlay services, keeping its shared state in Globle. init must run
 * first: it stores the Application, builds the three payment info objects and the payment service,
 * sets up the ad client and Glide, can fetch a token, and registers a receiver for account
 * broadcasts. Login and real-name calls store the caller's callback in Globle and start an
 * activity that reports back through it, while getToken works on a background task and posts its
 * callback to the main thread. destroy clears the session, takes down the floating view, releases
 * ads and unregisters the receiver.
 */
package com.zalmevik.higame.sdk.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.AccountManagerReceiver;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.exit.ExitActivity;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.http.HttpDataUtil;
import com.zalmevik.higame.sdk.login.CommonDialogActivity;
import com.zalmevik.higame.sdk.login.LoginRegisterActivity;
import com.zalmevik.higame.sdk.login.LoginUtils;
import com.zalmevik.higame.sdk.login.RealNameActivity;
import com.zalmevik.higame.sdk.servermanager.PaymentServiceManager;
import com.zalmevik.higame.sdk.utils.BusinessLogReport;
import com.zalmevik.higame.sdk.utils.PayConst;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.TaskUtil;
import com.zalmevik.higame.sdk.utils.TokenUtil;
import com.zalmevik.hiphone.paysdk.HiPayInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;
import com.huanju.fs.sdk.HjAdClient;
import com.huanju.fs.sdk.HjVideoAd;
import com.huanju.fs.sdk.listener.HjVideolistener;

import org.json.JSONException;
import org.json.JSONObject;

public class HiGameSDKImpl extends HiGameSDK {
    public static final String TAG = HiGameSDKImpl.class.getSimpleName();

    public static final int REQUEST_CODE_DIALOG = 200;

    /**
     * volatile so that another thread reading the field during double-checked locking sees a fully
     * constructed instance.
     */
    private static volatile HiGameSDK hiGameSDKImpl;

    private HjVideoAd mHjVideoAd;

    private AccountManagerReceiver mAccountManagerReceiver;

    protected HiGameSDKImpl() {

    }

    public static HiGameSDK getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the first check from each creating one.
        if (hiGameSDKImpl == null) {
            synchronized (HiGameSDKImpl.class) {
                if (hiGameSDKImpl == null) {
                    hiGameSDKImpl = new HiGameSDKImpl();
                }
            }
        }

        return hiGameSDKImpl;
    }

    @Override
    public void init(Application application, @NonNull HiGameSettings hiGameSettings, boolean needInitToken) {
        Globle.setSdkApp(application);
        // Each init replaces the previous info objects, so a token set on the old objects does not
        // carry over until setToken runs again.
        Globle.mHiPayInfo = new HiPayInfo();
        Globle.mHiPayInfo.setVersion(PayConst.SDK_VERSION);
        Globle.mHiPayInfo.setDomainName(Globle.payUrl);
        Globle.mPlatformInfo = new HiPayInfo();
        Globle.mPlatformInfo.setVersion(PayConst.SDK_VERSION);
        Globle.mPlatformInfo.setDomainName(Globle.url);
        Globle.mPlatformInfoWeb = new HiPayInfo();
        Globle.mPlatformInfoWeb.setVersion(PayConst.SDK_VERSION);
        Globle.mPlatformInfoWeb.setDomainName(Globle.gameUrl);
        // The payment service receives these three objects; Globle.setToken later writes the token
        // into these same objects.
        Globle.mPaymentService = PaymentServiceManager.getInstance(Globle.mHiPayInfo, Globle.mPlatformInfo, Globle.mPlatformInfoWeb);
        Globle.hiGameSettings = hiGameSettings;

        if (hiGameSettings != null) {
            // The ad client is initialised only when settings exist and carry a non-empty app id;
            // otherwise ads get no init call here.
            if (!TextUtils.isEmpty(hiGameSettings.getAppId())) {
                SdkLog.d(TAG, "HjAdClient appId: " + hiGameSettings.getAppId());
                HjAdClient.init(application, hiGameSettings.getAppId(), 2);
            }
        }

        GlideBuilder glideBuilder = new GlideBuilder(application);
        // Glide is configured only once, so repeated init calls do not set it up a second time.
        if (!Glide.isSetup()) {
            Glide.setup(glideBuilder);
        }

        if (needInitToken) {
            // Starts a background token fetch with no callback; its only effect is to fill the
            // token and customer id in Globle.
            getInstance().getToken(application, null);
        }

        // Runs on every init call, and each call registers the receiver again.
        registerAccountReceiver();
        BusinessLogReport.reportAppStart(application);
    }

    private void registerAccountReceiver() {
        IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction(LoginUtils.ACTION_HMCT_ACCOUNT_CHANGE); // 账号变化
        accountFilter.addAction(LoginUtils.ACTION_HMCT_ACCOUNT_LOGOUT); // 账号登出
        // One receiver object is reused, so unregisterAccountReceiver removes the same instance
        // that was registered.
        if (mAccountManagerReceiver == null) {
            mAccountManagerReceiver = new AccountManagerReceiver();
        }
        if (Globle.getSdkApp() != null) {
            Globle.getSdkApp().registerReceiver(mAccountManagerReceiver, accountFilter);
        }
    }


    private void unregisterAccountReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is caught and only logged.
        try {
            if (Globle.getSdkApp() != null) {
                Globle.getSdkApp().unregisterReceiver(mAccountManagerReceiver);
            }
        } catch (Exception e) {
            SdkLog.d(TAG, "mAccountManagerReceiver not register");
        }
    }

    @Override
    public void init(Application application, HiGameSettings hiGameSettings) {
        // The two-argument form never fetches a token during init.
        this.init(application, hiGameSettings, false);
    }

    @Override
    public void login(Activity activity, HiGameSDKCallback hiGameSDKCallback) {
        // Stored globally, so a second login call replaces the first caller's callback before the
        // activity reports back.
        Globle.setLoginCallback(hiGameSDKCallback);

        Intent i = new Intent(activity, LoginRegisterActivity.class);
        activity.startActivity(i);
    }

    @Override
    public void getToken(Context context, HiGameSDKCallback hiGameSDKCallback) {
        TaskUtil.getInstance().doTaskBack(new Runnable() {
            @Override
            public void run() {
                // Runs on the background task, so the sign-on lookup does not block the main
                // thread.
                SignonReplyInfo signonInfo = TokenUtil.getSignon(context, 0);
                SdkLog.d(TAG, "getSignonInfo " + signonInfo);
                // A null reply and an empty token both count as failure: FAIL_TOKEN_CODE is posted
                // to the main thread, and Globle is left as it was, so any earlier token remains.
                if (signonInfo == null || TextUtils.isEmpty(signonInfo.getToken())) {
                    SdkLog.d(TAG, "get token fail");
                    if (hiGameSDKCallback != null) {
                        TaskUtil.getInstance().doTaskMain(new Runnable() {
                            @Override
                            public void run() {
                                hiGameSDKCallback.onFailure("get token fail", KeyConstant.FAIL_TOKEN_CODE);
                            }
                        });
                    }

                    return;
                }
                final String token = signonInfo.getToken();

                SdkLog.d(TAG, "token obtained");

                // Token and customer id are stored before the callback is posted, so the caller
                // can read them through getHiGameToken inside onSuccess.
                Globle.setToken(token);
                Globle.setCustomerId(String.valueOf(signonInfo.getCustomerId()));

                if (hiGameSDKCallback != null) {
                    TaskUtil.getInstance().doTaskMain(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString(KeyConstant.BUNDLE_KEY_TOKEN, token);
                            hiGameSDKCallback.onSuccess(bundle);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void destroy() {
        // 清除Token
        Globle.setToken(null);
        Globle.setLoginName("");
        FloatViewManager.exit();

        // The exit screen opens only when appinfoList has entries; it starts from the Application
        // context, so NEW_TASK is required.
        if (Globle.appinfoList != null && Globle.appinfoList.size() > 0) {
            Intent i = new Intent(Globle.getSdkApp(), ExitActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Globle.getSdkApp().startActivity(i);
        }

        LoginUtils.getInstance().unbindService();
        // Destroyed and nulled, so later requestRewardVideo and showRewardVideo calls do nothing
        // until createRewardVideo runs again.
        if (mHjVideoAd != null) {
            mHjVideoAd.onDestroy();
            mHjVideoAd = null;
        }
        HjAdClient.onDestroy();

        unregisterAccountReceiver();
    }

    /**
     * 获取游戏Token
     *
     * @return
     */
    @Override
    public String getHiGameToken() {
        return Globle.getToken();
    }

    @Override
    public void setDebug(boolean debugFlag) {
        Log.d(TAG, "setDebug:" + debugFlag);
        SdkLog.setIsPrintlnLog(debugFlag);
    }

    @Override
    public void getPayResult(String outTradeNo, final HiGameSDKCallback hiGameSDKCallback) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // The token is null when no one is signed in; the request is sent anyway.
        params.put("accessToken", Globle.getToken());
        params.put("deviceId", Globle.getDeviceId());
        params.put("outTradeNo", outTradeNo);
        HttpDataUtil.doGetUseGatewaySign("https://payapi.gameplatform.example/payorder/query/queryPayStatus",
                params, new HiGameSDKCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        SdkLog.d(TAG, "onResponse: " + result);
                        // Defaults used when the reply lacks a "response" object: for "{}" the
                        // caller receives resultCode 1, orderStatus 1 and an empty description. An
                        // empty body gives orderStatus -1 and a parse error gives -2, with
                        // resultCode left at 1 in both cases.
                        int iResultCode = 1;
                        int iOrderStatus = 1;
                        String sTradeStatusDesc = "";
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("response")) {
                                    JSONObject response = jsonObject.getJSONObject("response");
                                    // optInt returns 0 when a key is missing inside "response", so
                                    // a partial object yields zeros instead of the defaults.
                                    iResultCode = response.optInt("resultCode");
                                    iOrderStatus = response.optInt("orderStatus");
                                    sTradeStatusDesc = response.optString("tradeStatusDesc");
                                    SdkLog.d(TAG, "resultCode=" + iResultCode + ", orderStatus=" + iOrderStatus + ", tradeStatusDesc=" + sTradeStatusDesc);
                                }
                            } catch (JSONException e) {
                                SdkLog.e(TAG, "parase response ERROR: ", e);
                                iOrderStatus = -2;
                                sTradeStatusDesc = "JSONException: " + e;
                            }
                        } else {
                            iOrderStatus = -1;
                            sTradeStatusDesc = "result is null";
                        }
                        // Every parsed outcome, including the -1 and -2 cases, goes to onSuccess;
                        // onFailure is used only when the request itself fails.
                        if (hiGameSDKCallback != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("resultCode", iResultCode);
                            bundle.putInt("orderStatus", iOrderStatus);
                            bundle.putString("tradeStatusDesc", sTradeStatusDesc);
                            hiGameSDKCallback.onSuccess(bundle);
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int errorCode) {
                        SdkLog.e(TAG, "getPayResult onError: " + errorMsg);
                        if (hiGameSDKCallback != null) {
                            // The original error code is replaced by 2002, so the caller sees only
                            // the message and this fixed code.
                            hiGameSDKCallback.onFailure(errorMsg, 2002);
                        }
                    }
                });
    }

    @Override
    public HjVideoAd createRewardVideo(String rewardId, Activity context, HjVideolistener videoListener) {
        // Replaces any previous ad reference without destroying it.
        mHjVideoAd = new HjVideoAd(rewardId, context, videoListener);
        return mHjVideoAd;
    }


    @Override
    public void requestRewardVideo() {
        if (mHjVideoAd != null) {
            mHjVideoAd.loadAd();
        }
    }

    @Override
    public void showRewardVideo() {
        // Shows only a loaded ad that reports ready; otherwise the call does nothing and gives no
        // signal.
        if (mHjVideoAd != null && mHjVideoAd.isReady()) {
            mHjVideoAd.show();
        }
    }

    @Override
    public void onDestoryRewardVideo() {
        // Unlike destroy, this keeps the reference, so requestRewardVideo can still call loadAd on
        // the destroyed object.
        if (mHjVideoAd != null) {
            mHjVideoAd.onDestroy();
        }
    }


    @Override
    public void getRealInfo(final HiGameSDKCallback<RealInfoReply> realNameCallback) {
        HttpDataUtil.getRealInfo(realNameCallback);
    }

    @Override
    public void getPlayTime(final long start, final long end, final HiGameSDKCallback<Bundle> hiGameSDKCallback) {
        HttpDataUtil.getPlayTime(start, end, hiGameSDKCallback);
    }

    @Override
    public void reportPlayTime(int duration) {
        BusinessLogReport.reportPlayTime(Globle.getSdkApp(), duration);
    }

    @Override
    public void reportOverPlayTime() {
        BusinessLogReport.reportAntiOverlikeStaus(Globle.getSdkApp(), BusinessLogReport.AntiType.OVERTIME);
    }

    @Override
    public void startVerifyRealNameActivity(Activity activity, HiGameSDKCallback<RealInfoReply> hiGameSDKCallback) {
        Globle.setRealNameCallback(hiGameSDKCallback);
        Intent i = new Intent(activity, RealNameActivity.class);
        activity.startActivity(i);
    }

    @Override
    public void showFloatView(Activity activity) {
        SdkLog.d(TAG, "showFloatView: ");
        // From API 23 the overlay needs the draw-over-apps permission; without it,
        // CommonDialogActivity is started for a result under REQUEST_CODE_DIALOG and the view is
        // not shown in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(activity, CommonDialogActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE_DIALOG);
        } else {
            // The view is shown only while a token is set, so it requires a completed sign-on.
            if (!SDKUtil.isEmpty(Globle.getToken())) {
                FloatViewManager.getInstance(activity).showFloatView();
            }
        }
    }

    @Override
    public void hideFloatView(Activity activity) {
        // Skipped when the token is empty, so once the token is cleared this no longer removes the
        // view.
        if (!SDKUtil.isEmpty(Globle.getToken())) {
            FloatViewManager.getInstance(activity).hideFloatView();
        }
    }


    @Override
    public void reportLoginout(String outSystem, int subsUserId, int projId, String outSystemUserName, HiGameSDKCallback<RealInfoReply> realNameCallback) {
        // Forwards the arguments unchanged, with 0 added as a fixed extra argument.
        HttpDataUtil.reportLoginout(outSystem, subsUserId, projId, outSystemUserName, 0, realNameCallback);
    }
}
