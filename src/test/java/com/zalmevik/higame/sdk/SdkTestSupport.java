package com.zalmevik.higame.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.LoginUtils;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;
import com.zalmevik.standin.server.PlatformServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

/**
 * What every test shares: one stand-in platform server for the run, the SDK set up as a game sets
 * it up, and waiting for work that the SDK hands to other threads.
 */
public final class SdkTestSupport {
    public static final String APP_KEY = "test-app-key";
    public static final String APP_SECRET = "test-app-secret";

    private static PlatformServer sServer;

    private SdkTestSupport() {
    }

    /** The stand-in platform server, started once; it points higame.server at itself. */
    public static synchronized PlatformServer server() {
        if (sServer == null) {
            sServer = PlatformServer.start();
        } else {
            System.setProperty("higame.server", sServer.baseUrl());
        }
        return sServer;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server and calls init(app, settings) as a game does. */
    public static Application initSdk() {
        server();
        HiGameSDK.getInstance().init(app(), new HiGameSettings.Builder()
                .appKey(APP_KEY).appSecret(APP_SECRET).build());
        return app();
    }

    /** A mobile number, random enough that each test's accounts are new. */
    public static String newPhone() {
        return "13" + (100000000 + ThreadLocalRandom.current().nextInt(900000000));
    }

    /** Registers phone with password at the sign-in stand-in; the token of the session it opens. */
    public static String register(String phone, String password) {
        HiCloudAccountService s = Globle.getAccountService();
        Map<String, String> p = new HashMap<>(Map.of("appCode", s.appAuth(APP_KEY, APP_SECRET).getCode(), "deviceId", "d"));
        s.sendMobileAuthCode(s.signon(p).getToken(), phone);
        p.putAll(Map.of("mobilephone", phone, "password", password, "subscriberType", "6",
                "authCode", HiCloudAccountService.peekAuthCode(phone)));
        return s.mobileAuthCodeRegist(p).getToken();
    }

    /** Signs the account in again: a new session's token. */
    public static String signIn(String phone, String password) {
        HiCloudAccountService s = Globle.getAccountService();
        return s.signon(new HashMap<>(Map.of("appCode", s.appAuth(APP_KEY, APP_SECRET).getCode(),
                "loginName", phone, "password", password))).getToken();
    }

    /** Records a callback's answers. */
    public static class Rec<D> implements HiGameSDKCallback<D> {
        public D reply;
        public Integer code;
        public int calls;

        public void onSuccess(D r) { reply = r; calls++; }

        public void onFailure(String msg, int c) { code = c; calls++; }
    }

    /** Drops LoginUtils' singleton, which checks once whether the device's account app is installed. */
    public static void resetLoginUtils() throws Exception {
        Field f = LoginUtils.class.getDeclaredField("sLoginUtils");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
