/*
 * Shared vocabulary for SDK results: string keys under which values are stored in the Bundles
 * delivered to callbacks, and integer codes for failures, payment results and order states.
 * Writers and readers must use the same constant, since a Bundle lookup with a different key
 * simply finds nothing.
 */
package com.zalmevik.higame.sdk.bean;

/**
 * SDK通信Key
 */
public class KeyConstant {

    /**
     * The deprecated keys hold the same strings as their BUNDLE_KEY_ counterparts (for example
     * both TOKEN and BUNDLE_KEY_TOKEN are "Token"), so Bundles written with either name read the
     * same.
     */
    @Deprecated
    public static final String TOKEN = "Token";
    @Deprecated
    public static final String RESULT_CODE = "resultCode";
    @Deprecated
    public static final String ORDER_STATUS = "orderStatus";
    @Deprecated
    public static final String TRADE_STATUS_DESC = "tradeStatusDesc";
    @Deprecated
    public static final String KEY_ACCESS_OUT_TRADE_NO = "outTradeNo";

    /**
     * Stored as an int; the account-change path in AccountManagerReceiver writes 0 here on
     * success.
     */
    public static final String BUNDLE_KEY_REPLY = "Reply";
    /*Token*/
    public static final String BUNDLE_KEY_TOKEN = "Token";

    /*有效期*/
    public static final String BUNDLE_KEY_VALIDTIME = "ValidTime";

    /*账号登录登录名*/
    public static final String BUNDLE_KEY_NAME = "Name";

    /*账号Id*/
    public static final String BUNDLE_KEY_SUBSCRIBERID = "SubscriberId";

    /*用户ID*/
    public static final String BUNDLE_KEY_CUSTOMERID = "CustomerId";

    /*刷新token*/
    public static final String BUNDLE_KEY_REFRESHTOKEN = "RefreshToken";

    /*刷新token过期时间*/
    public static final String BUNDLE_KEY_REFRESHTOKENEXPIREDTIME = "RefreshTokenExpiredTime";


    /**
     * Written as true by AccountManagerReceiver when a login result comes from an account switch
     * rather than a fresh login.
     */
    public static final String BUNDLE_KEY_ISCHANGEACCOUNT = "isChangeAccount";

    public static final String BUNDLE_KEY_ISSHOWREALNAME = "isShowRealName";

    public static final String BUNDLE_KEY_PLAY_TIME = "PlayTime";

    public static final String BUNDLE_KEY_RESULT_CODE = "resultCode";

    public static final String BUNDLE_KEY_ORDER_STATUS = "orderStatus";

    public static final String BUNDLE_KEY_TRADE_STATUS_DESC = "tradeStatusDesc";

    public static final String BUNDLE_KEY_ACCESS_OUT_TRADE_NO = "outTradeNo";

    /**
     * Codes passed as the int argument of HiGameSDKCallback.onFailure; FAIL_LOGIN_CANCELD is the
     * one sent when an account logout broadcast arrives.
     */
    public static final int FAIL_TOKEN_CODE = 2001;
    public static final int FAIL_GET_RESULT_CODE = 2002;
    public static final int FAIL_LOGIN_CANCELD = 10000;
    public static final int FAIL_DEFAULT_CODE = 1;
    public static final int FAIL_GUOPAN_VERIFYING = 2003;

    /**
     * Payment result codes and order status values overlap (1 is both PAY_RESULT_CODE_FAIL and
     * PAY_RESULT_ORDER_STATUS_WAIT), so which one a number means depends on the key it was read
     * from.
     */
    public static final int PAY_RESULT_CODE_OK = 0;
    public static final int PAY_RESULT_CODE_FAIL = 1;
    /*订单状态：1：等待支付*/
    public static final int PAY_RESULT_ORDER_STATUS_WAIT = 1;
    /*订单状态：2：支付成功*/
    public static final int PAY_RESULT_ORDER_STATUS_PAY_OK = 2;
    /*订单状态：3：支付失败*/
    public static final int PAY_RESULT_ORDER_STATUS_PAY_FAIL = 3;
    /*订单状态：4：预支付成功*/
    public static final int PAY_RESULT_ORDER_STATUS_PREPAY_OK = 4;
    /*订单状态：5：权益开通结果已通知*/
    public static final int PAY_RESULT_ORDER_STATUS_RIGHTS_OPEN = 5;

    /**
     * Negative, so they cannot be mistaken for the positive failure codes or order states above.
     */
    public static final int FAIL_GET_RESULT_STATE_RESULT_IS_NULL = -1;
    public static final int FAIL_GET_RESULT_STATE_JSON_EXCEPTION = -2;
}
