package com.zalmevik.hitv.hicloud.bean.account;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * Stand-in for the account SDK's app authentication reply: the app code on success.
 */
public class AppCodeReply extends ReplyInfo {
    private final String code;

    public AppCodeReply(int reply, ErrorInfo error, String code) {
        super(reply, error);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
