/*
 * Holds shared constants: preference file and key names, service base URLs, app credentials,
 * charset, product and type codes, and SDK version strings.
 */
package com.zalmevik.higame.sdk.utils;

public class Const {

	/**
	 * TokenUtil reads these two keys from preferences and decrypts them with
	 * EncryptUtils.AESDecrypt as the stored login name and password.
	 */
	public static final String KEY_PREFS_NAME = "N";
	public static final String KEY_PREFS_PASSWORD = "P";
	public static final String KEY_PREFS_FILE = "HisenseSDK";
	public static final String KEY_PREFS_DEVICEID = "deviceid";

	public static final String KEY_PREFS_ID_NUM= "ID_NUM";
	public static final String KEY_PREFS_REAL_NAME= "REAL_NAME";

	public static final String KEY_PARAMS_DEVSERIAL = "devSerial";
	public static final String KEY_PARAMS_SERIALVALUE = "1234567890123456";

	public static final String DOIMAIN_REALNAME = "https://realname-api.example/";
	public static final String DOIMAIN_COUPON = "https://coupon-platform.example/";

	public static final String APPKEY = "YOUR_APP_KEY"; //Appkey
	public static final String APPSECRET = "YOUR_APP_SECRET"; //Appsecret

	public static final String CHARSET = "UTF-8";
	/**
	 * BusinessLogReport sends both codes as decimal strings in the productcode and typecode
	 * fields.
	 */
	public static final int PRODUCT_CODE = 9996;
	public static final int TYPE_CODE = 4022;

	public final static String KEY_PRODUCT_CODE_GAMESDK = "gamesdk";

	public static final String KEY_PRODUCT_CODE = "HIMGP";

	public static final String KEY_CUSTOMERID = "customerId";
	/**
	 * Reported as appversionname and appversioncode; the code is the version string with its dots
	 * removed.
	 */
	public static final String KEY_GAMESDK_VERSION = "1.8.1.5";
	public final static String KEY_GAMESDK_CODE = "1815";

}
