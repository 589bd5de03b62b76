/*
 * Robolectric tests of SDK setup and the game token. init must set the service domains, the
 * payment service, the logout receiver, a startup report and a working reward video. getToken must
 * hand back a token, or fail with 2001 while keeping the earlier token. Customer info must refresh
 * the login name. Each test starts with a reset LoginUtils singleton and no token, and talks to
 * the shared platform server from SdkTestSupport; callback answers land in results, so checks wait
 * until that list fills.
 */
package com.zalmevik.higame.sdk;

import static com.zalmevik.higame.sdk.SdkTestSupport.APP_KEY;
import static com.zalmevik.higame.sdk.SdkTestSupport.APP_SECRET;
import static com.zalmevik.higame.sdk.SdkTestSupport.app;
import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.huanju.fs.sdk.HjAdClient;
import com.huanju.fs.sdk.listener.HjVideolistener;
import com.ju.lib.datareport.Reporter;
import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.callback.AccountManagerReceiver;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.LoginUtils;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Init, tokens, the login name from customer info and the token retries. */
@RunWith(RobolectricTestRunner.class)
public class SetupAndTokenTest {
    /**
     * Shared by every test through cb and read by index, so results.get(0) is the first answer
     * since the last clear.
     */
    private final List<Object> results = new ArrayList<>(); // a Bundle, or the failure code
    private final HiGameSDKCallback<Bundle> cb = new HiGameSDKCallback<Bundle>() {
        public void onSuccess(Bundle b) {
            results.add(b);
        }

        public void onFailure(String msg, int code) {
            results.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reset before each test so the account-app check runs afresh; clearing the token gives
        // getHiGameToken a null start, which the check after the plain init relies on.
        SdkTestSupport.resetLoginUtils(); // no account app on this device
        Globle.setToken(null);
    }

    @Test
    public void initSetsUpTheSdk() {
        // Clears the ad client and the recorded events so the checks below see only what this init
        // produces.
        HjAdClient.onDestroy();
        Reporter.clearReported();
        SdkTestSupport.server();
        HiGameSettings settings = new HiGameSettings.Builder().appKey(APP_KEY).appSecret(APP_SECRET)
                .adAppId("ad-app-1").build();
        HiGameSDK.getInstance().init(app(), settings);
        assertEquals(Globle.payUrl, Globle.mHiPayInfo.getDomainName());
        assertEquals(Globle.url, Globle.mPlatformInfo.getDomainName());
        assertEquals(Globle.gameUrl, Globle.mPlatformInfoWeb.getDomainName());
        assertNotNull(Globle.mPaymentService);
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver
                instanceof AccountManagerReceiver && w.intentFilter.hasAction("action.hmct.account.logout")));
        // init must have reported an event whose eventcode is 200000.
        assertTrue(Reporter.reported().stream().anyMatch(m -> "200000".equals(m.get("eventcode"))));
        boolean[] loaded = {false};
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HiGameSDK.getInstance().createRewardVideo("reward-1", game, new HjVideolistener() {
            public void onAdLoaded() {
                loaded[0] = true;
            }

            public void onAdShow() {
            }

            public void onReward() {
            }

            public void onAdClose() {
            }

            public void onAdError(String message) {
            }
        });
        HiGameSDK.getInstance().requestRewardVideo();
        // waitFor idles the main looper again and again until onAdLoaded sets the flag, and fails
        // after ten seconds.
        waitFor("ad loaded", () -> loaded[0]);
        HiGameSDK.getInstance().onDestoryRewardVideo();
        HjAdClient.onDestroy();
        // The two-argument init leaves the token null here; the three-argument call with true
        // below is what gets one.
        assertNull(HiGameSDK.getInstance().getHiGameToken());

        HiGameSDK.getInstance().init(app(), settings, true);
        waitFor("token after init", () -> HiGameSDK.getInstance().getHiGameToken() != null);
        // The fetched token must also be handed to the pay info.
        assertEquals(Globle.getToken(), Globle.mHiPayInfo.getToken());
    }

    @Test
    public void getTokenAndNoNetwork() {
        SdkTestSupport.initSdk();
        HiGameSDK.getInstance().getToken(app(), cb);
        waitFor("token", () -> !results.isEmpty());
        String token = ((Bundle) results.get(0)).getString("Token");
        assertTrue(token != null && token.length() > 0);
        assertEquals(token, HiGameSDK.getInstance().getHiGameToken());

        results.clear();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as disconnected Wi-Fi so getToken takes its no-network path.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        HiGameSDK.getInstance().getToken(app(), cb);
        waitFor("no-network failure", () -> !results.isEmpty());
        assertEquals(2001, results.get(0));
        // The no-network failure must not clear the token obtained above.
        assertEquals(token, HiGameSDK.getInstance().getHiGameToken());
    }

    @Test
    public void refusedSignOnIsRetriedThenFailsWith2001() {
        SdkTestSupport.server();
        // Without an app key and secret every sign-on attempt is refused, which drives getToken
        // through all its retries.
        HiGameSDK.getInstance().init(app(), new HiGameSettings.Builder().build()); // no app key: app auth fails
        Globle.setToken("earlier-token");
        long start = System.currentTimeMillis();
        HiGameSDK.getInstance().getToken(app(), cb);
        waitFor("failure", () -> !results.isEmpty());
        assertTrue(System.currentTimeMillis() - start >= 3000); // waits of 0, 1 and 2 s between 4 tries
        assertEquals(2001, results.get(0));
        // A failed refresh keeps the earlier token rather than clearing it.
        assertEquals("earlier-token", HiGameSDK.getInstance().getHiGameToken());
    }

    @Test
    public void customerInfoRefreshesLoginName() {
        SdkTestSupport.initSdk();
        String phone = SdkTestSupport.newPhone();
        HiCloudAccountService.setDeviceAccount(phone); // signed in on the device: the token is this account's
        try {
            HiGameSDK.getInstance().getToken(app(), cb);
            waitFor("token", () -> !results.isEmpty());
            // Seeds a different name so the wait below passes only once getCustomerInfo has
            // replaced it with the phone number.
            Globle.setLoginName("old-name");
            LoginUtils.getInstance().getCustomerInfo();
            waitFor("login name from customer info", () -> phone.equals(Globle.getLoginName()));
        } finally {
            // Both values are static, so they are restored even when a wait fails, or they would
            // leak into later tests.
            HiCloudAccountService.setDeviceAccount(null);
            Globle.setLoginName("");
        }
    }
}
