package com.zalmevik.hitv.hicloud.bean.account;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * Stand-in for the account SDK's reply bean: reply 0 is success, 1 failure with an ErrorInfo.
 */
public class ReplyInfo {
    private final int reply;
    private final ErrorInfo error;

    public ReplyInfo(int reply, ErrorInfo error) {
        this.reply = reply;
        this.error = error;
    }

    public int getReply() {
        return reply;
    }

    public ErrorInfo getError() {
        return error;
    }

    @Override
    public String toString() {
        return "reply=" + reply + (error != null ? ", error=" + error : "");
    }
}
