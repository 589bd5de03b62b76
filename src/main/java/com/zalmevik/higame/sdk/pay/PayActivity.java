/*
 * Runs a checkout screen that a game opens with goods and trade details in its Intent. It
 * validates those extras, fetches the allowed pay types and an optional coupon, lists the pay
 * types, and on a pick checks a whitelist, creates an order and uploads trade info before handing
 * off to Alipay, a web page or the Heepay plugin. Almost every step is asynchronous: a request
 * goes out through Globle.mHttpManager with mHandler and a message code, and handleMessage routes
 * the reply to a handler method that posts the next step. Fields such as platformId, mOutTradeNo,
 * mPayGoodsPrice and isUse carry state between these steps. setActivityResult keeps mResultIntent
 * as the result the caller gets when the screen finishes.
 */
package com.zalmevik.higame.sdk.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HPlugin;
import com.zalmevik.higame.sdk.bean.CouponAvailableInfoReply;
import com.zalmevik.higame.sdk.bean.HeewResponse;
import com.zalmevik.higame.sdk.bean.PayType;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.dialog.CouponDialog;
import com.zalmevik.higame.sdk.dialog.ExitDialogFragment;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.http.HttpDataUtil;
import com.zalmevik.higame.sdk.impl.HiGameSDKImpl;
import com.zalmevik.higame.sdk.servermanager.PaymentServiceManager;
import com.zalmevik.higame.sdk.utils.BusinessLogReport;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.MD5Signature;
import com.zalmevik.higame.sdk.utils.NetworkUtil;
import com.zalmevik.higame.sdk.utils.PayConst;
import com.zalmevik.higame.sdk.utils.PayLog;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.hiphone.paysdk.HiPayInfo;
import com.zalmevik.hiphone.paysdk.bean.CreatOrderReply;
import com.zalmevik.hiphone.paysdk.bean.PayResult;
import com.zalmevik.hiphone.paysdk.bean.PaytypelistReply;
import com.zalmevik.hiphone.paysdk.bean.UploadTradeInfoResult;
import com.zalmevik.hiphone.paysdk.bean.WhiteListInfo;
import com.zalmevik.hiphone.paysdk.bean.WhiteListInfoList;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity because showExitDialog uses the support FragmentManager to show
 * ExitDialogFragment.
 */
public class PayActivity extends FragmentActivity {

    private static final String TAG = "PayActivity";

    // 传递数据的key值
    public static final String KEY_MSG_PAY = "msgPay";
    /**
     * When this extra is true and no token is passed, initUI gets an anonymous token and the pay
     * type list leaves out UNIPAY entries.
     */
    public static final String KEY_ANONY_TOKEN = "needAnonymity";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_TRADE_NUM = "tradeNum";
    /**
     * Caller-supplied key that checkAppSign compares with the md5 of a whitelisted package name
     * joined to that entry's key; handlePayInfo rejects an empty one.
     */
    public static final String KEY_PAYMENT_MD5KEY = "paymentMD5Key";
    /**
     * Must be digits with an optional dot and at most two decimals, and above zero, for
     * handlePayInfo to accept it.
     */
    public static final String KEY_GOODS_PRICE = "goodsPrice";
    public static final String KEY_GOODS_NAME = "goodsName";
    public static final String KEY_GOODS_DESC = "goodsDesc";
    public static final String KEY_GOODS_COUNT = "goodsCount";
    public static final String KEY_NOTIFY_URL = "notifyUrl";

    /**
     * Blocking progress dialog shown in onCreate and on each list click, and dismissed by the
     * handler cases that end a network step and by handlerErrorUI.
     */
    private LoadingDialog mDialog_pg;
    /**
     * Refers to this activity so the handler and anonymous callbacks can reach it.
     */
    private PayActivity mPayActivity;

    /**
     * One Intent is reused, so each setActivityResult call overwrites the same extras before
     * calling setResult again.
     */
    private Intent mResultIntent = new Intent();

    private String mPackageName = "";
    private String mAppName = "";
    private String mPaymentMD5Key = "";

    private String mToken;
    /**
     * Caller's trade number, sent as cooperatorTradeNo and capped at 64 characters by
     * handlePayInfo.
     */
    private String mTradeNum = "";
    /**
     * Server order number, cleared at each creatOrder and set from a successful create-order
     * reply, so the result Intent carries it only once an order exists.
     */
    private String mOutTradeNo = "";
    private String mGoodsName = "";
    private String mGoodsCount = "";
    private String mGoodsPrice = "";
    private String mGoodsDesc = "";
    /**
     * Read from the alipayUserAmount extra and sent as sellerId when Alipay trade info is
     * uploaded.
     */
    private String mAlipayUserAmount = "";
    private String mNotifyUrl = "";

    // 支付平台参数
    private int platformId = 0;
    /**
     * creatOrder stores one of these in platformId, which is sent as payChannel and decides the
     * parameters in upLoadTradeInfo and the launch path in handlerUploadTradeInfoResult.
     */
    public static final int PAY_TYPE_ALI = 0;
    public static final int PAY_TYPE_WEB = 1;
    public static final int PAY_TYPE_WECHAT= 2;

    /**
     * Rebuilt from each pay type reply and shared by the adapter and the click listener, which
     * indexes it by list position.
     */
    private List<PayType> mPlatList;
    private PayAdapter mAdapter;

    private RelativeLayout mErrorLayout;
    private TextView mTxPrice;
    private TextView mErrorText;
    private TextView mTxIntentPrice;
    private ImageView mIvLeft;
    private ListView mListView;
    private RelativeLayout mCouponRl;
    /**
     * Kept from the upload reply so getAliResult can read its platform access URL on the worker
     * thread.
     */
    private UploadTradeInfoResult mUploadTradeInfoResult;
    private PayType mCurrentPayType;
    /**
     * Set from the whitelist check, so once it is true, later list clicks skip the whitelist
     * request.
     */
    private boolean apliyPay_bs = false;
    /**
     * When set, a message pay entry is added last to the list; picking it finishes the screen with
     * KEY_MSG_PAY true.
     */
    private boolean mShowMsgPay;
    private boolean mGetAnonyToken;


    /**
     * 优惠券信息：
     */
    private CouponDialog mCouponDiaLog;
    // 当前选中的下标：0为第一张优惠券
    private int mSelectIndex = 0;
    // 支付的最终价格
    private double mPayGoodsPrice = -1;
    // 优惠券选中内容显示控件
    private TextView mSelectedTv;

