package com.hmct.account.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device account app's AIDL callback, written by hand in the AIDL shape for
 * in-process use only: receives the token query or login result.
 */
public interface IQueryTokenListener extends IInterface {

    void onResult(TokenInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IQueryTokenListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
