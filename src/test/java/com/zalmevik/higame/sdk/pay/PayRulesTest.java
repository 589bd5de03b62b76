/*
 * Checks the rules PayActivity applies around an order: which extras and prices are refused, the
 * one-cent floor after a coupon, refusals for a wrong merchant key, spending limits and a reused
 * coupon, how Alipay and Heepay answers map to SUCCESS, PENDING or FAILED, anonymous pay, and the
 * signature on server replies. Refusals are read from the error page, which the helpers below wait
 * for, and from the orders the server recorded. Globle's age and token are static and set per
 * test; PayTestBase resets both after each test.
 */
package com.zalmevik.higame.sdk.pay;

import static com.zalmevik.higame.sdk.SdkTestSupport.newPhone;
import static com.zalmevik.higame.sdk.SdkTestSupport.register;
import static com.zalmevik.higame.sdk.SdkTestSupport.server;
import static com.zalmevik.higame.sdk.SdkTestSupport.signIn;
import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HPlugin;
import com.ju.lib.datareport.Reporter;
import com.zalmevik.higame.sdk.bean.PayType;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.hiphone.paysdk.bean.WhiteListInfoList;
import com.zalmevik.hiphone.paysdk.http.HiCloudKey;
import com.zalmevik.hiphone.paysdk.http.HttpHandler2;
import com.zalmevik.standin.server.GameServiceHandlers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules PayActivity and its server replies rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest extends PayTestBase {

    /**
     * Waits for the no_data view to become visible and returns the message in its text view; it
     * serves both for extras refused at start and for refusals after choose.
     */
    private static String errorPage(PayActivity a) {
        waitFor("error page", () -> a.findViewById(ResourceUtil.getId("no_data")).getVisibility() == View.VISIBLE);
        return text(a, "text");
    }

    /**
     * Builds the screen directly rather than through startListed, which would wait for a pay list.
     */
    private static String errorPageFor(String tradeNum, String price) {
        return errorPage(Robolectric.buildActivity(PayActivity.class,
                payIntent("tok-rules-extras", tradeNum, price, MD5_KEY)).setup().get());
    }

    /** Pays with Alipay and returns the error page's text. */
    private static String orderError(String token, String tradeNum, String price) {
        // The refusal comes from the order request after choose, so the list has to be shown
        // first.
        PayActivity a = startListed(payIntent(token, tradeNum, price, MD5_KEY));
        choose(a, "alipay");
        return errorPage(a);
    }

    @Test
    public void payExtrasAreChecked() throws Exception {
        // A 65-character trade number is refused before any order reaches the server.
        String longTrade = "T".repeat(65);
        assertEquals("出问题啦：商品订单号超长", errorPageFor(longTrade, "6"));
        assertNull(order(longTrade));
        GameServiceHandlers.reset();
        GameServiceHandlers.addCoupon("CPN-RULE-P", "立减1元", "B4", 0, 1); // usable at any price
        Globle.setToken("tok-rules-extras");
        // Each of these is refused as a price: zero, three decimal places, exponent form, letters,
        // and a comma as the decimal mark.
        String[] refused = {"0", "1.234", "1e5", "abc", "12,50"};
        List<PayActivity> screens = new ArrayList<>();
        for (int i = 0; i < refused.length; i++) {
            PayActivity a = Robolectric.buildActivity(PayActivity.class,
                    payIntent("tok-rules-extras", "T-RULE-P" + i, refused[i], MD5_KEY)).setup().get();
            assertEquals(refused[i], "出问题啦：商品价格异常", errorPage(a));
            // On the error page, back finishes at once with ERROR, unlike the exit dialog on the
            // pay list in PayJobTest.
            a.onBackPressed();
            assertTrue(a.isFinishing());
            assertEquals("ERROR", payResult(a));
            assertNull(order("T-RULE-P" + i));
            // The screens are kept so all their coupon rows can be checked after one shared wait.
            screens.add(a);
        }
        Thread.sleep(300); // a coupon asked for would have come back from the local server by now
        shadowOf(Looper.getMainLooper()).idle();
        for (PayActivity a : screens) {
            // An empty selection row shows that no coupon was applied for a refused price.
            assertEquals("", text(a, "tv_selected"));
        }
    }

    @Test
    public void couponPriceHasFloorOfOneCent() {
        GameServiceHandlers.reset();
        GameServiceHandlers.addCoupon("CPN-RULE-F", "立减10元", "B2", 1, 10);
        Globle.setToken("tok-rules-floor");
        // Worked case: 5 less the 10 coupon is -5, which is floored to 0.01 rather than shown as
        // zero or negative.
        PayActivity low = startListed(payIntent("tok-rules-floor", "T-RULE-F1", "5", MD5_KEY));
        waitFor("coupon on 5", () -> text(low, "price").equals("0.01"));
        // 10.1 less 10 leaves 0.1, which stays above the floor and is shown as "0.1".
        PayActivity cents = startListed(payIntent("tok-rules-floor", "T-RULE-F2", "10.1", MD5_KEY));
        waitFor("coupon on 10.1", () -> text(cents, "tv_selected").equals("-10元"));
        assertEquals("0.1", text(cents, "price"));
    }

    @Test
    public void wrongMd5KeyIsRefused() {
        // payIntent hashes the package name with this key, so the digest differs from the one made
        // with the registered key; the refusal shows after choose and no order is recorded.
        PayActivity a = startListed(payIntent("tok-rules-white", "T-RULE-W", "6", "not-the-merchant-key"));
        choose(a, "alipay");
        assertEquals("出问题啦：该应用无支付权限", errorPage(a));
        assertNull(order("T-RULE-W"));
    }

    @Test
    public void orderErrorCodes() {
        Reporter.clearReported();
        Globle.setAge(10);
        // At age 10 a single order of 60 is refused.
        assertEquals("出问题啦：单笔充值金额超过限额", orderError("tok-rules-single", "T-RULE-O1", "60"));
        // a month's orders count whatever age and session of the account they were made in
        String phone = newPhone();
        Globle.setAge(0);
        // This order is recorded even though Alipay answers unpaid, and it still counts toward the
        // month's total refused below.
        PayActivity big = startListed(payIntent(register(phone, "abc123"), "T-RULE-O2", "300", MD5_KEY));
        choose(big, "alipay");
        waitFor("order of 300", () -> order("T-RULE-O2") != null);
        Globle.setAge(10);
        assertEquals("出问题啦：本月充值金额超过限额", orderError(signIn(phone, "abc123"), "T-RULE-O3", "10"));
        // Both refusals are also reported through Reporter, with args naming the limit that was
        // hit.
        List<Map<String, String>> reports = Reporter.reported();
        assertTrue(reports.stream().anyMatch(r -> "singleexcess".equals(r.get("args"))));
        assertTrue(reports.stream().anyMatch(r -> "monthlyexcess".equals(r.get("args"))));

        Globle.setAge(0);
        // The coupon part needs age 0 again and a coupon list holding only the new coupon.
        GameServiceHandlers.reset();
        GameServiceHandlers.addCoupon("CPN-RULE-U", "立减1元", "B3", 1, 1);
        Globle.setToken("tok-rules-coupon");
        PayActivity first = startListed(payIntent("tok-rules-coupon", "T-RULE-C1", "6", MD5_KEY));
        waitFor("coupon", () -> text(first, "price").equals("5.0"));
        choose(first, "alipay");
        // The first order takes the coupon even though its Alipay answer is unpaid. The second
        // screen is still offered the coupon and shows 5.0, but it is refused at order time.
        waitFor("order with coupon", () -> order("T-RULE-C1") != null);
        PayActivity second = startListed(payIntent("tok-rules-coupon", "T-RULE-C2", "6", MD5_KEY));
        waitFor("coupon", () -> text(second, "price").equals("5.0"));
        choose(second, "alipay");
        assertEquals("出问题啦：该优惠券已被使用，请重新下单", errorPage(second));
    }

    @Test
    public void alipayStatusDecidesResult() {
        PayActivity a = startListed(payIntent("tok-rules-ali", "T-RULE-A", "6", MD5_KEY));
        choose(a, "alipay");
        // With no status set, PayTask answers 6001; the result becomes FAILED, but the screen
        // stays open so the user can choose again, as the next lines do.
        waitFor("unpaid answer", () -> "FAILED".equals(payResult(a)));
        assertFalse(a.isFinishing());
        // "8000" is pending; unlike an unpaid answer, it finishes the activity with PENDING.
        PayTask.setNextResultStatus("8000");
        choose(a, "alipay");
        waitFor("pending answer", a::isFinishing);
        assertEquals("PENDING", payResult(a));
    }

    @Test
    public void heepayRespCodeDecidesResult() {
        PayActivity a = startListed(payIntent("tok-rules-hee", "T-RULE-H", "6", MD5_KEY));
        choose(a, "wechatpay");
        // HPlugin's default respCode "-2" maps to FAILED.
        waitFor("unpaid answer", () -> "FAILED".equals(payResult(a)));
        HPlugin.setNextRespCode("0");
        choose(a, "wechatpay");
        // Code "0" maps to PENDING, but unlike Alipay's pending answer, the Heepay one leaves the
        // screen open.
        waitFor("pending answer", () -> "PENDING".equals(payResult(a)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void anonymousPayUsesSdkTokenAndHidesUnipay() {
        Globle.setToken("tok-rules-anon");
        // The intent carries no token; KEY_ANONY_TOKEN makes the order use Globle's token instead,
        // as the last assertion shows.
        Intent intent = payIntent(null, "T-RULE-N", "6", MD5_KEY).putExtra(PayActivity.KEY_ANONY_TOKEN, true);
        PayActivity a = startListed(intent);
        ListView list = a.findViewById(ResourceUtil.getId("paylist"));
        // Anonymous pay lists two types instead of three, and unipay is not among them.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertNotEquals("unipay", ((PayType) list.getAdapter().getItem(i)).getPayType());
        }
        choose(a, "alipay");
        waitFor("order", () -> order("T-RULE-N") != null);
        assertEquals("tok-rules-anon", order("T-RULE-N").get("accessToken"));
    }

    @Test
    public void tamperedReplyFailsSignatureCheck() throws Exception {
        // A separate merchant with key "key-A" gives the whitelist reply a quoted value that can
        // be swapped below.
        server().registerMerchant("com.example.signed", "key-A");
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", "tok-rules-sign");
        String reply = HttpHandler2.okHttpPostStringWithSign("https://" + Globle.payUrl + "/pay/whitelist/get",
                params, false, 1, true);
        // verifySignatureJson2 returns the reply unchanged when its signature matches the public
        // key.
        assertEquals(reply, HiCloudKey.verifySignatureJson2(reply, HiCloudKey.getPublicKey()));
        String tampered = reply.replace("\"key-A\"", "\"key-B\"");
        assertNotEquals(reply, tampered);
        // With one value changed, the signature no longer matches; the result still parses, and
        // its response yields error info and an empty whitelist.
        String checked = HiCloudKey.verifySignatureJson2(tampered, HiCloudKey.getPublicKey());
        WhiteListInfoList list = new WhiteListInfoList(new JSONObject(checked).getJSONObject("response"));
        assertTrue(list.getErrorInfo() != null && list.getmWhiteListInfoList().isEmpty());
    }
}
