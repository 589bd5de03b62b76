/*
 * Logs in through an external account app reached over AIDL, or opens the SDK's own login screen
 * when that app is not installed. One lazily created instance checks once whether the package
 * named by HMCT_ACCOUNT is installed. startLogin and getSignOnInfo call the bound service when it
 * is connected and bind it otherwise; once the binding connects, a token request goes out at once.
 * Every token result comes back through one shared listener, which copies the sign-on fields into
 * Globle and then tells each registered listener of success or failure. unbindService drops the
 * binding and also clears the listeners, so callers must add them again afterwards.
 */
package com.zalmevik.higame.sdk.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalmevik.higame.sdk.globle.Globle;
import com.zalmevik.higame.sdk.utils.SdkLog;
import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.hmct.account.aidl.IHmctAccountService;
import com.hmct.account.aidl.IQueryTokenListener;
import com.hmct.account.aidl.TokenInfo;

import java.util.ArrayList;
import java.util.List;

public class LoginUtils {
    private final static String TAG = "LoginUtils";
    public static final String HMCT_ACCOUNT = "com.hmct.account";
    public static final String ACTION_HMCT_ACCOUNT_CHANGE = "action.hmct.account.change";
    public static final String ACTION_HMCT_ACCOUNT_LOGOUT = "action.hmct.account.logout";

    private boolean mIsExist = false;
    private static LoginUtils sLoginUtils;
    private IHmctAccountService mService;

    private List<OnHisenseLoginListener> mOnHisenseLoginListeners = new ArrayList<OnHisenseLoginListener>();

