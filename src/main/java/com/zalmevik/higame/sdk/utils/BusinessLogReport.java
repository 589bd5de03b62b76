/*
 * Builds and sends analytics events for game start, login, real-name verification, anti-addiction
 * limits and play time. Each public method starts from the map built by getPublicParams, adds its
 * own fields, and passes the map with a six-character event code to ReportManager. Play time goes
 * through the heartbeat path; the other events go through the business path.
 */
package com.zalmevik.higame.sdk.utils;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.zalmevik.higame.sdk.globle.Globle;

import java.util.Map;

public class BusinessLogReport {


    /**
     * ReportManager drops any code whose length is not six and splits it into two halves, so
     * "200100" is sent with eventType "200" and eventPos "100".
     */
    public static class EventCode {

        /**
         * 游戏启动
         */
        static final String APP_START = "200000";

        /**
         * 用户登录状态
         */
        static final String LOGIN_STATUS = "200001";
        /**
         * 实名认证状态
         */
        static final String REALNAME_STAUS = "200100";

        /**
         * 反沉迷状态
         */
        static final String ANTI_OVERLIKE_STAUS = "200200";

        /**
         * 游戏时长
         */
        static final String PLAYTIME = "400001";

    }

    /**
     * Values for the antiType argument of reportAntiOverlikeStaus, which sends the string
     * unchanged as the "args" field.
     */
    public static class AntiType{

        /**
         * 单次超限
         */
        public static final String SINGLE = "singleexcess";

        /**
         * 每月超限
         */
        public static final String MONTH = "monthlyexcess";

        /**
         * 超时退出
         */
        public static final String OVERTIME = "overtime";
    }

    /**
     * 应用启动
     */
    public static void reportAppStart(Context context){
        Map<String, String> param = getPublicParams(context);
        ReportManager.getInstance(context).businessLogReport(EventCode.APP_START, param);
    }

    /**
     * 用户登录状态上报，登录完成后调用
     * @param success  true：登录成功 false:登录失败
     */
    public static void reportLoginStatus(Context context, boolean success){
        Map<String, String> param = getPublicParams(context);

        // Booleans are sent as the strings "1" and "0", the same encoding reportRealnameStatus
        // uses.
        param.put("eventresult", success ? "1" : "0");
        param.put("typecode", String.valueOf(Const.TYPE_CODE));

        ReportManager.getInstance(context).businessLogReport(EventCode.LOGIN_STATUS, param);
    }

    /**
     * 实名认证状态上报
     * @param success  认证成功true, 失败false
     */
    public static void reportRealnameStatus(Context context, boolean success){
        Map<String, String> param = getPublicParams(context);

        param.put("eventresult", success ? "1" : "0");
        param.put("realnametype", (Globle.isForceCert() ? "1" : "2"));

        ReportManager.getInstance(context).businessLogReport(EventCode.REALNAME_STAUS, param);
    }

    /**
     * 反沉迷状态上报
     * @param antiType : AntiType 中的取值（单次超限、每月超限、超时退出）
     */
    public static void reportAntiOverlikeStaus(Context context,String antiType){
        Map<String, String> param = getPublicParams(context);

        // Age is read from Globle at call time, so it is whatever value was last stored there.
        param.put("age", String.valueOf(Globle.getAge()));
        param.put("args", antiType);

        ReportManager.getInstance(context).businessLogReport(EventCode.ANTI_OVERLIKE_STAUS, param);
    }

    /**
     * 游戏时长上报
     * @param cumulativeTime  累计时间
     */
    public static void reportPlayTime(Context context, int cumulativeTime){
        Map<String, String> param = getPublicParams(context);

        param.put("duration", String.valueOf(cumulativeTime));

        // Play time is passed to heartBeatLogReport, which hands the map to the reporter's
        // strategy-based constant reporting instead of a single report.
        ReportManager.getInstance(context).heartBeatLogReport(EventCode.PLAYTIME, param);
    }

    /**
     * Each call returns a new ArrayMap, so callers can add fields without touching other events.
     * With a null context the version, time and package fields are left out, but logstamp,
     * version, product, customer and device fields are still set.
     */
    private static Map<String, String> getPublicParams(Context context){
        Map<String, String> params = new ArrayMap<>();
        if(context != null){
            params.put("appversioncode", Const.KEY_GAMESDK_CODE);
            params.put("appversionname", Const.KEY_GAMESDK_VERSION);
            // Event time is the millisecond value from Utils.getCurrentTimeMillis() as a decimal
            // string.
            params.put("eventtime", Utils.getCurrentTimeMillis() + "");
            params.put("apppackage", BaseUtils.getAppPackageName(context));
            params.put("apppackageversion", BaseUtils.getAppVersionName(context));
        }
        params.put("logstamp", "134");  //打点核对
        params.put("version", "1.0");

        params.put("productcode", String.valueOf(Const.PRODUCT_CODE));
        params.put("customerid", Globle.getCustomerId());
        params.put("deviceid", Globle.getDeviceId());

        return params;
    }


}
