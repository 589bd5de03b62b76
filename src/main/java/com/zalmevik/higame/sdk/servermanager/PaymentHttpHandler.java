/*
 * Runs named payment tasks on daemon worker threads and passes each result back to the caller's
 * Handler. sendRequestWithIndex queues a Runnable on a shared cached pool. runTask then picks the
 * PaymentServiceManager method by task name, using the service that Globle.mPaymentService holds
 * when the task runs. After the task returns, fails with an Exception or turns out to be unknown,
 * one message carrying the caller's what code is sent, with the reply bean or null as its obj.
 */
package com.zalmevik.higame.sdk.servermanager;

import android.os.Handler;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.PayConst;
import com.zalmevik.higame.sdk.utils.PayLog;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a named platform task (PayConst.TASK_*) off the main thread on Globle.mPaymentService and
 * posts Message(what, result) to the caller's handler; the result is null when the task could not
 * run or nothing came back.
 */
public class PaymentHttpHandler {
    private static final String TAG = "PaymentHttpHandler";

    private static final PaymentHttpHandler sInstance = new PaymentHttpHandler();

    /**
     * Threads are created as needed and reused when idle. They are daemon threads, so queued
     * requests do not hold a JVM exit.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    public static PaymentHttpHandler getInstance() {
        return sInstance;
    }

    public void sendRequestWithIndex(final Handler handler, final int what, final String taskName,
            final HashMap<String, String> params) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = runTask(taskName, params);
                } catch (Exception e) {
                    PayLog.e(TAG, taskName + " failed: " + e);
                }
                // Sent even when result is null, so the handler has to treat a null obj as a
                // failed request. The message is handled on the thread of the handler's own
                // looper.
                handler.obtainMessage(what, result).sendToTarget();
            }
        });
    }

    private Object runTask(String taskName, HashMap<String, String> params) {
        // Read on each run, so a task queued before the service was set or replaced uses whatever
        // is current when it runs.
        PaymentServiceManager service = Globle.mPaymentService;
        if (service == null) {
            PayLog.e(TAG, taskName + ": no payment service");
            return null;
        }
        switch (taskName) {
            case PayConst.TASK_GETWHITELIST:
                return service.getWhiteList(params);
            case PayConst.TASK_GETPAYPLATFORM:
                return service.getPayPlatForm(params);
            case PayConst.TASK_CREATORDER:
                return service.creatOrder(params);
            case PayConst.TASK_ULOADTRADEINFO:
                return service.uploadTradeInfo(params);
            case PayConst.TASK_GETFORUMURLTASK:
                return service.getForumUrl(params);
            default:
                PayLog.e(TAG, "unknown task " + taskName);
                return null;
        }
    }
}
