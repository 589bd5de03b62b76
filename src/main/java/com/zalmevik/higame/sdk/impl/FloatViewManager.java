/*
 * Manages one floating overlay view that is drawn over other windows through the WindowManager and
 * layout params shared in Globle. getInstance keeps a single static instance and only swaps in the
 * newest Activity, which is then used to launch screens when the view's buttons are pressed. The
 * constructor configures the params and builds the FloatView, whose button callback toggles the
 * expanded and collapsed states or opens SelfServiceAccountActivity with a per-button "fun" code.
 * showFloatView attaches the view, while hideFloatView and the static exit detach it, and mAddView
 * records whether the view is currently attached.
 */
package com.zalmevik.higame.sdk.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.login.SelfServiceAccountActivity;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.higame.sdk.view.FloatView;

@SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})//忽略点击为无障碍功能的警告
public class FloatViewManager {
    private static final String TAG = FloatViewManager.class.getSimpleName();
    public static FloatViewManager instance = null;
    private Activity mActivity;
    private WindowManager windowManager;
    private FloatView floatView;
    private WindowManager.LayoutParams windowManagerParams;
    // Start position of the view, public and static; the constructor resets them to the left edge
    // just below the status bar.
    public static int floatViewX;
    public static int floatViewY;
    // Static, so it outlives a single show or hide cycle; exit resets it to collapsed.
    public static int floatStatus = 0;//0:折叠，1：展开
    private boolean mAddView;

    /**
     * 获取实例
     * @param activity 添加悬浮窗的activity
     * @return FloatViewManager 实例
     */
    public static FloatViewManager getInstance(Activity activity) {
        // The first call builds the params and the view; later calls only update the Activity, so
        // the view and its settings are created once per instance.
        if (instance == null) {
            instance = new FloatViewManager(activity);
        } else {
            instance.refresh(activity);
        }
        return instance;
    }

    private void refresh(Activity activity) {
        mActivity = activity;
    }

    public FloatViewManager(Activity activity) {
        mActivity = activity;
        windowManager = Globle.getWindowManager();
        windowManagerParams = Globle.getWindowParams();
        // Window type is chosen by API level: 26 and above use the overlay type, 24 and 25 use the
        // phone type, and anything older uses the toast type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        windowManagerParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch modal, so key input stays with the game and touches outside
        // the view reach the window below.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With top-left gravity, x and y are offsets from the screen's top-left corner; for
        // example, a 24 px status bar places the view at (0, 24).
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;

        floatViewX = 0;
        floatViewY = Utils.getStatusHeight(Globle.getSdkApp());
        System.out.println("floatViewY=" + floatViewY);
        windowManagerParams.x = floatViewX;
        windowManagerParams.y = floatViewY;
        windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        floatView = new FloatView(Globle.getSdkApp(), new FloatView.OnCustomDialogListener() {
            @Override
            public void back(String btnName) {
                // "big" toggles the view: while collapsed (0) it expands; while expanded (1) it is
                // collapsed by dismissing it and then showing it again.
                if ("big".equals(btnName)) {
                    if (floatStatus == 0) {
                        floatView.expand();
                        floatStatus = 1;
                    } else {
                        floatView.dismiss();
                        floatView.show();
                        floatStatus = 0;
                    }
                } else if ("cs".equals(btnName)) {
                    // Each button maps to a "fun" code for the same activity: cs is 1, me is 2,
                    // gift is 3, forum is 4 and welfare is 6. NEW_TASK is set, and mActivity is
                    // whichever Activity getInstance received last.
                    Intent intent = new Intent(mActivity, SelfServiceAccountActivity.class);
                    intent.putExtra("fun", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } else if ("me".equals(btnName)) {
                    Intent intent = new Intent(mActivity, SelfServiceAccountActivity.class);
                    intent.putExtra("fun", 2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                }else if ("gift".equals(btnName)) {
                    Intent intent = new Intent(mActivity, SelfServiceAccountActivity.class);
                    intent.putExtra("fun", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } else if ("forum".equals(btnName)) {
                    Intent intent = new Intent(mActivity, SelfServiceAccountActivity.class);
                    intent.putExtra("fun", 4);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } else if ("welfare".equals(btnName)) {
                    Intent intent = new Intent(mActivity, SelfServiceAccountActivity.class);
                    intent.putExtra("fun", 6);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    //显示
    public void showFloatView() {
        Log.i(TAG, "showFloatView " + mAddView + "," + floatView);
        // mAddView stops a second addView of the same view. It is set only once addView succeeds, so
        // a later call tries again after a failed one.
        if (floatView != null && !mAddView) {
            try {
                windowManager.addView(floatView, windowManagerParams);
                mAddView = true;
                floatView.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void removeAnim(){
        // Only calls remove on the view; the view stays attached to the window manager and
        // mAddView is unchanged.
        if (floatView != null) {
            floatView.remove();
        }
    }

    //隐藏
    public void hideFloatView() {
        Log.i(TAG, "hideFloatView " + floatView + "," + windowManager);
        // remove runs on the view before it is detached; mAddView is cleared only when removeView
        // succeeds, so after a failure the view still counts as attached.
        if (floatView != null && windowManager != null) {
            floatView.remove();
            try {
                windowManager.removeView(floatView);
                mAddView = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void exit(){
        // Unlike hideFloatView, this first dismisses the view, then detaches it through the static
        // instance.
        if(instance != null && instance.floatView != null){
            instance.floatView.dismiss();
            if (instance.windowManager != null) {
                instance.floatView.remove();
                try {
                    instance.windowManager.removeView(instance.floatView);
                    instance.mAddView = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reset even when there is no instance, so the next view starts collapsed.
        floatStatus = 0;
    }
}