    /**
     * Options for CouponDialog: after fetchCoupon succeeds, index 0 is the coupon name and index 1
     * the no-use label; otherwise it stays empty and showCouponUI does nothing.
     */
    private List<String> mCouponList = new ArrayList<>();
    // 优惠券数据
    private CouponAvailableInfoReply.DataBean mCoupon = null;
    // 是否选中优惠券
    private boolean isUse = false;

    /**
     * Created in a field initializer, so it is bound to the main looper. Every request reply and
     * step is routed through here, which keeps all UI work on the main thread.
     */
    @SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PayConst.HANDLER_START:
                // Reuses the shared payment service after refreshing it with the current Globle
                // infos; otherwise builds the pay and platform infos from mToken, the SDK version
                // and the locale language, then creates the service.
                if (Globle.mPaymentService != null) {
                    Globle.mPaymentService.refreshInfo(Globle.mHiPayInfo, Globle.mPlatformInfo,
                            Globle.mPlatformInfoWeb);
                } else {
                    HiPayInfo hiPayInfo = new HiPayInfo();
                    hiPayInfo.setVersion(PayConst.SDK_VERSION);
                    hiPayInfo.setToken(mToken);
                    hiPayInfo.setLanguageId(SDKUtil.getLocaleLanguage());
                    hiPayInfo.setDomainName("pay.service.example");
                    Globle.mHiPayInfo = hiPayInfo;

                    HiPayInfo platformInfo = new HiPayInfo();
                    platformInfo.setVersion(PayConst.SDK_VERSION);
                    platformInfo.setToken(mToken);
                    platformInfo.setLanguageId(SDKUtil.getLocaleLanguage());
                    platformInfo.setDomainName("platform.service.example");
                    Globle.mPlatformInfo = platformInfo;

                    Globle.mPaymentService = PaymentServiceManager.getInstance(hiPayInfo, platformInfo,
                            Globle.mPlatformInfoWeb);
                }
                // Pay types are requested only once the service has been set up.
                getPayTypeList();
                break;
            case PayConst.HANDLER_GET_ALI_PAY_RESULT:
                getAliResult();
                break;
            case PayConst.HANDLER_STATE_ALI_PAY_RESULT:
                // The dismiss is skipped once the activity is finishing.
                if (!mPayActivity.isFinishing()) {
                    mDialog_pg.dismiss();
                }
                // msg.obj is the raw result string that getAliResult's worker thread posted.
                handlerAliResult((String) msg.obj);
                break;
            case PayConst.HANDLER_STATE_CREAT_ORDER:
                // Runs only when a list item has already set mCurrentPayType.
                if (mCurrentPayType != null) {
                    creatOrder(mCurrentPayType);
                }
                break;
            case PayConst.HANDLER_STATE_CREAT_ORDER_RESULT:
                if (!mPayActivity.isFinishing()) {
                    mDialog_pg.dismiss();
                }
                handlerCreatOrderResult(msg);
                break;
            case PayConst.HANDLER_STATE_START_HEEWEB_PAY:
                if (!mPayActivity.isFinishing()) {
                    mDialog_pg.dismiss();
                }
                /* 页面跳转到web端进行支付 */
                HeewResponse heewResponse = (HeewResponse) msg.obj;
                // The web payment runs in WebPayActivity under request code 101; onActivityResult
                // reads its deal_note and payResult extras.
                Intent i = new Intent(PayActivity.this, WebPayActivity.class);
                i.putExtra("payUrl", heewResponse.getRedirect_url());
                startActivityForResult(i, 101);
                break;
            case PayConst.HANDLER_STATE_GET_PAYTYPELIST_RESULT:
                handlerGetPayTypeListResult(msg);
                break;
            case PayConst.HANDLER_STATE_START_HEEWECHAT_PAY:
                System.out.println("PayConst.HANDLER_STATE_START_HEEWECHAT_PAY");
                // The WeChat and Alipay plugin paths share startHeepayServiceJar and differ only
                // in the type appended to the plugin string.
                startHeepayServiceJar((HeewResponse) msg.obj, PayConst.HeepayType.WECHATPAY);
                break;
            case PayConst.HANDLER_STATE_START_HEEALI_PAY:
                System.out.println("PayConst.HANDLER_STATE_START_HEEALI_PAY");
                startHeepayServiceJar((HeewResponse) msg.obj, PayConst.HeepayType.ALIPAY);
                break;

