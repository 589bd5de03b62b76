package com.ju.lib.datacommunication.network.http.builder;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Replacement for the HTTP library's GET builder: hands on to OkHttp.
 */
public class GetBuilder extends RequestBuilder<GetBuilder> {
    public GetBuilder(OkHttpClient client) {
        super(client);
    }

    @Override
    RequestBody body() {
        return null;
    }
}
