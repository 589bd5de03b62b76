/*
 * Shows a payment page in a WebView and turns the page's JavaScript callback into this activity's
 * result. onCreate finds the layout and the WebView by name through ResourceUtil. It turns on
 * JavaScript and DOM storage and exposes a PayJavaScript instance under JS_NAME before it loads
 * the URL, so the page can call payResult once loading starts.
 */
package com.zalmevik.higame.sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SdkLog;

/**
 * Loads the web pay page of the "payUrl" extra. The page reports its outcome through the
 * JavaScript object "HiGamePay": payResult(result, note) returns RESULT_OK with "payResult"
 * (SUCCESS, PENDING, FAILED or ERROR) and "deal_note". Back returns RESULT_CANCELED.
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class WebPayActivity extends Activity {
    private static final String TAG = "WebPayActivity";
    public static final String JS_NAME = "HiGamePay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("higame_activity_webpay"));
        WebView webView = (WebView) findViewById(ResourceUtil.getId("webpay_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps the pages the user follows inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        // Injected objects appear on the next page load, so this call has to come before loadUrl.
        webView.addJavascriptInterface(new PayJavaScript(), JS_NAME);
        webView.loadUrl(getIntent().getStringExtra("payUrl"));
    }

    public class PayJavaScript {
        @JavascriptInterface
        public void payResult(final String result, final String note) {
            SdkLog.d(TAG, "payResult:" + result + " note:" + note);
            // JavaScript interface methods run on a WebView background thread, so setResult and
            // finish are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    data.putExtra("payResult", result);
                    data.putExtra("deal_note", note);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }
}
