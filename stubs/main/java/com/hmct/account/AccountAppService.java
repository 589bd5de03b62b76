package com.hmct.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.hmct.account.aidl.IHmctAccountService;
import com.hmct.account.aidl.IQueryTokenListener;
import com.hmct.account.aidl.TokenInfo;
import com.zalmevik.hitv.hicloud.bean.account.AppCodeSSO;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;

import java.util.HashMap;

/**
 * Stand-in for the device account app's service: its binder answers both calls with a sign-on of
 * the device account set in the sign-in stand-in (HiCloudAccountService.setDeviceAccount), errcode
 * "0"; without a device account errcode "200001", with a bad app key or secret "100002".
 */
public class AccountAppService extends Service {

    private final IHmctAccountService.Stub mBinder = new IHmctAccountService.Stub() {
        @Override
        public void getHmctToken(String appKey, String appSecret, IQueryTokenListener listener) throws RemoteException {
            listener.onResult(signonDeviceAccount(appKey, appSecret));
        }

        @Override
        public void loginAccount(String appKey, String appSecret, IQueryTokenListener listener) throws RemoteException {
            listener.onResult(signonDeviceAccount(appKey, appSecret));
        }
    };

    private static TokenInfo signonDeviceAccount(String appKey, String appSecret) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appKey", appKey);
        params.put("appSecret", appSecret);
        AppCodeSSO sso = HiCloudServiceFactory.getHiCloudAccountService(new HiSDKInfo()).appAuthSSO(params);
        if (sso.getReply() == 2) {
            return new TokenInfo("0", sso.toSignonReply());
        }
        return new TokenInfo(sso.getReply() == 1 ? sso.getError().getErrorCode() : "200001", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
