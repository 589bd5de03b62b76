package com.ju.lib.datacommunication.network.http;

import com.ju.lib.datacommunication.network.http.builder.GetBuilder;
import com.ju.lib.datacommunication.network.http.builder.PostFormBuilder;
import com.ju.lib.datacommunication.network.http.builder.PostStringBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Replacement for the HTTP library's entry point used by HttpHandler2: hands on to OkHttp.
 */
public class HttpManager {
    private static HttpApi sApi;

    public static HttpConfig obtainHttpConfig() {
        return new HttpConfig();
    }

    public static synchronized void setupHttpApi(HttpConfig config) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeOut, TimeUnit.MILLISECONDS);
        if (config.cache != null) {
            b.cache(config.cache);
        }
        sApi = new HttpApi(b.build());
    }

    /** Before setupHttpApi this sets up the defaults of a new HttpConfig. */
    public static synchronized HttpApi getHttpApi() {
        if (sApi == null) {
            setupHttpApi(obtainHttpConfig());
        }
        return sApi;
    }

    /** Starts requests on the configured client. */
    public static class HttpApi {
        private final OkHttpClient client;

        HttpApi(OkHttpClient client) {
            this.client = client;
        }

        public GetBuilder get() {
            return new GetBuilder(client);
        }

        public PostFormBuilder postForm() {
            return new PostFormBuilder(client);
        }

        public PostStringBuilder postString() {
            return new PostStringBuilder(client);
        }
    }
}
