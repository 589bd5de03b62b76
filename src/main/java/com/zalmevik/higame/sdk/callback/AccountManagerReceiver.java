/*
 * Reacts to account broadcasts whose actions are defined in LoginUtils and keeps the Globle login
 * state in step. A logout clears the stored name, token and customer id and reports a cancel to
 * the pending login callback; an account change registers a one-shot listener, fetches sign-on
 * info on a new thread, and on success posts a reply Bundle to the login callback on the main
 * thread. Globle's static fields are the state shared with the rest of the SDK.
 */
package com.zalmevik.higame.sdk.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.LoginUtils;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;

public class AccountManagerReceiver extends BroadcastReceiver {
    public AccountManagerReceiver() {
    }

    private static final String TAG="AccountManagerReceiver";
    /**
     * Bound to the main looper, so the login callback runs on the UI thread whichever thread
     * delivers the listener result.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper());
    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.d(TAG, "AccountManagerReceiver action:"+intent.getAction());
        if(LoginUtils.ACTION_HMCT_ACCOUNT_LOGOUT.equals(intent.getAction())) {
            // Cleared to empty strings rather than null, so readers of Globle see "" after a
            // logout.
            Globle.setLoginName("");
            Globle.setToken("");
            Globle.setCustomerId("");
            if(Globle.loginCallback != null) {
                Globle.loginCallback.onFailure("LoginCancel", KeyConstant.FAIL_LOGIN_CANCELD);
            }
            // Set after the callback fires; the account-change branch resets it to false.
            Globle.isReceivedHisenseAccountLogout = true;

        }else if(LoginUtils.ACTION_HMCT_ACCOUNT_CHANGE.equals(intent.getAction())) {
            Globle.isReceivedHisenseAccountLogout = false;

            // onReceive runs on the main thread, so listener registration and the sign-on request
            // are moved to a separate thread.
            new Thread() {
                @Override
                public void run() {
                    // The listener is added before getSignOnInfo so the result it triggers is not
                    // missed.
                    LoginUtils.getInstance().addHisenseLoginListener(mOnHisenseLoginListener);
                    LoginUtils.getInstance().getSignOnInfo();
                }
            }.start();
        }
    }

    private LoginUtils.OnHisenseLoginListener mOnHisenseLoginListener=new LoginUtils.OnHisenseLoginListener() {
        @Override
        public void onLoginSuccess(final SignonReplyInfo result) {
            Log.d(TAG, "onLoginSuccess:"+Globle.mIsShowHisenseLogin);
            // The listener removes itself first, so each account-change broadcast handles exactly
            // one result and must register again.
            LoginUtils.getInstance().removeHisenseLoginListener(mOnHisenseLoginListener);
            // When Globle.mIsShowHisenseLogin is true, no reply is built or delivered.
            if(!Globle.mIsShowHisenseLogin) {
                final Bundle bd = new Bundle();
                // Reply 0 marks success, and isChangeAccount true tells the caller this login came
                // from an account switch.
                bd.putInt(KeyConstant.BUNDLE_KEY_REPLY, 0);
                bd.putString(KeyConstant.BUNDLE_KEY_TOKEN, result.getToken());
                bd.putInt(KeyConstant.BUNDLE_KEY_VALIDTIME, result.getTokenExpireTime());
                bd.putString(KeyConstant.BUNDLE_KEY_NAME, result.getLoginName());
                bd.putInt(KeyConstant.BUNDLE_KEY_SUBSCRIBERID, result.getSubscriberId());
                bd.putInt(KeyConstant.BUNDLE_KEY_CUSTOMERID, result.getCustomerId());
                bd.putString(KeyConstant.BUNDLE_KEY_REFRESHTOKEN, result.getRefreshToken());
                bd.putInt(KeyConstant.BUNDLE_KEY_REFRESHTOKENEXPIREDTIME, result.getRefreshTokenExpiredTime());
                bd.putBoolean(KeyConstant.BUNDLE_KEY_ISCHANGEACCOUNT, true);

                if (Globle.loginCallback != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Globle.loginCallback.onSuccess(bd);
                        }
                    });
                }
            }
        }

        @Override
        public void onLoginFailed() {
            Log.d(TAG, "onLoginFailed:");
            // Failure only unregisters the listener; no callback is invoked.
            LoginUtils.getInstance().removeHisenseLoginListener(mOnHisenseLoginListener);
        }
    };
}
