// Stand-in for the Group Play app's state service interface, com.samsung.groupcast.service
// .IGroupPlayState (the app is not available). AIDL style: a service implements Stub, and a client
// turns the binder it is handed into the interface with Stub.asInterface.
package com.samsung.groupcast.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGroupPlayState extends IInterface {
    /** Whether a Group Play session is established. */
    boolean hasSession() throws RemoteException;

    abstract class Stub extends Binder implements IGroupPlayState {
        private static final String DESCRIPTOR = "com.samsung.groupcast.service.IGroupPlayState";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface of a binder from this process; null for a null binder. */
        public static IGroupPlayState asInterface(IBinder obj) {
            return obj == null ? null : (IGroupPlayState) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
