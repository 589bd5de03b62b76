/*
 * Collects a mobile number to start either registration (Type 1) or password recovery (Type 2) by
 * SMS code. Tapping the button checks for an 11-digit number and starts SendMobileAuthCodeTask.
 * The task authenticates the app, signs on with empty credentials to get a token, and asks the
 * account service to send the code. onPostExecute turns the outcome into a message for mHandler,
 * which either opens VerifyCodeFragment with the number and token or shows an error toast.
 * mSignonListener is handed on to each fragment this page opens, and onDestroy cancels a task that
 * is still running.
 */
package com.zalmevik.higame.sdk.login;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.higame.sdk.globle.ErrorcodeMap;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.NetworkUtil;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.hitv.hicloud.bean.account.AppCodeReply;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.util.HashMap;

/**
 * 手机号注册 / 找回密码页面，发送短信验证码后跳转到验证码页面
 */

@SuppressLint("NewApi")
public class RegisterFragment extends BaseFragment {
    private TextView                    mRegisterTitle;
    private ImageView                   mCancalImageView;
    private ImageView                   mMobileCoinImageView;
    private EditText                    mMobileEditView;
    private CheckBox                    mCheckRegistRule;
    private Button                      mBtnRegister;
    private TextView                    mBtnRegistRule;
    /**
     * Holds the last submitted number; the handler reads it when passing the number on to
     * VerifyCodeFragment.
     */
    private String                      mMobile                  = "";
    private SendMobileAuthCodeTask      mSendMobileAuthCodeTask;

    /**
     * Message codes that onPostExecute sends to mHandler.
     */
    private static final int MSG_VALID_SUC = 1;
    private static final int MSG_VALID_ERROR = 2;

    /**
     * The fragment's arguments, or a new empty bundle. It is reused as the arguments of
     * VerifyCodeFragment, so any keys it already held, such as Type, are passed on.
     */
    private Bundle                      bd;

    private int                         type;

