/*
 * Holds the SDK's process-wide state in static fields: the Application, the session values (token,
 * customer id, login name, age), the shared window objects, the payment info objects and the
 * caller callbacks. Several getters build their value on first call and cache it: device id,
 * window params, window manager, account service, and the Application itself when setSdkApp was
 * never called. setToken copies one token into every holder that carries it, so the payment
 * objects and the account service send the same session. These fields are plain statics, so every
 * class in the process reads and writes the same values.
 */
package com.zalmevik.higame.sdk.globle;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.servermanager.PaymentHttpHandler;
import com.zalmevik.higame.sdk.servermanager.PaymentServiceManager;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.hiphone.paysdk.HiPayInfo;
import com.zalmevik.hiphone.paysdk.bean.Appinfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Globle {
    private static final String TAG = "Globle";

    /**
     * Domain names handed to service objects: accountUrl goes to the account service built in
     * getAccountService, and the other three become the domain names of the payment info objects
     * that HiGameSDKImpl.init creates.
     */
    public static final String accountUrl = "account.gameplatform.example";      // 账号平台地址
    public static final String payUrl = "pay.gameplatform.example";              // 支付平台地址
    public static final String url = "platform.gameplatform.example";            // 游戏平台地址
    public static final String gameUrl = "game.gameplatform.example";            // 游戏接口地址

    /**
     * Session values filled after a successful sign-on and cleared on destroy; they stay null
     * until then, so readers must expect null.
     */
    private static String token;
    private static String customerId;
    private static String subscriberId;
    private static int age = 0;
    private static String sLoginName; // 平台账号的登录名
    private static String deviceId;

    /**
     * Created once and shared, so FloatViewManager configures and reuses the same params object
     * and window manager for as long as the process lives.
     */
    private static WindowManager.LayoutParams windowParams;
    private static WindowManager windowManager;

    private static HiCloudAccountService mAccountService = null;


    private static Application sdkApp;
    /**
     * Default settings that stay in effect until init replaces them with the caller's settings
     * object.
     */
    public static HiGameSettings hiGameSettings = new HiGameSettings.Builder().build();
    public static HiGameSDKCallback<Bundle> loginCallback; // 登录状态
    public static HiGameSDKCallback<RealInfoReply> realNameCallback; // 实名回调
    public static PaymentHttpHandler mHttpManager = PaymentHttpHandler.getInstance();
    public static PaymentServiceManager mPaymentService;
    /**
     * Placeholder objects that init replaces with configured ones; setToken null-checks them
     * because any of them may be reassigned.
     */
    public static HiPayInfo mHiPayInfo = new HiPayInfo();
    public static HiPayInfo mPlatformInfo = new HiPayInfo();
    public static HiPayInfo mPlatformInfoWeb = new HiPayInfo();

    public static List<Appinfo> appinfoList;
    public static String defaultBBSAddress;

    public static int maxShowTime = 3;
    public static boolean isCanShowNotice = false;
    public static boolean mIsShowHisenseLogin = false; // 是否显示账号登录
    public static int sForceCert = 0; // 是否需要实名认证，非0：强制实名认证，0：不强制实名认证

    // 是否收到账号登出通知
    public static boolean isReceivedHisenseAccountLogout = false;

    public static boolean isForceCert() {
        SdkLog.d(TAG, "sForceCert:" + sForceCert);
        // Any non-zero value counts as forced, so 1 and 2 both return true; only 0 returns false.
        return sForceCert != 0;
    }

    public static void setSdkApp(Application sdkApp) {
        Globle.sdkApp = sdkApp;
    }

    public static String getDeviceId() {
        // An empty string is treated like null, so an empty result from Utils.getDeviceId is
        // fetched again on the next call rather than cached.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Utils.getDeviceId(getSdkApp());
            Log.d(TAG, "HiGameSettings deviceId: " + deviceId + " version:" + Const.KEY_GAMESDK_CODE);
        }

        return deviceId;
    }

    public static WindowManager.LayoutParams getWindowParams() {
        if (windowParams == null) {
            windowParams = new WindowManager.LayoutParams();
        }
        return windowParams;
    }

    public static WindowManager getWindowManager() {
        if (windowManager == null) {
            // Depends on getSdkApp returning an Application; the system service is looked up once
            // and reused.
            windowManager = (WindowManager) Globle.getSdkApp().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * 获取账号Service实例
     *
     * @return HiCloudAccountService
     */
    public static HiCloudAccountService getAccountService() {
        // Built once with accountUrl as its domain; later calls return the same instance, so
        // settings written into its HiSDKInfo persist.
        if (null == mAccountService) {//获取HiCloudAccountService实例
            HiSDKInfo info = new HiSDKInfo();
            info.setDomainName(accountUrl);
            mAccountService = HiCloudServiceFactory.getHiCloudAccountService(info);
        }

        return mAccountService;
    }


    /**
     * 通过反射，获取Application, 接口加入防空
     *
     * @return
     */
    public static Application getSdkApp() {
        // Fallback when setSdkApp was not called: the current ActivityThread is fetched by
        // reflection and asked for its Application. Any reflection failure is printed and null is
        // returned, so callers must handle a null Application.
        if (sdkApp == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = activityThread.getMethod("currentActivityThread");
                Object ob = currentActivityThread.invoke(null);
                Method getApplication = activityThread.getMethod("getApplication");
                sdkApp = (Application) getApplication.invoke(ob);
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
        return sdkApp;
    }

    public static void setLoginCallback(HiGameSDKCallback loginCallback) {
        Globle.loginCallback = loginCallback;
    }

    public static void setRealNameCallback(HiGameSDKCallback<RealInfoReply> realNameCallback) {
        Globle.realNameCallback = realNameCallback;
    }


    public static void setToken(String token) {
        // Passing null clears the token in every holder; destroy relies on this to end the
        // session.
        Globle.token = token;
        if (mHiPayInfo != null) {
            mHiPayInfo.setToken(token);
        }
        if (mPlatformInfo != null) {
            mPlatformInfo.setToken(token);
        }
        if (mPlatformInfoWeb != null) {
            mPlatformInfoWeb.setToken(token);
        }

        // getAccountService builds the account service if it does not exist yet, so setting a
        // token can create it as a side effect.
        if ((getAccountService() != null) && (getAccountService().getHiSDKInfo() != null)) {
            getAccountService().getHiSDKInfo().setToken(token);
        }
    }

    public static void setCustomerId(String customerId) {
        Globle.customerId = customerId;
    }

    public static String getCustomerId() {
        return Globle.customerId;
    }

    public static void setSubscriberId(String subscriberId) {
        Globle.subscriberId = subscriberId;
    }

    public static String getSubscriberId() {
        return Globle.subscriberId;
    }


    public static void setAge(int age) {
        Globle.age = age;
    }

    public static int getAge() {
        return Globle.age;
    }

    public static String getToken() {
        return token;
    }


    public static String getLoginName() {
        return sLoginName;
    }

    public static void setLoginName(String sLoginName) {
        Globle.sLoginName = sLoginName;
    }

}
