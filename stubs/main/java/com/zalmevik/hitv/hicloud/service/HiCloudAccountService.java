package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.account.AppCodeReply;
import com.zalmevik.hitv.hicloud.bean.account.AppCodeSSO;
import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the account SDK's sign-in service, in process and synchronous. One process-wide
 * store (static) serves every instance: accounts by login name (the phone number), app codes,
 * tokens, SMS codes and the account signed in on the device (single sign-on).
 */
public class HiCloudAccountService {
    private static final String TAG = "HiCloudAccountService";
    private static final int TOKEN_EXPIRE = 7200;
    private static final int REFRESH_EXPIRE = 30 * 24 * 3600;
    private static final ErrorInfo BAD_PARAM = new ErrorInfo("100001", "参数错误");
    private static final ErrorInfo APP_AUTH_FAILED = new ErrorInfo("100002", "应用认证失败");
    private static final ErrorInfo BAD_TOKEN = new ErrorInfo("100003", "token无效");
    private static final ErrorInfo NO_ACCOUNT = new ErrorInfo("200001", "账号不存在");
    private static final ErrorInfo WRONG_PASSWORD = new ErrorInfo("200002", "密码错误");
    private static final ErrorInfo BAD_AUTH_CODE = new ErrorInfo("200004", "验证码错误或已过期");
    private static final Set<String> SUBSCRIBER_TYPES = Set.of("6", "7", "8", "9", "10", "99");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Account> ANONYMOUS = new ConcurrentHashMap<>(); // by device id
    private static final Map<String, Account> TOKENS = new ConcurrentHashMap<>();
    private static final Set<String> APP_CODES = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> AUTH_CODES = new ConcurrentHashMap<>(); // by mobile
    private static volatile String deviceAccount;

    private final HiSDKInfo info;

    private static class Account {
        final String name;
        volatile String password;
        final int customerId;
        final int subscriberId;

        Account(String name, String password) {
            int id = NEXT_ID.incrementAndGet();
            this.name = name;
            this.password = password;
            this.customerId = 10000000 + id;
            this.subscriberId = 20000000 + id;
        }
    }

    public HiCloudAccountService(HiSDKInfo info) {
        this.info = info;
    }

    /** Stand-in only: the account signed in on the device (created when new, without a password); null clears it. */
    public static void setDeviceAccount(String loginName) {
        if (!SDKUtil.isEmpty(loginName)) {
            ACCOUNTS.computeIfAbsent(loginName, n -> new Account(n, null));
        }
        deviceAccount = SDKUtil.isEmpty(loginName) ? null : loginName;
    }

    /** Stand-in only: the SMS code last sent to the mobile and not yet used, as the phone shows it; null if none. */
    public static String peekAuthCode(String mobile) {
        return AUTH_CODES.get(mobile);
    }

    public HiSDKInfo getHiSDKInfo() {
        return info;
    }

    public AppCodeReply appAuth(String appKey, String appSecret) {
        if (SDKUtil.isEmpty(appKey) || SDKUtil.isEmpty(appSecret)) {
            return new AppCodeReply(1, APP_AUTH_FAILED, null);
        }
        return new AppCodeReply(0, null, newAppCode());
    }

    public AppCodeSSO appAuthSSO(Map<String, String> params) {
        if (SDKUtil.isEmpty(params.get("appKey")) || SDKUtil.isEmpty(params.get("appSecret"))) {
            return new AppCodeSSO(1, APP_AUTH_FAILED, null, null);
        }
        String name = deviceAccount;
        Account account = name == null ? null : ACCOUNTS.get(name);
        if (account == null) {
            return new AppCodeSSO(0, null, newAppCode(), null);
        }
        return new AppCodeSSO(2, null, newAppCode(), session(account));
    }

    /** Anonymous sign-on (one anonymous customer per device) when loginName is empty, else name and password. */
    public SignonReplyInfo signon(Map<String, String> params) {
        if (!APP_CODES.contains(String.valueOf(params.get("appCode")))) {
            return new SignonReplyInfo(APP_AUTH_FAILED);
        }
        String name = params.get("loginName");
        if (SDKUtil.isEmpty(name)) {
            String deviceId = String.valueOf(params.get("deviceId"));
            return session(ANONYMOUS.computeIfAbsent(deviceId, d -> new Account("", null)));
        }
        return checkPassword(name, params.get("password"));
    }

