/*
 * Covers real-name certification: the RealNameActivity form opened through
 * startVerifyRealNameActivity, the StringUtil rules for names and ID numbers, the form shown
 * inside login for a new account, LoginFragment's private needCert, and the flow with a
 * guoPanAppId set. Rec from SdkTestSupport records each callback's call count, reply and code for
 * waitFor. Globle.sForceCert and Globle.realNameCallback are static, so they are reset after every
 * test, and the forced server setting and the custom SDK settings are undone in finally blocks.
 */
package com.zalmevik.higame.sdk.login;

import static com.zalmevik.higame.sdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;

import com.ju.lib.datareport.Reporter;
import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.higame.sdk.utils.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

/**
 * Every test calls initSdk except nameAndIdRules, which needs only the string rules, and the
 * guoPan test, which sets up the SDK with its own settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    /** A valid ID number of someone born on 1990-03-07. */
    private static final String ID = "110105199003071239";

    @After
    public void restore() {
        Globle.sForceCert = 0;
        Globle.realNameCallback = null;
    }

    /** The screen as startVerifyRealNameActivity opens it, for a fresh signed-in account. */
    private static Activity openScreen(Rec<RealInfoReply> cb) {
        // nanoTime makes the token and login name new on every call, so flags saved under an
        // earlier login name do not apply.
        Globle.setToken("t" + System.nanoTime());
        Globle.setLoginName("n" + System.nanoTime());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HiGameSDK.getInstance().startVerifyRealNameActivity(game, cb);
        return Robolectric.buildActivity(RealNameActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static void submit(Activity a, String name, String id) {
        ((EditText) a.findViewById(ResourceUtil.getId("edt_real_name"))).setText(name);
        ((EditText) a.findViewById(ResourceUtil.getId("edt_id_num"))).setText(id);
        a.findViewById(ResourceUtil.getId("btn_right_ok")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void certifiesValidNameAndIdThroughServer() {
        initSdk();
        Reporter.clearReported();
        Rec<RealInfoReply> cb = new Rec<>();
        Activity screen = openScreen(cb);
        submit(screen, "张三", "110105199003071238"); // wrong check digit
        // A wrong check digit is caught locally: the error toast shows, the screen stays and the
        // callback is not called.
        assertEquals(screen.getString(ResourceUtil.getStringId("id_error_tip")), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, cb.calls);

        submit(screen, "张三", ID);
        waitFor("certification", () -> cb.calls > 0);
        // Whole years between the birth date and today, so the expected age goes up only on the
        // birthday itself, whatever day the test runs.
        int age = Period.between(LocalDate.of(1990, 3, 7), LocalDate.now()).getYears();
        assertEquals(age, cb.reply.getAge());
        assertEquals(age, Globle.getAge());
        waitFor("screen closed", screen::isFinishing);
        assertTrue(Reporter.reported().stream().anyMatch(r -> "200100".equals(r.get("eventcode"))
                && "1".equals(r.get("eventresult")) && "2".equals(r.get("realnametype"))));
    }

    @Test
    public void recreatedScreenKeepsOneForm() {
        initSdk();
        ActivityController<RealNameActivity> c = Robolectric.buildActivity(RealNameActivity.class).setup();
        // Recreating must not add a second form fragment beside the restored one.
        c.recreate();
        assertEquals(1, c.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void nameAndIdRules() {
        assertFalse(StringUtil.verifyName("Zhang San"));
        assertFalse(StringUtil.verifyName("张"));
        // A name with a middle dot between its parts is accepted, while Latin letters and a single
        // character are not.
        assertTrue(StringUtil.verifyName("阿依古丽·买买提"));
        assertFalse(StringUtil.verifyId("110105199002301231")); // 30 February, check digit right
        assertFalse(StringUtil.verifyId("110105210001011237")); // born in 2100
        assertTrue(StringUtil.verifyId("11010520000101456x"));
    }

    /** Logs in through the form as a new account, until the login screen shows the real-name form. */
    private static ActivityController<LoginRegisterActivity> loginUntilRealName(Rec<Bundle> cb) throws Exception {
        String phone = newPhone();
        register(phone, "abc123");
        resetLoginUtils(); // no account app on this device

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HiGameSDK.getInstance().login(game, cb);
        ActivityController<LoginRegisterActivity> c = Robolectric.buildActivity(LoginRegisterActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        LoginRegisterActivity a = c.get();
        // Idle so the login form is in place before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(ResourceUtil.getId("login_edit"))).setText(phone);
        ((EditText) a.findViewById(ResourceUtil.getId("password_edit"))).setText("abc123");
        a.findViewById(ResourceUtil.getId("btn_login")).performClick();
        Intent[] service = new Intent[1];
        waitFor("system params asked", () -> (service[0] = shadowOf(a).getNextStartedService()) != null);
        // Robolectric only records the start, so the parameter service is run here to let the
        // login go on.
        Robolectric.buildService(GetRecommendIntentService.class, service[0]).create().startCommand(0, 1);
        // The new account has no saved prompt flag, so login stops at the form tagged real_name.
        waitFor("real-name form", () -> a.getFragmentManager().findFragmentByTag("real_name") != null);
        return c;
    }

    @Test
    public void forcedCertificationCancelledFailsLogin() throws Exception {
        initSdk();
        server().setSystemParam("forceCert", "1");
        try {
            Rec<Bundle> cb = new Rec<>();
            ActivityController<LoginRegisterActivity> login = loginUntilRealName(cb);
            // With forceCert 1, cancelling the form closes the login screen and the login fails
            // with code 10000 and no token.
            login.get().findViewById(ResourceUtil.getId("btn_left_cancel")).performClick();
            assertTrue(login.get().isFinishing());
            // The answer is awaited only after the screen is fully torn down.
            login.pause().stop().destroy();
            waitFor("login answer", () -> cb.calls > 0);
            assertEquals(Integer.valueOf(10000), cb.code);
            assertTrue(TextUtils.isEmpty(Globle.getToken()));
        } finally {
            server().setSystemParam("forceCert", "0");
        }
    }

    @Test
    public void firstLoginCertifiesAndAnswersOnce() throws Exception {
        initSdk();
        server().setSystemParam("forceCert", "0");
        Rec<Bundle> cb = new Rec<>();
        ActivityController<LoginRegisterActivity> login = loginUntilRealName(cb);
        submit(login.get(), "李四", ID);
        waitFor("login answer", () -> cb.calls > 0);
        assertTrue(cb.reply.getBoolean("isShowRealName"));
        login.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the screen after the answer must not send a second one.
        assertEquals(1, cb.calls);
    }

    @Test
    public void needCertFollowsShownCertifiedAndForced() throws Exception {
        initSdk();
        // needCert is private, so it is reached by reflection.
        Method needCert = LoginFragment.class.getDeclaredMethod("needCert");
        needCert.setAccessible(true);
        LoginFragment f = new LoginFragment();
        Globle.setLoginName("n" + System.nanoTime());
        assertTrue((Boolean) needCert.invoke(f)); // never shown
        // Opening the form records it as shown for the current login name, which turns needCert
        // off while not forced.
        Robolectric.buildActivity(RealNameActivity.class).setup();
        assertFalse((Boolean) needCert.invoke(f)); // shown once, not forced
        // sForceCert 2 brings it back even after the form was shown.
        Globle.sForceCert = 2;
        assertTrue((Boolean) needCert.invoke(f));
        // A stored success flag for the login name turns it off again, even while forced.
        SharePreUtil.getSharePre(app()).edit()
                .putBoolean(Globle.getLoginName() + RealNameFragment.KEY_CERT_SUCCESS, true).commit();
        assertFalse((Boolean) needCert.invoke(f));
    }

    @Test
    public void guoPanVerifyingCountsAsDoneAndIsRetried() {
        server();
        // Set up with a guoPanAppId, unlike initSdk; the finally block runs initSdk to restore the
        // usual settings.
        HiGameSDK.getInstance().init(app(), new HiGameSettings.Builder().appKey(APP_KEY).appSecret(APP_SECRET)
                .guoPanAppId("gp1").build());
        try {
            Activity screen = openScreen(new Rec<>());
            submit(screen, "王五", ID);
            waitFor("screen closed", screen::isFinishing); // the server answered 2003
            SharedPreferences sp = SharePreUtil.getSharePre(app());
            // After this answer the ID number and name are kept in preferences; three seconds
            // later the retry removes them.
            assertTrue(sp.contains("ID_NUM") && sp.contains("REAL_NAME"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor("retry decided", () -> !sp.contains("ID_NUM") && !sp.contains("REAL_NAME"));
            Rec<RealInfoReply> info = new Rec<>();
            HiGameSDK.getInstance().getRealInfo(info);
            waitFor("real info", () -> info.calls > 0);
            // The stored name comes back masked: 王五 as 王*.
            assertEquals("王*", info.reply.getRealName());
        } finally {
            initSdk();
        }
    }
}
