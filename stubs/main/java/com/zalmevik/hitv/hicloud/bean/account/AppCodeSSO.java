package com.zalmevik.hitv.hicloud.bean.account;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * Stand-in for the account SDK's app authentication reply with single sign-on: reply 1 failure,
 * 0 an app code, 2 an app code plus the sign-on of the device's account.
 */
public class AppCodeSSO extends AppCodeReply {
    private final SignonReplyInfo signon;

    public AppCodeSSO(int reply, ErrorInfo error, String code, SignonReplyInfo signon) {
        super(reply, error, code);
        this.signon = signon;
    }

    public SignonReplyInfo toSignonReply() {
        return signon;
    }

    @Override
    public String toString() {
        return "AppCodeSSO{" + super.toString() + (signon != null ? ", " + signon : "") + "}";
    }
}
