/*
 * Writes payment log lines under the fixed tag HttpHandler, prefixing each with the caller's tag
 * and the call site's class, method and line. A level logs when the platform allows it for that
 * tag or when SdkLog's print switch is on.
 */
package com.zalmevik.higame.sdk.utils;

import android.util.Log;

public class PayLog {

	private final static String TAG="HttpHandler";

	public static void w(String tag, String txt) {
		if (Log.isLoggable(TAG, Log.WARN)|| SdkLog.isPrintlnLog())
			Log.w(TAG, tag + "==>"+logDepth(txt, 2));
	}

	public static void d(String tag, String txt) {
		if (Log.isLoggable(TAG, Log.DEBUG)|| SdkLog.isPrintlnLog())
			Log.d(TAG, tag + "==>"+logDepth(txt, 2));
	}

	public static void i(String tag, String txt) {
		if (Log.isLoggable(TAG, Log.INFO)|| SdkLog.isPrintlnLog())
			Log.i(TAG, tag + "==>"+logDepth(txt, 2));
	}

	public static void e(String tag, String txt) {
		if (Log.isLoggable(TAG, Log.ERROR)|| SdkLog.isPrintlnLog())
			Log.e(TAG, tag + "==>"+logDepth(txt, 2));
	}

	/**
	 * 拼接的名称第0层是堆栈信息打印，第1层是logDepth，第2层是实际使用层
	 * 
	 * @param msg
	 * @param depth
	 *            堆栈深度
	 * @return
	 */
	private static String logDepth(String msg, int depth) {
		// Frame 0 is logDepth itself and frame 1 the public w, d, i or e method, so depth 2 is
		// their caller. If anything here throws, the bare message is returned.
		try {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			String className = stacks[depth].getClassName();
			// Keeps only the simple class name, so a.b.PayTask becomes PayTask; with no dot,
			// lastIndexOf gives -1 and the whole name stays.
			className = className.substring(className.lastIndexOf(".") + 1);
			String methodName = stacks[depth].getMethodName();
			int lineNumber = stacks[depth].getLineNumber();
			StringBuffer sb = new StringBuffer();
			sb.append(className).append(" ");
			sb.append(methodName).append(" ").append(lineNumber).append(" : ")
					.append(msg);
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return msg;
	}
}
