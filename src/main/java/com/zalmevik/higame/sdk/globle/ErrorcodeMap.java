package com.zalmevik.higame.sdk.globle;

import android.content.Context;

/**
 * Maps an error code of the sign-in service to the string resource "error_code_<code>", or to
 * "error_code_default" for a code without its own text.
 */
public class ErrorcodeMap {

    public static int getErrorcode(Context context, String code) {
        int id = context.getResources().getIdentifier("error_code_" + code, "string", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("error_code_default", "string", context.getPackageName());
        }
        return id;
    }
}
