/*
 * Exit confirmation dialog shown as a support DialogFragment. onStart sizes the window to four
 * fifths of the display width, falling back to 300dp when that width cannot be worked out; cancel
 * only closes the dialog, while OK closes it and finishes the hosting activity.
 */
package com.zalmevik.higame.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SizeUtil;

public class ExitDialogFragment extends DialogFragment{
    public static ExitDialogFragment newInstance() {
        return new ExitDialogFragment();
    }

    private TextView mBtnCancel;
    private TextView mBtnOk;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Combines no-title mode with the hisense_mydialog style looked up by name.
        setStyle(DialogFragment.STYLE_NO_TITLE, ResourceUtil.getStyleId("hisense_mydialog"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded instead of shown as a dialog, so the
        // title request is skipped then.
        if (getDialog() != null) {
            //设置无标题
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View rootView = inflater.inflate(ResourceUtil.getLayoutId("hisense_dialog_exit"), container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dia = getDialog();
        if (dia != null){
            Activity activity = getActivity();
            if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
                Point p = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(p);
                int width = p.x;
                // Example: a display 1920 px wide gives a window 1536 px wide; the height wraps
                // its content.
                width = width * 4/5;
                if (width > 0 && dia.getWindow() != null){
                    dia.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Returning here skips the 300dp fallback below.
                    return;
                }
            }
            // Fallback used when the activity, window manager or display is missing, or the
            // computed width is not positive.
            if (dia.getWindow() != null && activity != null) {
                dia.getWindow().setLayout(SizeUtil.dp2px(activity, 300f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void initView(View view) {
        mBtnCancel = (TextView) view.findViewById(ResourceUtil.getId("btn_cancel"));
        mBtnOk = (TextView) view.findViewById(ResourceUtil.getId("btn_ok"));
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The activity is fetched after dismiss and null-checked, since the fragment may
                // no longer be attached when the button is pressed.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
