package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Alipay client SDK's PayTask (called on a worker thread): answers unpaid
 * (resultStatus 6001) unless a test set the next status; an empty order answers 4000.
 */
public class PayTask {
    private static final String TAG = "PayTask";
    private static String sNextResultStatus;

    public PayTask(Activity activity) {
    }

    /** Stand-in only: the status the next pay() answers with (used once, then unpaid again). */
    public static synchronized void setNextResultStatus(String resultStatus) {
        sNextResultStatus = resultStatus;
    }

    private static synchronized String takeNextResultStatus() {
        String s = sNextResultStatus;
        sNextResultStatus = null;
        return s;
    }

    public String pay(String orderInfo) {
        String status = takeNextResultStatus();
        if (orderInfo == null || orderInfo.isEmpty()) {
            status = "4000";
        } else if (status == null) {
            status = "6001";
        }
        String memo = "9000".equals(status) ? "支付成功" : "8000".equals(status) ? "正在处理中"
                : "6001".equals(status) ? "用户中途取消" : "订单支付失败";
        String result = "resultStatus={" + status + "};memo={" + memo + "};result={"
                + ("9000".equals(status) ? orderInfo : "") + "}";
        Log.d(TAG, "pay " + orderInfo + " -> " + result);
        return result;
    }
}
