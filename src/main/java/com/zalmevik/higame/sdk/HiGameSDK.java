package com.zalmevik.higame.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalmevik.higame.sdk.bean.HiGameSettings;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.impl.HiGameSDKImpl;
import com.huanju.fs.sdk.HjVideoAd;
import com.huanju.fs.sdk.listener.HjVideolistener;

/**
 * Public entry point of the SDK. Apps get the working object through getInstance() and call the
 * abstract methods below on it.
 */
public abstract class HiGameSDK {

    /**
     * Protected so that apps cannot create an instance directly; the concrete class is
     * HiGameSDKImpl.
     */
    protected HiGameSDK() {

    }

    /**
     * Returns whatever HiGameSDKImpl.getInstance() returns. Every SDK call goes through that
     * object, so init(...) should be called on it before login, payment, ad or play-time calls.
     */
    public static HiGameSDK getInstance() {
        // The declared return type stays the abstract HiGameSDK. Callers then depend only on the
        // methods listed here and not on HiGameSDKImpl.
        return HiGameSDKImpl.getInstance();
    }

    /**
     * 初始化HiGame SDK，另见{@link #init(Application, HiGameSettings, boolean)}
     *
     * @param context  上下文环境
     * @param settings 初始配置
     */
    public abstract void init(Application context, HiGameSettings settings);

    /**
     * 初始化HiGame SDK
     *
     * @param context    上下文环境
     * @param settings   初始配置
     * @param multiabled 是否启用渠道支持 如果有多个渠道，则为true；如果App只单独在一个渠道部署，则为false
     */
    public abstract void init(Application context, HiGameSettings settings, boolean multiabled);

    /**
     * 授权，登录，注册
     *
     * @param activity 调用登录授权的Activity
     * @param callback 登录授权的结果回调
     */
    public abstract void login(Activity activity, HiGameSDKCallback callback);

    /**
     * 获取支付token
     *
     * @param context  上下文环境
     * @param callback 支付token的结果回调
     */
    public abstract void getToken(Context context, HiGameSDKCallback callback);

    /**
     * 显示悬浮球
     *
     * @param activity 调用显示悬浮按钮的Activity
     */
    public abstract void showFloatView(Activity activity);

    /**
     * 隐藏悬浮球
     *
     * @param activity 调用隐藏悬浮按钮的Activity
     */
    public abstract void hideFloatView(Activity activity);

    /**
     * 获取HiGame token
     *
     * @return 当前的HiGame token
     */
    public abstract String getHiGameToken();

    /**
     * 退出游戏
     */
    public abstract void destroy();

    /**
     * 是否启用调试模式
     *
     * @param debug 是否启用调试模式
     */
    public abstract void setDebug(boolean debug);

    /**
     * 获取支付结果
     *
     * @param outTradeNo 订单号
     * @param callback   获取支付结果的回调
     */
    public abstract void getPayResult(String outTradeNo, HiGameSDKCallback callback);

    /**
     * 创建激励广告
     *
     * @param adModel     广告位id
     * @param activity    Activity实例。
     * @param videoListener 监听回调listener
     * @return 激励广告实例
     */
    public abstract HjVideoAd createRewardVideo(String adModel, Activity activity, HjVideolistener videoListener);

    /**
     * 激励广告请求
     */
    public abstract void requestRewardVideo();

    /**
     * 激励广告展示
     */
    public abstract void showRewardVideo();

    /**
     * 释放激励广告
     */
    public abstract void onDestoryRewardVideo();

    /**
     * 获取实名认证信息
     *
     * @param callback 获取实名认证信息回调
     */
    public abstract void getRealInfo(HiGameSDKCallback<RealInfoReply> callback);

    /**
     * 获取累积游戏时长
     *
     * @param beginTime 游戏时长累计周期开始时间
     * @param endTime   游戏时长累计周期结束时间
     * @param callback  获取游戏时长结果回调
     */
    public abstract void getPlayTime(long beginTime, long endTime, HiGameSDKCallback<Bundle> callback);

    /**
     * 上报累积游戏时长
     *
     * @param time 累计游戏时长
     */
    public abstract void reportPlayTime(int time);

    /**
     * 游戏时长达到上限提醒
     */
    public abstract void reportOverPlayTime();

    /**
     * 跳转实名认证
     *
     * @param activity 调用跳转实名认证的Activity
     * @param callback 实名认证的结果回调
     */
    public abstract void startVerifyRealNameActivity(Activity activity, HiGameSDKCallback<RealInfoReply> callback);

    /**
     * 退出登录，上报账号退出登录
     *
     * @param outSystem          外部系统标识
     * @param subsUserId         tv用户id
     * @param projId             项目序列id
     * @param outSystemUserName  账号name
     * @param callback           上报结果回调
     */
    public abstract void reportLoginout(String outSystem,int subsUserId,int projId,String outSystemUserName,HiGameSDKCallback<RealInfoReply> callback);
}
