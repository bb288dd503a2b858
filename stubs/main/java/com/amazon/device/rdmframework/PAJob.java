/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: one queued request, an action for one remote.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;

public class PAJob {
    private final Intent mAction;
    private final RemoteDeviceData mRemoteDevice;

    public PAJob(Intent action, RemoteDeviceData remoteDevice) {
        mAction = action;
        mRemoteDevice = remoteDevice;
    }

    public Intent getAction() {
        return mAction;
    }

    public RemoteDeviceData getRemoteDevice() {
        return mRemoteDevice;
    }

    public boolean compareJob(String action) {
        return action.equals(mAction.getAction());
    }

    public boolean compareDeviceJob(String address) {
        return address.equals(mRemoteDevice.getAddress());
    }

    public boolean compareJob(String action, String address) {
        return compareJob(action) && compareDeviceJob(address);
    }
}
