/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: what an action found out about one remote.
 */
package com.amazon.device.rdmframework;

public class RemoteDeviceInfo {
    private final RemoteDeviceData mRemoteData;
    private String mSerialNumber;
    private int mFirmwareVersion;
    private int mBatteryLevel = -1;

    public RemoteDeviceInfo(RemoteDeviceData remoteData) {
        mRemoteData = remoteData;
    }

    public RemoteDeviceData getRemoteData() {
        return mRemoteData;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public int getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    @Override
    public String toString() {
        return mRemoteData + " serial:" + mSerialNumber + " version:" + mFirmwareVersion
                + " battery:" + mBatteryLevel;
    }
}
