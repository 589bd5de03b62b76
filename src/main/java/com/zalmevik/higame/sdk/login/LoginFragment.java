/*
 * Runs a phone-number login screen. It checks the input, signs in on a background task and then
 * starts a service for system parameters. A successful task stores the session in global state and
 * starts that service; a failed one posts MSG_LOGIN_FAILED to mHandler. The service's result
 * receiver posts MSG_LOGIN_SUC. The handler then either reports the sign-in and finishes the
 * activity, or enters real-name certification, which checks the certification status over HTTP and
 * may show RealNameFragment. Successful sign-ins are reported through sendCallback, which also
 * stores the encrypted credentials. mSignResult, mLoginName and mPassword are shared by the view
 * listeners, the task and these callbacks.
 */
package com.zalmevik.higame.sdk.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.exit.GetRecommendIntentService;
import com.zalmevik.higame.sdk.globle.ErrorcodeMap;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.http.HttpDataUtil;
import com.zalmevik.higame.sdk.utils.BusinessLogReport;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.EncryptUtils;
import com.zalmevik.higame.sdk.utils.NetworkUtil;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.File;
import java.util.HashMap;

/**
 * mActivity, mSignonListener, showLoading and dismissLoading are not declared in this class, so
 * they come from BaseFragment.
 */
