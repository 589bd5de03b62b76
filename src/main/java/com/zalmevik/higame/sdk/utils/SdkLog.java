/*
 * Debug and error logging for SDK internals. It is enabled when the platform allows DEBUG for the
 * HttpHandler tag or after setIsPrintlnLog(true). Each message is prefixed with the caller's
 * simple class name, method and line, taken from a fresh stack trace.
 */
package com.zalmevik.higame.sdk.utils;

import android.util.Log;

/**
 * SDK内部日志打印
 * 
 */
public class SdkLog {

	private static String TAG = "HttpHandler";
	/**
	 * A process-wide switch that PayLog also reads through isPrintlnLog().
	 */
	private static boolean isPrintlnLog = false;

	private static boolean isDebugable() {
		return Log.isLoggable(TAG, Log.DEBUG) || isPrintlnLog;
	}

	public static void d(String tag, String msg) {
		if (isDebugable())
			try {
				// Index 0 is d itself, so index 1 is its direct caller.
				StackTraceElement[] stacks = new Throwable().getStackTrace();
				String className = stacks[1].getClassName();
				className = className.substring(className.lastIndexOf(".") + 1);
				String methodName = stacks[1].getMethodName();
				int lineNumber = stacks[1].getLineNumber();
				StringBuffer sb = new StringBuffer();
				sb.append(className).append(" ");
				sb.append(methodName).append(" ").append(lineNumber)
						.append(" : ").append(msg);
				Log.d(tag, sb.toString());
			} catch (Exception ex1) {
				ex1.printStackTrace();
				// If building the prefix fails, the plain message is still logged.
				Log.d(tag, msg);
			}
	}

	public static void e(String tag, String msg) {
		// Both e overloads pass depth 2: frame 0 is eDepth, frame 1 the e overload and frame 2 its
		// caller.
		eDepth(tag, msg, null, 2);
	}

	private static void eDepth(String tag, String msg, Exception ex, int depth) {

		// Error logging is also gated by the DEBUG check, so errors are not written while debug
		// logging is off.
		if (isDebugable())
			try {
				StackTraceElement[] stacks = new Throwable().getStackTrace();
				String className = stacks[depth].getClassName();
				className = className.substring(className.lastIndexOf(".") + 1);
				String methodName = stacks[depth].getMethodName();
				int lineNumber = stacks[depth].getLineNumber();
				StringBuffer sb = new StringBuffer();
				sb.append(className).append(" ");
				sb.append(methodName).append(" ").append(lineNumber)
						.append(" : ").append(msg);
				Log.e(tag, sb.toString(), ex);
			} catch (Exception ex1) {
				ex1.printStackTrace();
				Log.e(tag, msg, ex);
			}
	}

	public static void e(String tag, String msg, Exception ex) {
		eDepth(tag, msg, ex, 2);
	}

	public static void setIsPrintlnLog(boolean isPrintlnLog) {
		SdkLog.isPrintlnLog = isPrintlnLog;
	}

	public static boolean isPrintlnLog() {
		return isPrintlnLog;
	}

}
