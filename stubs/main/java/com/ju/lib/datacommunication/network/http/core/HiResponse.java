package com.ju.lib.datacommunication.network.http.core;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Replacement for the HTTP library's response: wraps the OkHttp response.
 */
public class HiResponse {
    private final Response response;

    public HiResponse(Response response) {
        this.response = response;
    }

    public int getCode() {
        return response.code();
    }

    public ResponseBody getBody() {
        return response.body();
    }
}
