package com.zalmevik.hiphone.paysdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of the pay-type task: "data" is the JSON array of {channel, configId, payType}.
 */
public class PaytypelistReply extends BaseReply {
    private final String data;

    public PaytypelistReply(JSONObject response) {
        super(response);
        JSONArray array = response.optJSONArray("data");
        data = array == null ? null : array.toString();
    }

    public String getData() {
        return data;
    }
}
