/*
 * Opens the SDK's private SharedPreferences file. The same file name gives the same instance
 * across the process, so all SDK settings live in one file.
 */
package com.zalmevik.higame.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file (Const.KEY_PREFS_FILE).
 */
public class SharePreUtil {

    public static SharedPreferences getSharePre(Context context) {
        return context.getSharedPreferences(Const.KEY_PREFS_FILE, Context.MODE_PRIVATE);
    }
}
