/*
 * Groups constants for the payment flow: platform list, token refresh modes, error code strings,
 * broadcast actions, the pay status query URL, Handler message codes, task names, user-facing
 * messages, request parameter names and payment type identifiers. All fields are compile-time
 * constants or static arrays, and nothing here holds state or logic.
 */
package com.zalmevik.higame.sdk.utils;

public class PayConst {

  /** 支付类型列表 */
  public static final String[] platformList = new String[] { "1" };

  /**
   * Every primitive and String field here is a compile-time constant, so Java copies its value
   * into each class that uses it; changing a value needs those classes recompiled too.
   */
  public static final int REFERSHTOKEN_SSO = 1;
  public static final int REFERSHTOKEN_NOT_SSO = 2;
  public static final String DEFAULT_NETWORK_ERROR = "-11";
  public static final String TOKEN_EXPIRED = "4";

  /**
   * A fixed four-element array; checking whether a code is in it means scanning all entries.
   */
  public static final String[] RETRYERRORS = new String[] { "100026", "100027", "100028", "100030" };

  public static final String SDK_VERSION = "1.8.1.5";

  public static final int PAYHTTPMSG_REPLY = 0;
  public static final int PAYHTTPMSG_REPLY2 = 0;

  public static final String ACTION_LOGIN = "com.zalmevik.hitv.hicloud.account.NEW_CUSTOMER";
  public static final String ACTION_LOGOUT = "com.zalmevik.hitv.hicloud.account.LOGOUT";
  /**
   * This is the platform's connectivity change broadcast action, so a receiver registered with it
   * gets network change events.
   */
  public static final String ACTION_NETCHANG = "android.net.conn.CONNECTIVITY_CHANGE";

  public static final String URL_GET_PAY_RESULT =
      "https://pay-api.example/payorder/query/queryPayStatus";

  /**
   * Handler message codes fall into ranges: single digits for general states, 100 and up for
   * start-up checks, 201 and up for payment steps. Each value must stay unique within one Handler
   * so switch cases can tell them apart.
   */
  public static final int HANDLER_SIGN = 1;
  public static final int HANDLER_ERROR = 3;
  public static final int HANDLER_UPDATE = 4;
  public static final int HANDLER_ERROR_UI = 5;
  public static final int HANDLER_START = 100;
  public static final int HANDLER_GET_WHITELIST = 101;
  public static final int HANDLER_CHECK_APPSIGN = 102;
  public static final int HANDLER_PAY_DOWNLOAD = 201;
  public static final int HANDLER_PAY_UPLOAD_INFO = 202;
  public static final int HANDLER_STATE_PAY_UPLOAD_INFO = 203;
  public static final int HANDLER_GET_ALI_PAY_RESULT = 204;
  public static final int HANDLER_STATE_ALI_PAY_RESULT = 205;
  public static final int HANDLER_GET_TRADE_NUM = 206;
  public static final int HANDLER_STATE_GET_TRADE_NUM = 207;
  public static final int HANDLER_STATE_CHECKWHITE_RESULT = 208;
  public static final int HANDLER_STATE_CREAT_ORDER = 209;
  public static final int HANDLER_STATE_CREAT_ORDER_RESULT = 210;
  public static final int HANDLER_STATE_START_HEEWEB_PAY = 211;
  public static final int HANDLER_STATE_GET_EXITRECOMMEND = 212;
  public static final int HANDLER_STATE_GET_PAYTYPELIST = 213;
  public static final int HANDLER_STATE_GET_PAYTYPELIST_RESULT = 214;
  public static final int HANDLER_STATE_DECRYPT_HEEPAYDATA = 215;
  public static final int HANDLER_STATE_START_HEEWECHAT_PAY = 216;
  public static final int HANDLER_STATE_CHOOSE_PLATFORM = 217;
  public static final int HANDLER_STATE_START_HEEALI_PAY = 218;

  /**
   * These continue the 2xx sequence after 218; a new code in this group takes 221 or higher to
   * stay unique.
   */
  public static final int HANDLER_STATE_GET_SYSTEM_PARAMS= 219;
  public static final int HANDLER_STATE_GET_GAME_NOTICE= 220;

  /**
   * Task names are plain identifier strings, each one distinct.
   */
  public static final String TASK_GETWHITELIST = "GetWhiteList";
  public static final String TASK_ULOADTRADEINFO = "UploadTradeInfo";
  public static final String TASK_GETTRADENUM = "GetTradeNum";
  public static final String TASK_CHECKWHITELIST = "CheckWhiteList";
  public static final String TASK_CREATORDER = "CreatOrder";

  public static final String TASK_GETEXITRECOMMENDTASK = "GetExitRecommendTask";
  public static final String TASK_GETFORUMURLTASK = "GetForumUrlTask";
  public static final String TASK_DECRYPTHEEPAYDATA = "DecryptHeepayDataTask";
  public static final String TASK_GETPAYPLATFORM = "GetPayPlatForm";

  public static final String TASK_GETSYSTEMPARAMLIST = "GetSystemParamList";
  public static final String TASK_GETGAMENOTICETASK = "GetGameNotice";

  // 返回提示
  public static final String UNITE_ERROE_INSTANCEOF = "服务器返回异常";
  /**
   * The messages are fixed Chinese strings, not resource lookups, so they do not change with the
   * device locale.
   */
  public static final String UNITE_ERROE_NODATA = "服务器无数据返回";
  public static final String UNITE_ERROE_SIGNFAIL = "该应用无支付权限";
  public static final String UNITE_ERROE_NONET = "网络连接异常";
  public static final String UNITE_ERROE_SIGNONFAIL = "认证失败，请稍后再试";
  public static final String UNITE_ERROE_PARAM = "商品参数异常";
  public static final String UNITE_ERROE_USER = "收款账户异常";
  public static final String UNITE_ERROE_TRADENUM = "商品订单号超长";
  public static final String UNITE_ERROE_PRICE = "商品价格异常";
  public static final String UNITE_ERROE_PLATFORM = "没有可用的支付方式";
  public static final String UNITE_ERROE_NO_APP = "请下载支付钱包";
  public static final String UNITE_PAY_ERROR = "支付失败，请重新支付或者选择其他支付方式";
  public static final String UNITE_PAY_SUCCESS = "支付成功";
  public static final String UNITE_PAY_PENDING = "支付结果确认中...";
  public static final String UNITE_PAY_NOPAYPLATFORM = "系统维护中...";
  public static final String UNITE_PAY_NO_SUPPORT = "暂不支持此种支付方式";

  /**
   * These six are request parameter key names, not values; this APPKEY is the key "appkey" and is
   * separate from Const.APPKEY.
   */
  public static final String APPKEY = "appkey";
  public static final String BUILDDATE = "builddate";
  public static final String CHANNELKEY = "channelkey";
  public static final String EXTRA = "extra";
  public static final String GOODSKEY = "goodsKey";
  public static final String SECRET = "secret";

  /**
   * PayType holds readable names for four payment methods, while HeepayType below gives numeric
   * string codes for three of them; UNIPAY has no HeepayType counterpart.
   */
  public static class PayType {
    public static final String ALIPAY = "alipay";
    public static final String WECHATPAY = "wechatpay";
    public static final String UNIPAY = "unipay";
    public static final String MESSAGEPAY = "message";
  }

  public static class HeepayType {
    public static final String ALIPAY = "22";
    public static final String WECHATPAY = "30";
    public static final String MESSAGEPAY = "10";
  }

  public static final String WX_APP_ID = "YOUR_WX_APP_ID";
}
