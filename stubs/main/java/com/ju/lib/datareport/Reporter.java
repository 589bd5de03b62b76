package com.ju.lib.datareport;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the report service's reporter: keeps a copy of each report and logs it.
 */
public class Reporter {
    static final String TAG = "DataReport";
    private static final List<Map<String, String>> sReported = new ArrayList<>();
    private final String appKey;

    Reporter(String appKey) {
        this.appKey = appKey;
    }

    public void report(Map<String, String> map) {
        keep("report", map);
    }

    public void constantlyReportByStrategy(Map<String, String> map) {
        keep("constantlyReportByStrategy", map);
    }

    private void keep(String how, Map<String, String> map) {
        Log.d(TAG, how + " appKey=" + appKey + ": " + map);
        synchronized (sReported) {
            sReported.add(new HashMap<>(map));
        }
    }

    /** Stand-in only: copies of the maps reported so far in this process. */
    public static List<Map<String, String>> reported() {
        synchronized (sReported) {
            return new ArrayList<>(sReported);
        }
    }

    /** Stand-in only: forgets the reports kept so far. */
    public static void clearReported() {
        synchronized (sReported) {
            sReported.clear();
        }
    }
}
