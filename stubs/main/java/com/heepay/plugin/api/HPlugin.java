package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Stand-in for the Heepay payment plugin: answers unpaid (respCode "-2") to the activity's
 * onActivityResult with result code 4128, on the main looper, unless a test set the next code;
 * a request without "tokenId,agentId,billId,type" answers "-1".
 */
public class HPlugin {
    private static final String TAG = "HPlugin";
    private static final int RESULT_CODE = 4128;
    private static String sNextRespCode;

    /** Stand-in only: the respCode the next pay() answers with (used once, then unpaid again). */
    public static synchronized void setNextRespCode(String respCode) {
        sNextRespCode = respCode;
    }

    private static synchronized String takeNextRespCode() {
        String c = sNextRespCode;
        sNextRespCode = null;
        return c;
    }

    public static void pay(final Activity activity, String params) {
        String[] parts = params == null ? new String[0] : params.split(",", -1);
        boolean valid = parts.length == 4;
        for (String p : parts) {
            valid &= !p.isEmpty() && !"null".equals(p);
        }
        String code = takeNextRespCode();
        code = !valid ? "-1" : code == null ? "-2" : code;
        String message = "1".equals(code) ? "支付成功" : "0".equals(code) ? "支付结果确认中"
                : "-2".equals(code) ? "用户取消支付" : !valid ? "支付参数错误" : "支付失败";
        Log.d(TAG, "pay " + params + " -> " + code + " " + message);
        final Intent data = new Intent().putExtra("respCode", code).putExtra("respMessage", message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, 0, RESULT_CODE, data);
                } catch (Exception e) {
                    Log.e(TAG, "onActivityResult", e);
                }
            }
        });
    }
}
