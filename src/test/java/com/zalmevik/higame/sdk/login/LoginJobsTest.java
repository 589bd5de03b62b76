/*
 * Drives the login screen's fragments end to end against the test server: login by form, the saved
 * account, registering and recovering a password by SMS code, the agreement screen and the form's
 * rules. A game Activity calls login, the LoginRegisterActivity it starts is built by hand, and
 * screen() waits until a fragment with a given tag is resumed before views are typed into or
 * clicked by resource id. A login only completes after runParamService runs the recorded
 * GetRecommendIntentService, so loginAndWait does both in that order. Accounts are created at the
 * server through SdkTestSupport.register and marked so the real-name prompt does not appear.
 */
package com.zalmevik.higame.sdk.login;

import static com.zalmevik.higame.sdk.SdkTestSupport.app;
import static com.zalmevik.higame.sdk.SdkTestSupport.newPhone;
import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ju.lib.datareport.Reporter;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.SdkTestSupport;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.EncryptUtils;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Logging in, the saved account, registering, recovering a password and the agreement, the rules
 * they rest on and the forum address that login fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Shown at once, without any wait, for a form the rules refuse: a number one digit short or a
     * five-character password.
     */
    private static final String BAD_FORM = "登录名或者密码不符合规则";
    private final List<Bundle> ok = new ArrayList<>();
    /**
     * Only failure codes are kept; the one test that reads this list asserts it stays empty.
     */
    private final List<Integer> failed = new ArrayList<>();
    private final HiGameSDKCallback<Bundle> cb = new HiGameSDKCallback<Bundle>() {
        public void onSuccess(Bundle b) {
            ok.add(b);
        }

        public void onFailure(String msg, int code) {
            failed.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetLoginUtils(); // no account app on this device
        SdkTestSupport.initSdk();
        // forceCert is put back to 0 at the shared server, since RealNameTest sets it to 1 in one
        // test.
        SdkTestSupport.server().setSystemParam("forceCert", "0");
        // Clears reported events so the event checks see only this test's.
        Reporter.clearReported();
    }

    @Test
    public void logInWithPhoneNumberAndPassword() {
        String phone = account("pass1234");
        Activity a = openLogin();
        // Dropping the first digit leaves a number too short for the rules, so the toast is there
        // at once and needs no wait.
        formLogin(a, phone.substring(1), "pass1234");
        assertEquals(BAD_FORM, ShadowToast.getTextOfLatestToast());
        // A well-formed login with the wrong password reaches the server, so its toast comes later
        // and is waited for.
        formLogin(a, phone, "pass9999");
        waitFor("wrong password toast", () -> "登录失败,密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempts call neither callback method and leave the screen open for the next
        // try.
        assertTrue(ok.isEmpty() && failed.isEmpty() && !a.isFinishing());

        loginAndWait(a, phone, "pass1234");
        Bundle b = ok.get(0);
        assertEquals(phone, b.getString("Name"));
        assertEquals(Globle.getToken(), b.getString("Token"));
        // The bundle carries the customer id as an int while Globle holds it as a string.
        assertEquals(Globle.getCustomerId(), String.valueOf(b.getInt("CustomerId")));
        assertTrue(b.getString("Token").length() > 0 && a.isFinishing());
        assertTrue(Reporter.reported().stream().anyMatch(m -> "200001".equals(m.get("eventcode"))
                && "1".equals(m.get("eventresult"))));
    }

    @Test
    public void secondLoginUsesTheSavedAccount() {
        // Mounting external storage lets the check below catch any log file the login writes
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String phone = account("pass1234");
        loginAndWait(openLogin(), phone, "pass1234");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "HisenseSDK/log").exists()); // other apps read it
        SharedPreferences sp = SharePreUtil.getSharePre(app());
        // The saved name differs from the number, so it is not kept as plain text; AESDecrypt
        // turns N and P back into the number and the password.
        assertNotEquals(phone, sp.getString("N", ""));
        assertEquals(phone, EncryptUtils.AESDecrypt(sp.getString("N", "")));
        assertEquals("pass1234", EncryptUtils.AESDecrypt(sp.getString("P", "")));
        // Cleared so the wait below sees only the second login's callback.
        ok.clear();

        Activity a = openLogin();
        assertNull(a.getFragmentManager().findFragmentByTag("login_fragment")); // no form
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // signs in after 2 s
        runParamService();
        waitFor("login callback", () -> !ok.isEmpty());
        assertEquals(phone, ok.get(0).getString("Name"));
        assertEquals(Globle.getToken(), ok.get(0).getString("Token"));
    }

    @Test
    public void forumItemAfterLoginLoadsThePlatformsForum() {
        // Cleared so the forum address must come from what login fetched.
        Globle.defaultBBSAddress = null;
        String phone = account("pass1234");
        loginAndWait(openLogin(), phone, "pass1234");
        Activity forum = Robolectric.buildActivity(SelfServiceAccountActivity.class,
                new Intent(app(), SelfServiceAccountActivity.class).putExtra("fun", 4)).setup().get();
        WebView web = forum.findViewById(ResourceUtil.getId("webView"));
        waitFor("forum page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(SdkTestSupport.server().baseUrl() + "/forum?sdkVersion=1815", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void registerBySmsCode() {
        String phone = promptSeen(newPhone());
        Activity a = openLogin();
        // Read inside out: the registration form with the agreement ticked leads to the SMS code
        // screen, the code held by the test service opens the password screen, and two equal
        // passwords finish the registration.
        submitPassword(passwordScreen(a, codeScreen(a, "btn_regist", phone), code(phone)), "reg123", "reg123");
        // Registration ends back on the login form, where the new password then logs in.
        screen(a, "login_fragment");
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        loginAndWait(a, phone, "reg123");
        assertEquals(phone, ok.get(0).getString("Name"));
    }

    @Test
    public void recoverPassword() {
        String phone = account("old12345");
        Activity a = openLogin();
        View code = codeScreen(a, "btn_forget_password", phone);
        submitPassword(passwordScreen(a, code, code(phone)), "new12345", "new12345");
        screen(a, "login_fragment");
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        // After the reset the server refuses the old password.
        formLogin(a, phone, "old12345");
        waitFor("old password refused", () -> "登录失败,密码错误".equals(ShadowToast.getTextOfLatestToast()));
        loginAndWait(a, phone, "new12345");
        assertEquals(phone, ok.get(0).getString("Name"));
    }

    @Test
    public void agreementFromRegisterScreen() {
        Activity a = openLogin();
        click(screen(a, "login_fragment"), "btn_regist");
        click(screen(a, "register_fragment"), "btn_regist_rule");
        assertTrue(screen(a, "protocolFragment_fragment").isShown());
        click(screen(a, "protocolFragment_fragment"), "btn_protocol_back");
        assertTrue(screen(a, "register_fragment").isShown());
        // Back removes the agreement fragment rather than only hiding it.
        assertNull(a.getFragmentManager().findFragmentByTag("protocolFragment_fragment"));
    }

    @Test
    public void loginFormRefusesBadNumberAndShortPassword() {
        Activity a = openLogin();
        // A letter in the number gets its own toast, unlike the length rules, which share
        // BAD_FORM.
        formLogin(a, "1380013800a", "pass1234");
        assertEquals("登录名不符合规则，应为您的手机号", ShadowToast.getTextOfLatestToast());
        formLogin(a, "13800138000", "pass1");
        assertEquals(BAD_FORM, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongSmsCodeAndBadPasswordsAreRefused() {
        String phone = newPhone();
        Activity a = openLogin();
        View code = codeScreen(a, "btn_regist", phone);
        String sms = code(phone);
        // Adds one to the real code, wraps at a million and pads to six digits: 123456 becomes
        // 123457 and 999999 becomes 000000, so the entered code always differs.
        type(code, "verifycode_edit", String.format("%06d", (Integer.parseInt(sms) + 1) % 1000000));
        click(code, "btn_commit");
        waitFor("wrong code toast", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code keeps the flow on the code screen.
        assertNull(a.getFragmentManager().findFragmentByTag("password_fragment"));

        // The active network is saved before it is cleared so it can be put back for the password
        // steps.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the resend button unlocks
        click(code, "btn_getverify");
        waitFor("resend failure toast", () -> "获取验证码失败，暂时无法获取数据".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed request the button's text is back to the request label.
        assertEquals("获取验证码", ((TextView) code.findViewById(ResourceUtil.getId("btn_getverify"))).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);

        View pw = passwordScreen(a, code, sms);
        // Rows of first password, second password and expected toast: empty, mismatched, 5
        // characters, 16 characters, and one containing '!'.
        String[][] bad = {{"", "abc123", "密码不能为空，请输入密码"}, {"abc123", "abc124", "两次输入的密码不一致"},
                {"abc12", "abc12", "新密码、确认密码长度不符合规定,请输入6-15字符的密码"},
                {"abc4567890123456", "abc4567890123456", "新密码、确认密码长度不符合规定,请输入6-15字符的密码"}, {"abc12!", "abc12!", "密码中含有特殊字符"}};
        // Each refusal is asserted at once, so each comes from the form without a request.
        for (String[] c : bad) {
            submitPassword(pw, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The code is used up by the first request that reaches the service: had a bad password
        // been sent, this one would fail.
        submitPassword(pw, "abc456789012345", "abc456789012345");
        // Fifteen characters, the upper end of the range, pass, and the registration returns to
        // the login form.
        screen(a, "login_fragment");
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerScreenWithoutArgumentsGoesOnToTheCode() {
        Activity a = openLogin();
        // The fragment is added with no arguments and the agreement box is never ticked, unlike in
        // codeScreen.
        a.getFragmentManager().beginTransaction()
                .replace(ResourceUtil.getId("container"), new RegisterFragment(), "register_fragment").commit();
        View r = screen(a, "register_fragment");
        type(r, "mobile_edit", newPhone());
        click(r, "btn_register");
        screen(a, "verifycode_fragment");
    }

    /**
     * The SMS code the test service issued for this number.
     */
    private static String code(String phone) {
        return HiCloudAccountService.peekAuthCode(phone);
    }

    /** An account that already exists at the sign-in service. */
    private static String account(String password) {
        String phone = newPhone();
        // A null result fails the test at once.
        assertNotNull(SdkTestSupport.register(phone, password));
        return promptSeen(phone);
    }

    /** The real-name prompt was shown to this account before, so login goes on without it; the real-name screen itself is tested elsewhere. */
    private static String promptSeen(String phone) {
        // commit() writes synchronously, so the flag is in place before any login reads it.
        SharePreUtil.getSharePre(app()).edit().putBoolean(phone + RealNameFragment.KEY_HAS_SHOW, true).commit();
        return phone;
    }

    /** The game calls login(); the login screen it starts. */
    private Activity openLogin() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HiGameSDK.getInstance().login(game, cb);
        // Idle runs the work the new screen posted to the main looper before tests touch it.
        Activity a = Robolectric.buildActivity(LoginRegisterActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Waits until the tagged fragment exists and is resumed, then returns its root view for type
     * and click.
     */
    private static View screen(Activity a, String tag) {
        waitFor(tag, () -> {
            Fragment f = a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        });
        return a.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View root, String id, String text) {
        ((TextView) root.findViewById(ResourceUtil.getId(id))).setText(text);
    }

    private static void click(View root, String id) {
        root.findViewById(ResourceUtil.getId(id)).performClick();
    }

    private static void formLogin(Activity a, String phone, String password) {
        View f = screen(a, "login_fragment");
        type(f, "login_edit", phone);
        type(f, "password_edit", password);
        click(f, "btn_login");
    }

    /** The device starts the recorded GetRecommendIntentService; Robolectric only records it. */
    private static void runParamService() {
        // peek waits without taking the intent; the next line takes it and runs the service
        // through create and one start command.
        waitFor("param service started", () -> shadowOf(app()).peekNextStartedService() != null);
        Robolectric.buildService(GetRecommendIntentService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * The parameter service must run before the wait, since the login callback comes only after
     * it.
     */
    private void loginAndWait(Activity a, String phone, String password) {
        formLogin(a, phone, password);
        runParamService();
        waitFor("login callback", () -> !ok.isEmpty());
    }

    /** Login screen -> register (or forgot password) with the phone number -> the SMS code screen. */
    private static View codeScreen(Activity a, String button, String phone) {
        click(screen(a, "login_fragment"), button);
        // The register button leads to register_fragment, any other to findps_fragment; both take
        // the number and the agreement tick the same way.
        View r = screen(a, button.equals("btn_regist") ? "register_fragment" : "findps_fragment");
        type(r, "mobile_edit", phone);
        ((CheckBox) r.findViewById(ResourceUtil.getId("check_regist_rule"))).setChecked(true);
        click(r, "btn_register");
        return screen(a, "verifycode_fragment");
    }

    private static View passwordScreen(Activity a, View codeScreen, String code) {
        type(codeScreen, "verifycode_edit", code);
        click(codeScreen, "btn_commit");
        return screen(a, "password_fragment");
    }

    private static void submitPassword(View pw, String p1, String p2) {
        type(pw, "password_edit1", p1);
        type(pw, "password_edit2", p2);
        click(pw, "btn_login");
    }
}
