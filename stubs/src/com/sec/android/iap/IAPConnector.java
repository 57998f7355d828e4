// Stand-in for the interface of the Samsung in-app purchase service, which the store app hosts
// (not available here). Only the calls the bridge makes; binders of this process only.
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum,
            String itemType) throws RemoteException;

    Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum,
            String startDate, String endDate) throws RemoteException;

    /**
     * Has no onTransact, unlike AIDL-generated stubs, so only in-process calls reach these
     * methods.
     */
    abstract class Stub extends Binder implements IAPConnector {
        private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The connector behind a binder of this process, or null. */
        public static IAPConnector asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAPConnector ? (IAPConnector) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
