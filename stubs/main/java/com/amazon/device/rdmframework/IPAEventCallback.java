/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: how the adapter answers the host's requests.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.RemoteException;

public interface IPAEventCallback {
    void onActionResponse(Intent action, RemoteDeviceInfo deviceInfo) throws RemoteException;

    void onActionError(Intent action, RemoteDeviceInfo deviceInfo) throws RemoteException;
}
