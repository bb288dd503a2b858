/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: the interface the host binds. Stub is the service side, a
 * Binder that a host in the same process gets back through asInterface.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IProtocolAdapter extends IInterface {
    boolean registerEventCallback(IPAEventCallback callback) throws RemoteException;

    boolean unRegisterEventCallback(IPAEventCallback callback) throws RemoteException;

    void resetConnection(String reason) throws RemoteException;

    boolean requestAction(Intent intent, RemoteDeviceData deviceInfo) throws RemoteException;

    abstract class Stub extends Binder implements IProtocolAdapter {
        private static final String DESCRIPTOR = "com.amazon.device.rdmframework.IProtocolAdapter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProtocolAdapter asInterface(IBinder binder) {
            // For a binder from another process this gives null, unlike an AIDL-generated Stub,
            // which wraps such a binder in a proxy.
            return binder == null ? null : (IProtocolAdapter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
