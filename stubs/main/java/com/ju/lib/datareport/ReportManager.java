package com.ju.lib.datareport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the report service's manager: one process-wide instance that hands out reporters
 * which keep and log each report.
 */
public class ReportManager {
    private static ReportManager sInstance;

    public static synchronized ReportManager getInstance(Context context, String deviceId, int versionCode) {
        if (sInstance == null) {
            Log.d(Reporter.TAG, "ReportManager deviceId=" + deviceId + ", versionCode=" + versionCode);
            sInstance = new ReportManager();
        }
        return sInstance;
    }

    public Reporter getReporter(String appKey) {
        return new Reporter(appKey);
    }
}
