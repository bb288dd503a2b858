/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: a firmware-update request, with the version the remote had.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;

public class DfuPAJob extends PAJob {
    private int mPreviousVersion;
    private final boolean mUXHidden;

    public DfuPAJob(Intent action, RemoteDeviceData remoteDevice, int previousVersion, boolean uxHidden) {
        super(action, remoteDevice);
        mPreviousVersion = previousVersion;
        mUXHidden = uxHidden;
    }

    public int getPreviousVersion() {
        return mPreviousVersion;
    }

    public void setPreviousVersion(int previousVersion) {
        mPreviousVersion = previousVersion;
    }

    public boolean isUXHidden() {
        return mUXHidden;
    }
}