            case PayConst.HANDLER_STATE_PAY_UPLOAD_INFO:
                handlerUploadTradeInfoResult(msg);
                break;
            // A toast-only error that leaves the pay list usable, unlike HANDLER_ERROR_UI, which
            // covers the screen with the error layout.
            case PayConst.HANDLER_ERROR:
                if (!mPayActivity.isFinishing()) {
                    mDialog_pg.dismiss();
                }
                Toast.makeText(mPayActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                break;
            case PayConst.HANDLER_ERROR_UI:
                handlerErrorUI(msg);
                break;
            case PayConst.HANDLER_STATE_CHECKWHITE_RESULT:
                handlerCheckWhiteListResult(msg);
                break;
            // Posted when the pay type list is ready.
            case PayConst.HANDLER_STATE_CHOOSE_PLATFORM:
                if (!mPayActivity.isFinishing()) {
                    mDialog_pg.dismiss();
                }
                handlerChooseUI();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is found by name through ResourceUtil, so the SDK needs no compiled R class
        // of its own.
        setContentView(ResourceUtil.getLayoutId("hisense_activity_choose"));
        mPayActivity = this;
        // A failure here leaves mDialog_pg null; the list click listener creates a new dialog if
        // it is null.
        try {
            mDialog_pg = new LoadingDialog(mPayActivity, getString(ResourceUtil.getStringId("waiting")), false);
            mDialog_pg.setCancelable(false);
            mDialog_pg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views are bound and extras read before any request starts.
        initUI();
    }

    /**
     * 支付结果回调：
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code WebPayActivity was started with; its payResult extra becomes the
        // caller's result before the screen closes.
        if (resultCode == RESULT_OK && requestCode == 101) {
            Toast.makeText(getApplicationContext(), data.getStringExtra("deal_note"), Toast.LENGTH_SHORT).show();
            mPayActivity.setActivityResult(data.getStringExtra("payResult"));
            mPayActivity.finish();
        }
        // 支付插件回调
        if (resultCode == 4128) {
            // respCode "1" records SUCCESS and finishes; "0" records PENDING and "-1" to "-3"
            // record FAILED, both keeping the screen open; any other value leaves the earlier
            // result in place.
            String respCode = data.getExtras().getString("respCode");
            if (!TextUtils.isEmpty(respCode)) {
                Log.d(TAG, "!!!!!!!!!resultcod is " + respCode);
                if ("1".equals(respCode)) {
                    Toast.makeText(getApplicationContext(), PayConst.UNITE_PAY_SUCCESS, Toast.LENGTH_SHORT).show();
                    mPayActivity.setActivityResult("SUCCESS");
                    mPayActivity.finish();
                } else if ("0".equals(respCode)) {
                    Toast.makeText(getApplicationContext(), PayConst.UNITE_PAY_PENDING, Toast.LENGTH_SHORT).show();
                    mPayActivity.setActivityResult("PENDING");
                } else if ("-1".equals(respCode)
                        || "-2".equals(respCode)
                        || "-3".equals(respCode)) {
                    Toast.makeText(getApplicationContext(), PayConst.UNITE_PAY_ERROR, Toast.LENGTH_SHORT).show();
                    mPayActivity.setActivityResult("FAILED");
                }
            }
        }
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        // Each id is found by name, so the hisense_activity_choose layout must define all of them.
        mErrorLayout = (RelativeLayout) findViewById(ResourceUtil.getId("no_data"));
        mErrorText = (TextView) findViewById(ResourceUtil.getId("text"));
        mTxPrice = (TextView) findViewById(ResourceUtil.getId("price"));
        mTxIntentPrice = (TextView) findViewById(ResourceUtil.getId("tv_intent_price"));
        mIvLeft = (ImageView) findViewById(ResourceUtil.getId("arrow_left"));
        mListView = (ListView) findViewById(ResourceUtil.getId("paylist"));
        mCouponRl = (RelativeLayout) findViewById(ResourceUtil.getId("rl_coupon"));
        mSelectedTv = (TextView) findViewById(ResourceUtil.getId("tv_selected"));
        mCouponRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCouponUI();
            }
        });
        // A missing string extra comes back as null, which handlePayInfo's TextUtils.isEmpty
        // checks treat as empty.
        Intent intent = getIntent();
        mPackageName = getPackageName();
        mAppName = Utils.getApplicationName(this);
        mShowMsgPay = intent.getBooleanExtra(KEY_MSG_PAY, false);
        mGetAnonyToken = intent.getBooleanExtra(KEY_ANONY_TOKEN, false);
        mPaymentMD5Key = intent.getStringExtra(KEY_PAYMENT_MD5KEY);
        mGoodsName = intent.getStringExtra(KEY_GOODS_NAME);
        mGoodsDesc = intent.getStringExtra(KEY_GOODS_DESC);
        mGoodsPrice = intent.getStringExtra(KEY_GOODS_PRICE);
        mGoodsCount = intent.getStringExtra(KEY_GOODS_COUNT);
        mAlipayUserAmount = intent.getStringExtra("alipayUserAmount");
        mTradeNum = intent.getStringExtra(KEY_TRADE_NUM);
        mNotifyUrl = intent.getStringExtra(KEY_NOTIFY_URL);
        mToken = intent.getStringExtra(KEY_TOKEN);
        // ERROR is preset so that leaving the screen before any other result is set reports ERROR
        // to the caller.
        setActivityResult("ERROR");
        // In anonymous mode without a passed token, the token already in Globle is reused; if
        // there is none, one is fetched asynchronously.
        if(TextUtils.isEmpty(mToken) && mGetAnonyToken){
            // 获取匿名身份
            if(TextUtils.isEmpty(Globle.getToken())){
                HiGameSDKImpl.getInstance().getToken(this, new HiGameSDKCallback<Bundle>(){
                    @Override
                    public void onSuccess(Bundle loginMsg) {
                        if(loginMsg != null){
                            mToken = loginMsg.getString("Token");
                            SdkLog.d(TAG, "get token Success");
                            handlePayInfo();
                        }
                    }

                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        SdkLog.d(TAG, "getToken fail " + resultMsg + "," + resultCode);
                        mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, getString(ResourceUtil.getStringId("hisense_token_fail"))).sendToTarget();
                    }
                });
                // Returns before validation; handlePayInfo then runs from onSuccess, and
                // fetchCoupon is not called on this path.
                return;
            }else{
                mToken = Globle.getToken();
            }
        }
        // Coupons are fetched only after the parameters pass validation.
        if (handlePayInfo()) {
            fetchCoupon();
        }
    }


    /**
     * 校验支付参数并开始获取支付方式；参数有误时显示错误页并返回 false：
     */
    private boolean handlePayInfo(){
        // Sets mToken on all three shared info objects and passes them to refreshInfo before
        // validating, so later requests use this token.
        Globle.mHiPayInfo.setToken(mToken);
        Globle.mPlatformInfo.setToken(mToken);
        Globle.mPlatformInfoWeb.setToken(mToken);
        Globle.mPaymentService.refreshInfo(Globle.mHiPayInfo, Globle.mPlatformInfo,
                Globle.mPlatformInfoWeb);
        // 检测入参正确性
        if (TextUtils.isEmpty(mPackageName) || TextUtils.isEmpty(mAppName) || TextUtils.isEmpty(mPaymentMD5Key)
                || TextUtils.isEmpty(mGoodsCount) || TextUtils.isEmpty(mGoodsName) || TextUtils.isEmpty(mGoodsPrice)
                || TextUtils.isEmpty(mGoodsDesc) || TextUtils.isEmpty(mTradeNum)) {
            // The error page is posted first, then one toast is shown for each empty field, so
            // several toasts can queue.
            mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_PARAM).sendToTarget();
            if (TextUtils.isEmpty(mPackageName)) {
                Utils.showMyToast(this, "参数异常：packageName");
            }
            if (TextUtils.isEmpty(mAppName)) {
                Utils.showMyToast(this, "参数异常：appName");
            }
            if (TextUtils.isEmpty(mPaymentMD5Key)) {
                Utils.showMyToast(this, "参数异常：paymentMD5Key");
            }
            if (TextUtils.isEmpty(mGoodsCount)) {
                Utils.showMyToast(this, "参数异常：goodsCount");
            }
            if (TextUtils.isEmpty(mGoodsName)) {
                Utils.showMyToast(this, "参数异常：goodsName");
            }
            if (TextUtils.isEmpty(mGoodsPrice)) {
                Utils.showMyToast(this, "参数异常：goodsPrice");
            }
            if (TextUtils.isEmpty(mGoodsDesc)) {
                Utils.showMyToast(this, "参数异常：goodsDesc");
            }
            if (TextUtils.isEmpty(mTradeNum)) {
                Utils.showMyToast(this, "参数异常：tradeNum");
            }
            return false;
        } else if (mTradeNum.length() > 64) {
            mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_TRADENUM).sendToTarget();
            return false;
        } else if (!mGoodsPrice.matches("[0-9]+\\.{0,1}[0-9]{0,2}") || Float.parseFloat(mGoodsPrice) <= 0) {
            mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_PRICE).sendToTarget();
            return false;
        } else {
            // The validated price is shown as the requested amount; mTxPrice gets the final price
            // later in fetchCoupon.
            mTxIntentPrice.setText(mGoodsPrice);
        }
        // HANDLER_START sets up the service and then asks for pay types; returning true lets
        // initUI start the coupon fetch alongside.
        mHandler.sendEmptyMessage(PayConst.HANDLER_START);
        return true;
    }

    /**
     * 检测在白名单里面 -> 选择支付方式
     */
    private void checkWhiteList() {
        // A whitelist pass stored in apliyPay_bs lets later picks post 209 directly, without
        // asking the server again.
        if (apliyPay_bs) {
            mHandler.obtainMessage(209).sendToTarget();
        } else {
            getWhiteList_bs();
        }
    }

    /**
     * 获取白名单信息
     */
    private void getWhiteList_bs() {
        // No parameters are needed; the reply reaches mHandler under what 208, and nothing is sent
        // if mHttpManager is null.
        HashMap<String, String> param = new HashMap<String, String>();
        if (Globle.mHttpManager != null) {
            Globle.mHttpManager.sendRequestWithIndex(mHandler, 208, "GetWhiteList", param);
        }


    }

    /**
     * 处理白名单信息
     */
    private void handlerCheckWhiteListResult(Message msg) {
        // Null, wrong-typed and error replies each post message 5 with a text; for a null reply,
        // the network state decides between the no-network and no-data texts.
        if (msg.obj != null) {
            if (msg.obj instanceof WhiteListInfoList) {
                WhiteListInfoList mWhiteListInfoList = (WhiteListInfoList) msg.obj;
                if (mWhiteListInfoList.getErrorInfo() != null) {
                    PayLog.e(TAG, "HANDLER_GET_WHITELIST return data is Error");
                    mHandler.obtainMessage(5, mWhiteListInfoList.getErrorInfo().getErrorName()).sendToTarget();
                } else {
                    // Stores the check result for checkWhiteList before branching on the same
                    // check.
                    apliyPay_bs = checkAppSign(mWhiteListInfoList);
                    if (checkAppSign(mWhiteListInfoList)) {
                        PayLog.d(TAG, "platformId is " + mPayActivity.platformId);
                        mHandler.obtainMessage(209).sendToTarget();
                    } else {

                        PayLog.e(TAG, "HANDLER_CHECK_APPSIGN error");
                        mHandler.obtainMessage(5, "该应用无支付权限").sendToTarget();
                    }
                }
            } else {
                PayLog.e(TAG, "HANDLER_GET_WHITELIST return data instanceof error");
                mHandler.obtainMessage(5, "服务器返回异常").sendToTarget();
            }
        } else {
            PayLog.e(TAG, "HANDLER_GET_WHITELIST return data =null");
            if (!NetworkUtil.isNetWorkAvailable(this)) {
                mHandler.obtainMessage(5, "网络连接异常").sendToTarget();
            } else {
                mHandler.obtainMessage(5, "服务器无数据返回").sendToTarget();
            }
        }
    }

    /**
     * 获取支付类型
     */
    private void getPayTypeList() {
        // The reply comes back to mHandler as HANDLER_STATE_GET_PAYTYPELIST_RESULT and is parsed
        // by handlerGetPayTypeListResult.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("type", "0");
        if (Globle.mHttpManager != null) {
            Globle.mHttpManager.sendRequestWithIndex(mHandler, PayConst.HANDLER_STATE_GET_PAYTYPELIST_RESULT,
                    PayConst.TASK_GETPAYPLATFORM, param);
        }
    }

    /**
     * 处理支付类型返回数据
     */
    private void handlerGetPayTypeListResult(Message msg) {
        // Turns the reply's JSON array into mPlatList, or posts an error page for an error reply,
        // a wrong type, missing data or no network.
        if (msg.obj != null) {
            if (msg.obj instanceof PaytypelistReply) {
                PaytypelistReply paytypelistReply = (PaytypelistReply) msg.obj;
                if (paytypelistReply.getErrorInfo() != null) {
                    PayLog.e(TAG, "HANDLER_STATE_GET_PAYTYPELIST return data is Error");
                    mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, paytypelistReply.getErrorInfo().getErrorName()).sendToTarget();
                } else {
                    if (paytypelistReply.getData() != null) {
                        try {
                            // getData is parsed as a JSON array of objects with channel, configId
                            // and payType; entries that are not objects are skipped by
                            // optJSONObject.
                            JSONArray jsonArray = new JSONArray(paytypelistReply.getData());
                            // The list is replaced rather than appended to, so a repeated reply
                            // rebuilds it from scratch.
                            mPlatList = new ArrayList<>();
                            SdkLog.d(TAG, "jsonArray =" + jsonArray);
                            if (jsonArray != null) {
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject jo = jsonArray.optJSONObject(i);
                                    if (jo != null) {
                                        PayType payType = new PayType();
                                        payType.setChannel(jo.optInt("channel"));// 支付渠道
                                        payType.setConfigId(jo.optInt("configId"));// 配置ID
                                        payType.setPayType(jo.optString("payType"));// 支付类型
                                        SdkLog.d(TAG, "payType :" + payType);
                                        // In anonymous mode the UNIPAY type is dropped, so it
                                        // cannot be picked.
                                        if(mGetAnonyToken && PayConst.PayType.UNIPAY.equals(payType.getPayType())){
                                            // 匿名支付过滤掉银联
                                            continue;
                                        }
                                        mPlatList.add(payType);
                                    }
                                }
                                // The message pay entry has only its payType set and always goes
                                // last.
                                if(mShowMsgPay){
                                    // 添加消息支付方式
                                    PayType msgPay = new PayType();
                                    msgPay.setPayType(PayConst.PayType.MESSAGEPAY);
                                    mPlatList.add(msgPay);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If the data is not a JSON array, mPlatList keeps its previous value,
                        // which on the first reply is null and leads to the no-platform error
                        // page; a list emptied by filtering ends the same way.
                        if (mPlatList != null && mPlatList.size() > 0) {
                            mHandler.obtainMessage(PayConst.HANDLER_STATE_CHOOSE_PLATFORM).sendToTarget();
                        } else {
                            PayLog.e(TAG, "HANDLER_STATE_GET_PAYTYPELIST return data is Error");
                            mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_PAY_NOPAYPLATFORM).sendToTarget();
                        }

                    } else {
                        mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_PAY_NOPAYPLATFORM).sendToTarget();
                    }
                }
            } else {
                PayLog.e(TAG, "HANDLER_STATE_GET_PAYTYPELIST return data instanceof error");
                mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_INSTANCEOF).sendToTarget();
            }
        } else {
            PayLog.e(TAG, "HANDLER_STATE_GET_PAYTYPELIST return data =null");
            if (!NetworkUtil.isNetWorkAvailable(this)) {
                mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_NONET).sendToTarget();
            } else {
                mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_NODATA).sendToTarget();
            }
        }
    }

    /**
     * 处理选择页面
     */
    private void handlerChooseUI() {
        // Hides any earlier error page so the list becomes visible.
        if (!isFinishing()) {
            mDialog_pg.dismiss();
        }
        mErrorLayout.setVisibility(View.GONE);
        // The adapter is created once; later replies only swap its data.
        if(mAdapter == null){
            mAdapter = new PayAdapter(mPayActivity,mPlatList);
            mListView.setAdapter(mAdapter);
        }else{
            mAdapter.setData(mPlatList);
        }
        mIvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        // Each click shows the progress dialog, then either ends with message pay or starts the
        // whitelist, order and upload chain.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Recreated here if construction in onCreate failed.
                    if(mDialog_pg == null){
                        mDialog_pg = new LoadingDialog(mPayActivity,
                                getString(ResourceUtil.getStringId("waiting")), false);
                    }
                    mDialog_pg.setCancelable(false);
                    mDialog_pg.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Saved so the HANDLER_STATE_CREAT_ORDER case can pass it to creatOrder later.
                mCurrentPayType = mPlatList.get(position);
                // Message pay finishes with a new Intent that holds only KEY_MSG_PAY, replacing
                // the ERROR result set from mResultIntent.
                if(mCurrentPayType != null && PayConst.PayType.MESSAGEPAY.equals(mCurrentPayType.getPayType())){
                    // 选中消息支付
                    Intent intent = new Intent();
                    intent.putExtra(KEY_MSG_PAY, true);
                    setResult(RESULT_OK, intent);
                    finish();
                    SdkLog.d(TAG, "select msg pay");
                }else{
                    checkWhiteList();
                }
            }
        });
    }

    /**
     * 弹出提示框
     */
    private void showExitDialog() {
        // Any fragment tagged "dialog" is removed in the same transaction, so a new exit dialog
        // replaces an earlier one; addToBackStack lets the back key pop it.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        Fragment preFragment = supportFragmentManager.findFragmentByTag("dialog");
        if (preFragment != null) { // 清除之前的
            fragmentTransaction.remove(preFragment);
        }
        fragmentTransaction.addToBackStack(null);

        ExitDialogFragment exitDialogFragment = ExitDialogFragment.newInstance();
        exitDialogFragment.show(fragmentTransaction, "dialog");
    }

    @Override
    public void onBackPressed() {
        // On the error page, back closes the screen and returns the current result; otherwise it
        // asks first through the exit dialog.
        if (mErrorLayout != null && mErrorLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }


    /**
     * 创建订单
     */
    private void creatOrder(PayType payType) {
        // Maps the chosen pay type to platformId; this must run before the upload step, which
        // reads platformId.
        if (PayConst.PayType.ALIPAY.equals(payType.getPayType())) {
            platformId = PAY_TYPE_ALI;
        } else if (PayConst.PayType.WECHATPAY.equals(payType.getPayType())) {
            platformId = PAY_TYPE_WECHAT;
        } else if (PayConst.PayType.UNIPAY.equals(payType.getPayType())) {
            platformId = PAY_TYPE_WEB;
        } else {
            // Any other pay type ends on the no-platform error page and no order is sent.
            mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_PAY_NOPAYPLATFORM).sendToTarget();
            return;
        }
        Log.d(TAG, "creatOrder notifyUrl:" + mNotifyUrl);
        // Declared final so the real-info callbacks can add age and send the same map.
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "0");
        map.put("payChannel", "" + platformId);
        map.put("cooperatorTradeNo", mTradeNum);
        map.put("packageName", mPackageName);
        map.put("productName", mGoodsName);
        map.put("productDesc", mGoodsDesc);
        map.put("productCount", mGoodsCount);
        // mPayGoodsPrice is -1 when no coupon is applied, so the caller's price string goes out
        // unchanged; otherwise the discounted double is sent, e.g. "10.00" with a fee of 3 gives
        // "7.0".
        if (mPayGoodsPrice < 0) {
            map.put("payFee", mGoodsPrice);
        } else {
            map.put("payFee", String.valueOf(mPayGoodsPrice));
        }
        // Coupon fields are added only while a coupon is selected and one was fetched.
        if (isUse) {
            if (mCoupon != null) {
                map.put("couponNo", mCoupon.getCouponNo());
                map.put("couponFee", String.valueOf(mCoupon.getCouponFee()));
                map.put("couponBatchId", String.valueOf(mCoupon.getBatchId()));
                map.put("couponName", mCoupon.getCouponName());
            }
        }
        map.put("callBackCPUrl", mNotifyUrl);//通知地址
        map.put("attach", "");//附加参数
        // Cleared so the result cannot report an order number from an earlier attempt.
        mOutTradeNo = "";
        // An age of 0 means it is not yet known: real-name info is fetched first, and the order is
        // sent from either callback, with age added only on success.
        if (Globle.getAge() != 0) {
            map.put("age", String.valueOf(Globle.getAge()));
            if (Globle.mHttpManager != null) {
                Globle.mHttpManager.sendRequestWithIndex(mHandler, PayConst.HANDLER_STATE_CREAT_ORDER_RESULT,
                        PayConst.TASK_CREATORDER, map);
            }
        } else {
            HttpDataUtil.getRealInfo(new HiGameSDKCallback<RealInfoReply>() {
                @Override
                public void onSuccess(RealInfoReply realInfoReply) {
                    // Reads the age from Globle again once the lookup has returned.
                    map.put("age", String.valueOf(Globle.getAge()));
                    if (Globle.mHttpManager != null) { // 创建订单
                        Globle.mHttpManager.sendRequestWithIndex(mHandler,
                                PayConst.HANDLER_STATE_CREAT_ORDER_RESULT, PayConst.TASK_CREATORDER, map);
                    }
                }

                @Override
                public void onFailure(String errorMsg, int errorCode) {
                    if (Globle.mHttpManager != null) {
                        Globle.mHttpManager.sendRequestWithIndex(mHandler,
                                PayConst.HANDLER_STATE_CREAT_ORDER_RESULT, PayConst.TASK_CREATORDER, map);
                    }
                }
            });
        }
    }

    /**
     * 启动插件支付
     */
    private void startHeepayServiceJar(HeewResponse reply, String heepayType) {
        // The plugin gets token id, agent id, agent bill id and the pay type joined by commas, in
        // that order.
        PayLog.d(TAG, reply.getHyTokenId() + "," + reply.getAgentId() + "," + reply.getAgentBillId() + "," + heepayType);
        HPlugin.pay(this, reply.getHyTokenId() + "," + reply.getAgentId() + "," + reply.getAgentBillId() + "," + heepayType);
    }

    /**
     * 处理创建订单的结果
     */
    private void handlerCreatOrderResult(Message msg) {
        // Posts an error page, or on status "0" stores the order number and moves on to uploading
        // trade info.
        if (msg.obj != null) {
            if (msg.obj instanceof CreatOrderReply) {
                CreatOrderReply creatOrderReply = (CreatOrderReply) msg.obj;
                if (creatOrderReply.getErrorInfo() != null) {
                    PayLog.e(TAG, "HANDLER_STATE_CREAT_ORDER_RESULT return data is Error");
                    // Error codes "1" and "2" are reported through BusinessLogReport as SINGLE and
                    // MONTH before the server's error name is shown; "10" shows the coupon_used
                    // text instead and returns.
                    if ("1".equals(creatOrderReply.getErrorInfo().getErrorCode())) {
                        BusinessLogReport.reportAntiOverlikeStaus(this, BusinessLogReport.AntiType.SINGLE);
                    } else if ("2".equals(creatOrderReply.getErrorInfo().getErrorCode())) {
                        BusinessLogReport.reportAntiOverlikeStaus(this, BusinessLogReport.AntiType.MONTH);
                    } else if ("10".equals(creatOrderReply.getErrorInfo().getErrorCode())) {
                        //优惠券失效
                        mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, getString(ResourceUtil.getStringId("coupon_used"))).sendToTarget();
                        return;
                    }
                    mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, creatOrderReply.getErrorInfo().getErrorName()).sendToTarget();
                } else {
                    // mOutTradeNo is set before the upload so later results report it; the reply's
                    // inner callback URL is passed on as thirdAppCallback.
                    if ("0".equals(creatOrderReply.getStatus())) {
                        Log.d(TAG, "creatOrderReply.getInnerCallBackUrl()=" + creatOrderReply.getInnerCallBackUrl());
                        mOutTradeNo = creatOrderReply.getOutTradeNo();
                        Log.d(TAG, "creatOrderReply.getOutTradeNo()=" + mOutTradeNo);
                        Log.d(TAG, "creatOrderReply=" + creatOrderReply);
                        upLoadTradeInfo(creatOrderReply.getOutTradeNo(), creatOrderReply.getInnerCallBackUrl());
                    } else {
                        // A reply without an error but with another status shows the same text as
                        // a wrong-typed reply.
                        mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_INSTANCEOF).sendToTarget();
                    }
                }
            } else {
                PayLog.e(TAG, "HANDLER_STATE_CREAT_ORDER_RESULT return data instanceof error");
                mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_INSTANCEOF).sendToTarget();
            }
        } else {
            PayLog.e(TAG, "HANDLER_STATE_CREAT_ORDER_RESULT return data =null");
            if (!NetworkUtil.isNetWorkAvailable(this)) {
                mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_NONET).sendToTarget();
            } else {
                mHandler.obtainMessage(PayConst.HANDLER_ERROR_UI, PayConst.UNITE_ERROE_NODATA).sendToTarget();
            }
        }
    }

    /**
     * 上传交易详情信息
     */
    private void upLoadTradeInfo(String innertradeNum, String innerCallBackUrl) {
        // Builds the trade upload request, whose reply decides how payment is launched.
        final HashMap<String, String> map = new HashMap<String, String>();

        // platformId was set by creatOrder for this order.
        switch (mPayActivity.platformId) {
            case PAY_TYPE_ALI:
                // Alipay sends fixed platform, mode and payment type values, plus the seller id
                // from the caller's extras.
                map.put("payPlatform", "1");
                map.put("payMode", "1");
                map.put("paymentType", "1");
                map.put("sellerId", mAlipayUserAmount);
                break;
            case PAY_TYPE_WEB:
                // Web and WeChat share payPlatform 61 and differ in payMode (61 and 62); both send
                // the goods count as JSON, e.g. count "2" gives {"goods_num":"2"}.
                map.put("payPlatform", "61");
                map.put("payMode", "61");
                JSONObject jsonObj1 = new JSONObject();
                try {
                    jsonObj1.put("goods_num", mGoodsCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                map.put("paraJsonString", jsonObj1.toString());
                break;
            case PAY_TYPE_WECHAT:
                map.put("payPlatform", "61");
                map.put("payMode", "62");
                JSONObject jsonObj2 = new JSONObject();
                try {
                    jsonObj2.put("goods_num", mGoodsCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                map.put("paraJsonString", jsonObj2.toString());
                break;
            default:
                break;
        }

        Log.d(TAG, "innerCallBackUrl:" + innerCallBackUrl);
        map.put("outTradeNo", innertradeNum);
        map.put("packageName", mPackageName);
        map.put("thirdappName", mAppName);
        // The callback URL from the create-order reply.
        map.put("thirdAppCallBack", innerCallBackUrl);// innerCallBackUrl
        map.put("productname", mGoodsName);
        map.put("productCode", Const.KEY_PRODUCT_CODE);
        // Same price rule as creatOrder, so totalFee matches the payFee already sent.
        if (mPayGoodsPrice < 0) {
            map.put("totalFee", mGoodsPrice);
        } else {
            map.put("totalFee", String.valueOf(mPayGoodsPrice));
        }
        map.put("body", mGoodsDesc);
        // Build.MODEL is the device's model name.
        map.put("deviceType", Build.MODEL);

        if (Globle.mHttpManager != null) {
            // The reply comes back as HANDLER_STATE_PAY_UPLOAD_INFO and is handled by
            // handlerUploadTradeInfoResult.
            Globle.mHttpManager.sendRequestWithIndex(mHandler, PayConst.HANDLER_STATE_PAY_UPLOAD_INFO,
                    PayConst.TASK_ULOADTRADEINFO, map);
        }
    }

    /**
     * 处理上传交易信息的结果
     */
    private void handlerUploadTradeInfoResult(Message msg) {
        // Failures here go to HANDLER_ERROR, a toast, rather than the error page, so the pay list
        // stays on screen.
        if (msg.obj != null) {
            if (msg.obj instanceof UploadTradeInfoResult) {
                // Kept in a field because the Alipay path reads it later, on another thread.
                mUploadTradeInfoResult = (UploadTradeInfoResult) msg.obj;
                if (mUploadTradeInfoResult.getErrorInfo() != null) {
                    PayLog.e(TAG, "HANDLER_STATE_PAY_UPLOAD_INFO return data is Error");
                    mHandler.obtainMessage(PayConst.HANDLER_ERROR, mUploadTradeInfoResult.getErrorInfo().getErrorName())
                            .sendToTarget();
                } else {
                    HeewResponse heewResponse = null;
                    // For web payment the JSON gives redirect_url and hy-prefixed ids; for WeChat
                    // it gives agentBillId, agentId and tokenId. Alipay reads none of it.
                    if (!SDKUtil.isEmpty(mUploadTradeInfoResult.getJsonString())) {
                        JSONObject jsonobject;
                        try {
                            jsonobject = new JSONObject(mUploadTradeInfoResult.getJsonString());
                            if (jsonobject != null) {
                                heewResponse = new HeewResponse();
                                Log.d(TAG,
                                        "HeewResponse redirect_url:"
                                                + jsonobject.optString("redirect_url"));
                                Log.d(TAG,
                                        "HeewResponse redirect_url:"
                                                + mUploadTradeInfoResult.getJsonString()
                                                + " getPayInfoId:"
                                                + mUploadTradeInfoResult.getPayInfoId());
                                // Which keys are read depends on platformId; for Alipay the
                                // HeewResponse stays with no fields set.
                                if (platformId == PAY_TYPE_WEB) {
                                    heewResponse.setRedirect_url(jsonobject
                                            .optString("redirect_url"));
                                    heewResponse.setHyAuthUid(jsonobject
                                            .optString("hyAuthUid"));
                                    heewResponse.setAgentBillId(jsonobject
                                            .optString("hyAgentBillId"));
                                    heewResponse.setAgentId(jsonobject
                                            .optString("hyAgentId"));
                                    heewResponse.setHyTokenId(jsonobject
                                            .optString("hyTokenId"));
                                } else if (platformId == PAY_TYPE_WECHAT) {
                                    heewResponse.setAgentBillId(jsonobject
                                            .optString("agentBillId"));
                                    heewResponse.setAgentId(jsonobject.optString("agentId"));
                                    heewResponse.setHyTokenId(jsonobject.optString("tokenId"));

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Web opens WebPayActivity, WeChat starts the plugin, and Alipay starts
                    // getAliResult; if no HeewResponse was built, web and WeChat post nothing.
                    switch (platformId) {
                        case PAY_TYPE_WEB:
                            /* 跳转网页支付 */
                            if (heewResponse != null) {
                                mHandler.obtainMessage(PayConst.HANDLER_STATE_START_HEEWEB_PAY,
                                        heewResponse).sendToTarget();
                            }
                            break;
                        case PAY_TYPE_WECHAT:
                            /* 通过支付插件支付 */
                            if (heewResponse != null) {
                                mHandler.obtainMessage(PayConst.HANDLER_STATE_START_HEEWECHAT_PAY,
                                        heewResponse).sendToTarget();
                            }
                            break;
                        case PAY_TYPE_ALI:
                            mHandler.obtainMessage(PayConst.HANDLER_GET_ALI_PAY_RESULT).sendToTarget();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                Log.e(TAG, "HANDLER_STATE_PAY_UPLOAD_INFO return data instanceof error");
                mHandler.obtainMessage(PayConst.HANDLER_ERROR, PayConst.UNITE_ERROE_INSTANCEOF).sendToTarget();
            }
        } else {
            Log.e(TAG, "HANDLER_STATE_PAY_UPLOAD_INFO return data =null");
            if (!NetworkUtil.isNetWorkAvailable(this)) {
                mHandler.obtainMessage(PayConst.HANDLER_ERROR, PayConst.UNITE_ERROE_NONET).sendToTarget();
            } else {
                mHandler.obtainMessage(PayConst.HANDLER_ERROR, PayConst.UNITE_ERROE_NODATA).sendToTarget();
            }
        }
    }

    /**
     * 支付宝支付
     */
    protected void getAliResult() {
        // The progress dialog is closed first, because PayTask.pay opens Alipay's own screen and
        // blocks until the payment ends, which is why it runs on a new thread.
        if (!mPayActivity.isFinishing()) {
            mDialog_pg.dismiss();
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(mPayActivity);
                // 调用支付接口，获取支付结果
                PayLog.d(TAG, "payinfo is " + mUploadTradeInfoResult.getPlatFormAccessUrl());
                String result = alipay.pay(mUploadTradeInfoResult.getPlatFormAccessUrl());

                // The result string goes back to the main thread through mHandler as
                // HANDLER_STATE_ALI_PAY_RESULT.
                Message msg = new Message();
                msg.what = PayConst.HANDLER_STATE_ALI_PAY_RESULT;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * "8000" records PENDING and finishes just like success; any other status records FAILED but
     * keeps the screen open so another pay type can be tried.
     */
    protected void handlerAliResult(String result) {
        // 处理交易结果
        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.getResultStatus();
        // 判断resultStatus 为“9000”即代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            Toast.makeText(mPayActivity, PayConst.UNITE_PAY_SUCCESS, Toast.LENGTH_SHORT).show();
            mPayActivity.setActivityResult("SUCCESS");
            mPayActivity.finish();
        } else if (TextUtils.equals(resultStatus, "8000")) {
            Toast.makeText(mPayActivity, PayConst.UNITE_PAY_PENDING, Toast.LENGTH_SHORT).show();
            mPayActivity.setActivityResult("PENDING");
            mPayActivity.finish();
        } else {
            Toast.makeText(mPayActivity, PayConst.UNITE_PAY_ERROR, Toast.LENGTH_SHORT).show();
            mPayActivity.setActivityResult("FAILED");
        }
    }


    /**
     * Shows the error layout over the list with a prefixed message, falling back to a generic text
     * when msg.obj is null or empty; onBackPressed then closes the screen directly.
     */
    private void handlerErrorUI(Message msg) {
        if (!isFinishing()) {
            mDialog_pg.dismiss();
        }
        String str = "未知错误";
        if (msg != null && msg.obj != null && !SDKUtil.isEmpty(msg.obj.toString())) {
            str = msg.obj.toString();
        }
        Log.i(TAG, "handlerErrorUI" + str);
        str = "出问题啦：" + str;
        mErrorLayout.setVisibility(View.VISIBLE);

        mErrorText.setText(str);

    }

    /**
     * Writes the status with the current platformId, tradeNum and outTradeNo, then sets the Intent
     * as the result; an early ERROR, for example, carries platformId "0" and an empty outTradeNo.
     */
    private void setActivityResult(String str) {
        mResultIntent.putExtra("payResult", str);
        mResultIntent.putExtra("platformId", String.valueOf(platformId));
        mResultIntent.putExtra("tradeNum", mTradeNum);
        mResultIntent.putExtra("outTradeNo", mOutTradeNo);
        PayLog.d(TAG, "tradeNum is " + mTradeNum);
        setResult(RESULT_OK, mResultIntent);
    }

    @Override
    protected void onDestroy() {
        // Clears the dialog's handler and closes it so no dialog window is left attached after the
        // activity is gone.
        if (mDialog_pg != null) {
            mDialog_pg.clearHandler();
            mDialog_pg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 校验包名
     */
    public boolean checkPackageInfo(String packageName) {
        // Returns true only for a non-empty name that PackageManager resolves;
        // NameNotFoundException or a null ApplicationInfo gives false.
        if (packageName != null && !"".equals(packageName)) {
            try {
                ApplicationInfo app = mPayActivity.getPackageManager()
                        .getApplicationInfo(packageName, 0);
                if (app == null) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断 包名和md5Key
     *
     * @param mWhiteListInfoList 白名单信息列表
     * @return true:白名单；false非白名单
     */
    private boolean checkAppSign(WhiteListInfoList mWhiteListInfoList) {
        // Entries are matched by package name, then md5 of package name plus that entry's md5Key
        // is compared with the caller's key; the first entry that matches returns true, so
        // duplicate entries for one package are each tried.
        if (mWhiteListInfoList == null) {
            return false;
        }
        List<WhiteListInfo> wlist = mWhiteListInfoList.getmWhiteListInfoList();
        if (wlist == null || wlist.size() <= 0) {
            return false;
        }
        for (WhiteListInfo wl : wlist) {
            if (mPackageName.equals(wl.getPackageName())) {
                String sign = MD5Signature.md5(wl.getPackageName() + wl.getMd5Key());
                if (sign.equals(mPaymentMD5Key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取优惠券
     */
    private void fetchCoupon() {
        // On success, fills mCouponList, preselects the coupon and shows the discounted price;
        // with no coupon it hides the coupon row and shows the raw price; a failure changes
        // nothing.
        if (!TextUtils.isEmpty(mGoodsPrice)) {
            // The price string already passed validation, so Double.valueOf sees a plain decimal.
            HttpDataUtil.getUserAvailableCoupon(Double.valueOf(mGoodsPrice), new
                    HiGameSDKCallback<CouponAvailableInfoReply.DataBean>() {
                @Override
                public void onSuccess(CouponAvailableInfoReply.DataBean dataBean) {
                    if (dataBean != null) {
                        mCoupon = dataBean;
                        // Positions 0 and 1 are what showCouponUI's listener relies on: 0 applies
                        // the coupon, any other index removes it.
                        mCouponList.add(0, mCoupon.getCouponName());
                        mCouponList.add(1, getString(ResourceUtil.getStringId("coupon_no_use")));
                        //默认选中第一张优惠券
                        mSelectIndex = 0;
                        mSelectedTv.setText("-" + mCoupon.getCouponFee() + getString
                                (ResourceUtil.getStringId("coupon_unit")));
                        // e.g. price "9.90" with a coupon fee of 3 gives 6.9, which is then shown
                        // and later sent as payFee.
                        mPayGoodsPrice = fetchPayPrice(mCoupon.getCouponFee());
                        mTxPrice.setText(String.valueOf(mPayGoodsPrice));
                        isUse = true;
                    } else {
                        mCouponRl.setVisibility(View.GONE);
                        mTxPrice.setText(mGoodsPrice);
                    }
                }

                @Override
                public void onFailure(String errorMsg, int errorCode) {

                }
            });
        }
    }

    /**
     * 计算使用优惠券后的支付价格，最低0.01
     */
    private double fetchPayPrice(int couponFee) {
        // BigDecimal built from the price string keeps the subtraction exact: "9.90" minus 3 is
        // 6.90, returned as 6.9.
        double price = new BigDecimal(mGoodsPrice).subtract(BigDecimal.valueOf(couponFee)).doubleValue();
        // A coupon worth as much as the price or more gives zero or below, e.g. "5" minus 5, so
        // 0.01 is returned instead.
        if (price <= 0) {
            return 0.01;
        }
        return price;
    }

    /**
     * 显示优惠券dialog
     */
    private void showCouponUI() {
        // A new dialog is built on each open with the current mSelectIndex, so it shows the last
        // choice.
        if (mCouponList != null && mCouponList.size() > 0) {
            mCouponDiaLog = new CouponDialog(this, mCouponList, mSelectIndex);
            if (!isFinishing()) {
                mCouponDiaLog.show();
                mCouponDiaLog.setOnItemSelectListener(new CouponDialog.OnItemSelectListener() {
                    @Override
                    public void onSelectIndexClick(int index) {
                        mSelectIndex = index;
                        // Index 0 applies the coupon again; any other index sets the price back to
                        // -1 and isUse to false, so creatOrder sends the raw price without coupon
                        // fields.
                        if (mSelectIndex == 0) {
                            mSelectedTv.setText("-" + mCoupon.getCouponFee() + getString(ResourceUtil
                                    .getStringId("coupon_unit")));
                            mPayGoodsPrice = fetchPayPrice(mCoupon.getCouponFee());
                            mTxPrice.setText(String.valueOf(mPayGoodsPrice));
                            isUse = true;
                        } else {
                            mSelectedTv.setText(mCouponList.get(mSelectIndex));
                            mPayGoodsPrice = -1;
                            mTxPrice.setText(mGoodsPrice);
                            isUse = false;
                        }
                    }
                });
            }
        }
    }
}
