/*
 * Shows one of several platform web pages in a WebView, chosen by the integer "fun" intent extra,
 * and lets the page's script call back into the app through an object exposed to JavaScript as
 * "token". onCreate reads the app's version and label, and initUrl then builds mUrl from those
 * values, the package name and the global access token. For most selectors initWebView configures
 * and loads the page at once. For selector 4 the URL comes from a network request whose reply
 * arrives on mHandler, and only a successful reply reaches initWebView. Back presses step through
 * the WebView history before the activity closes.
 */
package com.zalmevik.higame.sdk.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.BaseUtils;
import com.zalmevik.higame.sdk.utils.Const;
import com.zalmevik.higame.sdk.utils.NetworkUtil;
import com.zalmevik.higame.sdk.utils.PayConst;
import com.zalmevik.higame.sdk.utils.PayLog;
import com.zalmevik.higame.sdk.utils.ResourceUtil;
import com.zalmevik.higame.sdk.utils.SharePreUtil;
import com.zalmevik.higame.sdk.utils.Utils;
import com.zalmevik.hiphone.paysdk.bean.TransportGameForumInfo;

import java.util.HashMap;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class SelfServiceAccountActivity extends Activity {
	private static String TAG = "SelfServiceAccount";
	private String mUrl;
	// Page selector from the "fun" extra, 0 when the extra is absent; initUrl maps values 1 to 6
	// to pages, and 4 defers loading until the forum request answers.
	private int mUrlTypeFun = 0;

	private Activity mActivity;
	private TokenJavaScript mTokenJavaScript;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	// What-codes for mHandler: GET_FORUM_RESULT is the index handed to the forum request so its
	// reply comes back under it, and HANDLER_ERROR_UI carries text to toast.
	private static final int GET_FORUM_RESULT = 100;
	private static final int HANDLER_ERROR_UI = 101;

	// Filled in onCreate before initUrl runs, because selectors 3 and 6 put them into the query
	// string; they keep these defaults if the package lookup throws.
	private int mAppVersionCode = 0;
	private String mAppVersionName;
	private String mAppName;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the inner TokenJavaScript methods can start activities and finish this one.
		mActivity = this;
		{
			PackageInfo pi = null;
			PackageManager pm = null;
			// Any exception here is only printed, so the screen still opens with default version
			// values.
			try {
				pm = getPackageManager();
				pi = pm.getPackageInfo(getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
				if (pi != null) {
					mAppVersionCode = pi.versionCode;
					mAppVersionName = pi.versionName;
					mAppName = pi.applicationInfo.loadLabel(pm).toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(ResourceUtil.getLayoutId("hisense_web_main"));
		setRequestedOrientation(Globle.hiGameSettings.getOrientation());
		mProgressBar = (ProgressBar) findViewById(ResourceUtil
				.getId("progressbar"));

		// Web contents debugging is switched on only on API 19 or later and only when the app is
		// built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final int flag = ApplicationInfo.FLAG_DEBUGGABLE;
			if (0 != (getApplicationInfo().flags & flag)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		mWebView = (WebView) findViewById(ResourceUtil.getId("webView"));
		mTokenJavaScript = new TokenJavaScript();
		Intent intent = getIntent();
		if (intent != null) {
			mUrlTypeFun = intent.getIntExtra("fun", 0);
		}
		// initUrl must run first because initWebView parses mUrl; for selector 4 mUrl is not known
		// yet, so the WebView setup is left to handlerForumResult.
		initUrl();
		if (mUrlTypeFun != 4) {
			initWebView();
		}

	}

	// A RESULT_OK from a child activity closes this screen too; any other result code leaves it
	// open.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	// Each branch sets mUrl with type=0 and the access token; selectors 2 and 5 add the package as
	// transportgameno, and 3 and 6 add package, app name, version code and version name. Other
	// selectors leave mUrl unchanged.
	private void initUrl() {
		if (mUrlTypeFun == 1) {// 获取在线客服地址
			final String baseUrl = "https://platform.example/mobilePlatformWeb/service-new.html";
			mUrl = baseUrl + "?accessToken=" + Globle.getToken() + "&type="
					+ 0;
			System.out.println("Url=" + mUrl);
		} else if (mUrlTypeFun == 2) {// 获取我的游戏礼包地址
			final String baseUrl = "https://platform.example/mobilePlatformWeb/mine-new.html";// 游戏礼包地址
			mUrl = baseUrl + "?accessToken=" + Globle.getToken()
					+ "&transportgameno=" + this.getPackageName() + "&type="
					+ 0;
			System.out.println("Url=" + mUrl);
		} else if (mUrlTypeFun == 3) {// 详请游戏礼包地址
			final String baseUrl = "https://platform.example/mobilePlatformWeb/gift-new.html";
			mUrl = baseUrl + "?packagename=" + this.getPackageName()
					+ "&gamename=" + mAppName + "&appversioncode="
					+ mAppVersionCode + "&appversionname=" + mAppVersionName
					+ "&type=" + 0 + "&accessToken=" + Globle.getToken();
			System.out.println("Url=" + mUrl);
		} else if (mUrlTypeFun == 4) {// 获取游戏论坛URL
			getForumUrl();
		} else if (mUrlTypeFun == 5) {// 获取公告地址
			final String baseUrl = "https://platform.example/mobilePlatformWeb/notice-new.html";
			mUrl = baseUrl + "?accessToken=" + Globle.getToken()
					+ "&transportgameno=" + this.getPackageName() + "&type="
					+ 0;
			System.out.println("Url=" + mUrl);
		} else if (mUrlTypeFun == 6) {// 获取福利地址
			final String baseUrl = "https://platform.example/mobilePlatformWeb/web#/welfare";
			mUrl = baseUrl + "?packagename=" + this.getPackageName()
					+ "&gamename=" + mAppName + "&appversioncode="
					+ mAppVersionCode + "&appversionname=" + mAppVersionName
					+ "&type=" + 0 + "&accessToken=" + Globle.getToken();
			System.out.println("Url=" + mUrl);
		}
	}

	// The reply is posted to mHandler with what GET_FORUM_RESULT; if the HTTP manager is null no
	// request is sent, no message ever arrives and the page stays empty.
	private void getForumUrl() {
		HashMap<String, String> pArgs = new HashMap<String, String>();
		pArgs.put("type", "0");
		pArgs.put("transportgameno", this.getPackageName());
		if (Globle.mHttpManager != null) {
			Globle.mHttpManager.sendRequestWithIndex(mHandler,
					GET_FORUM_RESULT, PayConst.TASK_GETFORUMURLTASK, pArgs);
		}
	}

	// Created during construction of the activity, so it runs on the thread that built it;
	// messages here also re-post error text to this same handler.
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_FORUM_RESULT:

				handlerForumResult(msg);
				break;
			case HANDLER_ERROR_UI:
				// For this code msg.obj is the error text posted by handlerForumResult.
				Toast.makeText(SelfServiceAccountActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 返回论坛结果
	 */
	private void handlerForumResult(Message msg) {
		// Checks run in order: null reply, wrong type, error info, status other than "0", then the
		// URL; each failure posts one toast message and returns without loading any page.
		if (msg.obj != null) {
			if (msg.obj instanceof TransportGameForumInfo) {
				TransportGameForumInfo transportGameForumInfo = (TransportGameForumInfo) msg.obj;
				if (transportGameForumInfo.getErrorInfo() != null) {
					PayLog.e(
							TAG,
							"HANDLER_STATE_GET_FORUM_URL return data is Error");
					mHandler.obtainMessage(HANDLER_ERROR_UI,
							transportGameForumInfo.getErrorInfo().getErrorName())
							.sendToTarget();
					return;
				}
				// Writing the literal first makes a null status count as a failure instead of
				// throwing.
				if (!("0".equals(transportGameForumInfo
						.getStatus()))) {
					mHandler.obtainMessage(HANDLER_ERROR_UI, "系统维护中...")
							.sendToTarget();
					return;
				}
				mUrl = transportGameForumInfo.getForumurl();
				// A null or empty forum URL falls back to the global default forum address.
				if (TextUtils.isEmpty(mUrl)) {
					mUrl = Globle.defaultBBSAddress;
				}
				initWebView();
			} else {
				PayLog.e(TAG, "HANDLER_STATE_GET_PAYTYPELIST return data instanceof error");
				mHandler.obtainMessage(HANDLER_ERROR_UI, "服务器返回异常")
						.sendToTarget();
				return;
			}
		} else {
			PayLog.e(TAG, "HANDLER_STATE_GET_PAYTYPELIST return data =null");
			// A null reply is reported as a network problem when no connection is available,
			// otherwise as an empty server reply.
			if (!NetworkUtil.isNetWorkAvailable(SelfServiceAccountActivity.this)) {
				mHandler.obtainMessage(HANDLER_ERROR_UI, "网络连接异常")
						.sendToTarget();
				return;
			}
			mHandler.obtainMessage(HANDLER_ERROR_UI, "服务器无数据返回")
					.sendToTarget();
		}
	}

	// Configures the WebView, appends the SDK version to mUrl and loads it; reached once per
	// activity from either onCreate or handlerForumResult.
	private void initWebView() {
		mWebView.getSettings().setJavaScriptEnabled(true);// 设置支持JavaScript
		mWebView.getSettings().setSaveFormData(true);// 保存表单数据
		mWebView.getSettings().setUseWideViewPort(true);// 将图片调整到适合webview的大小
		mWebView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小，其他不缩放
		mWebView.setVerticalScrollBarEnabled(true);// 滚动条
		mWebView.setHorizontalScrollBarEnabled(false);// 水平滚动始终关闭
		mWebView.getSettings().setDomStorageEnabled(true);// 设置可用存储
		// 8 * 1024 * 1024 = 8,388,608 bytes.
		mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);// 缓存空间的最大限制
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setDatabasePath(appCachePath);
		mWebView.getSettings().setAllowFileAccess(true);// 允许访问本地文件
		mWebView.getSettings().setAppCacheEnabled(true);// 支持 app Cache
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染优先级
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);// 默认缓存模式
		mWebView.getSettings().setDatabaseEnabled(true);// 允许存储
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);// 不允许JS弹窗
		mWebView.getSettings().setGeolocationEnabled(true);// 启用地理定位
		
		
		// Page script reaches the bridge as window.token; adding it before loadUrl lets the first
		// page load see it.
		mWebView.addJavascriptInterface(mTokenJavaScript, "token");
		
		mWebView.getSettings().setTextZoom(100);
		mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// sdkVersion is added only when the substring "sdkVersion=" is absent anywhere in the URL,
		// so a page URL that already carries it is not given a second one.
		Uri.Builder ub = Uri.parse(mUrl).buildUpon();
		if (!mUrl.contains("sdkVersion=")) {
			ub.appendQueryParameter("sdkVersion", Const.KEY_GAMESDK_CODE);
		}
		mUrl = ub.toString();
		Log.d(TAG, "loadUrl:" + mUrl);
		mWebView.loadUrl(mUrl);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return super.shouldOverrideUrlLoading(webView, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// errorCode + 9 is evaluated as integer addition before the string joining, so
				// error code -2 is logged as 7 followed by the description.
				Log.e("ua", errorCode + 9 + description + '\t' + failingUrl);
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				// Turns automatic image loading back on after each finished page if something
				// switched it off.
				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}

				super.onPageFinished(webView, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			/**
			 * 证书错误时取消加载
			 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// On any certificate error the load is cancelled, so the page from that host is
				// not shown.
				handler.cancel();
			}
		});

		// 加载进度条
		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {

				// The bar is hidden at 100 and is not shown again here; loadUrl(String) makes it
				// visible for the next load.
				if (progress == 100) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setProgress(progress);
				}

			}

			@Override
			public void onReceivedTitle(WebView view, String title) {

				super.onReceivedTitle(view, title);

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		// Low density maps to CLOSE, high and extra-high to FAR, medium and every other density,
		// such as 480 dpi, to MEDIUM.
		final int density = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		default:
			break;
		}
		mWebView.getSettings().setDefaultZoom(zoomDensity);
	}

	// Does nothing until onCreate has assigned mWebView; shows the progress bar again because
	// onProgressChanged hid it when the previous page reached 100.
	public void loadUrl(String url) {
		if (mWebView != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mWebView.loadUrl(url);
		}
	}

	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous WebView page while history exists; only with no history does
		// the default handling run, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) { // 表示按返回键
			mWebView.goBack(); // 后退
			return true; // 已处理
		}
		return super.onKeyDown(keyCode, event);
	}

	// Methods marked with JavascriptInterface are callable from page script and are invoked on a
	// WebView background thread, not the main thread.
	public class TokenJavaScript {
		@JavascriptInterface
		public String getToken() {
			String token = Globle.getToken();
			Log.d(TAG, "TokenJavaScript getToken");
			return token;
		}

		@JavascriptInterface
		public String getAppPackageName() {
			String appPackageName = BaseUtils.getAppPackageName(Globle
					.getSdkApp());
			Log.d(TAG, "TokenJavaScript getAppPackageName:" + appPackageName);
			return appPackageName;
		}

		@JavascriptInterface
		public String getAppName() {
			String appName = BaseUtils.getAppName(mActivity);
			Log.d(TAG, "TokenJavaScript getAppName:" + appName);
			return appName;
		}

		@JavascriptInterface
		public void changeAccount() {
			Log.d(TAG, "TokenJavaScript changeAccount:");
			// Opens login in change-account mode and then closes this screen.
			Intent i = new Intent(mActivity, LoginRegisterActivity.class);
			i.putExtra(LoginRegisterActivity.LOGIN_TYPE, LoginRegisterActivity.LOGIN_TYPE_CHANGEACCOUNT);
			mActivity.startActivity(i);
			// Resolves to this bridge's own finish method, which logs and finishes mActivity.
			finish();
		}

		@JavascriptInterface
		public void finish() {
			Log.d(TAG, "TokenJavaScript finish:");
			mActivity.finish();
		}

		@JavascriptInterface
		public void setClipboard(final String clipStr) {
			Log.d(TAG, "TokenJavaScript setClipboard:" + clipStr);
			// Uses the older text-only clipboard API and confirms with a toast.
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setText(clipStr);
			Utils.showMyToast(mActivity, "复制成功");
		}

		@JavascriptInterface
		public void setHasCert() {
			Log.d(TAG, "TokenJavaScript setHasCert:");
			
			SharedPreferences sharedPreferences = SharePreUtil.getSharePre(mActivity);
			// The key joins the current login name with the certification key, so the flag is
			// stored per account; apply writes it in the background.
			sharedPreferences.edit().putBoolean(Globle.getLoginName() + RealNameFragment.KEY_CERT_SUCCESS, true).apply();
		}

		@JavascriptInterface
		public void startRealNameVerify() {
			Log.d(TAG, "TokenJavaScript startRealNameVerify:");
			// This screen stays open beneath the verification activity.
			Intent i = new Intent(mActivity, RealNameActivity.class);
			mActivity.startActivity(i);
		}
		
		@JavascriptInterface
	    public boolean isSupportAccountCancel() {
			Log.d(TAG, "TokenJavaScript isAccountSupportCancel:");
			
			try {
				// True only when the LoginUtils.HMCT_ACCOUNT package is installed with versionCode
				// above 100070001; if it is not installed the lookup throws, the exception is
				// printed and the method returns false.
				PackageInfo packageInfo = Globle.getSdkApp().getPackageManager().getPackageInfo(LoginUtils.HMCT_ACCOUNT, 0);
		        if (packageInfo != null) {
		            if (packageInfo.versionCode > 100070001) {
		                return true;
		            } else {
		                return false;
		            }
		        } else {
		            return false;
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
