package com.ju.lib.datacommunication.network.http.builder;

import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Replacement for the HTTP library's common request builder: builds the OkHttp request and runs
 * it. With the system property higame.server set, every request goes to that scheme, host and
 * port, path and query kept.
 */
abstract class RequestBuilder<T extends RequestBuilder<T>> {
    private final OkHttpClient client;
    private final Request.Builder request = new Request.Builder();
    private String url;

    RequestBuilder(OkHttpClient client) {
        this.client = client;
    }

    /** The body to post, or null for a GET. */
    abstract RequestBody body();

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String name, String value) {
        request.addHeader(name, value);
        return (T) this;
    }

    public HiResponse execute() throws HttpException {
        HttpUrl target = HttpUrl.get(url);
        String server = System.getProperty("higame.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl s = HttpUrl.get(server);
            target = target.newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build();
        }
        RequestBody body = body();
        Request r = (body == null ? request.get() : request.post(body)).url(target).build();
        try {
            return new HiResponse(client.newCall(r).execute());
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }
}
