package com.zalmevik.hiphone.paysdk.bean;

import org.json.JSONObject;

/**
 * Reply of the trade-upload task: the pay record id, the Alipay order string
 * (platFormAccessUrl) and, for Heepay channels, a JSON string with the channel's fields.
 */
public class UploadTradeInfoResult extends BaseReply {
    private final String payInfoId;
    private final String platFormAccessUrl;
    private final String jsonString;

    public UploadTradeInfoResult(JSONObject response) {
        super(response);
        payInfoId = response.optString("payInfoId");
        platFormAccessUrl = response.optString("platFormAccessUrl");
        jsonString = response.optString("jsonString");
    }

    public String getPayInfoId() {
        return payInfoId;
    }

    public String getPlatFormAccessUrl() {
        return platFormAccessUrl;
    }

    public String getJsonString() {
        return jsonString;
    }
}
