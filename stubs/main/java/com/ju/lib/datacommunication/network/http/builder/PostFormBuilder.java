package com.ju.lib.datacommunication.network.http.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Replacement for the HTTP library's form POST builder: hands on to OkHttp. A null value is
 * posted as an empty field.
 */
public class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
    private Map<String, String> params;

    public PostFormBuilder(OkHttpClient client) {
        super(client);
    }

    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    RequestBody body() {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return form.build();
    }
}
