package com.zalmevik.higame.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalmevik.higame.sdk.bean.KeyConstant;
import com.zalmevik.higame.sdk.bean.RealInfoReply;
import com.zalmevik.higame.sdk.callback.HiGameSDKCallback;
import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.http.HttpDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Utils {

    private static final String TAG = "Utils";
    /** Verification attempts made by startGuoPanRetry before it gives up. */
    private static final int GUOPAN_MAX_TRIES = 5;
    private static final long GUOPAN_RETRY_DELAY_MS = 3000;

    public static void showMyToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when str is non-empty and all ASCII digits.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    /**
     * True when the password has letters and digits only; false for any special character.
     */
    public static boolean validatePassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]+");
    }

    public static int getStatusHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * The id made on first use (ANDROID_ID, or a random UUID without it) and kept in the SDK
     * preferences under Const.KEY_PREFS_DEVICEID. Gives "" instead of throwing.
     */
    public static String getDeviceId(Context context) {
        try {
            SharedPreferences sp = SharePreUtil.getSharePre(context);
            String id = sp.getString(Const.KEY_PREFS_DEVICEID, "");
            if (TextUtils.isEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString().replace("-", "");
                }
                sp.edit().putString(Const.KEY_PREFS_DEVICEID, id).commit();
            }
            return id;
        } catch (Exception e) {
            SdkLog.e(TAG, "getDeviceId failed", e);
            return "";
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The file name inside dir, creating dir when missing; null when dir cannot be made.
     */
    public static File getFilePath(String dir, String name) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        return new File(folder, name);
    }

    /**
     * Replaces the file's content with data (UTF-8).
     */
    public static void writeFileData(String path, String data) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String getApplicationName(Context context) {
        return BaseUtils.getAppName(context);
    }

    /**
     * Verifies the stored ID number and name again after a short delay, while the server answers
     * FAIL_GUOPAN_VERIFYING (at most GUOPAN_MAX_TRIES attempts). Once the server decides, the
     * stored values are removed. Nothing happens when nothing is stored.
     */
    public static void startGuoPanRetry(final int retryCount) {
        final SharedPreferences sp = SharePreUtil.getSharePre(Globle.getSdkApp());
        final String id = EncryptUtils.AESDecrypt(sp.getString(Const.KEY_PREFS_ID_NUM, ""));
        final String name = EncryptUtils.AESDecrypt(sp.getString(Const.KEY_PREFS_REAL_NAME, ""));
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || retryCount >= GUOPAN_MAX_TRIES) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpDataUtil.verifyRealInfo(id, name, new HiGameSDKCallback<RealInfoReply>() {
                    @Override
                    public void onSuccess(RealInfoReply reply) {
                        clearGuoPanInfo(sp);
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        SdkLog.d(TAG, "startGuoPanRetry " + retryCount + " failed: " + code + " " + msg);
                        if (code == KeyConstant.FAIL_GUOPAN_VERIFYING) {
                            startGuoPanRetry(retryCount + 1);
                        } else {
                            clearGuoPanInfo(sp);
                        }
                    }
                });
            }
        }, GUOPAN_RETRY_DELAY_MS);
    }

    private static void clearGuoPanInfo(SharedPreferences sp) {
        sp.edit().remove(Const.KEY_PREFS_ID_NUM).remove(Const.KEY_PREFS_REAL_NAME).commit();
    }
}
