package com.zalmevik.higame.sdk.utils;

import android.content.Context;

import com.zalmevik.higame.sdk.login.LoginUtils;

public class NetworkUtil {

    /**
     * Same question as LoginUtils.isNetworkConnected, which does the work.
     */
    public static boolean isNetWorkAvailable(Context context) {
        return LoginUtils.isNetworkConnected(context);
    }
}
