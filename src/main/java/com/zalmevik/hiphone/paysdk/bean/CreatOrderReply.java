/*
 * Reads the order fields from the reply object after BaseReply has recorded any error. optString
 * turns a missing field into "", so the getters never return null. toString lists the three fields
 * together with the error info.
 */
package com.zalmevik.hiphone.paysdk.bean;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import org.json.JSONObject;

/**
 * Reply of the create-order task: status "0" with the platform's order number and the callback
 * address the trade upload passes on.
 */
public class CreatOrderReply extends BaseReply {
    private final String status;
    private final String outTradeNo;
    private final String innerCallBackUrl;

    /**
     * super runs first, so the error info is set before the order fields are read. A failed reply
     * still has its fields read.
     */
    public CreatOrderReply(JSONObject response) {
        super(response);
        status = response.optString("status");
        outTradeNo = response.optString("outTradeNo");
        innerCallBackUrl = response.optString("innerCallBackUrl");
    }

    public String getStatus() {
        return status;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getInnerCallBackUrl() {
        return innerCallBackUrl;
    }

    @Override
    public String toString() {
        return "CreatOrderReply{status=" + status + ", outTradeNo=" + outTradeNo + ", innerCallBackUrl="
                + innerCallBackUrl + ", errorInfo=" + getErrorInfo() + "}";
    }
}
