/*
 * Checks login through a device account app, which setUp fakes by installing a package named
 * LoginUtils.HMCT_ACCOUNT and routing binds of its account intent to an in-process
 * AccountAppService. Each test sets the device's account with
 * HiCloudAccountService.setDeviceAccount and then drives either the login screen or the change and
 * logout broadcasts. Results are read from the callback's two lists, the token in HiGameSDK and
 * the statics in Globle.
 */
package com.zalmevik.higame.sdk.login;

import static com.zalmevik.higame.sdk.SdkTestSupport.resetLoginUtils;
import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.hmct.account.AccountAppService;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.SdkTestSupport;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Signing in through the device's account app and following its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccountTest {
    private final List<Bundle> ok = new ArrayList<>();
    /**
     * Each failure is stored as its message with the code appended, so the list's toString can be
     * compared as one string.
     */
    private final List<String> failed = new ArrayList<>();
    private final HiGameSDKCallback<Bundle> cb = new HiGameSDKCallback<Bundle>() {
        public void onSuccess(Bundle b) {
            ok.add(b);
        }

        public void onFailure(String msg, int code) {
            failed.add(msg + code);
        }
    };
    private Application app;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.initSdk();
        PackageInfo pi = new PackageInfo();
        pi.packageName = LoginUtils.HMCT_ACCOUNT;
        shadowOf(app.getPackageManager()).installPackage(pi);
        resetLoginUtils();
        // Any bindService for this action and package now connects to the binder that
        // AccountAppService.onBind returns, so the SDK talks to that service inside the test
        // process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hmct.account.AIDL_HMCT_ACCOUNT").setPackage(LoginUtils.HMCT_ACCOUNT),
                new ComponentName(LoginUtils.HMCT_ACCOUNT, AccountAppService.class.getName()),
                Robolectric.setupService(AccountAppService.class).onBind(null));
        // A bare Activity plays the game; login starts the login screen from it, which tests take
        // with getNextStartedActivity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        HiCloudAccountService.setDeviceAccount(null);
        // The first test turns showNotice on at the shared server; it and the static flags are
        // reset so the next test sees no notice.
        SdkTestSupport.server().setSystemParam("showNotice", "0");
        Globle.isCanShowNotice = false;
        Globle.mIsShowHisenseLogin = false;
        resetLoginUtils(); // later tests see no account app
    }

    /** A device account whose real-name screen was already offered once; the real-name screen itself is tested elsewhere. */
    private String deviceAccount() {
        String phone = SdkTestSupport.newPhone();
        HiCloudAccountService.setDeviceAccount(phone);
        // apply() writes to disk later but updates the in-memory preferences at once, so the SDK
        // already sees the flag when login runs.
        SharePreUtil.getSharePre(app).edit().putBoolean(phone + "key_has_show_new", true).apply();
        return phone;
    }

    /**
     * Builds the login screen, then runs the parameter request by hand because Robolectric only
     * records started services; the controller is returned so callers can check finishing and tear
     * the screen down.
     */
    private ActivityController<LoginRegisterActivity> loginScreen(Intent i) {
        ActivityController<LoginRegisterActivity> c = Robolectric.buildActivity(LoginRegisterActivity.class, i).setup();
        // One-element array so the lambda can hand the intent it found back to this method.
        Intent[] param = new Intent[1];
        waitFor("parameter request", () -> (param[0] = shadowOf(app).getNextStartedService()) != null
                && param[0].hasExtra(GetRecommendIntentService.KEY_RECEIVER)); // skips the account app's bind
        Robolectric.buildService(GetRecommendIntentService.class, param[0]).create().startCommand(0, 1);
        return c;
    }

    @Test
    public void loginAndChangeAccountTakeTheAccountAppsToken() {
        String phone = deviceAccount();
        SdkTestSupport.server().setSystemParam("showNotice", "1");
        HiGameSDK.getInstance().login(game, cb);
        ActivityController<LoginRegisterActivity> c = loginScreen(shadowOf(game).getNextStartedActivity());
        waitFor("login", () -> !ok.isEmpty());
        assertEquals(phone, ok.get(0).getString("Name"));
        assertFalse(TextUtils.isEmpty(ok.get(0).getString("Token")));
        assertEquals(ok.get(0).getString("Token"), HiGameSDK.getInstance().getHiGameToken());
        assertTrue(c.get().isFinishing());
        Intent notice = shadowOf(app).getNextStartedActivity(); // the platform's notice after login
        assertEquals(SelfServiceAccountActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(5, notice.getIntExtra("fun", 0));
        c.pause().stop().destroy();

        // Switching the device account to a new number is what the change screen must pick up.
        String other = deviceAccount();
        // LoginType 2 opens the screen as an account change; its success carries isChangeAccount
        // and the new token.
        loginScreen(new Intent(app, LoginRegisterActivity.class).putExtra("LoginType", 2));
        waitFor("account change", () -> ok.size() == 2);
        assertEquals(other, ok.get(1).getString("Name"));
        assertTrue(ok.get(1).getBoolean("isChangeAccount"));
        assertEquals(ok.get(1).getString("Token"), HiGameSDK.getInstance().getHiGameToken());
        assertTrue(failed.isEmpty());
    }

    @Test
    public void accountAppWithoutAccountCancelsTheLogin() {
        HiGameSDK.getInstance().login(game, cb);
        Robolectric.buildActivity(LoginRegisterActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        waitFor("cancel", () -> !failed.isEmpty());
        assertEquals("[LoginCancel10000]", failed.toString());
        assertTrue(ok.isEmpty());
        assertEquals("", HiGameSDK.getInstance().getHiGameToken());
    }

    @Test
    public void followsTheDeviceAccountsChangeAndLogout() {
        String phone = deviceAccount();
        HiGameSDK.getInstance().login(game, cb);
        // The change broadcast alone, with no login screen built, signs the game in as the
        // device's current account.
        app.sendBroadcast(new Intent(LoginUtils.ACTION_HMCT_ACCOUNT_CHANGE));
        waitFor("change", () -> !ok.isEmpty());
        assertEquals(phone, ok.get(0).getString("Name"));
        assertTrue(ok.get(0).getBoolean("isChangeAccount"));
        assertEquals(ok.get(0).getString("Token"), HiGameSDK.getInstance().getHiGameToken());
        assertEquals(phone, Globle.getLoginName());

        // Logout reaches the same callback as a failure, clears the token, login name and customer
        // id in Globle and sets the logout flag.
        app.sendBroadcast(new Intent(LoginUtils.ACTION_HMCT_ACCOUNT_LOGOUT));
        waitFor("logout", () -> !failed.isEmpty());
        assertEquals("[LoginCancel10000]", failed.toString());
        assertEquals("", HiGameSDK.getInstance().getHiGameToken());
        assertEquals("", Globle.getLoginName());
        assertEquals("", Globle.getCustomerId());
        assertTrue(Globle.isReceivedHisenseAccountLogout);
        // Still one success: logout adds no call to onSuccess.
        assertEquals(1, ok.size());
    }
}
