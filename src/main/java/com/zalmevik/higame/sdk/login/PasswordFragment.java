/*
 * Collects a new password twice and submits it with the phone number and verification code from
 * the fragment arguments to the account service's registration call; Type 2 changes only the title
 * and toast wording. onCreateView reads the arguments and wires the two fields with show/hide and
 * clear icons. It also keeps the submit button clickable only while both fields hold text.
 * Submitting validates locally, then runs MobileAuthCodeRegistTask off the main thread, whose
 * onPostExecute posts MSG_SUC or MSG_ERROR to mHandler. The handler then dismisses the loading
 * view and either replaces this fragment with LoginFragment or shows the error.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.util.HashMap;

@SuppressLint("NewApi")
public class PasswordFragment extends BaseFragment {
	
	private TextView mPasswordTitle;
	private ImageView mCancalImageView;
	private ImageView mPasswordCoin1, mPasswordDelCoin1;
	private EditText mPasswordEditView1;
	private ImageView mPasswordCoin2, mPasswordDelCoin2;
	private EditText mPasswordEditView2;
	private Button mBtnRegister;
	
	/**
	 * True while the matching field is masked by its eye icon; starting true means the first tap
	 * switches that field to plain text.
	 */
	private boolean isPsw1 = true; 
	private boolean isPsw2 = true; 
	/**
	 * Last text read from each field; the click handlers re-read the field before using it, so
	 * these are not kept in step with typing.
	 */
	private String mPassword1 = "";
	private String mPassword2 = "";
	
	private MobileAuthCodeRegistTask mMobileAuthCodeRegist;
	private Bundle bd;
	/**
	 * Taken from the "Type" argument; stays 0 when there are no arguments, and 2 selects the
	 * password-setting title and toasts.
	 */
	private int type;
	private String mMobile;
	private String mVerifyCode;
	private static final int MSG_SUC = 2;
	private static final int MSG_ERROR = 3;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUC:
				dismissLoading();
				// Replaces this fragment with LoginFragment and hands on mSignonListener, so the
				// later login result reaches the same listener; commitAllowingStateLoss avoids the
				// exception plain commit throws after state is saved.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				LoginFragment loginFragment = new LoginFragment();
				loginFragment.setSignonListener(mSignonListener);
				fragmentTransaction.replace(ResourceUtil.getId("container"), loginFragment, "login_fragment");
				fragmentTransaction.addToBackStack("login_fragment");
				fragmentTransaction.commitAllowingStateLoss();
				
				if (type == 2) {
					Utils.showMyToast(mActivity,"密码设置成功");
				} else {
					Utils.showMyToast(mActivity,"注册成功");
				}
				break;
			case MSG_ERROR:
				dismissLoading();
				// obj is null when there was no network, app authentication failed, the service
				// returned nothing, or the reply carried no error. Otherwise ErrorInfo's code is
				// mapped through ErrorcodeMap to a string resource appended to the toast.
				if (msg.obj != null) {
					ErrorInfo error = (ErrorInfo) msg.obj;
					if (type == 2) {
						Utils.showMyToast(mActivity,"密码设置失败，"+ mActivity.getResources().getString(ErrorcodeMap.getErrorcode(mActivity, error.getErrorCode())));
					} else {
						Utils.showMyToast(mActivity,"注册失败，"+ mActivity.getResources().getString(ErrorcodeMap.getErrorcode(mActivity, error.getErrorCode())));
					}
				} else {
					if (type == 2) {
						Utils.showMyToast(mActivity,"密码设置失败，暂时无法获取数据");
					} else {
						Utils.showMyToast(mActivity, "注册失败，暂时无法获取数据");
					}
				}
				break;

			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId("hisense_setpw_fragment"), container,
				false);
				
		// Without arguments, mMobile and mVerifyCode stay null and are passed to the task as they
		// are.
		bd = getArguments();
		if (bd != null) {
			type = bd.getInt("Type");
			mMobile = bd.getString("Mobile");
			mVerifyCode = bd.getString("VerifyCode");
		}
		
		mCancalImageView = (ImageView) view.findViewById(ResourceUtil.getId("cancal"));
		mPasswordTitle = (TextView) view.findViewById(ResourceUtil.getId("register_title"));
		mPasswordCoin1 = (ImageView) view.findViewById(ResourceUtil.getId("password_coin1"));
		mPasswordDelCoin1 = (ImageView) view.findViewById(ResourceUtil.getId("pw_del_coin1"));
		mPasswordEditView1 = (EditText) view.findViewById(ResourceUtil.getId("password_edit1"));
		mPasswordCoin2 = (ImageView) view.findViewById(ResourceUtil.getId("password_coin2"));
		mPasswordDelCoin2 = (ImageView) view.findViewById(ResourceUtil.getId("pw_del_coin2"));
		mPasswordEditView2 = (EditText) view.findViewById(ResourceUtil.getId("password_edit2"));
		mBtnRegister = (Button) view.findViewById(ResourceUtil.getId("btn_login"));
		
		if (type == 2) {
			mPasswordTitle.setText(ResourceUtil.getStringId("login_findpass_bn"));
		}
		
		mCancalImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Cancelling reports code 0 with no data to the listener before leaving this
				// screen.
				mSignonListener.onSignonResult(0, null);
				mActivity.getFragmentManager().popBackStackImmediate();
				
			}
		});
		mPasswordEditView1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Both branches refresh the button, because its state depends on both fields, not
				// just this one.
				if (s.length() > 0) {
					mPasswordDelCoin1.setVisibility(View.VISIBLE);
					setBtnloginOnClickable();
				} else {
					mPasswordDelCoin1.setVisibility(View.INVISIBLE);
					setBtnloginOnClickable();					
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
		
		mPasswordEditView2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					mPasswordDelCoin2.setVisibility(View.VISIBLE);
					setBtnloginOnClickable();
				} else {
					mPasswordDelCoin2.setVisibility(View.INVISIBLE);
					setBtnloginOnClickable();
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
		
		mPasswordCoin1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Text is captured before the transformation changes and written back afterwards,
				// and setSelection puts the cursor at the end of it.
				mPassword1 = mPasswordEditView1.getText().toString();
				// isPsw1 is true while field 1 is masked by this toggle. Each tap flips it.
				if (!isPsw1) {
					isPsw1 = true;
					mPasswordEditView1.setTransformationMethod(PasswordTransformationMethod.getInstance());
					mPasswordCoin1.setImageResource(ResourceUtil.getDrawableId("hisense_ic_display"));
				} else {
					isPsw1 = false;
					mPasswordEditView1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					mPasswordCoin1.setImageResource(ResourceUtil.getDrawableId("hisense_ic_play"));
				}
				mPasswordEditView1.setText(mPassword1);
				mPasswordEditView1.setSelection(mPassword1.length());
			}
		});
		
		mPasswordCoin2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mPassword2 = mPasswordEditView2.getText().toString();
				// Same toggle as field 1, using isPsw2 for field 2.
				if (!isPsw2) {
					isPsw2 = true;
					mPasswordEditView2.setTransformationMethod(PasswordTransformationMethod.getInstance());
					mPasswordCoin2.setImageResource(ResourceUtil.getDrawableId("hisense_ic_display"));
				} else {
					isPsw2 = false;
					mPasswordEditView2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					mPasswordCoin2.setImageResource(ResourceUtil.getDrawableId("hisense_ic_play"));
				}
				mPasswordEditView2.setText(mPassword2);
				mPasswordEditView2.setSelection(mPassword2.length());
			}
		});
		
		// Matches the clear icons to whatever text the fields already hold when the view is built.
		if (!SDKUtil.isEmpty(mPasswordEditView1.getText().toString())) {
			mPasswordDelCoin1.setVisibility(View.VISIBLE);
		} else {
			mPasswordDelCoin1.setVisibility(View.INVISIBLE);
		}
		
		if (!SDKUtil.isEmpty(mPasswordEditView2.getText().toString())) {
			mPasswordDelCoin2.setVisibility(View.VISIBLE);
		} else {
			mPasswordDelCoin2.setVisibility(View.INVISIBLE);
		}
		
		mPasswordDelCoin1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// setText("") also fires the watcher, which hides the icon and refreshes the
				// button; the explicit calls repeat that result.
				mPassword1 = "";
				mPasswordEditView1.setText(mPassword1);
				mPasswordDelCoin1.setVisibility(View.INVISIBLE);
				setBtnloginOnClickable();
			}
		});
		
		mPasswordDelCoin2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mPassword2 = "";
				mPasswordEditView2.setText(mPassword2);
				mPasswordDelCoin2.setVisibility(View.INVISIBLE);
				setBtnloginOnClickable();
			}
		});
		
		mBtnRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Checks run in order: empty, mismatch, length 6–15, then characters. For example,
				// "abc12" typed twice passes the first two and fails on length 5. After the
				// equality check, testing only mPassword2 covers both.
				mPassword1 = mPasswordEditView1.getText().toString();
				mPassword2 = mPasswordEditView2.getText().toString();
				if (SDKUtil.isEmpty(mPassword2) || SDKUtil.isEmpty(mPassword1)) {
					Utils.showMyToast(mActivity, "密码不能为空，请输入密码");
				}else if (!mPassword2.equals(mPassword1)){
					Utils.showMyToast(mActivity, "两次输入的密码不一致");
				} else if (mPassword2.length()>15 || mPassword2.length() < 6 ) {
					// Length is checked before the character rules
					Utils.showMyToast(mActivity, "新密码、确认密码长度不符合规定,请输入6-15字符的密码");
				} else if (!Utils.validatePassword(mPassword2)) {
					Utils.showMyToast(mActivity, "密码中含有特殊字符");
				} else {
					// A new task is created per submit; showLoading follows execute, and mHandler
					// dismisses it on either outcome.
					mMobileAuthCodeRegist = new MobileAuthCodeRegistTask();
					mMobileAuthCodeRegist.execute(mMobile,mVerifyCode, mPassword2);
					showLoading();
				}
			}
		});
		// After setOnClickListener, which makes the button clickable again.
		setBtnloginOnClickable();
		return view;
	}
	
	/**
	 * The button is greyed and unclickable unless both fields are non-empty, whichever field just
	 * changed.
	 */
	private void setBtnloginOnClickable() {
		if (SDKUtil.isEmpty(mPasswordEditView1.getText().toString()) || SDKUtil.isEmpty(mPasswordEditView2.getText().toString())) {
			mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_dis_sign_in"));
			mBtnRegister.setClickable(false);
		} else {
			mBtnRegister.setBackgroundResource(ResourceUtil.getDrawableId("hisense_common_account_btn_selector"));
			mBtnRegister.setClickable(true);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only a running task is cancelled; once cancelled, AsyncTask calls onCancelled instead of
		// onPostExecute, so no message reaches mHandler.
		if (mMobileAuthCodeRegist != null && mMobileAuthCodeRegist.getStatus() == AsyncTask.Status.RUNNING) {
			mMobileAuthCodeRegist.cancel(true);
			mMobileAuthCodeRegist = null;
		}
	}
	
	/**
	 * Expects params in the order mobile number, verification code, password, matching the execute
	 * call.
	 */
	class MobileAuthCodeRegistTask extends AsyncTask<String, Object, SignonReplyInfo> {
		@Override
		protected SignonReplyInfo doInBackground(String... params) {
			// Returning null here leads to the generic "no data" error toast.
			if (!NetworkUtil.isNetWorkAvailable(mActivity)) {
				return null;
			}
			SignonReplyInfo result = null;
			// App key and secret are exchanged for an app code; only reply 0 continues, otherwise
			// result stays null.
			AppCodeReply appCodeReply = Globle.getAccountService().appAuth(Globle.hiGameSettings.getAppkey(),
					Globle.hiGameSettings.getAppSecret());
			if (appCodeReply != null && appCodeReply.getReply() == 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mobilephone", params[0]);
				map.put("authCode", params[1]);
				map.put("password", params[2]);
				map.put("deviceId", Globle.getDeviceId());
				map.put("appCode", appCodeReply.getCode());
				// Subscriber type is derived from the same device id sent as deviceId.
				map.put("subscriberType", getSubscriberType(Globle.getDeviceId()));
				
				result = Globle.getAccountService().mobileAuthCodeRegist(map);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(SignonReplyInfo result) {
			// Only a non-null reply with code 0 counts as success; any other outcome goes to
			// MSG_ERROR.
			if (result != null && result.getReply() == 0) {
				mHandler.sendEmptyMessage(MSG_SUC);
			} else {
				Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.obj = result != null ? result.getError() : null;
				mHandler.sendMessage(msg);
			}
			// Clearing the reference leaves onDestroy nothing to cancel after completion.
			mMobileAuthCodeRegist = null;
		}
		
		// Maps the device type code (characters 3-5 of the device id) to a subscriber type
		private String getSubscriberType(String deviceId) {
			// "99" is the fallback for a null id, an id of 6 or fewer characters (length 6 exactly
			// still gives "99"), or an unlisted code.
			String subscriberType = "99";
			if (deviceId != null && deviceId.length() > 6) {
				// Indices 3 to 5, zero-based: for "abc00Bxyz" this gives "00B", which matches
				// "00b" case-insensitively and yields "7", the same as "007".
				String deviceType = deviceId.substring(3, 6);
				if ("006".equalsIgnoreCase(deviceType)) {
					subscriberType = "6";
				} else if ("007".equalsIgnoreCase(deviceType)) {
					subscriberType = "7";
				} else if ("008".equalsIgnoreCase(deviceType)) {
					subscriberType = "8";
				} else if ("003".equalsIgnoreCase(deviceType)) {
					subscriberType = "9";
				} else if ("010".equalsIgnoreCase(deviceType)) {
					subscriberType = "10";
				} else if ("00b".equalsIgnoreCase(deviceType)) {
					subscriberType = "7";
				} else {
					subscriberType = "99";
				}
			}
			return subscriberType;
		}
	}

}
