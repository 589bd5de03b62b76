/*
 * Reads the host app's package name, label and version from PackageManager, and the first 6-byte
 * hardware address from the network interfaces. Every reader except getAppPackageName catches
 * failures, logs them through SdkLog and returns "" or 0 instead of throwing.
 */
package com.zalmevik.higame.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about the host application and the device.
 */
public class BaseUtils {

    private static final String TAG = "BaseUtils";

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The application's label; "" when it cannot be read.
     */
    public static String getAppName(Context context) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
            SdkLog.e(TAG, "getAppName failed", e);
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns 0 both when the package info cannot be read and when the app declares version
        // code 0.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The first hardware address of a network interface, as "aa:bb:cc:dd:ee:ff"; "" when none.
     */
    public static String getLocalMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces with no hardware address, or with one that is not 6 bytes long, are
                // skipped, so the loop goes on to the next interface.
                if (mac == null || mac.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // b & 0xff gives a value from 0 to 255, so byte -1 prints as "ff". A colon
                    // goes before every byte but the first, which gives 17 characters.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            SdkLog.e(TAG, "getLocalMacAddress failed", e);
        }
        return "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic fields only, which is enough for versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            SdkLog.e(TAG, "getPackageInfo failed", e);
            return null;
        }
    }
}
