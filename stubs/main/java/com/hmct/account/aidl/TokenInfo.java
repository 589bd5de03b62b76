package com.hmct.account.aidl;

import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;

/**
 * Stand-in for the device account app's result bean: errcode "0" with the sign-on, or an error code.
 */
public class TokenInfo {
    private final String errcode;
    private final SignonReplyInfo replayInfo;

    public TokenInfo(String errcode, SignonReplyInfo replayInfo) {
        this.errcode = errcode;
        this.replayInfo = replayInfo;
    }

    public String getErrcode() {
        return errcode;
    }

    public SignonReplyInfo getReplayInfo() {
        return replayInfo;
    }

    @Override
    public String toString() {
        return "TokenInfo{errcode=" + errcode + ", replayInfo=" + replayInfo + "}";
    }
}
