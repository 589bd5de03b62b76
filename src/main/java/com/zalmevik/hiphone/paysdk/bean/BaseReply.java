package com.zalmevik.hiphone.paysdk.bean;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import org.json.JSONObject;

/**
 * A platform reply (the "response" object): resultCode 0 is success, anything else is a server
 * error whose errorCode and errorDesc become getErrorInfo().
 */
public class BaseReply {
    private ErrorInfo errorInfo;

    public BaseReply(JSONObject response) {
        if (!isSuccess(response)) {
            errorInfo = new ErrorInfo(response.optString("errorCode"), response.optString("errorDesc"));
        }
    }

    public static boolean isSuccess(JSONObject response) {
        return response.optInt("resultCode", -1) == 0;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
