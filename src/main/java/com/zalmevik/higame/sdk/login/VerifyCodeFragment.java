/*
 * Collects an SMS verification code for a mobile number passed in through the fragment arguments,
 * checks it with the account service, and on success replaces itself with PasswordFragment. Button
 * clicks start AsyncTasks, and their onPostExecute posts what-codes to one Handler, which makes
 * every UI change: a 60-second countdown that locks the resend button, error toasts, and the
 * fragment transaction. The arguments Bundle is kept and reused, with the entered code added, as
 * PasswordFragment's arguments. onDestroy cancels running tasks and stops the countdown.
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

@SuppressLint("NewApi")
public class VerifyCodeFragment extends BaseFragment {

	private TextView mVerifyCodeTitle;
	private ImageView mCancalImageView;
	private TextView mMobileTextView;
	private EditText mVerifyCodeEditView; 
	private Button mBtnVerifyCode;
	private Button mBtnCommit;

	private VerifyCodeTask mVerifyCodeTask;
	private SendMobileAuthCodeTask mSendMobileAuthCodeTask;
	
	/**
	 * Seconds left before the resend button unlocks; set to 60 when the view is built and after
	 * each successful send, lowered by one on each MSG_COUNT tick.
	 */
	private int countTime;
	
	/**
	 * Read from the "Type" argument; only the value 2 is tested, to swap the title text.
	 */
	private int type;
	private String mMobile;
	private String mToken;
	/**
	 * Copied from the edit field at commit time and forwarded to PasswordFragment under the
	 * "VerifyCode" key.
	 */
	private String mVerifyCode = "";
	
	/**
	 * The incoming arguments Bundle, kept so the same Bundle can be handed on to PasswordFragment.
	 */
	private Bundle bd;

	/**
	 * MSG_COUNT drives the countdown, MSG_SUC and MSG_ERROR come from VerifyCodeTask, and
	 * MSG_VALID_SUC and MSG_VALID_ERROR come from SendMobileAuthCodeTask.
	 */
	private static final int MSG_COUNT = 1;
	private static final int MSG_SUC = 2;
	private static final int MSG_ERROR = 3;
	private static final int MSG_VALID_SUC = 4;
	private static final int MSG_VALID_ERROR = 5;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each tick lowers the count and reschedules itself 1 s later until it reaches zero.
			// Starting from 60, the first tick shows "59秒", the 59th shows "1秒", and the 60th
			// restores the enabled button.
			case MSG_COUNT:
				countTime--;
				if(countTime==0){
					mBtnVerifyCode.setBackgroundResource(ResourceUtil.getDrawableId("hisense_verifycode_btn"));
					mBtnVerifyCode.setText(ResourceUtil.getStringId("get_verifycode"));
					mBtnVerifyCode.setTextColor(mActivity.getResources().getColor(ResourceUtil.getColorId("color_ffffffff")));
					mBtnVerifyCode.setClickable(true);
					// Drops any tick still queued so the count does not keep falling past zero.
					mHandler.removeMessages(MSG_COUNT);
				}
				else{
					mBtnVerifyCode.setBackgroundResource(ResourceUtil.getDrawableId("hisense_verifycode_dis_btn"));
					mBtnVerifyCode.setTextColor(mActivity.getResources().getColor(ResourceUtil.getColorId("color_f08f8e8e")));
					mBtnVerifyCode.setText(countTime + "秒");
					mBtnVerifyCode.setClickable(false);
					mHandler.sendEmptyMessageDelayed(MSG_COUNT, 1000);
				}
				break;

			case MSG_SUC:
				dismissLoading();
				// Stops the countdown before leaving this screen; commitAllowingStateLoss lets the
				// switch go through even if the reply arrives after the activity saved its state.
				mHandler.removeMessages(MSG_COUNT);
				FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
				
				PasswordFragment passwordFragment = new PasswordFragment();
				bd.putString("VerifyCode", mVerifyCode);
				passwordFragment.setArguments(bd);
				transaction.replace(ResourceUtil.getId("container"), passwordFragment, "password_fragment");
				transaction.addToBackStack("password_fragment");
				transaction.commitAllowingStateLoss();
				// Passes the same sign-on listener on, so the next screen reports its result to
				// the same receiver.
				passwordFragment.setSignonListener(mSignonListener);
				break;

			case MSG_ERROR:
				dismissLoading();
				// A null obj means there was no network or no reply, so a generic message is shown
				// instead of a mapped error string.
				if (msg.obj != null) {
					ErrorInfo error = (ErrorInfo) msg.obj;
					Utils.showMyToast(mActivity, mActivity.getResources().getString(ErrorcodeMap.getErrorcode(mActivity, error.getErrorCode())));
				} else {
					Utils.showMyToast(mActivity, "验证码校验失败，暂时无法获取数据");
				}
				break;

			// Restarts the countdown at 60; queued ticks are removed first so only one tick chain
			// runs, otherwise the count would drop twice per second.
			case MSG_VALID_SUC:
				Utils.showMyToast(mActivity, "验证码已发送");
				countTime = 60;
				mBtnVerifyCode.setText(countTime + "秒");
				mBtnVerifyCode.setClickable(false);
				mBtnVerifyCode.setBackgroundResource(ResourceUtil.getDrawableId("hisense_verifycode_dis_btn"));
				mBtnVerifyCode.setTextColor(mActivity.getResources().getColor(ResourceUtil.getColorId("color_f08f8e8e")));
				mHandler.removeMessages(MSG_COUNT);
				mHandler.sendEmptyMessageDelayed(MSG_COUNT, 1000);
				break;

			case MSG_VALID_ERROR:
				if (msg.obj != null) {
					ErrorInfo error = (ErrorInfo) msg.obj;
					Utils.showMyToast(mActivity, "获取验证码失败，" + mActivity.getResources().getString(ErrorcodeMap.getErrorcode(mActivity, error.getErrorCode())));
				} else {
					Utils.showMyToast(mActivity, "获取验证码失败，暂时无法获取数据");
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtil.getLayoutId("hisense_verifycode_fragment"),
				container, false);

		// Reads "Type", "Mobile" and "Token"; without arguments the fields keep their defaults (0
		// and null).
		bd = getArguments();
		if(bd!=null){
			type = bd.getInt("Type");
			mMobile = bd.getString("Mobile");
			mToken = bd.getString("Token");
		}

		mVerifyCodeTitle = (TextView) v.findViewById(ResourceUtil.getId("register_title"));
		mCancalImageView = (ImageView) v.findViewById(ResourceUtil.getId("cancal"));
		mMobileTextView = (TextView) v.findViewById(ResourceUtil.getId("login_edit"));
		mVerifyCodeEditView = (EditText) v.findViewById(ResourceUtil.getId("verifycode_edit"));
		mBtnVerifyCode = (Button) v.findViewById(ResourceUtil.getId("btn_getverify"));
		mBtnCommit = (Button) v.findViewById(ResourceUtil.getId("btn_commit"));

		// type 2: password recovery flow
		if(type==2){
			mVerifyCodeTitle.setText(ResourceUtil.getStringId("login_findpass_bn"));
		}
		
		mMobileTextView.setText("+86 "+mMobile);
		mCancalImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports result code 0 with no data to the listener, then pops this screen off
				// the back stack at once.
				mSignonListener.onSignonResult(0, null);
				mActivity.getFragmentManager().popBackStackImmediate();
			}
		});
		
		mBtnVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSendMobileAuthCodeTask = new SendMobileAuthCodeTask();
				mSendMobileAuthCodeTask.execute(mMobile);
				// The countdown restarts once the reply says the code was sent (see onPostExecute).
			}
		});
		
		mBtnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is read at click time; showLoading here is undone by dismissLoading in
				// the MSG_SUC or MSG_ERROR case.
				mVerifyCode = mVerifyCodeEditView.getText().toString();
				mVerifyCodeTask = new VerifyCodeTask();
				mVerifyCodeTask.execute(mToken, mMobile, mVerifyCode);
				showLoading();
				
			}
		});
		
		// Sets the commit button's initial state from whatever the field already holds.
		if(!SDKUtil.isEmpty(mVerifyCodeEditView.getText().toString())){
			setBtnloginOnClickable(true);
		}else{
			setBtnloginOnClickable(false);
		}
		
		mVerifyCodeEditView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Commit is enabled only when the text is non-empty by both the length test and
				// SDKUtil.isEmpty.
				if(s.length()>0){
					if(!SDKUtil.isEmpty(mVerifyCodeEditView.getText().toString())){
						setBtnloginOnClickable(true);
					}else{
						setBtnloginOnClickable(false);
					}
				}else{
					setBtnloginOnClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The resend button starts locked for 60 s as soon as the view exists; the first tick is
		// posted 1 s later.
		countTime = 60;
		mBtnVerifyCode.setText(countTime + "秒");
		mBtnVerifyCode.setClickable(false);
		mHandler.sendEmptyMessageDelayed(MSG_COUNT, 1000);
		return v;
	}
	
	/**
	 * Background drawable and clickability are always switched together so the button's look
	 * matches whether it responds.
	 */
	private void setBtnloginOnClickable(boolean onClickable){
		if(onClickable){
			mBtnCommit.setBackgroundResource(ResourceUtil.getDrawableId("hisense_common_account_btn_selector"));
			mBtnCommit.setClickable(true);
		}else{
			mBtnCommit.setBackgroundResource(ResourceUtil.getDrawableId("hisense_dis_sign_in"));
			mBtnCommit.setClickable(false);
		}
	}
	
	/**
	 * Sends a new code in three chained calls: appAuth with the app key and secret yields an
	 * appCode, signon with that code, the device id and empty credentials yields a token, and
	 * sendMobileAuthCode uses that token with the mobile number. If the network is down, or any
	 * step returns null or a non-zero reply, the result is null.
	 */
	class SendMobileAuthCodeTask extends AsyncTask<String, Object, ReplyInfo> {

		@Override
		protected ReplyInfo doInBackground(String... params) {

			if (!NetworkUtil.isNetWorkAvailable(mActivity))
				return null;
			ReplyInfo result = null;
			AppCodeReply appCodeReply = Globle.getAccountService().appAuth(Globle.hiGameSettings.getAppkey(), Globle.hiGameSettings.getAppSecret());
			if (appCodeReply != null && appCodeReply.getReply() == 0) {
				HashMap<String, String> pa = new HashMap<String, String>();
				pa.put("appCode", appCodeReply.getCode());
				pa.put("deviceId", Globle.getDeviceId());
				pa.put("loginName", "");
				pa.put("password", "");
				SignonReplyInfo signonReplyInfo = Globle.getAccountService().signon(pa);
				if(signonReplyInfo != null && signonReplyInfo.getReply() == 0){
					result = Globle.getAccountService().sendMobileAuthCode(signonReplyInfo.getToken(), params[0]);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ReplyInfo result) {
			// A reply of 0 counts as success; otherwise the reply's error, or null, is posted for
			// the toast.
			if (result != null && result.getReply() == 0) {
				mHandler.sendEmptyMessage(MSG_VALID_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_VALID_ERROR;
				msg.obj = result != null ? result.getError() : null;
				mHandler.sendMessage(msg);
			}
			// Cleared so onDestroy skips a task that has already finished.
			mSendMobileAuthCodeTask = null;
		}
	}
	
	class VerifyCodeTask extends AsyncTask<String, Object, ReplyInfo> {

		@Override
		protected ReplyInfo doInBackground(String... params) {

			if (!NetworkUtil.isNetWorkAvailable(mActivity))
				return null;
			// Parameters arrive in the order token, mobile, code, as built by the commit click
			// handler.
			return Globle.getAccountService().checkMobileAuthCode(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(ReplyInfo result) {

			if (result != null && result.getReply() == 0) {
				mHandler.sendEmptyMessage(MSG_SUC);

			} else {
				Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.obj = result != null ? result.getError() : null;
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only tasks still running are cancelled; a cancelled AsyncTask does not call
		// onPostExecute, so it posts nothing to the Handler.
		if (mSendMobileAuthCodeTask != null && mSendMobileAuthCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSendMobileAuthCodeTask.cancel(true);
			mSendMobileAuthCodeTask = null;
		}
		
		if (mVerifyCodeTask != null && mVerifyCodeTask.getStatus() == AsyncTask.Status.RUNNING) {
			mVerifyCodeTask.cancel(true);
			mVerifyCodeTask = null;
		}
		// Stops the countdown chain so no tick touches the views after the fragment is destroyed.
		mHandler.removeMessages(MSG_COUNT);
	}
}
