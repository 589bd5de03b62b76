/*
 * Wraps the datareport library's Reporter in a process-wide singleton that adds event code fields
 * to each log map before sending. getInstance creates the singleton on first use. On every call it
 * tries to create the Reporter again while it is still null and fills any empty cached device id,
 * app version or MAC address. businessLogReport sends through report() and heartBeatLogReport
 * through constantlyReportByStrategy(); both accept only six-character codes.
 */
package com.zalmevik.higame.sdk.utils;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.zalmevik.higame.sdk.globle.Globle;
import com.ju.lib.datareport.Reporter;

import java.util.Map;

public class ReportManager {

    private static final String TAG = "GameSDKReport";
    /**
     * The Context passed when the singleton is first created is the one kept in mContext; later
     * contexts are used only for the reporter and cached fields.
     */
    private static ReportManager sManager;
    private Reporter reporter;
    private Context mContext;
    private String mDeviceId;
    private String mDeviceMac;
    private String mAppVersion;

    private ReportManager(Context context) {
        mContext = context;
    }

    public static ReportManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new ReportManager(context);
        }
        try {
            if (sManager.reporter == null) {
                // The reporter is bound to Const.APPKEY. An exception here is only printed and
                // leaves reporter null; reports are then dropped until a later call creates it.
                sManager.reporter = com.ju.lib.datareport.ReportManager
                        .getInstance(context, Globle.getDeviceId(), BaseUtils.getAppVersionCode(context))
                        .getReporter(Const.APPKEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each cached field is looked up again on every call while it is empty, so a device id
        // that is not ready yet is picked up by a later call.
        if (TextUtils.isEmpty(sManager.mDeviceId)) {
            sManager.mDeviceId = Globle.getDeviceId();
        }
        if (TextUtils.isEmpty(sManager.mAppVersion)) {
            sManager.mAppVersion = BaseUtils.getAppVersionName(context);
        }
        if (TextUtils.isEmpty(sManager.mDeviceMac)) {
            sManager.mDeviceMac = BaseUtils.getLocalMacAddress();
        }
        return sManager;
    }

    public void businessLogReport(String eventCode, Map<String,String> logMap){
        // Null or wrong-length codes are dropped without any log. Example: "400001" is sent with
        // eventType "400" and eventPos "001".
        if (!TextUtils.isEmpty(eventCode) && eventCode.length() == 6) {
            if (logMap == null) {
                // A null map is replaced, so an event can still be sent carrying only the four
                // fields added here.
                logMap = new ArrayMap<>();
            }
            // These puts change the caller's map and overwrite same-named keys. In particular, the
            // deviceid from getPublicParams is replaced by the cached mDeviceId.
            logMap.put(ReportManager.KeySet.EVENTCODE, eventCode);
            logMap.put(ReportManager.KeySet.EVENTTYPE, eventCode.substring(0, 3));
            logMap.put(ReportManager.KeySet.EVENTPOS, eventCode.substring(3, 6));
            logMap.put(ReportManager.KeySet.DEVICEID, mDeviceId);
            // The full map is written to the debug log even when no reporter exists and nothing is
            // sent.
            Log.d(TAG, "businessLogReport:" + eventCode + ", map:" + logMap.toString());
            if (reporter != null) {
                reporter.report(logMap);
            }
        }
    }

    /**
     * Prepares the map in the same steps as businessLogReport; only the final Reporter call
     * differs.
     */
    public void heartBeatLogReport(String eventCode, Map<String,String> logMap){
        if (!TextUtils.isEmpty(eventCode) && eventCode.length() == 6) {
            if (logMap == null) {
                logMap = new ArrayMap<>();
            }
            logMap.put(ReportManager.KeySet.EVENTCODE, eventCode);
            logMap.put(ReportManager.KeySet.EVENTTYPE, eventCode.substring(0, 3));
            logMap.put(ReportManager.KeySet.EVENTPOS, eventCode.substring(3, 6));
            logMap.put(ReportManager.KeySet.DEVICEID, mDeviceId);
            Log.d(TAG, "heartBeatLogReport:" + eventCode + ", map:" + logMap.toString());
            if (reporter != null) {
                reporter.constantlyReportByStrategy(logMap);
            }
        }
    }

    /**
     * Key names for report maps; this class itself writes only the first four.
     */
    public static class KeySet {
        public static final String EVENTCODE = "eventcode";
        public static final String EVENTTYPE = "eventType";
        public static final String EVENTPOS = "eventPos";
        public static final String DEVICEID = "deviceid";
        public static final String MAC = "mac";
        public static final String APPKEY = "appKey";
        public static final String APPVERSION = "appVersion";
        public static final String APPNAME = "appName";
        public static final String OPERATIONNAME = "operationName";
        public static final String APPTYPE = "apptype";
        public static final String EXCEPTIONMESSAGE = "exceptionMessage";
        public static final String EXCEPTIONNAME = "exceptionName";
        public static final String EXCEPTIONINFO = "exceptionInfo";
        public static final String EXTRAMESSAGE = "extraMessage";
    }

    /**
     * Both codes are three characters long, the same width as the eventType and eventPos halves.
     */
    public static class ExceptionEventCode{
        public static final String GENERAL_EXCEPTION = "099";
        public static final String DETAIL_EXCEPTION = "199";
    }

    public static class ExceptionOperation{
        public static final String GENERAL_OPERATION = "CrashHandlerException";
    }


}
