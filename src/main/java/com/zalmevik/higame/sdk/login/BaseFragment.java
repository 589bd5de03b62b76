/*
 * Base fragment for the login screens that keeps the host activity, a sign-on listener for
 * subclasses and a full-screen loading dialog. onCreate captures the activity and builds the
 * dialog, after which showLoading and dismissLoading toggle it. dismissLoading also asks the host
 * activity to hide its own loading indicator.
 */
package com.zalmevik.higame.sdk.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

import com.zalmevik.higame.sdk.callback.SignonListener;
import com.zalmevik.higame.sdk.utils.ResourceUtil;

@SuppressLint("NewApi")
public class BaseFragment extends Fragment {
	protected Activity mActivity;
	protected SignonListener mSignonListener;
	private Dialog mProgressDialog;
	private ProgressBar mProgressBar;
	private LayoutInflater mInflater;
	private View vLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// Must come after the getActivity() call, since initProgressDialog uses mActivity for both
		// the inflater and the dialog builder.
		initProgressDialog();
	}
	
	@SuppressLint("InflateParams")
	public void initProgressDialog() {
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		// The dialog is built only once per fragment, but the loading view is inflated again on
		// every call.
		if(mProgressDialog == null) {
			mProgressDialog = new AlertDialog.Builder(mActivity, theme).create();
		}
		vLoading = mInflater.inflate(ResourceUtil.getLayoutId("hisense_loading_view"), null);
		mProgressBar = (ProgressBar) vLoading.findViewById(ResourceUtil.getId("progressBar1"));
	}
	
	public void setSignonListener(SignonListener listener) {
		mSignonListener = listener;
	}
	
	public void showLoading() {
		if(mProgressDialog != null && !mActivity.isFinishing()) {
			mProgressDialog.show();
			// Set after show() so the inflated loading view replaces the content the dialog
			// installs when it is first shown.
			mProgressDialog.getWindow().setContentView(vLoading);
			mProgressDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void dismissLoading() {
		if(mProgressDialog != null && !mActivity.isDestroyed() && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// If the host is not a LoginRegisterActivity, the cast throws ClassCastException, which is
		// printed and ignored.
		try {
			if (mActivity != null) {
				((LoginRegisterActivity)mActivity).hideLoading();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
