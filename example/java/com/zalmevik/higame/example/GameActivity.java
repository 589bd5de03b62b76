/*
 * Initialises the SDK singleton in onCreate with the same key and secret the runner's register
 * step uses, then forwards login and token requests to the SDK with Printer callbacks and starts
 * the SDK's pay screen with the goods details as intent extras. Printer keeps the last successful
 * reply in a field the runner polls until it is non-null. The pay outcome comes back through
 * onActivityResult, matched by REQUEST_PAY.
 */
package com.zalmevik.higame.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalmevik.higame.sdk.HiGameSDK;
import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.pay.PayActivity;

/**
 * The game's part of the example: it sets the SDK up, logs in, asks for a token and starts a
 * payment, printing what the SDK answers.
 */
public class GameActivity extends Activity {
    /**
     * Public so that ExampleRunner.register authenticates on the sign-in service as the same app
     * the SDK is set up with.
     */
    public static final String APP_KEY = "example-app-key";
    public static final String APP_SECRET = "example-app-secret";
    public static final int REQUEST_PAY = 1;

    /**
     * Package-private so the runner can wait on loginResult.reply and tokenResult.reply becoming
     * non-null.
     */
    final Printer<Bundle> loginResult = new Printer<>("login");
    final Printer<Bundle> tokenResult = new Printer<>("getToken");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiGameSDK.getInstance().init(getApplication(), new HiGameSettings.Builder()
                .appKey(APP_KEY).appSecret(APP_SECRET).adAppId("example-ad-app").build());
    }

    public void login() {
        HiGameSDK.getInstance().login(this, loginResult);
    }

    public void getToken() {
        HiGameSDK.getInstance().getToken(this, tokenResult);
    }

    /** Starts the SDK's pay screen for one item of goods. */
    public void pay(String token, String tradeNum, String paymentMD5Key) {
        // Every value goes in as a string, the price "6.00" and the count "1" included; the runner
        // passes the token kept in Globle, a trade number made unique by the current time, and the
        // md5 of the package name plus the merchant key.
        Intent intent = new Intent(this, PayActivity.class)
                .putExtra(PayActivity.KEY_TOKEN, token)
                .putExtra(PayActivity.KEY_TRADE_NUM, tradeNum)
                .putExtra(PayActivity.KEY_PAYMENT_MD5KEY, paymentMD5Key)
                .putExtra(PayActivity.KEY_GOODS_PRICE, "6.00")
                .putExtra(PayActivity.KEY_GOODS_NAME, "60 gems")
                .putExtra(PayActivity.KEY_GOODS_DESC, "a bag of 60 gems")
                .putExtra(PayActivity.KEY_GOODS_COUNT, "1")
                .putExtra(PayActivity.KEY_NOTIFY_URL, "https://game.example/notify");
        // Started for a result, so PayActivity's result intent arrives in onActivityResult under
        // REQUEST_PAY.
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_PAY) {
            // Without a data intent only the result code is printed.
            System.out.println("pay result: resultCode=" + resultCode
                    + (data == null ? "" : " payResult=" + data.getStringExtra("payResult")
                    + " tradeNum=" + data.getStringExtra("tradeNum")
                    + " outTradeNo=" + data.getStringExtra("outTradeNo")));
        }
    }

    /**
     * Callback that stores the reply of the last success and prints both outcomes, labelled with
     * the call name.
     */
    static class Printer<D> implements HiGameSDKCallback<D> {
        private final String call;
        D reply;

        Printer(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(D reply) {
            // A failure never sets reply, so a waiter polling it keeps waiting; the runner gives
            // up after 15 seconds.
            this.reply = reply;
            System.out.println(call + " onSuccess: " + reply);
        }

        @Override
        public void onFailure(String msg, int code) {
            System.out.println(call + " onFailure: " + msg + " (" + code + ")");
        }
    }
}
