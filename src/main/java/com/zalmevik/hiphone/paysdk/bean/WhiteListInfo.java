package com.zalmevik.hiphone.paysdk.bean;

import org.json.JSONObject;

/**
 * One merchant allowed to pay: its package name and its MD5 key.
 */
public class WhiteListInfo {
    private final String packageName;
    private final String md5Key;

    public WhiteListInfo(JSONObject jo) {
        packageName = jo.optString("packageName");
        md5Key = jo.optString("md5Key");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMd5Key() {
        return md5Key;
    }
}
