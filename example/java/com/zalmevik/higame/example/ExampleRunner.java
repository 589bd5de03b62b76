package com.zalmevik.higame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.LoginRegisterActivity;
import com.zalmevik.higame.sdk.pay.PayActivity;
import com.zalmevik.higame.sdk.utils.MD5Signature;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;
import com.zalmevik.standin.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Runs the example: starts the stand-in platform server (which points higame.server at itself),
 * launches the game's Activity under Robolectric, registers an account with the sign-in stand-in,
 * logs in through the SDK's login screen, asks for a token and pays, printing each answer.
 * Run it with: mvn -B test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    private static final String PHONE = "13900000001";
    private static final String PASSWORD = "example123";
    private static final String MERCHANT_KEY = "example-merchant-key";

    @Test
    public void run() {
        PlatformServer server = PlatformServer.start();
        Application app = RuntimeEnvironment.getApplication();
        server.registerMerchant(app.getPackageName(), MERCHANT_KEY);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        register();

        game.login();
        Activity login = start(Robolectric.buildActivity(LoginRegisterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get());
        this.<EditText>view(login, "login_edit").setText(PHONE);
        this.<EditText>view(login, "password_edit").setText(PASSWORD);
        view(login, "btn_login").performClick();
        // the device runs the system-parameter service the login screen starts
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(GetRecommendIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // a first login asks for the real name: a valid name and ID number
        waitFor(() -> login.findViewById(ResourceUtil.getId("edt_real_name")) != null);
        this.<EditText>view(login, "edt_real_name").setText("张三");
        this.<EditText>view(login, "edt_id_num").setText("110105199003071239");
        view(login, "btn_right_ok").performClick();
        waitFor(() -> game.loginResult.reply != null);
        System.out.println("logged in: Token=" + game.loginResult.reply.getString("Token")
                + " Name=" + game.loginResult.reply.getString("Name"));

        game.getToken();
        waitFor(() -> game.tokenResult.reply != null);

        game.pay(Globle.getToken(), "EX" + System.currentTimeMillis(),
                MD5Signature.md5(app.getPackageName() + MERCHANT_KEY));
        Intent payIntent = shadowOf(game).getNextStartedActivity();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        ListView list = view(pay, "paylist");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("pay types: " + list.getAdapter().getCount());
        // Alipay is the first pay type the server lists; the billing stand-in answers unpaid
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> !"ERROR".equals(shadowOf(pay).getResultIntent().getStringExtra("payResult")));
        // the player leaves the pay screen; the game gets its result
        pay.finish();
        shadowOf(game).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        server.stop();
    }

    /** The user registers the account on the sign-in service, reading the SMS code off the phone. */
    private static void register() {
        HiCloudAccountService service = HiCloudServiceFactory.getHiCloudAccountService(new HiSDKInfo());
        String appCode = service.appAuth(GameActivity.APP_KEY, GameActivity.APP_SECRET).getCode();
        HashMap<String, String> anonymous = new HashMap<>();
        anonymous.put("appCode", appCode);
        anonymous.put("deviceId", Globle.getDeviceId());
        anonymous.put("loginName", "");
        anonymous.put("password", "");
        service.sendMobileAuthCode(service.signon(anonymous).getToken(), PHONE);
        HashMap<String, String> regist = new HashMap<>();
        regist.put("mobilephone", PHONE);
        regist.put("authCode", HiCloudAccountService.peekAuthCode(PHONE));
        regist.put("password", PASSWORD);
        regist.put("deviceId", Globle.getDeviceId());
        regist.put("appCode", appCode);
        regist.put("subscriberType", "6");
        service.mobileAuthCodeRegist(regist);
    }

    private static Activity start(Activity activity) {
        waitFor(() -> activity.findViewById(ResourceUtil.getId("login_edit")) != null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private <V extends android.view.View> V view(Activity activity, String id) {
        return (V) activity.findViewById(ResourceUtil.getId(id));
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
