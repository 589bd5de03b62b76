/*
 * Dialog-styled activity that asks the user to grant the overlay permission. The confirm button
 * opens the system overlay-permission settings for this package and closes the activity. The
 * cancel button closes it with result code RESULT_CANCEL and a true "result" extra, so the
 * launching activity can tell that the user declined.
 */
package com.zalmevik.higame.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalmevik.higame.sdk.utils.ResourceUtil;

public class CommonDialogActivity extends Activity implements OnClickListener {

    /**
     * Extra key for the boolean put into the cancel result.
     */
    public static final String KEY_RESULT = "result";
    /**
     * Value 1, which differs from Activity.RESULT_CANCELED (0), so callers must compare against
     * this constant.
     */
    public static final int RESULT_CANCEL = 1;
    private Context mContext;
    private Button mYes;
    private Button mNo;
    private TextView mTitle;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId("hisense_dialog_common"));
        mContext = this;
        // Both strings are empty, so init keeps whatever title and message text the layout
        // defines.
        String title = "";
        String msg = "";
        init(mContext, title, msg);
    }

    private void init(Context context, String title, String msg) {
        mYes = (Button) findViewById(ResourceUtil.getId("button_sure"));
        mYes.setOnClickListener(this);
        mNo = (Button) findViewById(ResourceUtil.getId("button_cancel"));
        mNo.setOnClickListener(this);
        mTitle = (TextView) findViewById(ResourceUtil.getId("commondialog_title"));
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
        mMessage = (TextView) findViewById(ResourceUtil.getId("commondialog_message"));
        if (!TextUtils.isEmpty(msg)) {
            mMessage.setText(msg);
        }
        // Shrinks the window to its content and centers it so the activity looks like a dialog.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mYes)) {
            // Opens the system screen for granting the overlay permission
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Failures are only printed, and the activity finishes either way without setting
                // a result, so the caller gets the default result code.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.finish();
        } else if (v.equals(mNo)) {
            Intent intent = new Intent();
            intent.putExtra(KEY_RESULT, true);
            setResult(RESULT_CANCEL, intent);
            this.finish();
        }
    }

    /**
     * Only usable after onCreate has run, since mYes is looked up there.
     */
    public void setPositiveButton(String msg) {
        mYes.setText(msg);
    }

    public void setNegativeButton(String msg) {
        mNo.setText(msg);
    }
}