    /**
     * Created without a looper argument, it binds to the looper of the thread that builds the
     * fragment, so handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VALID_SUC:
                    dismissLoading();
                    // The token comes from the signon in SendMobileAuthCodeTask and is passed on
                    // to the code page.
                    String token = (String) msg.obj;
                    FragmentTransaction transaction = mActivity.getFragmentManager()
                            .beginTransaction();
                    VerifyCodeFragment verifyCodeFragment = new VerifyCodeFragment();
                    bd.putString("Mobile", mMobile);
                    bd.putString("Token", token);
                    verifyCodeFragment.setArguments(bd);
                    // Replacing the container and adding to the back stack lets the back key
                    // return to this page.
                    transaction.replace(ResourceUtil.getId("container"), verifyCodeFragment,
                            "verifycode_fragment");
                    transaction.addToBackStack("verifycode_fragment");
                    transaction.commitAllowingStateLoss();
                    // The transaction runs later on the main thread, so the listener set here is
                    // in place before the new fragment starts.
                    verifyCodeFragment.setSignonListener(mSignonListener);
                    break;
                case MSG_VALID_ERROR:
                    dismissLoading();
                    // obj is null when there was no network or when a step failed before
                    // sendMobileAuthCode replied; otherwise ErrorcodeMap turns the error code into
                    // a string resource.
                    if (msg.obj != null) {
                        ErrorInfo error = (ErrorInfo) msg.obj;
                        Utils.showMyToast(mActivity,
                                "获取验证码失败，"
                                        + mActivity.getResources().getString(
                                                ErrorcodeMap.getErrorcode(mActivity,
                                                        error.getErrorCode())));
                    } else
                        Utils.showMyToast(mActivity, "获取验证码失败，暂时无法获取数据");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                ResourceUtil.getLayoutId("hisense_register_fragment"),
                container, false);
        // "Type" selects the mode: 1 registers, 2 recovers a password. It stays 0 without
        // arguments, and then setBtnloginOnClickable changes nothing; the bundle handed on to the
        // code screen then starts empty.
        bd = this.getArguments();
        if (bd != null) {
            type = bd.getInt("Type");
        } else {
            bd = new Bundle();
        }
        mRegisterTitle = (TextView) v.findViewById(ResourceUtil.getId("register_title"));
        mCancalImageView = (ImageView) v.findViewById(ResourceUtil.getId("cancal"));
        mMobileCoinImageView = (ImageView) v.findViewById(ResourceUtil.getId("mobile_coin"));
        mMobileEditView = (EditText) v.findViewById(ResourceUtil.getId("mobile_edit"));
        mCheckRegistRule = (CheckBox) v.findViewById(ResourceUtil.getId("check_regist_rule"));
        mBtnRegistRule = (TextView) v.findViewById(ResourceUtil.getId("btn_regist_rule"));
        mBtnRegister = (Button) v.findViewById(ResourceUtil.getId("btn_register"));

        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly 11 numeric characters are required: "12345678901" starts the task, while
                // a 10-digit entry shows the invalid-number toast. The loading indicator shown
                // here is dismissed in both handler cases.
                mMobile = mMobileEditView.getText().toString();
                if (!SDKUtil.isEmpty(mMobile) && mMobile.length() == 11
                        && Utils.isNumeric(mMobile)) {
                    mSendMobileAuthCodeTask = new SendMobileAuthCodeTask();
                    mSendMobileAuthCodeTask.execute(mMobile);
                    showLoading();
                } else {
                    Utils.showMyToast(mActivity, "手机号不合法");
                }
            }
        });
        // Rechecks the button whenever the agreement box changes; setBtnloginOnClickable reads
        // isChecked itself.
        mCheckRegistRule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!SDKUtil.isEmpty(mMobileEditView.getText().toString())) {
                    setBtnloginOnClickable(true);
                } else {
                    setBtnloginOnClickable(false);
                }
            }
        });
        // Sets the clear icon's first visibility from any text already in the field.
        if (!SDKUtil.isEmpty(mMobileEditView.getText().toString())) {
            mMobileCoinImageView.setVisibility(View.VISIBLE);
        } else {
            mMobileCoinImageView.setVisibility(View.INVISIBLE);
        }
        mMobileEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text shows the clear icon and asks for the button to be enabled,
                // subject to the mode rules in setBtnloginOnClickable; empty text hides the icon
                // and disables the button.
                if (s.length() > 0) {
                    mMobileCoinImageView.setVisibility(View.VISIBLE);
                    if (!SDKUtil.isEmpty(mMobileEditView.getText().toString())) {
                        setBtnloginOnClickable(true);
                    } else {
                        setBtnloginOnClickable(false);
                    }
                } else {
                    mMobileCoinImageView.setVisibility(View.INVISIBLE);
                    setBtnloginOnClickable(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // type 2: 找回密码
        if (type == 2) {
            mRegisterTitle.setText(ResourceUtil.getStringId("login_findpass_bn"));
            mBtnRegister.setText(ResourceUtil.getStringId("login_findpass_bn"));
            mCheckRegistRule.setVisibility(View.INVISIBLE);
            mBtnRegistRule.setVisibility(View.INVISIBLE);
        }

        mCancalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports result code 0 with no data to the listener before the page pops itself
                // off the back stack.
                mSignonListener.onSignonResult(0, null);
                mActivity.getFragmentManager().popBackStackImmediate();
            }
        });
        mMobileCoinImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the stored number and the field, then hides the icon and disables the
                // button.
                mMobile = "";
                mMobileEditView.setText(mMobile);
                mMobileCoinImageView.setVisibility(View.INVISIBLE);
                setBtnloginOnClickable(false);
            }
        });
        // type 1: 注册
        if (type == 1) {
            mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_no_click_back"));
            mBtnRegister.setClickable(false);
        }
        mBtnRegistRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement page on top of this one in the back stack and hands it the
                // same signon listener.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ProtocolFragment protocolFragment = new ProtocolFragment();
                transaction.replace(ResourceUtil.getId("container"), protocolFragment,
                        "protocolFragment_fragment");
                transaction.addToBackStack("protocolFragment_fragment");
                transaction.commitAllowingStateLoss();
                protocolFragment.setSignonListener(mSignonListener);
            }
        });

        return v;
    }

    /**
     * Enables or disables the submit button and sets a matching background. In mode 1 it needs
     * both onClickable and a checked agreement box, so text with an unchecked box stays disabled.
     * In mode 2 only onClickable counts, and any other mode leaves the button unchanged.
     */
    private void setBtnloginOnClickable(boolean onClickable) {
        if (type == 1) {
            if (onClickable && mCheckRegistRule.isChecked()) {
                mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_common_account_btn_selector"));
                mBtnRegister.setClickable(true);
            } else {
                mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_dis_sign_in"));
                mBtnRegister.setClickable(false);
            }
        } else if (type == 2) {
            if (onClickable) {
                mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_common_account_btn_selector"));
                mBtnRegister.setClickable(true);
            } else {
                mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_dis_sign_in"));
                mBtnRegister.setClickable(false);
            }
        }
    }

