package com.ju.lib.datacommunication.network.http.builder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Replacement for the HTTP library's string POST builder: hands on to OkHttp.
 */
public class PostStringBuilder extends RequestBuilder<PostStringBuilder> {
    private String content = "";
    private String contentType;

    public PostStringBuilder(OkHttpClient client) {
        super(client);
    }

    public PostStringBuilder content(String content) {
        this.content = content == null ? "" : content;
        return this;
    }

    public PostStringBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    RequestBody body() {
        return RequestBody.create(contentType == null ? null : MediaType.parse(contentType), content);
    }
}
