/*
 * Receives a sign-on result as an integer code together with a Bundle of details.
 */
package com.zalmevik.higame.sdk.callback;

import android.os.Bundle;

public interface SignonListener {

    void onSignonResult(int code, Bundle info);
}
