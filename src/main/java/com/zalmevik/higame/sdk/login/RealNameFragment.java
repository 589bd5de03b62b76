/*
 * Shows a real-name certification form that takes a name and an ID number, checks them locally and
 * hands them to RealNamePresenter for the server calls. The presenter answers through showSuccess
 * or showFail. These record the outcome in shared preferences, report to the OnRealNameCallback
 * set by setCallBackListener, and may finish the host activity. mRealSuccess links those answers
 * to onDestroy: however the screen closes, onDestroy reports a cancel unless a success path set
 * the flag first. The keys for the shown and certified flags are prefixed with the current login
 * name.
 */
package com.zalmevik.higame.sdk.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.EncryptUtils;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.higame.sdk.utils.StringUtil;
import com.zalmevik.higame.sdk.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class RealNameFragment extends BaseFragment {
    private static final String TAG = "RealNameFragment";
    /**
     * Passed to setMaxEms, which bounds the field's width in ems, not the number of characters
     * that can be typed.
     */
    private static final int MAX_SIZE = 100;
    private                        RealNamePresenter mPresenter;
    public static final            String            FRAGMENT_TAG          = "real_name";
    /**
     * Both keys are stored with Globle.getLoginName() prepended, so each account keeps its own
     * flag. KEY_HAS_SHOW is set once the screen is shown, and KEY_CERT_SUCCESS once certification
     * succeeds.
     */
    public static final            String            KEY_HAS_SHOW          = "key_has_show_new";
    public static final            String            KEY_CERT_SUCCESS      = "key_cert_success_new";
    /**
     * Characters allowed in the ID field; the input filter further limits X and x to the
     * eighteenth position.
     */
    private static final           String[]          IDNUMS                = {"1", "2", "3", "4", "5", "6", "7", "8",
            "9", "0", "X", "x"};
    private                        EditText          mNameEdt;
    private                        EditText          mIdEdt;
    private                        Button            mLeftCancelBtn;
    private                        Button            mRightOkBtn;
    private                        LoginFragment.OnRealNameCallback mCallback;
    /**
     * Set by the success paths so that onDestroy reports no cancel; set back to false when
     * verification fails.
     */
    private                        boolean           mRealSuccess          = false;
    private TextView mRealNameHint;
    /**
     * Bound to the main looper, so work posted from showSuccess and showFail runs on the UI thread
     * whichever thread the presenter answers on.
     */
    private Handler  mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter keeps a reference to this fragment until onDestroy calls unBind.
        mPresenter = new RealNamePresenter(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // note need add login name to differ different user
        SharedPreferences preferences = SharePreUtil.getSharePre(getActivity());
        // The flag is set as soon as the activity is created, before any input; apply writes it
        // asynchronously.
        preferences.edit().putBoolean(Globle.getLoginName() + KEY_HAS_SHOW, true).apply();
    }

    /**
     * Reports onCancel to the callback unless certification succeeded (success was reported
     * already). The flag is true when certification is forced.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkLog.d(TAG, "RealNameFragment onDestroy");
        // Unbinding first stops later server replies from calling showSuccess or showFail on this
        // destroyed fragment.
        if (mPresenter != null) {
            mPresenter.unBind();
        }
        if (Globle.isForceCert() && !mRealSuccess) {
            if (mCallback != null) {
                mCallback.onCancel(true);
            }
        } else if (!mRealSuccess) {
            if (mCallback != null) {
                mCallback.onCancel(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(ResourceUtil.getLayoutId("hisense_fragment_realname"), container,
                false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNameEdt = (EditText) view.findViewById(ResourceUtil.getId("edt_real_name"));
        mNameEdt.setMaxEms(MAX_SIZE);
        mIdEdt = (EditText) view.findViewById(ResourceUtil.getId("edt_id_num"));
        mRealNameHint = (TextView) view.findViewById(ResourceUtil.getId("tv_real_name_hint"));
        String msg = getActivity().getString(ResourceUtil.getStringId
                ("real_name_hint"));
        String linkWord = getActivity().getString(ResourceUtil.getStringId
                ("real_name_hint_overlike"));
        SpannableString spStr = new SpannableString(msg);
        int color = getActivity().getResources().getColor(ResourceUtil.getColorId("tt_skip_red"));
        // linkWord must occur in msg, because indexOf gives -1 otherwise and setSpan rejects a
        // negative range. For a link word of 4 characters starting at index 15, the spans cover 15
        // up to 19.
        int linkStart = msg.indexOf(linkWord);
        int linkEnd = linkStart + linkWord.length();
        // Opens real_name_url with ACTION_VIEW and lets the system choose the app; the span only
        // gets taps once the movement method below is set.
        spStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String realNameUrl = getActivity().getString(ResourceUtil.getStringId
                        ("real_name_url"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(realNameUrl));
                getActivity().startActivity(intent);
            }
        }, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 关键字颜色
        spStr.setSpan(new ForegroundColorSpan(color), linkStart, linkEnd, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView ignores touches on the ClickableSpan.
        mRealNameHint.setMovementMethod(LinkMovementMethod.getInstance());
        mRealNameHint.setText(spStr);
        final List<String> idCardList = Arrays.asList(IDNUMS);

        // Called for each edit, with the inserted text in source. Returning "" drops the whole
        // insertion if any character fails, so pasting "12a" inserts nothing; returning null keeps
        // the insertion unchanged.
        InputFilter idCharFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int
                    dstart, int dend) {
                for (int i = 0; i < source.length(); i++) {
                    if (!idCardList.contains(String.valueOf(source.charAt(i)))) {
                        return "";
                    }
                    // X or x is accepted only once the field already holds 17 characters, so it
                    // can only end an 18-character ID. After 17 digits an X is kept; after 5
                    // digits it is dropped. The check uses the current text length, not the insert
                    // position dstart.
                    if (mIdEdt.getText().toString().length() < 17 && ("x".equals(String
                            .valueOf(source.charAt(i))) || "X".equals(String.valueOf(source.charAt
                            (i))))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // LengthFilter runs first and cuts input beyond 18 characters before the character filter
        // sees it.
        mIdEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18), idCharFilter});
        mLeftCancelBtn = (Button) view.findViewById(ResourceUtil.getId("btn_left_cancel"));
        mRightOkBtn = (Button) view.findViewById(ResourceUtil.getId("btn_right_ok"));
        mRightOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEnter();
            }
        });
        mLeftCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity destroys this fragment, and onDestroy then reports
                // onCancel unless certification already succeeded.
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * Reads both fields and trims them, then stops at the first check that fails, showing that
     * check's toast; only a pair that passes both checks reaches the presenter.
     */
    private void handleEnter() {
        String name = "";
        // These null checks fall back to an empty string, which the verify methods then receive
        // like any other input.
        if (mNameEdt.getText() != null && mNameEdt.getText().toString() != null) {
            name = mNameEdt.getText().toString().trim();
        }
        String id = "";
        if (mIdEdt.getText() != null && mIdEdt.getText().toString() != null) {
            id = mIdEdt.getText().toString().trim();
        }

        if (!StringUtil.verifyName(name)) {
            Toast.makeText(getActivity(), ResourceUtil.getStringId("name_error_tip"), Toast
                    .LENGTH_SHORT).show();
            return;
        }

        if (!StringUtil.verifyId(id)) {
            Toast.makeText(getActivity(), ResourceUtil.getStringId("id_error_tip"), Toast
                    .LENGTH_SHORT).show();
            return;
        }
        // When a GuoPan app id is configured, the entered values are kept AES-encrypted in
        // preferences until the outcome is known. commit writes them synchronously, before the
        // request starts, and success or an ordinary failure removes them again.
        String guoPanId = Globle.hiGameSettings.getGuoPanAppId();
        if (!TextUtils.isEmpty(guoPanId)) {
            SharedPreferences preferences = SharePreUtil.getSharePre(getActivity());
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(Const.KEY_PREFS_ID_NUM, EncryptUtils.AESEncrypt(id));
            edit.putString(Const.KEY_PREFS_REAL_NAME, EncryptUtils.AESEncrypt(name));
            edit.commit();
        }
        // The server's answer arrives later through showSuccess or showFail.
        mPresenter.registerRealName(name, id);
    }

    /**
     * Called by the presenter once the real-name data is confirmed. It does nothing if the
     * fragment has no activity at call time; otherwise the work runs on the main thread.
     */
    public void showSuccess() {
        if (mActivity != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // For example, an age of 20 shows the over-18 hint, while 16 shows the
                    // below-18 hint. An age of 0 shows no toast, and a negative age takes the
                    // below-18 branch.
                    if (Globle.getAge() >= 18) {
                        Toast.makeText(mActivity, ResourceUtil.getStringId
                                ("real_name_hint_over18"), Toast.LENGTH_SHORT).show();
                    } else if (Globle.getAge() != 0) {
                        Toast.makeText(mActivity, ResourceUtil.getStringId
                                ("real_name_hint_below18"), Toast.LENGTH_SHORT).show();
                    }
                    SharedPreferences preferences = SharePreUtil.getSharePre(mActivity);
                    SharedPreferences.Editor edit = preferences.edit();
                    String loginName = Globle.getLoginName();
                    // Records certification for this login name and drops the stored ID and name.
                    edit.putBoolean(loginName + KEY_CERT_SUCCESS, true);
                    edit.remove(Const.KEY_PREFS_ID_NUM);
                    edit.remove(Const.KEY_PREFS_REAL_NAME);
                    edit.commit();
                    // Set before finish() so onDestroy reports no cancel.
                    mRealSuccess = true;
                    if (mCallback != null) {
                        mCallback.onSuccess();
                    }

                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            });
        }
    }

    /**
     * FAIL_GUOPAN_VERIFYING is treated as a pending success: the callback hears onSuccess and the
     * screen closes. Unlike the other paths, this branch runs directly on the calling thread
     * rather than through mHandler.
     */
    public void showFail(int errorCode) {
        if (errorCode == KeyConstant.FAIL_GUOPAN_VERIFYING) {
            // Marked as success so the finish below does not make onDestroy report a cancel; the
            // stored ID and name stay in place in this branch.
            mRealSuccess = true;
            Utils.startGuoPanRetry(0);
            if (mCallback != null) {
                mCallback.onSuccess();
            }

            if (mActivity != null) {
                mActivity.finish();
            }
        } else {
            // Any other code keeps the screen open so the user can correct the entries and resend;
            // the stored values are cleared and a failure toast is posted.
            mRealSuccess = false;
            if (mActivity != null) {
                SharedPreferences preferences = SharePreUtil.getSharePre(mActivity);
                SharedPreferences.Editor edit = preferences.edit();
                edit.remove(Const.KEY_PREFS_ID_NUM);
                edit.remove(Const.KEY_PREFS_REAL_NAME);
                edit.commit();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, ResourceUtil.getStringId("real_name_fail"),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public static RealNameFragment newInstace() {
        return new RealNameFragment();
    }

    /**
     * The callback gets onSuccess from the success paths, or onCancel from onDestroy.
     */
    public void setCallBackListener(LoginFragment.OnRealNameCallback callback) {

        mCallback = callback;
    }
}
