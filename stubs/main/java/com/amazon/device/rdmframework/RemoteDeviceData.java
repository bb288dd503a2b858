/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: the identity of one remote as the host hands it over.
 */
package com.amazon.device.rdmframework;

public class RemoteDeviceData {
    private final String mAddress;
    private final int mPid;
    private final int mVid;

    public RemoteDeviceData(String address, int pid, int vid) {
        mAddress = address;
        mPid = pid;
        mVid = vid;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getDevicePid() {
        return mPid;
    }

    public int getDeviceVid() {
        return mVid;
    }

    @Override
    public String toString() {
        return mAddress + " pid:" + mPid + " vid:" + mVid;
    }
}
