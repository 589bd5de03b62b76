/*
 * Shared setup and helpers for the pay tests. Each test starts with an initialised SDK, a merchant
 * registered on the local server under the SDK package and MD5_KEY, and age 0. It ends with
 * Globle's token and age cleared, so static state from one test does not reach the next. The
 * helpers build the pay intent, start PayActivity and wait for its list, click a pay type, and
 * read view texts and the payResult extra. Others look up what the server recorded.
 */
package com.zalmevik.higame.sdk.pay;

import static com.zalmevik.higame.sdk.SdkTestSupport.app;
import static com.zalmevik.higame.sdk.SdkTestSupport.initSdk;
import static com.zalmevik.higame.sdk.SdkTestSupport.server;
import static com.zalmevik.higame.sdk.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.higame.sdk.bean.PayType;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.MD5Signature;
import com.zalmevik.higame.sdk.utils.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** A registered merchant and the steps of a pay screen, shared by the pay tests. */
public abstract class PayTestBase {
    /**
     * The merchant is registered under this package, and the MD5 extra is built from it too.
     */
    static final String PKG = "com.zalmevik.higame.sdk";
    static final String MD5_KEY = "merchant-md5-key";

    @Before
    public void setUp() {
        initSdk();
        // The digest that payIntent puts in the extras is checked against this registration.
        server().registerMerchant(PKG, MD5_KEY);
        Globle.setAge(0);
    }

    @After
    public void tearDown() {
        Globle.setToken(null);
        Globle.setAge(0);
    }

    /**
     * Builds a full set of pay extras. The token may be null for anonymous pay, and any md5Key
     * other than MD5_KEY gives a digest the server refuses.
     */
    static Intent payIntent(String token, String tradeNum, String price, String md5Key) {
        return new Intent(app(), PayActivity.class).putExtra(PayActivity.KEY_TOKEN, token)
                .putExtra(PayActivity.KEY_TRADE_NUM, tradeNum).putExtra(PayActivity.KEY_GOODS_PRICE, price)
                .putExtra(PayActivity.KEY_GOODS_NAME, "金币").putExtra(PayActivity.KEY_GOODS_DESC, "100金币")
                .putExtra(PayActivity.KEY_GOODS_COUNT, "1").putExtra(PayActivity.KEY_NOTIFY_URL, "https://cp.example/notify")
                .putExtra(PayActivity.KEY_PAYMENT_MD5KEY, MD5Signature.md5(PKG + md5Key));
    }

    /** Starts PayActivity and waits until the pay types from the server are listed. */
    static PayActivity startListed(Intent intent) {
        PayActivity a = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        ListView list = a.findViewById(ResourceUtil.getId("paylist"));
        // The list is filled from a server reply after setup, so the adapter is polled until it
        // exists and has at least one entry.
        waitFor("pay types", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return a;
    }

    static void choose(PayActivity a, String payType) {
        ListView list = a.findViewById(ResourceUtil.getId("paylist"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (payType.equals(((PayType) list.getAdapter().getItem(i)).getPayType())) {
                // performItemClick goes through the list's click listener as a tap would; the row
                // view is made fresh from the adapter.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A type that is not listed fails the test, e.g. unipay on the anonymous list.
        throw new AssertionError("no pay type " + payType);
    }

    static String text(Activity a, String id) {
        return ((TextView) a.findViewById(ResourceUtil.getId(id))).getText().toString();
    }

    static String payResult(Activity a) {
        // Reads the payResult extra of the last intent passed to setResult, which can be set
        // before the activity finishes.
        return shadowOf(a).getResultIntent().getStringExtra("payResult");
    }

    static Map<String, String> order(String tradeNum) {
        List<Map<String, String>> orders = server().orders();
        // The scan runs newest first, so a trade number used more than once yields its latest
        // order; the result is null when the server has none.
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (tradeNum.equals(orders.get(i).get("cooperatorTradeNo"))) {
                return orders.get(i);
            }
        }
        return null;
    }

    static Map<String, String> upload(String outTradeNo) {
        // Returns the first upload with this outTradeNo, or null if there is none.
        for (Map<String, String> u : server().tradeUploads()) {
            if (outTradeNo.equals(u.get("outTradeNo"))) {
                return u;
            }
        }
        return null;
    }
}
