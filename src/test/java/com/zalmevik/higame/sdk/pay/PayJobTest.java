/*
 * Drives PayActivity from the pay list to a result through each of its three channels: Alipay, the
 * Heepay plugin picked as "wechatpay", and the web page picked as "unipay". Each test seeds the
 * local server through GameServiceHandlers and Globle, starts the screen with startListed, and
 * picks a channel with choose. It then checks the result intent against the order and the trade
 * upload the server recorded. PayTask and HPlugin answer unpaid unless the next status or code is
 * set before choose, so each success path sets it first.
 */
package com.zalmevik.higame.sdk.pay;

import static com.zalmevik.higame.sdk.SdkTestSupport.server;
import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HPlugin;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.standin.server.GameServiceHandlers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** A game starts PayActivity for result and pays through each channel. */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest extends PayTestBase {

    @Test
    public void alipayWithCouponApplied() {
        // Clearing the server's coupons first keeps a coupon added by another test from changing
        // the prices asserted below.
        GameServiceHandlers.reset();
        GameServiceHandlers.addCoupon("CPN-JOB-A", "满10减3", "B1", 10, 3);
        Globle.setToken("tok-job-ali");
        PayActivity a = startListed(payIntent("tok-job-ali", "T-JOB-ALI", "12", MD5_KEY));
        ListView list = a.findViewById(ResourceUtil.getId("paylist"));
        // A signed-in token gets three pay types here; the anonymous case in PayRulesTest gets
        // two.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("支付宝支付", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(ResourceUtil.getId("tv_pay_type_name"))).getText().toString());
        // The coupon arrives after the list, so the price is polled: 12 less the coupon's 3 gives
        // "9.0", shown with one decimal place.
        waitFor("coupon", () -> text(a, "price").equals("9.0"));
        assertEquals("-3元", text(a, "tv_selected"));

        // This must come before choose because PayTask reads the status once in pay(); "9000" is
        // success, and without it the answer would be unpaid.
        PayTask.setNextResultStatus("9000");
        choose(a, "alipay");
        // On success the activity finishes itself, which shows the answer has been handled.
        waitFor("alipay answer", a::isFinishing);
        assertEquals("SUCCESS", payResult(a));
        // The server records the discounted fee and the coupon number, and the outTradeNo the game
        // receives in the result intent ties it to this order.
        Map<String, String> order = order("T-JOB-ALI");
        assertEquals("9.0", order.get("payFee"));
        assertEquals("CPN-JOB-A", order.get("couponNo"));
        assertEquals(order.get("outTradeNo"), shadowOf(a).getResultIntent().getStringExtra("outTradeNo"));
        assertEquals("T-JOB-ALI", shadowOf(a).getResultIntent().getStringExtra("tradeNum"));
        Map<String, String> up = upload(order.get("outTradeNo"));
        // Alipay trades are uploaded with payMode "1" and the fee after the coupon.
        assertEquals("1", up.get("payMode"));
        assertEquals("9.0", up.get("totalFee"));
    }

    @Test
    public void heepayPluginWithCouponDeclined() {
        GameServiceHandlers.reset();
        GameServiceHandlers.addCoupon("CPN-JOB-H", "满10减3", "B1", 10, 3);
        Globle.setToken("tok-job-hee");
        PayActivity a = startListed(payIntent("tok-job-hee", "T-JOB-HEE", "12", MD5_KEY));
        waitFor("coupon", () -> text(a, "price").equals("9.0"));
        // The coupon row opens a dialog; its no_use row restores the full price and clears the
        // discount.
        a.findViewById(ResourceUtil.getId("rl_coupon")).performClick();
        Dialog coupons = ShadowDialog.getLatestDialog();
        coupons.findViewById(ResourceUtil.getId("rl_no_use")).performClick();
        assertEquals("12", text(a, "price"));
        assertEquals("不使用优惠券", text(a, "tv_selected"));

        // HPlugin answers "1" once, which is success; the answer reaches the activity's
        // onActivityResult later through the main looper, hence the wait.
        HPlugin.setNextRespCode("1");
        choose(a, "wechatpay");
        waitFor("plugin answer", a::isFinishing);
        assertEquals("SUCCESS", payResult(a));
        Map<String, String> order = order("T-JOB-HEE");
        assertEquals("12", order.get("payFee"));
        // With the coupon declined, the order carries the full 12 and has no couponNo key at all.
        assertFalse(order.containsKey("couponNo"));
        // The Heepay channel uploads with payMode "62".
        assertEquals("62", upload(order.get("outTradeNo")).get("payMode"));
    }

    @Test
    public void webPayAnswersThroughJavaScript() {
        PayActivity a = startListed(payIntent("tok-job-web", "T-JOB-WEB", "6.5", MD5_KEY));
        choose(a, "unipay");
        ShadowActivity shadow = shadowOf(a);
        // The web channel does not answer in place; it starts WebPayActivity for a result once the
        // order is made, so the test polls for the started intent.
        waitFor("web pay page", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(WebPayActivity.class.getName(), started.intent.getComponent().getClassName());
        Map<String, String> order = order("T-JOB-WEB");
        // payMode "61" marks the web channel, and the upload exists before the page has answered.
        assertEquals("61", upload(order.get("outTradeNo")).get("payMode"));

        WebPayActivity web = Robolectric.buildActivity(WebPayActivity.class, started.intent).setup().get();
        WebView view = web.findViewById(ResourceUtil.getId("webpay_webview"));
        // The page is loaded from the local server's webpay path with a hyTokenId query parameter.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(server().baseUrl() + "/pay/webpay?hyTokenId="));
        ((WebPayActivity.PayJavaScript) shadowOf(view).getJavascriptInterface("HiGamePay")).payResult("SUCCESS", "ok");
        // The call on the HiGamePay interface is how the page's script answers; WebPayActivity
        // then sets its result and finishes.
        waitFor("web pay result", web::isFinishing);
        // Robolectric does not pass one activity's result back to the activity that started it, so
        // the web screen's code and intent are delivered by hand; PayActivity then finishes with
        // the same SUCCESS.
        shadow.receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals("SUCCESS", payResult(a));
        assertEquals(order.get("outTradeNo"), shadow.getResultIntent().getStringExtra("outTradeNo"));
    }

    @Test
    public void badExtrasShowErrorPageAndBackAsksToLeave() {
        // An empty goods name is enough to fail the check of the extras.
        PayActivity bad = Robolectric.buildActivity(PayActivity.class,
                payIntent("tok-job-bad", "T-JOB-BAD", "6", MD5_KEY).putExtra(PayActivity.KEY_GOODS_NAME, ""))
                .setup().get();
        waitFor("error page", () -> bad.findViewById(ResourceUtil.getId("no_data")).getVisibility() == View.VISIBLE);
        assertEquals("出问题啦：商品参数异常", text(bad, "text"));
        // The ERROR result is already set while the error page shows, with no user action.
        assertEquals("ERROR", payResult(bad));

        PayActivity a = startListed(payIntent("tok-job-back", "T-JOB-BACK", "6", MD5_KEY));
        // On the pay list, back does not finish the screen; it shows a dialog fragment tagged
        // "dialog".
        a.onBackPressed();
        waitFor("exit dialog", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment exit = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertFalse(a.isFinishing());
        // Only the dialog's OK button finishes the activity, and the game then receives ERROR.
        exit.getView().findViewById(ResourceUtil.getId("btn_ok")).performClick();
        assertTrue(a.isFinishing());
        assertEquals("ERROR", payResult(a));
    }
}