    public SignonReplyInfo signIn(Map<String, String> params) {
        if (SDKUtil.isEmpty(params.get("appKey")) || SDKUtil.isEmpty(params.get("appSecret"))) {
            return new SignonReplyInfo(APP_AUTH_FAILED);
        }
        if (SDKUtil.isEmpty(params.get("loginName")) || SDKUtil.isEmpty(params.get("password"))) {
            return new SignonReplyInfo(BAD_PARAM);
        }
        return checkPassword(params.get("loginName"), params.get("password"));
    }

    public ReplyInfo sendMobileAuthCode(String token, String mobile) {
        ErrorInfo error = checkTokenAndMobile(token, mobile);
        if (error != null) {
            return new ReplyInfo(1, error);
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        AUTH_CODES.put(mobile, code);
        SDKUtil.LogD(TAG, "SMS code for " + mobile + ": " + code);
        return new ReplyInfo(0, null);
    }

    /** Checks the code without using it up: registration needs it afterwards. */
    public ReplyInfo checkMobileAuthCode(String token, String mobile, String code) {
        ErrorInfo error = checkTokenAndMobile(token, mobile);
        if (error == null && (code == null || !code.equals(AUTH_CODES.get(mobile)))) {
            error = BAD_AUTH_CODE;
        }
        return new ReplyInfo(error == null ? 0 : 1, error);
    }

    /** Creates the account of the mobile number, or sets the new password of an existing one; uses the code up. */
    public SignonReplyInfo mobileAuthCodeRegist(Map<String, String> params) {
        if (!APP_CODES.contains(String.valueOf(params.get("appCode")))) {
            return new SignonReplyInfo(APP_AUTH_FAILED);
        }
        String mobile = params.get("mobilephone");
        String password = params.get("password");
        if (!isMobile(mobile) || SDKUtil.isEmpty(password)
                || !SUBSCRIBER_TYPES.contains(String.valueOf(params.get("subscriberType")))) {
            return new SignonReplyInfo(BAD_PARAM);
        }
        String code = params.get("authCode");
        if (code == null || !AUTH_CODES.remove(mobile, code)) {
            return new SignonReplyInfo(BAD_AUTH_CODE);
        }
        Account account = ACCOUNTS.computeIfAbsent(mobile, m -> new Account(m, null));
        account.password = password;
        return session(account);
    }

    /** The customer of the token in this instance's HiSDKInfo; null for no, unknown or anonymous tokens. */
    public CustomerInfo getCustomerInfo() {
        String token = info == null ? null : info.getToken();
        Account account = SDKUtil.isEmpty(token) ? null : TOKENS.get(token);
        if (account == null || account.name.isEmpty()) {
            return null;
        }
        boolean phone = isMobile(account.name);
        return new CustomerInfo(phone ? 1 : 0, phone ? account.name : null,
                phone ? account.name : null, null, account.name);
    }

    private static String newAppCode() {
        String code = UUID.randomUUID().toString().replace("-", "");
        APP_CODES.add(code);
        return code;
    }

    private static SignonReplyInfo checkPassword(String name, String password) {
        Account account = ACCOUNTS.get(name);
        if (account == null) {
            return new SignonReplyInfo(NO_ACCOUNT);
        }
        if (account.password == null || !account.password.equals(password)) {
            return new SignonReplyInfo(WRONG_PASSWORD);
        }
        return session(account);
    }

    private static SignonReplyInfo session(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, account);
        return new SignonReplyInfo(token, TOKEN_EXPIRE, account.name, account.customerId,
                account.subscriberId, UUID.randomUUID().toString().replace("-", ""), REFRESH_EXPIRE);
    }

    private static ErrorInfo checkTokenAndMobile(String token, String mobile) {
        if (token == null || !TOKENS.containsKey(token)) {
            return BAD_TOKEN;
        }
        return isMobile(mobile) ? null : BAD_PARAM;
    }

    private static boolean isMobile(String s) {
        return s != null && s.matches("\\d{11}");
    }
}
