package com.zalmevik.hiphone.paysdk.bean;

import org.json.JSONObject;

/**
 * An app recommended on the exit screen: name, icon address and download address.
 */
public class Appinfo {
    private final String appName;
    private final String iconUrl;
    private final String appUrl;

    public Appinfo(JSONObject jo) {
        appName = jo.optString("appName");
        iconUrl = jo.optString("iconUrl");
        appUrl = jo.optString("appUrl");
    }

    public String getAppName() {
        return appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }
}