    /**
     * getPackageInfo throws when the package is missing, and the catch turns that, or any other
     * exception such as a null app context, into false.
     */
    private boolean checkAppStatus(String appName) {
        try {
            PackageInfo pkgInfo = Globle.getSdkApp().getPackageManager().getPackageInfo(appName,
                    0);
            if (pkgInfo == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The install check runs only here, and the single instance is never reset, so an account app
     * installed or removed later is not seen by this object.
     */
    private LoginUtils() {
        mIsExist = checkAppStatus(HMCT_ACCOUNT);
    }
    
    public boolean isHisenseAccountExists(){
        return mIsExist;
    }

    /**
     * Not synchronized; the instance is created on the first call.
     */
    public static LoginUtils getInstance() {
        if (sLoginUtils == null) {
            sLoginUtils = new LoginUtils();
        }

        return sLoginUtils;
    }

    public static int getSysVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The bind result is only logged. The token request is sent from onServiceConnected, and if
     * the app context is null nothing happens and no listener is called back.
     */
    private void  bindService() {
        if (mIsExist) {
            Intent queryIntent = new Intent("com.hmct.account.AIDL_HMCT_ACCOUNT");
            if (Globle.getSdkApp()!=null) {
                // From Lollipop on, bindService rejects implicit intents, so the package is set to
                // make the intent explicit.
                if (getSysVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                    queryIntent.setPackage(HMCT_ACCOUNT);
                }
                boolean result = Globle.getSdkApp().bindService(queryIntent, mServiceConn,
                        Context.BIND_AUTO_CREATE);
                if (result) {
                    print("[onCreate]bindService success");
                } else {
                    print("[onCreate]bindService failed");
                }
            }

        }
    }

    public void unbindService() {
        if (mIsExist) {
            try {
                    if (Globle.getSdkApp()!=null) {
                        Globle.getSdkApp().unbindService(mServiceConn);
                        // No disconnect callback follows an unbind: the next call binds again.
                        mService = null;
                    }
            } catch (Exception e) {
                // Unbinding a connection that was never bound throws, and that is caught here.
                SdkLog.d(TAG, "LoginUtils unbindService not register");
            }
        }
        // The listeners are cleared even when the account app is absent and no unbind took place.
        mOnHisenseLoginListeners.clear();
    }

    /**
     * Writes mService on connect and clears it on disconnect; startLogin and getSignOnInfo read it
     * to choose between calling the service and binding it.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            print("[onServiceConnected]disconnect");
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            print("[onServiceConnected]connect");
            // Right after connecting, the code asks for a token with getHmctToken rather than
            // loginAccount. So a startLogin that had to bind ends up querying the existing token.
            mService = IHmctAccountService.Stub.asInterface(service);
            try {
                print("[onBind]getHmctToken");
                mService.getHmctToken(getAppKey(), getAppSecret(), mQueryListener);
            } catch (Exception e) {
                e.printStackTrace();
                for (int i = 0; i < mOnHisenseLoginListeners.size(); i++) {
                    if (mOnHisenseLoginListeners.get(i)!=null) {
                        mOnHisenseLoginListeners.get(i).onLoginFailed();
                    }
                }
            }
        }
    };

    /**
     * Shared by getHmctToken and loginAccount, so both requests report through this single method.
     */
    private IQueryTokenListener mQueryListener = new IQueryTokenListener.Stub() {
        @Override
        public void onResult(TokenInfo info) throws RemoteException {
            print("[onResult]info=" + info);
            // Success needs three things: errcode equal to the string "0", a non-null reply, and a
            // non-empty login name.
            if ((null != info) && ("0".equals(info.getErrcode()))) {
                SignonReplyInfo result = info.getReplayInfo();
                if (result != null) {
                    SdkLog.d(TAG, "SignonReplyInfo getLoginName :" + result.getLoginName());
                    SdkLog.d(TAG, "SignonReplyInfo getSubscriberId :" + result.getSubscriberId());
                    SdkLog.d(TAG, "SignonReplyInfo getTokenExpireTime :" + result.getTokenExpireTime());
                    String userName = result.getLoginName();
                    String realToken = result.getToken();
                    // The Globle fields are written before the name is checked. For example,
                    // errcode "0" with a reply whose login name is "" still stores the token and
                    // IDs, but the listeners then get onLoginFailed.
                    Globle.setToken(realToken);
                    Globle.setLoginName(userName);
                    Globle.setCustomerId(String.valueOf(result.getCustomerId()));
                    Globle.setSubscriberId(String.valueOf(result.getSubscriberId()));

                    if (!TextUtils.isEmpty(userName) ) {
                        // A successful sign-on clears any logout notice recorded earlier.
                        Globle.isReceivedHisenseAccountLogout = false;
                        for (int i = 0; i < mOnHisenseLoginListeners.size(); i++) {
                            if (mOnHisenseLoginListeners.get(i)!=null) {
                                mOnHisenseLoginListeners.get(i).onLoginSuccess(result);
                            }
                        }
                        // Returning here skips the failure loop below, so each result produces
                        // either success or failure, never both.
                        return;
                    }
                }

            }
            for (int i = 0; i < mOnHisenseLoginListeners.size(); i++) {
                if (mOnHisenseLoginListeners.get(i)!=null) {
                    mOnHisenseLoginListeners.get(i).onLoginFailed();
                }
            }
        }
    };

    private static void print(String msg) {
        SdkLog.d(TAG, "[aidltest]" + msg);
    }

    /**
     * With the app installed, this calls loginAccount when bound and binds otherwise; without the
     * app, it opens LoginRegisterActivity.
     */
    public void startLogin() {
        if (mIsExist) {
            if (mService!=null) {
                try {
                    mService.loginAccount(getAppKey(), getAppSecret(), mQueryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed remote call leads to a rebind, and that rebind's connect callback
                    // asks for the token again.
                    bindService();
                }
            }else{
                bindService();
            }

        }else{
            Intent i = new Intent(Globle.getSdkApp(), LoginRegisterActivity.class);
            // Needed because the activity is started from the app context rather than from an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Globle.getSdkApp().startActivity(i);
        }

    }

    // Refreshes the stored login name from the account service's customer info
    public void getCustomerInfo() {
        // Without a stored login name or an account service, the name is cleared instead. The
        // lookup runs on a new thread, so the caller does not wait for it.
        if (!TextUtils.isEmpty(Globle.getLoginName()) && Globle.getAccountService() != null) {
            new Thread() {
                public void run() {
                    CustomerInfo info = Globle.getAccountService().getCustomerInfo();
                    if (info != null) {
                        String newLoginName = null;
                        int registerType = info.getRegisterType();

                        // Register type 1 uses the phone number and falls back to the mobile
                        // phone, 2 uses the email, and any other type uses the login name.
                        if (registerType == 1) {
                            // phone num
                            newLoginName = info.getPhoneNumber();
                            if (TextUtils.isEmpty(newLoginName)) {
                                newLoginName = info.getMobilePhone();
                            }
                        } else if(registerType == 2){
                            // email
                            newLoginName =  info.getEmail();
                        }else {
                            // other
                            newLoginName = info.getLoginName();
                        }
                        // An empty result keeps the current name rather than clearing it.
                        if (!TextUtils.isEmpty(newLoginName)) {
                            Globle.setLoginName(newLoginName);
                        }
                    }
                }
            }.start();
        } else {
            Globle.setLoginName("");
        }
    }

    /**
     * Returns an empty key when no settings have been loaded; getAppSecret below follows the same
     * rule.
     */
    private String getAppKey() {
        if (Globle.hiGameSettings != null) {
            return Globle.hiGameSettings.getAppkey();
        }
        return "";
    }

    private String getAppSecret() {
        if (Globle.hiGameSettings != null) {
            return Globle.hiGameSettings.getAppSecret();
        }
        return "";
    }

    /**
     * Called back on success or failure of any token or login request made through this class.
     */
    public interface OnHisenseLoginListener {
        void onLoginSuccess(SignonReplyInfo loginInfo);
        void onLoginFailed();
    }

    public void addHisenseLoginListener(OnHisenseLoginListener onHisenseLoginListener) {
        // contains uses equals, so adding the same listener twice registers it only once.
        if (!mOnHisenseLoginListeners.contains(onHisenseLoginListener)) {
            mOnHisenseLoginListeners.add(onHisenseLoginListener);
        }
    }

    public void removeHisenseLoginListener(OnHisenseLoginListener onHisenseLoginListener) {
        mOnHisenseLoginListeners.remove(onHisenseLoginListener);
    }

    /**
     * When the account app is absent this does nothing, and no listener is called back. Unlike
     * onServiceConnected, only RemoteException is caught here.
     */
    public void getSignOnInfo() {
        if (mIsExist) {
            if (mService!=null) {
                print("[onBind]getHmctToken getSignOnInfo");
                try {
                    mService.getHmctToken(getAppKey(), getAppSecret(), mQueryListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    for (int i = 0; i < mOnHisenseLoginListeners.size(); i++) {
                        if (mOnHisenseLoginListeners.get(i)!=null) {
                            mOnHisenseLoginListeners.get(i).onLoginFailed();
                        }
                    }
                }
            }else{
                bindService();
            }
        }
    }

    /**
     * Returns false when there is no active network. Otherwise it reports whether that network is
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnected();
        }
        return false;
    }

}
