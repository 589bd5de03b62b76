package com.zalmevik.higame.sdk.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.ResourceUtil;

/**
 * Hosts the RealNameFragment in the "container" view. The screen orientation is taken from the
 * game settings.
 */
public class RealNameActivity extends Activity {

	private static final String TAG = RealNameActivity.class.getSimpleName();
	private RealNameFragment mRealNameFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(ResourceUtil.getLayoutId("hisense_activity_realname"));
		setRequestedOrientation(Globle.hiGameSettings.getOrientation());

		FragmentManager fragmentManager = this.getFragmentManager();

		// Only the first onCreate adds the fragment, committed while allowing state loss; a
		// re-created activity gets its old one back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		mRealNameFragment = RealNameFragment.newInstace();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(ResourceUtil.getId("container"), mRealNameFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
}
