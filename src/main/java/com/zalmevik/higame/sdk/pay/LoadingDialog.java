package com.zalmevik.higame.sdk.pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.zalmevik.higame.sdk.utils.ResourceUtil;

/**
 * A waiting dialog with a spinner and a message. With autoDismiss it closes itself
 * AUTO_DISMISS_MS after each show; without it (PayActivity's case) it stays until dismiss().
 * clearHandler drops a pending automatic dismiss, for the owner's onDestroy.
 */
public class LoadingDialog extends Dialog {
    private static final long AUTO_DISMISS_MS = 30 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mMessage;
    private final boolean mAutoDismiss;
    private final Runnable mDismissTask = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public LoadingDialog(Context context, String message, boolean autoDismiss) {
        super(context);
        mMessage = message;
        mAutoDismiss = autoDismiss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId("higame_dialog_loading"));
        ((TextView) findViewById(ResourceUtil.getId("tv_loading_message"))).setText(mMessage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAutoDismiss) {
            mHandler.postDelayed(mDismissTask, AUTO_DISMISS_MS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mDismissTask);
    }

    public void clearHandler() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