@SuppressLint("NewApi")
public class LoginFragment extends BaseFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private ImageView mCancalImageView;

    private TextView mBtnForgetPassword;

    private Button mBtnlogin;

    private TextView mBtnRegist;

    private EditText mLoginEditView;

    private EditText mPasswordEdit;

    private ImageView mPasswordCoinImageView;

    private ImageView mloginCoinImageView;

    private ImageView mPasswordDelCoinImageView;

    /**
     * Taken from the field on each login click and cleared by the delete icon. setLoginStatus
     * stores it only when both this and mPassword are non-empty.
     */
    private String mLoginName = "";

    /**
     * Set on each login click and each eye-icon tap, and cleared by the password delete icon.
     * onCreateView puts it back into the field.
     */
    private String mPassword = "";

    /**
     * Task in flight. onPostExecute sets it to null, and onDestroy cancels it only while it is
     * RUNNING.
     */
    private LoginTask mLoginTask;

    /**
     * True means the field is currently masked, so the next eye tap unmasks it.
     */
    private boolean isPsw = true;

    private RegisterFragment mRegisterFragment;

    /**
     * Sent only by GetParamReceiver when the parameter service returns result code 1, not by
     * LoginTask itself.
     */
    public static final int MSG_LOGIN_SUC = 0x01;

    /**
     * Sent by LoginTask; msg.obj holds the reply's ErrorInfo, or null.
     */
    private static final int MSG_LOGIN_FAILED = 0x02;

    private RealNameFragment mRealNameFragment;

    public SignonReplyInfo getSignResult() {
        return mSignResult;
    }

    public void setSignResult(SignonReplyInfo mSignResult) {
        this.mSignResult = mSignResult;
    }

    /**
     * Reply of the last successful sign-in, set in onPostExecute before the parameter service
     * starts. enterRealNameInfo and sendCallback read it.
     */
    private SignonReplyInfo mSignResult;

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. Every login outcome is funnelled through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN_SUC:
                    SdkLog.d(TAG, "LoginFragment " + "MSG_LOGIN_SUC");
                    // Loading stays visible while certification is checked; showRealNameFragment
                    // dismisses it later.
                    if (needCert()) {
                        enterRealNameInfo();
                    } else {
                        dismissLoading();
                        sendCallback(mSignResult, false);
                        mActivity.finish();
                    }
                    break;
                case MSG_LOGIN_FAILED:
                    dismissLoading();
                    // obj is null when the network was unavailable, when signIn returned null, or
                    // when the reply carried no ErrorInfo; the else branch then shows a fixed
                    // text. Otherwise ErrorcodeMap turns the error code into a string resource id.
                    if (msg.obj != null) {
                        ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                        Utils.showMyToast(
                                mActivity,
                                "\u767b\u5f55\u5931\u8d25,"
                                        + mActivity
                                        .getResources()
                                        .getString(
                                                ErrorcodeMap
                                                        .getErrorcode(
                                                                mActivity,
                                                                errorInfo.getErrorCode())));
                    } else {
                        Utils.showMyToast(
                                mActivity,
                                "\u767b\u5f55\u5931\u8d25,\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u6570\u636e");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Real-name certification is needed unless it already succeeded, or it was shown once and is not forced.
    private boolean needCert() {
        // Both flags are keyed by the current global login name plus a suffix, so each account
        // keeps its own pair.
        SharedPreferences sharedPreferences = SharePreUtil
                .getSharePre(Globle.getSdkApp());
        boolean certSuccess = sharedPreferences.getBoolean(Globle.getLoginName() + RealNameFragment.KEY_CERT_SUCCESS, false);
        boolean hasShowCert = sharedPreferences.getBoolean(Globle.getLoginName() + RealNameFragment.KEY_HAS_SHOW, false);
        // Example: certSuccess false, hasShowCert true, force off gives false; with force on it
        // gives true whatever hasShowCert is.
        if (certSuccess) {
            return false;
        } else {
            if (Globle.isForceCert()) {
                return true;
            }
            if (!hasShowCert) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void enterRealNameInfo() {
        // Returns without reporting or finishing when there is no reply or no token.
        if (mSignResult == null || mSignResult.getToken() == null) {
            return;
        }

        SdkLog.d(TAG, "enterRealNameInfo ");

        // Both outcomes are posted to mHandler, so they run on its looper thread whatever thread
        // delivers the HTTP callback.
        HttpDataUtil.getRealInfo(new HiGameSDKCallback<RealInfoReply>() {
            @Override
            public void onSuccess(RealInfoReply realInfoReply) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sharePre = SharePreUtil.getSharePre(mActivity);
                        // Marks this account certified, so needCert returns false for it on later
                        // logins. The report then uses isShowRealName false because no form was
                        // shown.
                        sharePre.edit().putBoolean(Globle.getLoginName() + RealNameFragment.KEY_CERT_SUCCESS, true).apply();
                        sendCallback(mSignResult, false);
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg, int errorCode) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRealNameFragment();
                    }
                });
            }
        });
    }

    /**
     * requestSysParam builds this with a new Handler, so onReceiveResult runs on that handler's
     * thread. Only result code 1 continues the login; other codes are ignored here.
     */
    private class GetParamReceiver extends ResultReceiver {

        public GetParamReceiver(Handler handler) {
            super(handler);
        }

        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1) {
                mHandler.sendEmptyMessage(MSG_LOGIN_SUC);
            }
        }

    }

    /**
     * Swaps the login screen for the certification form in the "container" view and adds it to the
     * back stack. commitAllowingStateLoss lets the commit run even after the activity saved its
     * state; the transaction may then be lost on restore.
     */
    private void showRealNameFragment() {
        dismissLoading();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        mRealNameFragment = RealNameFragment.newInstace();
        mRealNameFragment.setSignonListener(mSignonListener);
        // Both onSuccess and a non-forced cancel report the sign-in with isShowRealName true. A
        // forced cancel clears the session, reports RESULT_CANCELED instead and finishes.
        mRealNameFragment.setCallBackListener(new OnRealNameCallback() {
            @Override
            public void onSuccess() {
                sendCallback(mSignResult, true);
            }

            @Override
            public void onCancel(boolean isForce) {
                if (!isForce) {
                    sendCallback(mSignResult, true);
                } else {
                    SdkLog.d(TAG, "force realname fail");
                    // Clears the global name and token and the stored credentials before the
                    // cancel is reported.
                    clearLoginStatus();
                    Toast.makeText(mActivity, ResourceUtil.getStringId("real_name_fail"), Toast.LENGTH_SHORT).show();
                    if (mSignonListener != null) {
                        mSignonListener.onSignonResult(Activity.RESULT_CANCELED, null);
                    }
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            }
        });
        fragmentTransaction.replace(ResourceUtil.getId("container"), mRealNameFragment,
                "real_name");
        fragmentTransaction.addToBackStack("real_name");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is rebuilt each time. The fields are refilled from mLoginName and mPassword, so
        // text cached before a login click or eye tap comes back, for example after popping back
        // from the register screen.
        View v = inflater.inflate(
                ResourceUtil.getLayoutId("hisense_login_fragment"), container, false);
        mCancalImageView = (ImageView) v.findViewById(ResourceUtil.getId("cancal"));
        mloginCoinImageView = (ImageView) v.findViewById(ResourceUtil.getId("login_coin"));
        mPasswordCoinImageView = (ImageView) v.findViewById(ResourceUtil.getId("password_coin"));
        mPasswordDelCoinImageView = (ImageView) v.findViewById(ResourceUtil.getId("pw_del_coin"));
        mLoginEditView = (EditText) v.findViewById(ResourceUtil.getId("login_edit"));
        mPasswordEdit = (EditText) v.findViewById(ResourceUtil.getId("password_edit"));
        mBtnlogin = (Button) v.findViewById(ResourceUtil.getId("btn_login"));
        mBtnForgetPassword = (TextView) v.findViewById(ResourceUtil.getId("btn_forget_password"));
        mBtnRegist = (TextView) v.findViewById(ResourceUtil.getId("btn_regist"));
        mLoginEditView.setText(mLoginName);
        mPasswordEdit.setText(mPassword);
        mBtnlogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mLoginName = mLoginEditView.getText().toString();
                mPassword = mPasswordEdit.getText().toString();

                // Example: "12345678901" with "abcdef" passes this check. A 10-digit name or a
                // 5-character password fails it. An 11-character name such as "1234567890a" passes
                // here but fails the numeric check below.
                if (SDKUtil.isEmpty(mLoginName)
                        || SDKUtil.isEmpty(mPassword)
                        || mLoginName.length() != 11
                        || mPassword.length() < 6) {
                    Utils.showMyToast(
                            mActivity,
                            "\u767b\u5f55\u540d\u6216\u8005\u5bc6\u7801\u4e0d\u7b26\u5408\u89c4\u5219");
                } else if (!Utils.isNumeric(mLoginName)) {
                    Utils.showMyToast(
                            mActivity,
                            "\u767b\u5f55\u540d\u4e0d\u7b26\u5408\u89c4\u5219\uff0c\u5e94\u4e3a\u60a8\u7684\u624b\u673a\u53f7");
                } else {
                    // A new task is made on every click because an AsyncTask runs only once.
                    // execute returns at once, and onPostExecute runs later on the main thread, so
                    // showLoading always comes before any dismissLoading.
                    mLoginTask = new LoginTask();
                    mLoginTask.execute(mLoginName, mPassword);
                    showLoading();
                }
            }
        });

        // The setText calls above run before the watchers are added, so the icons and button state
        // for the restored text are set here by hand.
        if (!SDKUtil.isEmpty(mLoginEditView.getText().toString())) {
            mloginCoinImageView.setVisibility(View.VISIBLE);
        } else {
            mloginCoinImageView.setVisibility(View.INVISIBLE);
        }

        if (!SDKUtil.isEmpty(mPasswordEdit.getText().toString())) {
            mPasswordDelCoinImageView.setVisibility(View.VISIBLE);
        } else {
            mPasswordDelCoinImageView.setVisibility(View.INVISIBLE);
        }

        if (!(SDKUtil.isEmpty(mLoginEditView.getText().toString())) && !(SDKUtil.isEmpty(mPasswordEdit.getText().toString()))) {
            setBtnloginOnClickable(true);
        } else {
            setBtnloginOnClickable(false);
        }

        // s is the login field's whole text, so s.length() > 0 means the field is non-empty. The
        // button is enabled only if the password field is non-empty too.
        mLoginEditView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    mloginCoinImageView.setVisibility(View.VISIBLE);
                    if (!(SDKUtil.isEmpty(mLoginEditView.getText()
                            .toString()))
                            && !(SDKUtil.isEmpty(mPasswordEdit
                            .getText().toString()))) {
                        setBtnloginOnClickable(true);
                    } else {
                        setBtnloginOnClickable(false);
                    }
                } else {
                    mloginCoinImageView.setVisibility(View.INVISIBLE);
                    setBtnloginOnClickable(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });

        // Mirrors the login watcher for the password field and its delete icon.
        mPasswordEdit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    mPasswordDelCoinImageView.setVisibility(View.VISIBLE);
                    if (!(SDKUtil.isEmpty(mLoginEditView.getText()
                            .toString()))
                            && !(SDKUtil.isEmpty(mPasswordEdit
                            .getText().toString()))) {
                        setBtnloginOnClickable(true);
                    } else {
                        setBtnloginOnClickable(false);
                    }
                } else {
                    mPasswordDelCoinImageView.setVisibility(View.INVISIBLE);
                    setBtnloginOnClickable(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });

        // Reports RESULT_CANCELED first. The activity is finished only when popBackStackImmediate
        // actually popped an entry.
        mCancalImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSignonListener.onSignonResult(Activity.RESULT_CANCELED, null);
                if (mActivity.getFragmentManager().popBackStackImmediate()) {
                    mActivity.finish();
                }
            }

        });

        mloginCoinImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setText("") also fires the watcher, which hides the icon and disables the
                // button. The explicit calls leave the same state.
                mLoginName = "";
                mLoginEditView.setText(mLoginName);
                mloginCoinImageView.setVisibility(View.INVISIBLE);
                setBtnloginOnClickable(false);
            }
        });

        mPasswordDelCoinImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPassword = "";
                mPasswordEdit.setText(mPassword);
                mPasswordDelCoinImageView.setVisibility(View.INVISIBLE);
                setBtnloginOnClickable(false);
            }
        });

        mPasswordCoinImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Takes the current text before toggling, then sets it again and puts the cursor
                // at its end, e.g. index 8 for an 8-character password.
                mPassword = mPasswordEdit.getText().toString();
                if (!isPsw) {
                    isPsw = true;
                    mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPasswordCoinImageView.setImageResource(ResourceUtil.getDrawableId("hisense_ic_display"));
                } else {
                    isPsw = false;
                    mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPasswordCoinImageView.setImageResource(ResourceUtil.getDrawableId("hisense_ic_play"));
                }
                mPasswordEdit.setText(mPassword);
                mPasswordEdit.setSelection(mPassword.length());
            }
        });

        mBtnForgetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                mRegisterFragment = new RegisterFragment();
                Bundle bd = new Bundle();
                // Type 2 opens RegisterFragment for password recovery under its own tag; the
                // register button below uses Type 1.
                bd.putInt("Type", 2);
                mRegisterFragment.setArguments(bd);
                transaction.replace(ResourceUtil.getId("container"),
                        mRegisterFragment, "findps_fragment");
                transaction.addToBackStack("findps_fragment");
                transaction.commitAllowingStateLoss();
                // The commit only schedules the transaction, so the listener is in place before
                // the fragment starts.
                mRegisterFragment.setSignonListener(mSignonListener);
            }
        });

        mBtnRegist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                mRegisterFragment = new RegisterFragment();
                Bundle bd = new Bundle();
                bd.putInt("Type", 1);
                mRegisterFragment.setArguments(bd);
                transaction.replace(ResourceUtil.getId("container"),
                        mRegisterFragment, "register_fragment");
                transaction.addToBackStack("register_fragment");
                transaction.commitAllowingStateLoss();
                mRegisterFragment.setSignonListener(mSignonListener);
            }
        });

        return v;
    }

    /**
     * Background and clickability change together. With clickable false, taps do not reach the
     * login listener, so the validation above never runs.
     */
    private void setBtnloginOnClickable(boolean onClickable) {
        if (onClickable) {
            mBtnlogin.setBackgroundResource(ResourceUtil.getDrawableId("hisense_common_account_btn_selector"));
            mBtnlogin.setClickable(true);
        } else {
            mBtnlogin.setBackgroundResource(ResourceUtil.getDrawableId("hisense_dis_sign_in"));
            mBtnlogin.setClickable(false);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread, and onCancelled runs instead of
        // onPostExecute. This means no handler message is posted after destruction.
        if (mLoginTask != null
                && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    private void clearLoginStatus() {
        SdkLog.d(TAG, "clearLoginStatus ");
        Globle.setLoginName("");
        Globle.setToken("");
        SharedPreferences sp = SharePreUtil.getSharePre(mActivity);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so the removed keys are gone before the cancel is reported.
        editor.remove(Const.KEY_PREFS_NAME);
        editor.remove(Const.KEY_PREFS_PASSWORD);
        editor.commit();
        try {
            // The log file is deleted only when external storage reports MEDIA_MOUNTED. Any
            // exception is printed and ignored.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File file = Utils.getFilePath(mActivity
                        .getFilesDir() + "/HisenseSDK/", "log");
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the login name as params[0] and the password as params[1], the order used by the login
     * click.
     */
    class LoginTask extends AsyncTask<String, Object, SignonReplyInfo> {

        @Override
        protected SignonReplyInfo doInBackground(String... params) {

            // Without a network it returns null, which onPostExecute turns into the generic
            // failure toast.
            if (!NetworkUtil.isNetWorkAvailable(mActivity)) {
                return null;
            }
            HashMap<String, String> pa = new HashMap<String, String>();
            pa.put("deviceId", Globle.getDeviceId());
            pa.put("loginName", params[0]);
            pa.put("password", params[1]);
            pa.put("appKey", Globle.hiGameSettings.getAppkey());
            pa.put("appSecret", Globle.hiGameSettings.getAppSecret());
            pa.put(Const.KEY_PARAMS_DEVSERIAL, Const.KEY_PARAMS_SERIALVALUE);
            return Globle.getAccountService().signIn(pa);
        }

        @Override
        protected void onPostExecute(SignonReplyInfo result) {
            // A reply code of 0 is the only success. The global login name is set here before the
            // handler reaches needCert, which keys its flags on it.
            if (result != null && result.getReply() == 0) {
                mSignResult = result;
                Globle.setLoginName(result.getLoginName());
                Globle.setToken(result.getToken());
                Globle.setCustomerId(String.valueOf(result.getCustomerId()));
                Globle.setSubscriberId(String.valueOf(result.getSubscriberId()));
                BusinessLogReport.reportLoginStatus(mActivity, true);
                requestSysParam();

                // Cleared so onDestroy does not try to cancel a finished task.
                mLoginTask = null;
            } else {
                BusinessLogReport.reportLoginStatus(mActivity, false);
                Message msg = new Message();
                msg.what = MSG_LOGIN_FAILED;
                // The reply's ErrorInfo may itself be null, which also leads to the generic toast.
                msg.obj = (result == null ? null : result.getError());
                mHandler.sendMessage(msg);
                mLoginTask = null;
            }
        }
    }

    /**
     * Does nothing unless both cached values are non-empty. Each value is AES-encrypted on its own
     * and written to preferences and to the "log" file.
     */
    private void setLoginStatus() {

        if (TextUtils.isEmpty(mLoginName) || TextUtils.isEmpty(mPassword)) {
            return;
        }

        SharedPreferences sp = SharePreUtil.getSharePre(mActivity);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Const.KEY_PREFS_NAME, EncryptUtils.AESEncrypt(mLoginName));
        editor.putString(Const.KEY_PREFS_PASSWORD, EncryptUtils.AESEncrypt(mPassword));
        editor.commit();
        try {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File file = Utils.getFilePath(mActivity
                        .getFilesDir() + "/HisenseSDK/", "log");
                // The file holds the two encrypted strings joined by "|", name first. If
                // getFilePath returns null, the exception is caught and printed.
                Utils.writeFileData(
                        file.getAbsolutePath(),
                        EncryptUtils.AESEncrypt(mLoginName) + "|"
                                + EncryptUtils.AESEncrypt(mPassword));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when mActivity is null. Otherwise the login continues only through
     * GetParamReceiver.
     */
    private void requestSysParam() {
        if (mActivity != null) {
            Intent intent = new Intent(mActivity, GetRecommendIntentService.class);
            intent.putExtra(GetRecommendIntentService.KEY_RECEIVER, new GetParamReceiver(new Handler()));
            mActivity.startService(intent);
        }
    }

    /**
     * Called at the end of every successful path, so credentials are stored just before the result
     * is reported.
     */
    private void sendCallback(SignonReplyInfo result, boolean isShowRealName) {
        setLoginStatus();
        // A null reply is reported as RESULT_CANCELED with no bundle.
        if (result == null) {
            mSignonListener.onSignonResult(Activity.RESULT_CANCELED, null);
        } else {
            SdkLog.d(TAG, "SignonReplyInfo sendCallback");
            Bundle bd = new Bundle();
            bd.putBoolean(KeyConstant.BUNDLE_KEY_ISSHOWREALNAME, isShowRealName);
            // BUNDLE_KEY_REPLY is always 0 here, because only replies that passed the reply == 0
            // check reach this point. isShowRealName tells the caller whether the certification
            // form was shown.
            bd.putInt(KeyConstant.BUNDLE_KEY_REPLY, 0);
            bd.putString(KeyConstant.BUNDLE_KEY_TOKEN, result.getToken());
            bd.putInt(KeyConstant.BUNDLE_KEY_VALIDTIME, result.getTokenExpireTime());
            bd.putString(KeyConstant.BUNDLE_KEY_NAME, result.getLoginName());
            bd.putInt(KeyConstant.BUNDLE_KEY_SUBSCRIBERID, result.getSubscriberId());
            bd.putInt(KeyConstant.BUNDLE_KEY_CUSTOMERID, result.getCustomerId());
            bd.putString(KeyConstant.BUNDLE_KEY_REFRESHTOKEN, result.getRefreshToken());
            bd.putInt(KeyConstant.BUNDLE_KEY_REFRESHTOKENEXPIREDTIME, result.getRefreshTokenExpiredTime());
            mSignonListener.onSignonResult(Activity.RESULT_OK, bd);
        }
    }

    /**
     * Implemented in showRealNameFragment. onCancel(true) ends the login as canceled, while
     * onCancel(false) still reports it.
     */
    public interface OnRealNameCallback {
        void onSuccess();

        void onCancel(boolean isForce);
    }
}
