package com.zalmevik.hitv.hicloud.bean.account;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * Stand-in for the account SDK's sign-on reply: token, refresh token, their lifetimes in seconds,
 * login name ("" when anonymous), customer and subscriber ids.
 */
public class SignonReplyInfo extends ReplyInfo {
    private String token;
    private int tokenExpireTime;
    private String loginName;
    private int customerId;
    private int subscriberId;
    private String refreshToken;
    private int refreshTokenExpiredTime;

    public SignonReplyInfo(ErrorInfo error) {
        super(1, error);
    }

    public SignonReplyInfo(String token, int tokenExpireTime, String loginName, int customerId,
                           int subscriberId, String refreshToken, int refreshTokenExpiredTime) {
        super(0, null);
        this.token = token;
        this.tokenExpireTime = tokenExpireTime;
        this.loginName = loginName;
        this.customerId = customerId;
        this.subscriberId = subscriberId;
        this.refreshToken = refreshToken;
        this.refreshTokenExpiredTime = refreshTokenExpiredTime;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpireTime() {
        return tokenExpireTime;
    }

    public String getLoginName() {
        return loginName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getSubscriberId() {
        return subscriberId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getRefreshTokenExpiredTime() {
        return refreshTokenExpiredTime;
    }

    @Override
    public String toString() {
        return "SignonReplyInfo{" + super.toString() + (getReply() != 0 ? "" : ", loginName="
                + loginName + ", customerId=" + customerId + ", subscriberId=" + subscriberId) + "}";
    }
}