    /**
     * Runs the three account calls off the main thread, with the number in params[0]; the token
     * from signon is kept in mToken for onPostExecute.
     */
    class SendMobileAuthCodeTask extends AsyncTask<String, Object, ReplyInfo> {
        private String mToken;

        @Override
        protected ReplyInfo doInBackground(String... params) {
            // Without a network the task returns null, which the handler shows as the generic
            // failure toast.
            if (!NetworkUtil.isNetWorkAvailable(mActivity)) {
                return null;
            } else {
                ReplyInfo result = null;
                AppCodeReply appCodeReply = Globle.getAccountService().appAuth(
                        Globle.hiGameSettings.getAppkey(),
                        Globle.hiGameSettings.getAppSecret());
                // Each step needs a reply of 0 to go on; a failed app auth or signon leaves result
                // null.
                if (appCodeReply != null && appCodeReply.getReply() == 0) {
                    HashMap<String, String> pa = new HashMap<String, String>();
                    pa.put("appCode", appCodeReply.getCode());
                    pa.put("deviceId", Globle.getDeviceId());
                    // An empty login name and password are sent, so the token comes from a signon
                    // made without user credentials.
                    pa.put("loginName", "");
                    pa.put("password", "");
                    SignonReplyInfo signonReplyInfo = Globle.getAccountService().signon(pa);
                    if (signonReplyInfo != null && signonReplyInfo.getReply() == 0) {
                        mToken = signonReplyInfo.getToken();
                        result = Globle.getAccountService().sendMobileAuthCode(
                                mToken, params[0]);
                    }
                }
                return result;
            }
        }

        @Override
        protected void onPostExecute(ReplyInfo result) {
            // Runs on the main thread. Success needs a reply of 0 from sendMobileAuthCode; any
            // other reply passes its ErrorInfo to the handler.
            if (result != null && result.getReply() == 0) {
                Message msg = new Message();
                msg.what = MSG_VALID_SUC;
                msg.obj = mToken;
                mHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = MSG_VALID_ERROR;
                msg.obj = (result != null ? result.getError() : null);
                mHandler.sendMessage(msg);
            }
            // Clearing the field tells onDestroy that no task is pending.
            mSendMobileAuthCodeTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled. A cancelled AsyncTask skips onPostExecute, so no
        // message reaches the handler after the fragment is gone.
        if (mSendMobileAuthCodeTask != null
                && mSendMobileAuthCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSendMobileAuthCodeTask.cancel(true);
            mSendMobileAuthCodeTask = null;
        }
    }
}
