/*
 * Runs the SDK sign-on screen and picks one of three paths at start. It can resume an existing
 * account session through LoginUtils and its listener, sign in in the background with saved
 * encrypted credentials through LoginTask, or show LoginFragment for manual entry. Each UI step is
 * posted to mHandler as a message. A successful reply goes through processSignonResult, which
 * fills the Globle session and posts the real-name step; that step shows the fragment with the
 * reply and starts GetRecommendIntentService, whose GetParamReceiver then tells the fragment login
 * succeeded. The outcome reaches Globle.loginCallback in onSignonResult, which finishes the
 * activity. Globle.mIsShowHisenseLogin and mIsFirstEnter are shared flags that onResume reads and
 * every close path resets.
 */
package com.zalmevik.higame.sdk.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.callback.SignonListener;
import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.BusinessLogReport;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.NetworkUtil;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import static com.zalmevik.higame.sdk.utils.EncryptUtils.AESDecrypt;
import static com.zalmevik.higame.sdk.utils.EncryptUtils.AESEncrypt;

/**
 * Implements SignonListener so LoginFragment can hand its result back through onSignonResult.
 */
@SuppressLint("NewApi")
public class LoginRegisterActivity extends Activity implements SignonListener {
    public static final String TAG = "LoginRegisterActivity";
    /**
     * Kept so onDestroy can cancel a running sign-in; set back to null once onPostExecute has
     * handled the reply.
     */
    private LoginTask mLoginTask;

    /**
     * Loading overlay: hidden when the manual login fragment is shown and made visible again for
     * the real-name step.
     */
    private RelativeLayout login_view;
    private TextView mLoadingText;

    private LoginFragment loginFragment;

    private static final int MSG_LOGIN_BACKGROUND = 0;
    private static final int MSG_LOGIN_FRAGMENT = 1;
    private static final int MSG_LOGIN_ENTERREALNAME = 2;
    private static final int MSG_CLOSE_CURRENT = 3;

    /**
     * Read from the launch intent; it decides which callback branch onSignonResult takes, and any
     * value other than LOGIN_TYPE_CHANGEACCOUNT follows the auto-login branch.
     */
    private int loginType = LOGIN_TYPE_AUTOLOGIN;
    /**
     * Holds the encrypted forms as read from preferences or the log file; they are decrypted only
     * when shown or handed to LoginTask.
     */
    private String loginName;
    private String password;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_BACKGROUND:
                    mLoginTask = new LoginTask();
                    // The task gets plaintext values and encrypts them again itself before saving
                    // them on success.
                    mLoginTask.execute(AESDecrypt(loginName), AESDecrypt(password));
                    break;
                case MSG_LOGIN_FRAGMENT:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    loginFragment = new LoginFragment();
                    transaction.replace(ResourceUtil.getId("container"), loginFragment, "login_fragment");
                    transaction.addToBackStack("login_fragment");

                    // commitAllowingStateLoss avoids the exception a plain commit throws when a
                    // message, such as the 2000 ms delayed login, is handled after the activity
                    // state has been saved.
                    transaction.commitAllowingStateLoss();
                    loginFragment.setSignonListener(LoginRegisterActivity.this);
                    login_view.setVisibility(View.INVISIBLE);
                    break;
                case MSG_LOGIN_ENTERREALNAME:
                    FragmentTransaction realNameTransaction = getFragmentManager().beginTransaction();
                    loginFragment = new LoginFragment();
                    realNameTransaction.replace(ResourceUtil.getId("container"), loginFragment, "login_fragment");
                    realNameTransaction.addToBackStack("login_fragment");

