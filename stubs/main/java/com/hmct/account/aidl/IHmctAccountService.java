package com.hmct.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device account app's AIDL interface, written by hand in the AIDL shape for
 * in-process use only (no marshalling): the SDK asks it for the device account's token or login.
 */
public interface IHmctAccountService extends IInterface {

    void getHmctToken(String appKey, String appSecret, IQueryTokenListener listener) throws RemoteException;

    void loginAccount(String appKey, String appSecret, IQueryTokenListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IHmctAccountService {
        private static final String DESCRIPTOR = "com.hmct.account.aidl.IHmctAccountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHmctAccountService asInterface(IBinder obj) {
            IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IHmctAccountService ? (IHmctAccountService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
