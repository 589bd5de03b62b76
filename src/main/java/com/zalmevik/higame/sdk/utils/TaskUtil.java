/*
 * A lazily created singleton holds a cached thread pool for background work and a Handler on the
 * main looper. doTaskBack runs a task on a pool thread, and doTaskMain posts it to the main
 * thread's queue.
 */
package com.zalmevik.higame.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background executor or posts it to the main thread.
 */
public class TaskUtil {

    private static TaskUtil sInstance;
    /**
     * Threads are created on demand and reused when idle. Nothing here shuts the pool down.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized TaskUtil getInstance() {
        if (sInstance == null) {
            sInstance = new TaskUtil();
        }
        return sInstance;
    }

    public void doTaskBack(Runnable task) {
        mExecutor.execute(task);
    }

    public void doTaskMain(Runnable task) {
        mMainHandler.post(task);
    }
}