                    realNameTransaction.commitAllowingStateLoss();
                    loginFragment.setSignonListener(LoginRegisterActivity.this);
                    // obj is the SignonReplyInfo posted by processSignonResult, so the fragment
                    // can continue from the signed-in reply.
                    if (msg.obj != null) {
                        loginFragment.setSignResult((SignonReplyInfo)msg.obj);
                    }
                    // The fragment is told login succeeded only later, when GetParamReceiver gets
                    // result code 1 from the service.
                    requestSysParam();
                    login_view.setVisibility(View.VISIBLE);
                    break;
                // Posted from onResume with a 500 ms delay; onLoginSuccess removes it if a sign-on
                // arrives first, so a late success still reaches the real-name step.
                case MSG_CLOSE_CURRENT:
                    Globle.mIsShowHisenseLogin = false;
                    mIsFirstEnter = true;
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Null check covers calls made before onCreate has looked up the view.
     */
    public void hideLoading() {
        if (login_view != null) {
            login_view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("hisense_login_layout"));
        setRequestedOrientation(Globle.hiGameSettings.getOrientation());
        mLoadingText = (TextView) findViewById(ResourceUtil.getId("text1"));
        login_view = (RelativeLayout) findViewById(ResourceUtil.getId("login_view"));
        // Flags are reset on every creation so state left by an earlier instance cannot close this
        // one in onResume.
        Globle.mIsShowHisenseLogin = false;
        mIsFirstEnter = true;
        Intent intent = getIntent();
        if (intent != null) {
            loginType = intent.getIntExtra(LOGIN_TYPE, LOGIN_TYPE_AUTOLOGIN);
        }
        // Registered before any LoginUtils call so no callback is missed, and removed again in
        // onDestroy.
        LoginUtils.getInstance().addHisenseLoginListener(mOnHisenseLoginListener);

        // Change-account with an existing account opens the external login at once with the flag
        // set, so onResume closes this screen when the user returns; without an account the
        // fragment is shown directly.
        if (loginType == LOGIN_TYPE_CHANGEACCOUNT) {
            if (LoginUtils.getInstance().isHisenseAccountExists()) {
                Globle.mIsShowHisenseLogin = true;
                LoginUtils.getInstance().startLogin();
            } else {
                mHandler.sendEmptyMessage(MSG_LOGIN_FRAGMENT);
                login_view.setVisibility(View.INVISIBLE);
            }
        } else {
            login_view.setVisibility(View.VISIBLE);
            if (LoginUtils.getInstance().isHisenseAccountExists()) {
                mLoadingText.setText(getResources().getString(ResourceUtil.getStringId("loading_text_login")));
                LoginUtils.getInstance().addHisenseLoginListener(mOnHisenseLoginListener);
                // Results arrive through mOnHisenseLoginListener; on a first failure the listener
                // falls back to the external login screen.
                LoginUtils.getInstance().getSignOnInfo();
            } else {
                SharedPreferences sp = SharePreUtil.getSharePre(this);
                loginName = sp.getString(Const.KEY_PREFS_NAME, "");
                password = sp.getString(Const.KEY_PREFS_PASSWORD, "");
                // Saved preferences are used only when both fields decrypt to non-empty text;
                // otherwise the log file is tried.
                if (SDKUtil.isEmpty(AESDecrypt(loginName)) || SDKUtil.isEmpty(AESDecrypt(password))) {
                    try {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // The file is expected to hold "encryptedName|encryptedPassword"; the
                            // pipe is escaped because split takes a regex, so "abc|def" yields
                            // exactly the two parts required below, each trimmed.
                            File file = new File(getFilesDir() + "/HisenseSDK/log");
                            if (file.exists()) {
                                String loginInfo = Utils.readFile(getFilesDir() + "/HisenseSDK/log");
                                if (!SDKUtil.isEmpty(loginInfo)) {
                                    String[] info = loginInfo.split("\\|");
                                    if (info != null && info.length == 2) {
                                        if (!SDKUtil.isEmpty(info[0]) && !SDKUtil.isEmpty(info[1])) {
                                            loginName = info[0].trim();
                                            password = info[1].trim();
                                            if (!SDKUtil.isEmpty(AESDecrypt(loginName)) && !SDKUtil.isEmpty(AESDecrypt(password))) {
                                                // The 2000 ms delay keeps the loading text, with the
                                                // decrypted name appended, on screen before the
                                                // network sign-in starts.
                                                mHandler.sendEmptyMessageDelayed(MSG_LOGIN_BACKGROUND, 2000);
                                                mLoadingText.setText(getResources().getString(ResourceUtil.getStringId("loading_text_login")) + ":" + AESDecrypt(loginName));
                                                // Returning here skips the fragment fallback below.
                                                return;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached when the file is absent, malformed, decrypts to empty, or reading it
                    // throws.
                    mHandler.sendEmptyMessage(MSG_LOGIN_FRAGMENT);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_LOGIN_BACKGROUND, 2000);
                    mLoadingText.setText(getResources().getString(ResourceUtil.getStringId("loading_text_login")) + ":" + AESDecrypt(loginName));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With more than one entry only one level is popped; at the last entry the screen is
        // treated as cancelled and onSignonResult reports it and finishes.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                getFragmentManager().popBackStack();
            }
            onSignonResult(RESULT_CANCELED, null);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkLog.d(TAG, "onResume:" + Globle.isReceivedHisenseAccountLogout + " mIsShowHisenseLogin:" + Globle.mIsShowHisenseLogin + " mIsFirstEnter:" + mIsFirstEnter
                + " loginName:" + Globle.getLoginName());
        // The flag means the external login screen was opened. The first onResume after onCreate
        // still sees mIsFirstEnter true and only clears it; a later onResume, when the user comes
        // back, schedules the close, as does a received logout.
        if (Globle.mIsShowHisenseLogin && (Globle.isReceivedHisenseAccountLogout || !mIsFirstEnter)) {
            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_CURRENT, 500);
        }
        if (mIsFirstEnter) {
            mIsFirstEnter = false;
        }

    }

    /**
     * params[0] is the plaintext name and params[1] the password; a null result, returned when
     * there is no network, is handled as a failure.
     */
    class LoginTask extends AsyncTask<String, Object, SignonReplyInfo> {
        private String loginName;
        private String password;

        @Override
        protected SignonReplyInfo doInBackground(String... params) {
            if (!NetworkUtil.isNetWorkAvailable(LoginRegisterActivity.this)) {
                return null;
            } else {
                loginName = params[0];
                password = params[1];
                HashMap<String, String> pa = new HashMap<String, String>();
                pa.put("deviceId", Globle.getDeviceId());
                pa.put("loginName", loginName);
                pa.put("password", password);
                pa.put("appKey", Globle.hiGameSettings.getAppkey());
                pa.put("appSecret", Globle.hiGameSettings.getAppSecret());
                pa.put(Const.KEY_PARAMS_DEVSERIAL, Const.KEY_PARAMS_SERIALVALUE);
                // signIn runs on the task's background thread, so it can block here.
                return Globle.getAccountService().signIn(pa);
            }

        }

        @Override
        protected void onPostExecute(SignonReplyInfo result) {
            // Only reply code 0 counts as success.
            if (result != null && result.getReply() == 0) {
                processSignonResult(result);
                SharedPreferences sp = SharePreUtil.getSharePre(LoginRegisterActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                // Credentials are saved encrypted so the next launch can sign in automatically
                // from preferences.
                editor.putString(Const.KEY_PREFS_NAME, AESEncrypt(loginName));
                editor.putString(Const.KEY_PREFS_PASSWORD, AESEncrypt(password));
                editor.commit();
                mLoginTask = null;
                BusinessLogReport.reportLoginStatus(LoginRegisterActivity.this,true);
            } else {
                //进入登录界面
                BusinessLogReport.reportLoginStatus(LoginRegisterActivity.this,false);
                mHandler.sendEmptyMessage(MSG_LOGIN_FRAGMENT);
                mLoginTask = null;
            }

        }
    }

    /**
     * Copies the reply's ids, token and name into Globle, storing the numeric ids as strings, then
     * hands the reply to the real-name step.
     */
    private void processSignonResult(SignonReplyInfo result) {
        Bundle bd = new Bundle();
        bd.putInt(KeyConstant.BUNDLE_KEY_REPLY, 0);
        bd.putString(KeyConstant.BUNDLE_KEY_TOKEN, result.getToken());
        bd.putInt(KeyConstant.BUNDLE_KEY_VALIDTIME, result.getTokenExpireTime());
        bd.putString(KeyConstant.BUNDLE_KEY_NAME, result.getLoginName());
        bd.putInt(KeyConstant.BUNDLE_KEY_SUBSCRIBERID, result.getSubscriberId());
        bd.putInt(KeyConstant.BUNDLE_KEY_CUSTOMERID, result.getCustomerId());
        bd.putString(KeyConstant.BUNDLE_KEY_REFRESHTOKEN, result.getRefreshToken());
        bd.putInt(KeyConstant.BUNDLE_KEY_REFRESHTOKENEXPIREDTIME, result.getRefreshTokenExpiredTime());
        Globle.setCustomerId(String.valueOf(result.getCustomerId()));
        Globle.setSubscriberId(String.valueOf(result.getSubscriberId()));
        Globle.setToken(bd.getString(KeyConstant.BUNDLE_KEY_TOKEN));
        Globle.setLoginName(bd.getString(KeyConstant.BUNDLE_KEY_NAME));
        //进入用户实名
        Message msg = new Message();
        // The fragment work runs in handleMessage, so this method only posts the reply.
        msg.what = MSG_LOGIN_ENTERREALNAME;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the sign-in thread; removing MSG_LOGIN_BACKGROUND stops a
        // delayed login from starting after destruction.
        if (mLoginTask != null && !mLoginTask.isCancelled()) {
            mLoginTask.cancel(true);
        }
        mLoginTask = null;
        mIsFirstEnter = true;
        Globle.mIsShowHisenseLogin = false;
        mHandler.removeMessages(MSG_LOGIN_BACKGROUND);
        LoginUtils.getInstance().removeHisenseLoginListener(mOnHisenseLoginListener);
        loginFragment = null;
    }

    public final static int LOGIN_TYPE_AUTOLOGIN = 0;
    public final static int LOGIN_TYPE_CHANGEACCOUNT = 2;
    public final static String LOGIN_TYPE = "LoginType";

    /**
     * Called by LoginFragment, and by onBackPressed with RESULT_CANCELED and a null bundle.
     */
    @Override
    public void onSignonResult(int result, final Bundle bundle) {
        // In change-account mode a successful bundle is marked as an account change before the
        // callback gets it.
        if (loginType == LOGIN_TYPE_CHANGEACCOUNT) {
            if (result == RESULT_OK) {
                bundle.putBoolean(KeyConstant.BUNDLE_KEY_ISCHANGEACCOUNT, true);
                Globle.loginCallback.onSuccess(bundle);
                setResult(RESULT_OK);

            } else if (result == RESULT_CANCELED) {
                SdkLog.d(TAG, "click changeAccount & clicked cancel button:");
                // A cancel while a session still exists, with both name and token non-empty, keeps
                // the previous login: the result is OK and no failure is reported.
                if (!TextUtils.isEmpty(Globle.getLoginName()) && !TextUtils.isEmpty(Globle.getToken())) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                    Globle.loginCallback.onFailure("LoginCancel", KeyConstant.FAIL_LOGIN_CANCELD);
                }

            } else {
                setResult(RESULT_CANCELED);
                Globle.loginCallback.onFailure("LoginCancel", KeyConstant.FAIL_LOGIN_CANCELD);
            }
        } else {
            if (result == RESULT_OK) {
                // In auto-login mode the token is taken from the fragment's bundle before success
                // is reported.
                Globle.setToken(bundle.getString(KeyConstant.BUNDLE_KEY_TOKEN));
                Globle.loginCallback.onSuccess(bundle);
            } else {
                Globle.loginCallback.onFailure("LoginCancel", KeyConstant.FAIL_LOGIN_CANCELD);
            }
        }

        // The notice appears only after a successful login, while notices are still allowed, and
        // when the bundle does not flag the real-name screen.
        if (result == RESULT_OK && Globle.isCanShowNotice && bundle != null && !bundle.getBoolean(KeyConstant.BUNDLE_KEY_ISSHOWREALNAME, false)) {
            showNotice();
        }

        Globle.mIsShowHisenseLogin = false;
        mIsFirstEnter = true;
        SdkLog.d(TAG, "onSignonResult:" + result + " loginType:" + loginType);
        finish();
    }

    private void showNotice() {
        SharedPreferences preferences = getSharedPreferences("game_sdk", Context.MODE_PRIVATE);
        int times = preferences.getInt("notice_times", 0);
        long time = preferences.getLong("date", 0);
        // The stored date defaults to 0, the epoch, so the first run always differs from today and
        // resets the counter.
        String oldDate = new SimpleDateFormat("yyyy-MM-dd").format(time);
        String nowDate = new SimpleDateFormat("yyyy-MM-dd").format(Utils.getCurrentTimeMillis());
        SharedPreferences.Editor editor = preferences.edit();
        if (!nowDate.equals(oldDate)) {
            times = 0;
            editor.putLong("date", Utils.getCurrentTimeMillis());
            editor.putInt("notice_times", 0);
            editor.commit();
        }
        if (times < Globle.maxShowTime) {
            times++;
            if (preferences != null) {
                editor.putInt("notice_times", times);
                editor.commit();
            }
            // Started with the application context and FLAG_ACTIVITY_NEW_TASK; this activity
            // finishes right after in onSignonResult.
            Intent i_webview = new Intent(Globle.getSdkApp(), SelfServiceAccountActivity.class);
            i_webview.putExtra("fun", 5);
            i_webview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i_webview);
        } else {
            Globle.isCanShowNotice = false;
        }
    }

    /**
     * True until the first onResume clears it, and set back to true on every close path.
     */
    private boolean mIsFirstEnter = true;

    /**
     * Failure uses mIsShowHisenseLogin as a one-retry guard: the first failure sets it and opens
     * the external login screen, and a second failure, with it already set, reports the cancel to
     * loginCallback when one is set.
     */
    LoginUtils.OnHisenseLoginListener mOnHisenseLoginListener = new LoginUtils.OnHisenseLoginListener() {

        @Override
        public void onLoginSuccess(SignonReplyInfo result) {
            Globle.mIsShowHisenseLogin = false;
            SdkLog.d(TAG, "onLoginSuccess:" + Globle.mIsShowHisenseLogin);
            mHandler.removeMessages(MSG_CLOSE_CURRENT);
            processSignonResult(result);
            BusinessLogReport.reportLoginStatus(LoginRegisterActivity.this,true);
        }

        @Override
        public void onLoginFailed() {
            // The Globle token and name are cleared so a failed session is not treated as signed
            // in, for example by the cancel check in onSignonResult.
            Globle.setToken("");
            Globle.setLoginName("");
            SdkLog.d(TAG, "onLoginFailed:"+Globle.mIsShowHisenseLogin);
            if (!Globle.mIsShowHisenseLogin) {
                Globle.mIsShowHisenseLogin = true;
                LoginUtils.getInstance().startLogin();
            } else {
                BusinessLogReport.reportLoginStatus(LoginRegisterActivity.this,false);
                if (Globle.loginCallback != null) {
                    Globle.loginCallback.onFailure("LoginCancel", KeyConstant.FAIL_LOGIN_CANCELD);
                }
            }
        }

    };

    /**
     * The Handler is created on the calling thread, the main thread here, so onReceiveResult runs
     * there and can touch the fragment and views.
     */
    private void requestSysParam() {
        SdkLog.d(TAG, "onLoginSuccess requestSysParam:" + Globle.mIsShowHisenseLogin);
        Intent intent = new Intent(this, GetRecommendIntentService.class);
        intent.putExtra(GetRecommendIntentService.KEY_RECEIVER, new GetParamReceiver(new Handler()));
        startService(intent);
    }

    private class GetParamReceiver extends ResultReceiver {

        public GetParamReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 1 moves the fragment on; other codes leave it waiting.
            if (resultCode == 1) {
                if (loginFragment != null && loginFragment.getHandler() != null) {
                    SdkLog.d(TAG, "onReceiveResult resultCode:" + resultCode + " force:" + Globle.isForceCert());
                    loginFragment.getHandler().sendEmptyMessage(LoginFragment.MSG_LOGIN_SUC);
                    login_view.setVisibility(View.VISIBLE);
                }
            }
        }

    }
}
