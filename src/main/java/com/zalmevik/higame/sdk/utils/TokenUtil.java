/*
 * Obtains a sign-on token, first through an existing account login and otherwise through app
 * authentication followed by sign-on. Static fields are shared between getSignon and the login
 * listener callbacks: a callback clears waitFlag, while the polling loop waits for that for about
 * three seconds. If no token results, getSignon calls itself again with a growing delay.
 */
package com.zalmevik.higame.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.LoginUtils;
import com.zalmevik.hitv.hicloud.bean.account.AppCodeSSO;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.util.HashMap;

public class TokenUtil {

	private final static String TAG = TokenUtil.class.getSimpleName();
	/**
	 * These static fields are shared by all getSignon calls and by the listener callbacks.
	 */
	private static int sTryCount = 0;
	private static boolean needGetToken = false;
	private static boolean waitFlag = true;

	private static SignonReplyInfo signonInfo = null;

	/**
	 * Blocks the calling thread through sleeps and network calls, so it must not run on the main
	 * thread. Returns null when no network is available. Callers pass 0 for tryCount; each retry
	 * passes the next value.
	 */
	public static SignonReplyInfo getSignon(final Context context,
			int tryCount) {
		// Cleared first so a result from an earlier call is never returned.
		signonInfo = null;
		if (!NetworkUtil.isNetWorkAvailable(context)) {
			return signonInfo;
		}
		needGetToken = true;
		waitFlag = true;
		sTryCount = 0;
		// First path: when an account login exists, request its sign-on info and wait for the
		// listener.
		if (LoginUtils.getInstance().isHisenseAccountExists()) {
			LoginUtils.getInstance().addHisenseLoginListener(
					new LoginUtils.OnHisenseLoginListener() {
						@Override
						public void onLoginSuccess(SignonReplyInfo
														   signonReplyInfo) {
							needGetToken = false;
							signonInfo = signonReplyInfo;
							waitFlag = false;
							sTryCount = 0;
						}

						@Override
						public void onLoginFailed() {
							needGetToken = true;
							waitFlag = false;
							sTryCount = 0;
						}
					});
			LoginUtils.getInstance().getSignOnInfo();

			// Polls every 100 ms. sTryCount exceeds 30 after the 31st sleep, so the wait ends
			// after about 3.1 s and falls through to app authentication.
			while (waitFlag) {
				sTryCount++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (sTryCount > 30) {
					waitFlag = false;
					needGetToken = true;
					sTryCount = 0;
					break;
				}
			}
		}
		// needGetToken is false only after onLoginSuccess ran. The returned info may still have no
		// token, because this return skips the retry check below.
		if(!needGetToken){
			SdkLog.d(TAG," get token by hisense account, empty:"+ TextUtils.isEmpty(Globle.getToken()));
			return signonInfo;
		}

		// Second path: authenticate the app with the device id and the app key and secret from
		// Globle.hiGameSettings.
		HiSDKInfo hiSDKInfo = new HiSDKInfo();
		hiSDKInfo.setLanguageId(SDKUtil.getLocaleLanguage());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceId", Globle.getDeviceId());
		params.put("appKey", Globle.hiGameSettings.getAppkey());
		params.put("appSecret", Globle.hiGameSettings.getAppSecret());

		HiCloudAccountService hiCloudAccountService = HiCloudServiceFactory
				.getHiCloudAccountService(hiSDKInfo);
		AppCodeSSO appCodeSSO = hiCloudAccountService.appAuthSSO(params);

		// A null result or reply 1 skips token retrieval. Reply 2 is converted directly with
		// toSignonReply. Any other reply gives an app code that is exchanged for a token below.
		if (appCodeSSO != null && appCodeSSO.getReply() != 1) {

			if (appCodeSSO.getReply() == 2) {
				//有sso
				signonInfo = appCodeSSO.toSignonReply();
				SdkLog.d(TAG, "有sso，认证成功");
			} else {
				//匿名认证
				SdkLog.d(TAG, "匿名认证");
				String appCode = appCodeSSO.getCode();
				params.clear();
				params.put("appCode", appCode);
				SharedPreferences preferences = SharePreUtil
						.getSharePre(context);
				String tempPass = preferences.getString(Const.KEY_PREFS_PASSWORD, "");
				String tempName = preferences.getString(Const.KEY_PREFS_NAME, "");
				// If either stored value decrypts to empty, only an empty loginName is sent with
				// no password; otherwise both decrypted values are sent.
				if(SDKUtil.isEmpty(EncryptUtils.AESDecrypt(tempName)) || SDKUtil.isEmpty(EncryptUtils.AESDecrypt(tempPass)))
				{
					params.put("loginName", "");
				}else{
					params.put("loginName", EncryptUtils.AESDecrypt(tempName));
					params.put("password", EncryptUtils.AESDecrypt(tempPass));
				}
				params.put("deviceId", Globle.getDeviceId());
				// 根据认证码获取token
				SignonReplyInfo signonReplyInfo = hiCloudAccountService.signon(params);

				// A null reply or reply 1 leaves signonInfo null, which starts the retry below.
				if (signonReplyInfo != null && signonReplyInfo.getReply() != 1) {
					signonInfo = signonReplyInfo;
				} else {
					SdkLog.d(TAG, "reply error" + signonReplyInfo);
				}
			}
		} else {
			SdkLog.d(TAG, "appCodeSso fail" + appCodeSSO);
		}

		// Retries while there is no token, until tryCount reaches 3. Starting from 0, the waits are
		// 0, 1 and 2 s, so there are at most four attempts. Each retry also repeats the
		// account-login wait.
		if((signonInfo == null || TextUtils.isEmpty(signonInfo.getToken())) && (tryCount < 3)){
            try {
                Thread.sleep(tryCount * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return getSignon(context, ++tryCount);
        }

		SdkLog.d(TAG,"signonInfo " + signonInfo);
		// After the last attempt the value is returned even if its token is empty.
		if(signonInfo != null )
		{
			SdkLog.d(TAG,"token empty = " + TextUtils.isEmpty(signonInfo.getToken()));
			SdkLog.d(TAG,"customerId = "+ signonInfo.getCustomerId());
			SdkLog.d(TAG,"subId = "+signonInfo.getSubscriberId());

		}
		return signonInfo;
	}
}
