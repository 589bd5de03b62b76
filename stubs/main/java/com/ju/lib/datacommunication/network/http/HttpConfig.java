package com.ju.lib.datacommunication.network.http;

import java.io.File;

import okhttp3.Cache;

/**
 * Replacement for the HTTP library's settings: cache and timeouts for OkHttp. The HTTP-DNS
 * service is not available; its values are only kept.
 */
public class HttpConfig {
    Cache cache;
    int connectTimeOut = 10000;
    int readTimeOut = 10000;
    private boolean httpDns;
    private String dnsDeviceId;
    private File dnsDir;

    public HttpConfig setCache(File dir, int maxBytes) {
        cache = new Cache(dir, maxBytes);
        return this;
    }

    public HttpConfig setConnectTimeOut(int ms) {
        connectTimeOut = ms;
        return this;
    }

    public HttpConfig setReadTimeOut(int ms) {
        readTimeOut = ms;
        return this;
    }

    public HttpConfig setHttpDns(boolean enable, String deviceId, File dir) {
        httpDns = enable;
        dnsDeviceId = deviceId;
        dnsDir = dir;
        return this;
    }
}
