/*
 * Runs one request at a time against a bonded, already connected BLE remote: reading its serial
 * number, firmware version and battery level; sending a vendor command for wipe, factory reset, IR
 * switch, IR ID change or embedded-mode switch; collecting logs or feature metrics; or pushing a
 * firmware image. processRequest marks the module busy and posts the work to a private handler
 * thread, and every GATT callback is re-posted to that same thread, so all handle* methods run one
 * after another and share the m* fields without locking. Each flow is a chain in which a completed
 * read, write, descriptor write or notification starts the next step. Flows end by disconnecting,
 * and the resulting state change reaches resetServiceConnection, which closes GATT and reports
 * onRequestError or onRequestComplete according to mErrorInServicing.
 */
package com.amazon.device.bledfulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.device.bledfulib.metrics.MetricUtility;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import com.amazon.device.rdmframework.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleDFU {
    /**
     * Synchronous results of processRequest. SUCCESS only means the request was queued; its
     * outcome arrives later through ServiceCallback.
     */
    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
    public static final int BUSY = 3;

    private static final String TAG = "RDM/BleDFU";
    private static final boolean VDBG = true;
    /**
     * Hex dumps of the image header, data blocks and auth block are logged only on builds whose
     * type is not "user".
     */
    private static final boolean DBG = !Build.TYPE.equalsIgnoreCase("user");

    private static final int BATTERY_LEVEL = 3;
    private static final int FIRMWARE_VERSION = 1;
    private static final int SERIAL_NUMBER = 2;
    /**
     * Size of the zero-filled buffers used for the verify and commit commands; only byte 0 is set
     * before they are written.
     */
    private static final int COMMAND_LENGTH = 20;
    /**
     * GET_DEVICE_INFO cuts the firmware version text to its first 8 characters before the config
     * lookup; START_DFU passes the full text.
     */
    private static final int MAX_REMOTE_VERSION_LENGTH = 8;
    /**
     * Assigned to the progress fraction when the remote reports ready; no progress callback is
     * made with it.
     */
    private static final int PROGRESS_INDICATOR_MAX = 1;
    /**
     * Milliseconds between a successful wipe or factory-reset write and the disconnect that ends
     * the request.
     */
    private static final long REMOTE_FACTORY_WIPE_DELAY = 7000;
    /**
     * Defaults for the int extras; an extra that is absent, or explicitly -1, is treated as an
     * invalid request.
     */
    private static final int ERROR_EMBEDDED_MODE_SWITCH_VALUE = -1;
    private static final int ERROR_SWITCH_IR_MODE = -1;
    private static final String HANDLER_THREAD_NAME = "BleDFULibHandler";
    /**
     * Milliseconds to wait for a reply to the metrics report command before the request fails with
     * "command_response_timeout".
     */
    private static final long LOGGING_COMMAND_TIMEOUT_DELAY = 3000;

    // Service
    private BluetoothGattService mDeviceInfoService;
    private BluetoothGattService mBatteryService;
    private BluetoothGattService mDfuService;
    private BluetoothGattService mDeviceLoggingService;

    // Characteristics
    private BluetoothGattCharacteristic mCharDsn;
    private BluetoothGattCharacteristic mCharFirmwareVersion;
    private BluetoothGattCharacteristic mCharSoftwareVersion;
    private BluetoothGattCharacteristic mCharBatteryLevel;
    private BluetoothGattCharacteristic mCharIdentify;
    private BluetoothGattCharacteristic mCharDataBlk;
    private BluetoothGattCharacteristic mCharAuthBlk;
    private BluetoothGattCharacteristic mCharVendor;
    private BluetoothGattCharacteristic mDeviceLoggingTX;
    private BluetoothGattCharacteristic mDeviceLoggingRX;

    // Image related
    private byte[] mBlockData;
    /**
     * Copy of the block currently being cut into slices; mBlockOffset indexes into it and is reset
     * to 0 only when a new block is prepared.
     */
    private byte[] mBlockDataExt;
    /**
     * Incremented once each time writeDataBlocks finds the current block fully sent; it is only
     * logged.
     */
    private int mCountBlocks = 0;
    private int mBlockOffset = 0;
    private long mImageSize = 0;
    /**
     * Payload size divided by the block size, rounded up, so a shorter final block still counts as
     * one block.
     */
    private long mImageTotalBlocks = 0;
    /**
     * Bytes already sent as a fraction of the whole image size, header and auth block included, so
     * it stays below 1 while blocks are sent.
     */
    private float mTransmittedProgress = 0.0f;
    private long mTransmittedSize = 0L;
    /**
     * Block index taken from the remote's last block notification; the remote, not this class,
     * chooses which block comes next.
     */
    private int mBlockToSend = 0;
    private long mPayLoadSize = 0;
    /**
     * Wraps the image with a buffer as large as the image and a mark at byte 0, so reset() can
     * rewind to read the header, any block or the trailing auth block.
     */
    private BufferedInputStream mBufferedInputStream = null;
    /**
     * Set from getFirmwareDataBlockSize once the firmware version has been read;
     * deviceUpdateBuildIdentifier divides by it.
     */
    private int mFirmwareDataBlockSize;

    // Context & Intent
    private Context mContext;
    private ServiceCallback mCallback;
    /**
     * Non-null only while a request is being carried out; the handlers read its action to choose a
     * flow, and handleConnectionChange ignores events while it is null.
     */
    private Intent mIntentAction;
    private RemoteDeviceConfig.RemoteController mRemoteController;
    private RemoteDeviceInfo mDeviceInfo;
    private RemoteDeviceConfig mRemoteDeviceConfig;
    private InputStream mInputStreamFirmware;
    /**
     * Set only by the three-argument processRequest; the two-argument overload keeps whatever
     * stream it already holds.
     */
    private InputStream mInputStreamWork;

    // Bluetooth
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;

    // Remote logging
    private int mCurrentLogCommand;
    /**
     * True from the moment the metrics report command is written until a logging notification or a
     * matching write completion arrives; the timeout checks it.
     */
    private boolean mIsLogCommandWithoutResp;
    /**
     * One entry per completed logging reply; for REMOTE_LOGGING they are joined into the bytes
     * passed to onRequestComplete.
     */
    private ArrayList<byte[]> mReturnBytes = new ArrayList<byte[]>();
    /**
     * Fragments of the current log-request reply, kept until a notification of 0 or 1 bytes ends
     * that reply.
     */
    private ArrayList<byte[]> mLoggingBytes = new ArrayList<byte[]>();

    //Handler
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Reason given by handleErrorCase and reported when the disconnect event arrives; cleared
     * after each state change, so a plain disconnect reports null.
     */
    private String mLastErrorType;
    /**
     * Selects the error or the complete callback in resetServiceConnection; it stays true until
     * handleSuccessfulServiceRequest clears it.
     */
    private AtomicBoolean mErrorInServicing;

    /**
     * Busy flag: set on the caller's thread in processRequest and cleared on the handler thread
     * when a request is reported or rejected.
     */
    private AtomicBoolean mServicing;
    /**
     * Any adapter state other than ON or TURNING_ON, including the ERROR default used when the
     * extra is missing, resets the current request with the reason "bt_crash".
     */
    private BroadcastReceiver mBtStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BtStateChange Action received : " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Log.d(TAG, "BtStateChange Action received : " + action + " State " + state);
                if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_TURNING_ON) {
                    resetConnectionForBtCrash();
                }
                else {
                    Log.d(TAG, "BtStateChange is not Off/Turning_Off, no need to reset.");
                }
            }
        }
    };
    // BluetoothGatt callback instance
    private BluetoothGattCallback mBleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            mHandler.post(new Runnable() {
                public void run() {
                    handleConnectionChange(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            Log.d(TAG, "onServicesDiscovered..status:" + status);
            mHandler.post(new Runnable() {
                public void run() {
                    handleServiceDiscovered(status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                public void run() {
                    handleCharacteristicsRead(characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                public void run() {
                    handleCharacteristicsWrite(characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mHandler.post(new Runnable() {
                public void run() {
                    handleCharacteristicChanged(characteristic);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                public void run() {
                    handleDescriptorWrite(descriptor, status);
                }
            });
        }
    };

    /**
     * The handler thread and Bluetooth state receiver start here and live until close().
     */
    public BleDFU(Context context, ServiceCallback callback, RemoteDeviceConfig remoteDeviceConfig){
        // The receiver registered here must be removed by close(); the handler thread runs until
        // close() as well.
        mContext = context;
        mCallback = callback;
        mRemoteDeviceConfig = remoteDeviceConfig;
        mServicing = new AtomicBoolean(false);
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // Starts as an error so that a reset before any request reports an error and never a
        // success.
        mErrorInServicing = new AtomicBoolean(true);
        IntentFilter btStateChangeReceiverFilter = new IntentFilter();
        btStateChangeReceiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBtStateChangeReceiver, btStateChangeReceiverFilter);
    }

    public void close() {
        // quitSafely lets messages already due run and drops delayed ones, such as a pending wipe
        // disconnect or log timeout.
        mContext.unregisterReceiver(mBtStateChangeReceiver);
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }

    /**
     * Resets the BLE GATT connection
     * @return TRUE if request to reset connection is successfully initiated. This does not guarantee
     * that the request is successful.
     */
    public boolean resetConnection(String reason) {
        Log.i(TAG, "Handling resetConnection");
        boolean reset = false;
        // A reset is only queued while a request is active; the error handling itself runs later
        // on the handler thread.
        if (!mServicing.get()) {
            Log.e(TAG, "resetConnection..No request in progress");
            reset = false;
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    handleErrorCase(reason);
                }
            });
            reset = true;
        }
        return reset;
    }

    /**
     * Resets the GATT connection due to BT crash
     * @return TRUE if request to reset connection is successfully initiated. This does not guarantee
     * that the request is successful.
     */
    public boolean resetConnectionForBtCrash() {
        Log.i(TAG, "Handling resetConnection for BT crash");
        // Posts the reset without checking mServicing; the posted code ignores the call when
        // nothing is being serviced or no device info is held.
        resetServiceConnection("bt_crash");
        return true;
    }

    /**
     * Processes the passed request for the connected device
     *
     * @param intentAction Intent action in decription
     * @param deviceInfo   Connected device information. This information should be recently discovered.
     * @param buffer Firmware buffer passed to the library, only valid for StartDFU request, null otherwise
     * @return SUCCESS, FAILURE or BUSY depending on request processing started
     */
    public int processRequest(Intent intentAction, RemoteDeviceData deviceInfo, InputStream buffer) {
        // The stream is stored before any check in the two-argument overload, so it is replaced
        // even when the request is then refused.
        mInputStreamWork = buffer;
        return processRequest(intentAction, deviceInfo);
    }


    /**
     * Processes the passed request for the provided remote device
     *
     * @param intentAction Intent action in decription
     * @param deviceInfo   Connected device information. This information should be recently discovered.
     * @return Request processing sytate, SUCCESS means successful initiation, FAILURE means a failure in
     * request initiation, BUSY means another request is in progress. If return is SUCCESS, then results
     * are delivered in a callback provided by user
     */
    public int processRequest(final Intent intentAction, RemoteDeviceData deviceInfo) {
        // The checks run in order (busy, then action, then device) on the caller's thread;
        // everything after them runs on the handler thread.
        Log.d(TAG, "processRequest for device:[" + deviceInfo + "], action:[" + (intentAction == null ? null : intentAction.getAction()) + "]");
        if (mServicing.get()) {
            Log.e(TAG, "processRequest failure for as module Busy");
            return BUSY;
        }
        if (intentAction == null || intentAction.getAction() == null) {
            Log.e(TAG, "processRequest failure for invalid action intent");
            return FAILURE;
        }
        if (deviceInfo == null) {
            Log.e(TAG, "processRequest failure for invalid device");
            return FAILURE;
        }

        // Starting with the error flag set means only an explicit success path makes the final
        // callback onRequestComplete. The module is busy from here, so a second request made
        // before this one runs gets BUSY.
        mServicing.set(true);
        mErrorInServicing.set(true);
        // Fresh buffers keep log bytes from an earlier request out of this request's result.
        mLoggingBytes = new ArrayList<byte[]>();
        mReturnBytes = new ArrayList<byte[]>();
        mHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "Start processing request");
                // Cleared until the device is confirmed connected, so a GATT state change that
                // arrives meanwhile is ignored by handleConnectionChange.
                mIntentAction = null;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    // Only bonded devices are searched, and the one chosen must match the address
                    // exactly and report itself connected.
                    Set<BluetoothDevice> devices = adapter.getBondedDevices();
                    boolean deviceConnected = false;
                    String address = deviceInfo.getAddress();
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().contentEquals(address) && device.isConnected()) {
                            mDevice = device;
                            deviceConnected = true;
                            break;
                        }
                    }

                    if (deviceConnected) {
                        Log.d(TAG, "Remote device connected");
                        mServicing.set(true);
                        mIntentAction = intentAction;
                        mDeviceInfo = new RemoteDeviceInfo(deviceInfo);
                        String action = mIntentAction.getAction();
                        // Every supported action except START_DFU goes straight to opening GATT;
                        // START_DFU first needs an image stream.
                        if ("GET_DEVICE_INFO".equals(action) ||
                                "REMOTE_WIPE".equals(action) ||
                                "FACTORY_RESET".equals(action) ||
                                "REMOTE_LOGGING".equals(action) ||
                                "REMOTE_IR_SWITCH".equals(action) ||
                                "REMOTE_IR_ID_CHANGE".equals(action) ||
                                "REMOTE_EMBEDDED_MODE_SWITCH".equals(action) ||
                                "REMOTE_LOG_METRICS_DEBUG".equals(action)) {
                            Log.d(TAG, "Request ininitiated");
                            if (!handleDeviceInteractionRequest()) {
                                Log.e(TAG, "Error in creating GATT connection");
                                mServicing.set(false);
                                mCallback.onRequestError(intentAction, new RemoteDeviceInfo(deviceInfo), "gatt_connection_creation");
                                mDeviceInfo = null;
                                mIntentAction = null;
                            }
                        } else if ("START_DFU".equals(action)) {
                            Log.d(TAG, "Request for DFU");
                            // Without a stream deviceUpdateBuildIdentifier could not size the
                            // image, so the request is refused before any connection is opened.
                            if (mInputStreamWork == null) {
                                Log.e(TAG, "Remote connectivity error, can't process DFU");
                                mServicing.set(false);
                                mCallback.onRequestError(intentAction, new RemoteDeviceInfo(deviceInfo), "remote_connectivity");
                                mDeviceInfo = null;
                                mIntentAction = null;
                                return;
                            }
                            if (!handleDeviceInteractionRequest()) {
                                Log.e(TAG, "Error in creating GATT connection");
                                mServicing.set(false);
                                mCallback.onRequestError(intentAction, new RemoteDeviceInfo(deviceInfo), "gatt_connection_creation");
                                mDeviceInfo = null;
                                mIntentAction = null;
                            }
                        } else {
                            Log.e(TAG, "Request invalid");
                            mServicing.set(false);
                            mCallback.onRequestError(intentAction, new RemoteDeviceInfo(deviceInfo), "invalid_request");
                            mDeviceInfo = null;
                            mIntentAction = null;
                        }
                    } else {
                        Log.e(TAG, "Unable to connect to the remote device");
                        mServicing.set(false);
                        mCallback.onRequestError(intentAction, new RemoteDeviceInfo(deviceInfo), "remote_connection");
                        mDeviceInfo = null;
                        mIntentAction = null;
                    }
                } else {
                    // On this path mIntentAction is already null, and mDeviceInfo keeps whatever
                    // value it held before.
                    Log.e(TAG, "Unable to get handle to Bluetooth adapter");
                    mServicing.set(false);
                    mCallback.onRequestError(intentAction, new RemoteDeviceInfo(deviceInfo), "null_bt_adapter");
                }
            }
        });
        Log.d(TAG, "processRequest successful");
        return SUCCESS;
    }

    /**
     * Runs when the timeout expires; it fails the request only if no reply has cleared the flag
     * and the same command is still current, so a later command is not hit by an old timer.
     */
    private void handleWaitingLogCommands(int waitingLogCommand) {
        Log.d(TAG, "handleWaitingLogCommands: currentLogCommand:" + mCurrentLogCommand
                + ", waiting command: " + waitingLogCommand);
        // Report an error if the command is still waiting for its response
        if (mIsLogCommandWithoutResp && mCurrentLogCommand == waitingLogCommand) {
            Log.e(TAG, "handleWaitingLogCommands: command " + waitingLogCommand + " has no response");
            mIsLogCommandWithoutResp = false;
            handleErrorCase("command_response_timeout");
        }
    }

    /**
     * connectGatt with autoConnect false makes a direct connection attempt; its result comes back
     * through onConnectionStateChange, and a null return means the attempt could not start.
     */
    private boolean handleDeviceInteractionRequest() {
        Log.d(TAG, "handleDeviceInteractionRequest");
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mBleGattCallback);
        if (mBluetoothGatt != null) {
            return true;
        }
        return false;
    }

    /**
     * A connect leads to service discovery; any other state ends the request. Both handleErrorCase
     * and handleSuccessfulServiceRequest finish by disconnecting, so this branch reports most
     * outcomes once GATT is open.
     */
    private void handleConnectionChange(int status, int newState) {
        if (mIntentAction != null && mIntentAction.getAction() != null) {
            Log.d(TAG, "handleConnectionChange..newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null) {
                    // If discovery cannot start, the disconnect reaches resetServiceConnection
                    // with mErrorInServicing still true and no stored reason, so the client gets
                    // onRequestError with a null type.
                    if (!mBluetoothGatt.discoverServices()) {
                        Log.d(TAG, "Failed to discover services from the Gatt server");
                        mBluetoothGatt.disconnect();
                        Log.d(TAG, "Disconnected to GATT server.");
                    } else {
                        Log.d(TAG, "Successful in requesting discover services from the Gatt server");
                    }
                }
            } else {
                resetServiceConnection(mLastErrorType);
                mLastErrorType = null;
            }
        } else {
            Log.e(TAG, "Invalid intent action to handle");
        }
    }

    private void handleServiceDiscovered(final int status) {
        Log.d(TAG, "handleServiceDiscovered..status:" + status);
        // A failed discovery also disconnects without a stored reason, which is reported as an
        // error with a null type.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "GATT service failed");
            mBluetoothGatt.disconnect();
            return;
        }
        String action = mIntentAction.getAction();
        // Chain for device info: read DSN, then firmware version, then battery level when present,
        // then report success; each step is started in handleCharacteristicsRead.
        if("GET_DEVICE_INFO".equals(action)) {
            Log.d(TAG, "handleServiceDiscovered..Handling RDM_ACTION_GET_REMOTE_INFO");
            mDeviceInfoService = mBluetoothGatt.getService(BleConfig.DEV_INFO_SERVICE_UUID);
            if (mDeviceInfoService == null) {
                Log.e(TAG, "Device info service for this device is not configured. Check remote device.");
                handleErrorCase("device_info_service_null");
                return;
            }
            mCharDsn = mDeviceInfoService.getCharacteristic(BleConfig.DEVICE_INFO_DSN_CHAR_UUID);
            mCharFirmwareVersion = mDeviceInfoService.getCharacteristic(BleConfig.DEV_INFO_FIRMWARE_CHAR_UUID);
            if (mCharDsn == null || mCharFirmwareVersion == null) {
                Log.e(TAG, "Dsn and Firmware info is not available");
                handleErrorCase("dsn_firmware_unavailable");
                return;
            }
            mBatteryService = mBluetoothGatt.getService(BleConfig.BATTERY_SERVICE_UUID);
            // Battery level is optional here; when its characteristic is missing the chain ends
            // after the firmware version.
            if (mBatteryService != null) {
                Log.d(TAG, "Battery level service for this device is configured");
                mCharBatteryLevel = mBatteryService.getCharacteristic(BleConfig.BATTERY_LEVEL_CHAR_UUID);
            }
            Log.d(TAG, "Reading device dsn");
            mBluetoothGatt.readCharacteristic(mCharDsn);
        }
        else if("REMOTE_WIPE".equals(action) ||
                "FACTORY_RESET".equals(action)) {
            mDfuService = mBluetoothGatt.getService(BleConfig.OTA_SERVICE_UUID);
            if (mDfuService == null) {
                Log.e(TAG, "DFU Service is not available");
                handleErrorCase("dfu_service_unavailable");
                return;
            }
            mCharVendor = mDfuService.getCharacteristic(BleConfig.VENDOR_CMD_CHAR_UUID);
            if (mCharVendor == null) {
                Log.e(TAG, "mCharVendor init failed. Remote wipe action:" + mIntentAction.getAction() + " can't be completed");
                handleErrorCase("char_vendor_init");
                return;
            }
            // The unpair extra is only logged; the command is chosen by the action alone.
            boolean unpair = mIntentAction.getBooleanExtra("unpair", false);
            // Vendor command 12 is factory reset, 14 is remote wipe
            int command = BleConfig.VENDOR_COMMAND_WIPE_UNPAIR;
            if("FACTORY_RESET".equals(action)){
                command = BleConfig.VENDOR_COMMAND_WIPE;
            }
            // Keeps the low four bits of the command. With the values in the comment above, 14
            // becomes 0x0E and 12 becomes 0x0C.
            byte[] cmds = {(byte) (command & 0x0f)};
            mCharVendor.setValue(cmds);
            // A true result only means the write started; success or failure is decided when it
            // completes, in the vendor branch of handleCharacteristicsWrite.
            boolean writeStatus = mBluetoothGatt.writeCharacteristic(mCharVendor);
            Log.d(TAG, "Remote wipe for action:" + mIntentAction.getAction() + ",send command writeStatus:" + writeStatus + ",unpair:" + unpair);
            if (!writeStatus) {
                Log.e(TAG, "Remote wipe command write failure");
                handleErrorCase("remote_command_wipe");
            }
        }
        else if ("START_DFU".equals(action)) {
            // The update flow needs every characteristic found before it starts: firmware read,
            // then battery read, then notifications on identify and auth, then notifications on
            // the data block, then deviceUpdate.
            mDeviceInfoService = mBluetoothGatt.getService(BleConfig.DEV_INFO_SERVICE_UUID);
            if (mDeviceInfoService == null) {
                Log.e(TAG, "Device info service for this device is not configured. Check remote device.");
                handleErrorCase("device_info_service_null");
                return;
            }
            mCharFirmwareVersion = mDeviceInfoService.getCharacteristic(BleConfig.DEV_INFO_FIRMWARE_CHAR_UUID);
            if (mCharFirmwareVersion == null) {
                Log.e(TAG, "Dsn and Firmware info is not available");
                handleErrorCase("dsn_firmware_unavailable");
                return;
            }
            mBatteryService = mBluetoothGatt.getService(BleConfig.BATTERY_SERVICE_UUID);
            if (mBatteryService == null) {
                Log.e(TAG, "Battery level service for this device is not configured. Check remote device.");
                handleErrorCase("null_battery_service");
                return;
            }
            mCharBatteryLevel = mBatteryService.getCharacteristic(BleConfig.BATTERY_LEVEL_CHAR_UUID);
            if (mCharBatteryLevel == null) {
                Log.e(TAG, "Battery level info is not available");
                handleErrorCase("battery_info_not_available");
                return;
            }
            mDfuService = mBluetoothGatt.getService(BleConfig.OTA_SERVICE_UUID);
            if (mDfuService == null) {
                Log.e(TAG, "DFU Service is not available");
                handleErrorCase("dfu_service_unavailable");
                return;
            }
            mCharIdentify = mDfuService.getCharacteristic(BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID);
            mCharDataBlk = mDfuService.getCharacteristic(BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID);
            mCharAuthBlk = mDfuService.getCharacteristic(BleConfig.OTA_AUTH_BLOCK_CHAR_UUID);
            mCharVendor = mDfuService.getCharacteristic(BleConfig.VENDOR_CMD_CHAR_UUID);
            if (mCharIdentify == null || mCharDataBlk == null || mCharAuthBlk == null || mCharVendor == null) {
                Log.e(TAG, "mCharIdentify, mCharDataBlk, or mCharAuthBlk or mCharVendor initialize failed.");
                handleErrorCase("char_init");
            } else {
                mBluetoothGatt.readCharacteristic(mCharFirmwareVersion);
            }
        } else if("REMOTE_IR_SWITCH".equals(action)) {
            mDfuService = mBluetoothGatt.getService(BleConfig.OTA_SERVICE_UUID);
            if (mDfuService == null) {
                Log.e(TAG, "DFU Service is not available");
                handleErrorCase("dfu_service_unavailable");
                return;
            }
            mCharVendor = mDfuService.getCharacteristic(BleConfig.VENDOR_CMD_CHAR_UUID);
            if (mCharVendor == null) {
                Log.e(TAG, "mCharVendor init failed. Remote switch action:" + mIntentAction.getAction() + " can't be completed");
                handleErrorCase("char_vendor_init");
            } else {
                int irMode = mIntentAction.getIntExtra("REMOTE_IR_SWITCH_MODE", ERROR_SWITCH_IR_MODE);
                if (irMode != ERROR_SWITCH_IR_MODE) {
                    // Two-byte command: the opcode, then the low byte of the mode. Mode 3 gives
                    // {opcode, 0x03}; mode 259 would also send 0x03.
                    byte[] switchCommand = {
                            Integer.valueOf(BleConfig.VENDOR_CMD_IR_SWITCH).byteValue(),
                            Integer.valueOf(irMode & 0xff).byteValue()
                    };
                    mCharVendor.setValue(switchCommand);
                    boolean writeStatus = mBluetoothGatt.writeCharacteristic(mCharVendor);
                    Log.d(TAG, "Update for action:" + mIntentAction.getAction() + ",send command writeStatus:" + writeStatus + ",switchCommand:" + switchCommand);
                    if (!writeStatus) {
                        Log.e(TAG, "Switch IR command write failure");
                        handleErrorCase("ir_write");
                    }
                } else {
                    Log.e(TAG, "Error in switch IR");
                    handleErrorCase("ir_switch");
                }
            }
        } else if("REMOTE_IR_ID_CHANGE".equals(action)) {
            mDfuService = mBluetoothGatt.getService(BleConfig.OTA_SERVICE_UUID);
            if (mDfuService == null) {
                Log.e(TAG, "DFU Service is not available");
                handleErrorCase("dfu_service_unavailable");
                return;
            }
            mCharVendor = mDfuService.getCharacteristic(BleConfig.VENDOR_CMD_CHAR_UUID);
            if (mCharVendor == null) {
                Log.e(TAG, "mCharVendor init failed. IR ID change action:" + mIntentAction.getAction() + " can't be completed");
                handleErrorCase("char_vendor_init");
            } else {
                // An absent REMOTE_IR_ID_VALUE extra reads as -1 and fails with "ir_id_change"
                // before anything is written.
                int irIdValue = mIntentAction.getIntExtra("REMOTE_IR_ID_VALUE", ERROR_SWITCH_IR_MODE);
                if (irIdValue != ERROR_SWITCH_IR_MODE) {
                    byte[] cmdIRId = {
                            Integer.valueOf(BleConfig.VENDOR_COMMAND_IR_ID_CHANGE).byteValue(),
                            Integer.valueOf(irIdValue & 0xff).byteValue()
                    };
                    mCharVendor.setValue(cmdIRId);
                    boolean writeStatus = mBluetoothGatt.writeCharacteristic(mCharVendor);
                    Log.d(TAG, "Update for action:" + mIntentAction.getAction() + ",send command writeStatus:" + writeStatus + ",IR Id value:" + cmdIRId);
                    if (!writeStatus) {
                        Log.e(TAG, "IR ID change command write failure");
                        handleErrorCase("ir_id_write");
                    }
                } else {
                    Log.e(TAG, "Error in IR ID change");
                    handleErrorCase("ir_id_change");
                }
            }
        } else if("REMOTE_LOGGING".equals(action)) {
            Log.d(TAG, "Handling RDM_ACTION_INITIATE_REMOTE_LOGGING request");
            mDeviceLoggingService = mBluetoothGatt.getService(BleConfig.DEVICE_LOGGING_SERVICE_UUID);
            if (mDeviceLoggingService == null) {
                Log.e(TAG, "mDeviceLoggingService initialize failed.");
                handleErrorCase("device_logging_service");
                return;
            }

            mDeviceLoggingTX = mDeviceLoggingService.getCharacteristic(BleConfig.DEVICE_LOGGING_TX_UUID);
            if(mDeviceLoggingTX == null){
                Log.e(TAG, "mDeviceLoggingTX initialize failed.");
                handleErrorCase("device_logging_tx_initialize");
                return;
            }

            mDeviceLoggingRX = mDeviceLoggingService.getCharacteristic(BleConfig.DEVICE_LOGGING_RX_UUID);
            if(mDeviceLoggingRX == null){
                Log.e(TAG, "mDeviceLoggingRX initialize failed.");
                handleErrorCase("device_logging_rx_initialize");
                return;
            }
            //add notification to monitor updates
            Log.d(TAG, "add mDeviceLoggingRX notification");
            // Nothing is written yet; logging starts in handleDescriptorWrite once the descriptor
            // write for RX completes.
            setCharacteristicNotification(mDeviceLoggingRX, true);
        } else if("REMOTE_EMBEDDED_MODE_SWITCH".equals(action)) {
            mDfuService = mBluetoothGatt.getService(BleConfig.OTA_SERVICE_UUID);
            if (mDfuService == null) {
                Log.e(TAG, "DFU Service is not available");
                handleErrorCase("dfu_service_unavailable");
                return;
            }
            mCharVendor = mDfuService.getCharacteristic(BleConfig.VENDOR_CMD_CHAR_UUID);
            if (mCharVendor == null) {
                Log.e(TAG, "mCharVendor init failed. Remote switch action:" + mIntentAction.getAction() + " can't be completed");
                handleErrorCase("char_vendor_init");
            } else {
                int embeddedMode = mIntentAction.getIntExtra("REMOTE_EMBEDDED_MODE_SWITCH_VALUE", ERROR_EMBEDDED_MODE_SWITCH_VALUE);
                if (embeddedMode != ERROR_EMBEDDED_MODE_SWITCH_VALUE) {
                    byte[] switchCommand = {
                            Integer.valueOf(BleConfig.VENDOR_CMD_EMBEDDED_MODE_SWITCH).byteValue(),
                            Integer.valueOf(embeddedMode & 0xff).byteValue()
                    };
                    mCharVendor.setValue(switchCommand);
                    boolean writeStatus = mBluetoothGatt.writeCharacteristic(mCharVendor);
                    Log.d(TAG, "Update for action:" + mIntentAction.getAction() + ", mode = " + embeddedMode + ", send command writeStatus:" + writeStatus);
                    if (!writeStatus) {
                        Log.e(TAG, "Embedded mode switch command write failure");
                        handleErrorCase("write_embed_mode");
                    }
                } else {
                    Log.e(TAG, "Error in switching embedded mode");
                    handleErrorCase("switch_embed_mode");
                }
            }
        } else if("REMOTE_LOG_METRICS_DEBUG".equals(action)) {
            Log.d(TAG, "Handling RDM_LOG_METRICS_DEBUG request");
            mDeviceLoggingService = mBluetoothGatt.getService(BleConfig.DEVICE_LOGGING_SERVICE_UUID);
            if (mDeviceLoggingService == null) {
                Log.e(TAG, "mDeviceLoggingService initialize failed.");
                handleErrorCase("device_logging_service");
                return;
            }
            mDeviceLoggingTX = mDeviceLoggingService.getCharacteristic(BleConfig.DEVICE_LOGGING_TX_UUID);
            if(mDeviceLoggingTX == null){
                Log.e(TAG, "mDeviceLoggingTX initialize failed.");
                handleErrorCase("device_logging_tx_initialize");
                return;
            }
            byte[] debug_request = new byte[1];
            // The command is recorded before the write so that handleCharacteristicsWrite can
            // recognise the completion and end the request on it.
            mCurrentLogCommand = BleConfig.LOG_METRICS_DEBUG_REPORT_REQUEST;
            debug_request[0] = Integer.valueOf(mCurrentLogCommand&0xff).byteValue();
            mDeviceLoggingTX.setValue(debug_request);
            boolean writeStatus = mBluetoothGatt.writeCharacteristic(mDeviceLoggingTX);
            if (!writeStatus) {
                Log.e(TAG, "LOG_METRICS_DEBUG_REPORT_REQUEST command write failure");
                handleErrorCase("log_metrics_debug_report");
            }
        } else {
            Log.d(TAG, "Request is ignored");
            handleErrorCase("unsupported_request");
        }
    }

    /**
     * Records the error and its reason. With GATT open it only disconnects, and the reason is
     * reported when the state change arrives; a later call before that replaces the reason.
     */
    private void handleErrorCase(String errorType) {
        Log.d(TAG, "handleErrorCase");
        mErrorInServicing.set(true);
        mLastErrorType = errorType;
        if (mBluetoothGatt == null || mBleGattCallback == null) {
            resetServiceConnection(errorType);
        } else {
            Log.d(TAG, "handleErrorCase..disconnecting GATT connection");
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Should not be called by any other module. Only to be called by
     * client module in certain conditions.
     */
    public void resetServiceConnection(String errorType) {
        // Runs on the handler thread. It closes GATT, then reports only if a request is active and
        // device info is held; the fields are cleared in every case, so a second reset for the
        // same request reports nothing.
        Log.d(TAG, "resetServiceConnection");
        mHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "Handling resetServiceConnection");
                boolean invalidCall = false;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                if (!mServicing.get()) {
                    Log.e(TAG, "No need to reset service connection as no device is being serviced");
                    invalidCall = true;
                }
                if (mDeviceInfo == null) {
                    Log.e(TAG, "Invalid reset connection request");
                    invalidCall = true;
                }
                if (!invalidCall) {
                    mServicing.set(false);
                    // The flag decides the result: an error is reported unless
                    // handleSuccessfulServiceRequest ran last, whatever reason string is passed.
                    if (mErrorInServicing.get()) {
                        Log.i(TAG, "Sending mCallback.onRequestError for action:" + mIntentAction.getAction());
                        mCallback.onRequestError(mIntentAction, mDeviceInfo, errorType);
                    } else if ("REMOTE_LOGGING".equals(mIntentAction.getAction())) {
                        Log.d(TAG, "Sending mCallback.onRequestComplete for action:"
                                + mIntentAction.getAction() + ", mReturnBytes size: " + mReturnBytes.size());
                        // The joined logging replies may be null when no bytes were collected.
                        mCallback.onRequestComplete(mIntentAction, mDeviceInfo, getDataBytes(mReturnBytes));
                    } else {
                        Log.d(TAG, "Sending mCallback.onRequestComplete for action:" + mIntentAction.getAction());
                        mCallback.onRequestComplete(mIntentAction, mDeviceInfo);
                    }
                }
                mBluetoothGatt = null;
                mIntentAction = null;
                mDeviceInfo = null;
            }
        });
    }

    /**
     * Marks success and ends the connection. Wipe and factory reset wait REMOTE_FACTORY_WIPE_DELAY
     * before disconnecting; other actions disconnect at once; without GATT the result is reported
     * directly.
     */
    private void handleSuccessfulServiceRequest() {
        String intentAction = mIntentAction.getAction();
        Log.d(TAG, "handleSuccessfulServiceRequest for intent:" + intentAction);
        mErrorInServicing.set(false);
        if (mBluetoothGatt != null && !"REMOTE_WIPE".equals(intentAction) && !"FACTORY_RESET".equals(intentAction)) {
            Log.d(TAG, "handleSuccessfulServiceRequest..disconnecting GATT connection");
            mBluetoothGatt.disconnect();
        } else if (mBluetoothGatt != null && ("REMOTE_WIPE".equals(intentAction) || "FACTORY_RESET".equals(intentAction))) {
            Log.d(TAG, "handleSuccessfulServiceRequest..calling reset connection..delayed");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated because a reset during the delay sets mBluetoothGatt
                    // to null.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                    }
                }
            }, REMOTE_FACTORY_WIPE_DELAY);
        } else {
            Log.d(TAG, "handleSuccessfulServiceRequest..calling reset connection");
            resetServiceConnection(null);
        }
    }

    /**
     * Parses the first capture group of the first match as an int. With a pattern "v(\d+)" and
     * text "v123abc" the result is 123; null input, no match or non-numeric digits give 0.
     */
    private int getVersionInt(String versionText, String versionPattern) {
        int version = 0;
        try {
            if ((versionText != null) && (versionPattern != null)) {
                Pattern imagePattern = Pattern.compile(versionPattern);
                Matcher imageMatcher = imagePattern.matcher(versionText);
                if (imageMatcher.find()) {
                    String strImageVersion = imageMatcher.group(1);
                    version = Integer.parseInt(strImageVersion);
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Exception in getting version" + e);
        }
        return version;
    }

    /**
     * Registers the callback locally, then writes the notification descriptor; if the
     * characteristic has no such descriptor, no descriptor-write callback follows.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        Log.d(TAG, "setCharacteristicNotification ofr charactericstic:" + characteristic.getUuid() + ", enter : " + enable);
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConfig.OTA_NOTIFICATION_DESC_UUID);
        if (descriptor != null) {
            Log.d(TAG, "writeDescriptor for char notification enabled.");
            descriptor.setValue(
                    enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            );
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Sizes the image and sends the identify command with the header; from then on the remote's
     * notifications drive the transfer.
     */
    private void deviceUpdate() {
        boolean bRet = deviceUpdateBuildIdentifier();
        if (!bRet) {
            Log.e(TAG, "Failed to create Image identifier");
            handleErrorCase("create_image_identifier");
            return;
        }
        bRet = deviceUpdateSendIdentifier();
        if (!bRet) {
            Log.e(TAG, "Failed to send Image identifier");
            handleErrorCase("send_image_identifier");
        }
    }

    // Log commands are sent in sequence: 128 remote metrics, 129 packet stats, 130 log request
    private void initiateLogging() {
        // Each call moves to the next command in the order above and writes it; a reply
        // notification calls it again. After the last command it reports success.
        Log.d(TAG, "initiateLogging");
        byte[] logRequest = new byte[1];
        if (mCurrentLogCommand == 0) {
            Log.d(TAG, "initiateLogging for AMAZON_LOG_REMOTE_METRICS_REQUEST");
            mCurrentLogCommand = BleConfig.AMAZON_LOG_REMOTE_METRICS_REQUEST;
        } else if (mCurrentLogCommand == BleConfig.AMAZON_LOG_REMOTE_METRICS_REQUEST) {
            Log.d(TAG, "initiateLogging for AMAZON_LOG_PACKET_STATS_REQUEST");
            mCurrentLogCommand = BleConfig.AMAZON_LOG_PACKET_STATS_REQUEST;
        } else if (mCurrentLogCommand == BleConfig.AMAZON_LOG_PACKET_STATS_REQUEST) {
            Log.d(TAG, "initiateLogging for AMAZON_LOG_LOG_REQUEST");
            mCurrentLogCommand = BleConfig.AMAZON_LOG_LOG_REQUEST;
        } else if (mCurrentLogCommand == BleConfig.AMAZON_LOG_LOG_REQUEST) {
            mCurrentLogCommand = 0;
            Log.d(TAG, "initiateLogging AMAZON_LOG_LOG_REQUEST done. Processing successful request");
            handleSuccessfulServiceRequest();
            return;
        } else {
            mCurrentLogCommand = 0;
            Log.e(TAG, "Invalid initiate logging request");
            handleErrorCase("logging");
            return;
        }

        logRequest[0] = Integer.valueOf(mCurrentLogCommand&0xff).byteValue();
        mDeviceLoggingTX.setValue(logRequest);
        boolean result = mBluetoothGatt.writeCharacteristic(mDeviceLoggingTX);
        Log.d(TAG, "requestDeviceLogging: write  mDeviceLoggingTX returns "+result);
        // If the write cannot start, the call moves straight on to the following command, so one
        // command may be skipped.
        if (!result) {
            initiateLogging();
        }
    }

    private void initiateLoggingForRemoteMetricsReport() {
        Log.d(TAG, "initiateLoggingForRemoteMetricsReport");
        byte[] logRequest = new byte[1];
        // Unlike initiateLogging there is no chain: one reply, handled in
        // handleDeviceLoggingNotification, ends the request, or the timeout fails it.
        mCurrentLogCommand = BleConfig.LOG_METRICS_REPORT_REQUEST;
        logRequest[0] = Integer.valueOf(mCurrentLogCommand&0xff).byteValue();
        mDeviceLoggingTX.setValue(logRequest);
        boolean result = mBluetoothGatt.writeCharacteristic(mDeviceLoggingTX);
        Log.d(TAG, "requestDeviceLogging: write  mDeviceLoggingTX returns "+result);
        // The flag and the command are captured for the timeout; a reply within 3000 ms clears the
        // flag and the timer then does nothing.
        mIsLogCommandWithoutResp = true;
        final int currLogCommand = mCurrentLogCommand;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleWaitingLogCommands(currLogCommand);
            }
        }, LOGGING_COMMAND_TIMEOUT_DELAY);
    }

    /**
     * Works out the transfer sizes from the image length. Example: 10,300 bytes, header 32, auth
     * 256, block size 1,000 gives payload 10,012; 10 × 1,000 < 10,012, so 11 blocks, the last
     * holding 12 bytes.
     */
    private boolean deviceUpdateBuildIdentifier() {
        Log.d(TAG, "deviceUpdateBuildIdentifier enter.");
        boolean ret = false;
        int otaImageHeaderSize = mRemoteController.otaImageHeaderSize;
        int otaAuthSize = mRemoteController.otaAuthSize;
        Log.i(TAG, "Image file format: headerBlock+ PayLoad + AuthBLock. IMAGE_HEADER_SIZE=" +
                otaImageHeaderSize + " IMAGE_AUTH_SIZE=" + otaAuthSize);
        if (mInputStreamWork == null) {
            Log.w(TAG, "mInputStreamWork not initialized.");
        } else {
            try {
                // available() is taken as the full image length, so the stream must still be at
                // its start here.
                mImageSize = mInputStreamWork.available();
                Log.i(TAG, "deviceUpdateBuildIdentifier: Image bin size is:" + mImageSize);
                // A buffer as large as the image keeps the mark valid across every reset; a size
                // of 0 makes the BufferedInputStream constructor throw IllegalArgumentException,
                // caught below.
                mBufferedInputStream = new BufferedInputStream(mInputStreamWork, (int) mImageSize);
                mBufferedInputStream.mark((int) mImageSize);
                mPayLoadSize = mImageSize - otaAuthSize - otaImageHeaderSize;
                Log.i(TAG, "deviceUpdateBuildIdentifier: Image payload size is:" + mPayLoadSize);
                mImageTotalBlocks = mPayLoadSize / mFirmwareDataBlockSize;
                if (mImageTotalBlocks * mFirmwareDataBlockSize < mPayLoadSize) {
                    mImageTotalBlocks++;
                }
                // Each block array holds the block number prefix followed by one full data block.
                mBlockData = new byte[mFirmwareDataBlockSize + BleConfig.OTA_DATA_BLOCK_NUMBER_SIZE];
                if (DBG) {
                    Log.d(TAG, "deviceUpdateBuildIdentifier : size " + mImageSize + " blocks "
                            + mImageTotalBlocks);
                }
                ret = true;
            } catch (IllegalArgumentException ne) {
                Log.e(TAG, "deviceUpdateBuildIdentifier : image size zero:" + ne);
                ret = false;
                // This catch reports by itself; deviceUpdate then calls handleErrorCase again, so
                // the reason finally reported is "create_image_identifier".
                handleErrorCase("image_size_zero");
            } catch (IOException ioe) {
                Log.e(TAG, "deviceUpdateBuildIdentifier : Asset InputStream exception : " + ioe);
                ret = false;
            } catch (Exception e) {
                Log.e(TAG, "deviceUpdateBuildIdentifier : exception while reading image file : " + e);
                ret = false;
            }
        }
        return ret;
    }

    private boolean deviceUpdateSendIdentifier() {
        Log.d(TAG, "deviceUpdateSendIdentifier: enters...");
        boolean result = false;

        // The command bytes come first and the image header after OTA_IMAGE_IDENTIFY_CMD_SIZE
        // bytes; byte 0 is filled with the request command below.
        byte[] identify = new byte[mRemoteController.otaImageHeaderSize + BleConfig.OTA_IMAGE_IDENTIFY_CMD_SIZE];

        try {
            // Rewinds to the mark so the header is read from byte 0 of the image.
            mBufferedInputStream.reset();
            mBufferedInputStream.read(identify, BleConfig.OTA_IMAGE_IDENTIFY_CMD_SIZE, mRemoteController.otaImageHeaderSize);
        } catch (IOException e) {
            Log.e(TAG, "deviceUpdateSendIdentifier : Image header read exception : " + e);
            return result;
        }
        mCharIdentify.setValue(identify);
        Log.d(TAG, "deviceUpdateSendIdentifier: set cmd : OTA_UPDATE_REQUEST");
        // Changes byte 0 of the array the characteristic holds, which is what the following write
        // sends.
        deviceUpdateFillIdentifierCmd(mCharIdentify, BleConfig.OTA_UPDATE_REQUEST);
        if (DBG && identify != null && identify.length > 0) {
            StringBuilder sb = new StringBuilder(identify.length);
            for (byte byteChar : identify) {
                sb.append(String.format("%02X ", byteChar));
            }
            Log.d(TAG, sb.toString());
        }
        result = mBluetoothGatt.writeCharacteristic(mCharIdentify);
        Log.d(TAG, "deviceUpdateSendIdentifier: write  mCharIdentify returns " + result);
        return result;
    }

    /**
     * Prepares the block the remote asked for and starts sending its first slice; it returns false
     * for an index outside 0 to mImageTotalBlocks - 1.
     */
    private boolean deviceUpdateSendBlock() {

        boolean result = false;
        Log.d(TAG, "deviceUpdateSendBlock : mImageTotalBlocks=" + mImageTotalBlocks + ",mBlockToSend:"+mBlockToSend);
        byte[] blockData = mBlockData;
        int dataLen = mFirmwareDataBlockSize;
        int blockNo = mBlockToSend;

        if (blockNo >= mImageTotalBlocks || blockNo < 0) {
            Log.w(TAG, "deviceUpdateSendBlock: Invalid block number : " + blockNo);
            return result;
        }

        if (blockNo == 0) {
            Log.i(TAG, "deviceUpdateSendBlock: Sending first block " + blockNo);
        }
        mBlockOffset = 0;
        // With block size 1,000 and block 10 requested, 10,000 bytes count as already sent.
        mTransmittedSize = mFirmwareDataBlockSize * blockNo;

        // check for last block
        if (blockNo == (mImageTotalBlocks - 1)) {
            //last Block
            dataLen = (int) (mPayLoadSize - mTransmittedSize);
            blockData = new byte[dataLen + BleConfig.OTA_DATA_BLOCK_NUMBER_SIZE];
        }

        Log.i(TAG, "deviceUpdateSendBlock: send block of dataLen=" + dataLen);

        // Continuing the example with a 10,300-byte image: 10,000 / 10,300 ≈ 0.97.
        mTransmittedProgress =  (float)mTransmittedSize / mImageSize;
        Log.d(TAG, "mTransmittedSize : " + mTransmittedSize + " mImageSize : " + mImageSize + " mTransmittedProgress : " + mTransmittedProgress);
        mCallback.onRequestProgress(mIntentAction, mDeviceInfo, mTransmittedProgress);

        Log.i(TAG, "deviceUpdateSendBlockNew setBlockNumber:" + blockNo);
        //Put blockIdx in byte 0 and 1
        for(int i=0; i<BleConfig.OTA_DATA_BLOCK_NUMBER_SIZE; ++i) {
            // Least significant byte first: block 258 gives 0x02 then 0x01.
            blockData[i] = (byte)((blockNo  >> (i*8)) & 0xFF);
        }
        Log.v(TAG, " blockNumber  bytes:" + toString(blockData, BleConfig.OTA_DATA_BLOCK_NUMBER_SIZE));
        try {
            mBufferedInputStream.reset();
            // Rewinds to byte 0 and skips the header plus the earlier blocks, so any block can be
            // requested in any order.
            mBufferedInputStream.skip(mRemoteController.otaImageHeaderSize + mTransmittedSize);
            Log.i(TAG, "deviceUpdateSendBlock: skip IMAGE_HEADER_SIZE + mTransmittedSize bytes:" +
                    (mRemoteController.otaImageHeaderSize + mTransmittedSize));
            // A single read is made; the count it returns is only logged.
            int bytesRead = mBufferedInputStream.read(blockData, BleConfig.OTA_DATA_BLOCK_NUMBER_SIZE, dataLen);
            Log.i(TAG, "deviceUpdateSendBlock: read bytes:" + bytesRead);
        } catch (Exception e) {
            Log.e(TAG, "deviceUpdateSendBlock : Block data read exception : " + e);
            return result;
        }

        if (DBG && blockData != null && blockData.length > 0) {
            StringBuilder sb = new StringBuilder(blockData.length);
            for (byte byteChar : blockData) {
                sb.append(String.format("%02X ", byteChar));
            }
            Log.d(TAG, "send block : " + sb.toString());
        }
        result = writeDataBlocks(blockData, true);
        return result;
    }

    /**
     * Sends the next slice of the current block. A new block is copied and sliced from offset 0;
     * later calls with newArr false ignore dataBlock and continue from mBlockOffset.
     */
    private boolean writeDataBlocks(byte[] dataBlock, boolean newArr) {
        boolean result = false;
        byte[] block = null;
        if(newArr){
            mBlockDataExt = Arrays.copyOf(dataBlock, dataBlock.length);
        }
        block = mBlockDataExt;
        if (block == null) {
            Log.e(TAG, "data blocks are null");
            handleErrorCase("null_data_block");
            return result;
        }
        Log.d(TAG, "length of block is "+block.length);
        int block_data_left = block.length - mBlockOffset;
        int block_data_send_len = 0;
        Log.d(TAG, "block of data left is  "+block_data_left);
        // Once the block is fully sent no write is made and true is returned; the transfer then
        // waits for the remote's next block notification.
        if(block_data_left <= 0) {
            Log.d(TAG, "no blocks left");
            mCountBlocks ++;
            return true;
        }

        // First slice 234 bytes, later slices 232. A 1,002-byte block goes out as 234, 232, 232,
        // 232 and 72 bytes.
        if(mBlockOffset == 0) {
            block_data_send_len = 236-2;//header 2 bytes
        } else if (block_data_left > 234-2) { //header 2 bytes
            block_data_send_len = 234-2;
        } else {
            block_data_send_len = block_data_left;
        }
        Log.d(TAG, "block data send len is "+block_data_send_len);
        byte[] sliceToSend = Arrays.copyOfRange(block, mBlockOffset, mBlockOffset+block_data_send_len);
        mCharDataBlk.setValue(sliceToSend);
        result = mBluetoothGatt.writeCharacteristic(mCharDataBlk);
        Log.d(TAG, "deviceUpdateSendBlock: block part writeCharacteristic written ="+result);
        // The offset advances even when the write did not start; the caller then ends the request.
        mBlockOffset += block_data_send_len;
        if (result) {
            Log.d(TAG, "deviceUpdateSendBlock: writeCharacteristic mCountBlocks=" + mCountBlocks);
        }
        return result;
    }

    private void deviceUpdateFillIdentifierCmd(BluetoothGattCharacteristic characteristic, int blk_cmd){
        Log.d(TAG, "deviceUpdateFillIdentifierCmd cmd value : "+blk_cmd);
        // Relies on the characteristic already holding an array set by the caller; only byte 0 is
        // replaced.
        byte [] identify = characteristic.getValue();
        identify[0] = Integer.valueOf(blk_cmd&0xff).byteValue();
    }

    // Characteristic Read Callback
    private void handleCharacteristicsRead(BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "handleCharacteristicsRead");
        String action = mIntentAction.getAction();
        if ("GET_DEVICE_INFO".equals(action)) {
            Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_GET_REMOTE_INFO");
            if (BleConfig.DEVICE_INFO_DSN_CHAR_UUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_GET_REMOTE_INFO..DEVICE_INFO_DSN_CHAR_UUID");
                if (characteristic.getValue() == null ||
                        characteristic.getValue().length <= 0) {
                    Log.e(TAG, "Error in getting remote info");
                    handleErrorCase("remote_info");
                } else {
                    String dsn = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A failed read still stores a serial number, as null, and the chain goes
                        // on to the firmware version.
                        dsn = new String(characteristic.getValue());
                    }
                    Log.d(TAG, "dsn:" + dsn);
                    mDeviceInfo.setSerialNumber(dsn);
                    mBluetoothGatt.readCharacteristic(mCharFirmwareVersion);
                }
            } else if (BleConfig.DEV_INFO_FIRMWARE_CHAR_UUID.equals(characteristic.getUuid())) {
                String versionText = new String(characteristic.getValue());
                Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_GET_REMOTE_INFO..DEV_INFO_FIRMWARE_CHAR_UUID..versionText:" + versionText);
                if (versionText != null) {
                    if (versionText.length() >= MAX_REMOTE_VERSION_LENGTH) {
                        versionText = versionText.substring(0, MAX_REMOTE_VERSION_LENGTH);
                    }
                    int pid = mDeviceInfo.getRemoteData().getDevicePid();
                    int vid = mDeviceInfo.getRemoteData().getDeviceVid();
                    // A null controller leaves the firmware version and block size unset; the
                    // request still completes.
                    mRemoteController = mRemoteDeviceConfig.getDeviceTypeFromVersionText(versionText, pid, vid);
                    if (mRemoteController != null) {
                        mDeviceInfo.setFirmwareVersion(getVersionInt(versionText, mRemoteController.regVersion));
                        // The version must be stored first, because getFirmwareDataBlockSize reads
                        // it from mDeviceInfo.
                        mFirmwareDataBlockSize = getFirmwareDataBlockSize(mRemoteController);
                    }
                }
                Log.d(TAG, "DEV_INFO_FIRMWARE_CHAR_UUID:" + mDeviceInfo.getFirmwareVersion());
                if (mCharBatteryLevel != null) {
                    mBluetoothGatt.readCharacteristic(mCharBatteryLevel);
                } else {
                    Log.d(TAG, "Returning as no valid battery service available");
                    handleSuccessfulServiceRequest();
                }
            } else if (BleConfig.BATTERY_LEVEL_CHAR_UUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_GET_REMOTE_INFO..BATTERY_LEVEL_CHAR_UUID");
                mDeviceInfo.setBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                Log.d(TAG, "BATTERY_LEVEL_CHAR_UUID:" + mDeviceInfo.getBatteryLevel());
                handleSuccessfulServiceRequest();
            }
        } else if ("START_DFU".equals(mIntentAction.getAction())) {
            boolean downgradeDFU = mIntentAction.getBooleanExtra("downgrade_dfu", false);
            Log.d(TAG, "handleRequest..downgradeDFU:" + downgradeDFU);
            if (BleConfig.DEV_INFO_FIRMWARE_CHAR_UUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_START_DFU..DEV_INFO_FIRMWARE_CHAR_UUID");
                if (characteristic.getValue() == null || characteristic.getValue().length <= 0) {
                    Log.e(TAG, "Error in version query");
                    handleErrorCase("version_query");
                } else {
                    String versionText = new String(characteristic.getValue());
                    if (versionText != null) {
                        // Version received, can be compared now
                        int pid = mDeviceInfo.getRemoteData().getDevicePid();
                        int vid = mDeviceInfo.getRemoteData().getDeviceVid();
                        mRemoteController = mRemoteDeviceConfig.getDeviceTypeFromVersionText(versionText, pid, vid);
                        int version = getVersionInt(versionText,
                                mRemoteController != null ? mRemoteController.regVersion : null);
                        // A missing available_version reads as -1, which leaves only the
                        // downgrade_dfu path open.
                        int availableVersion = mIntentAction.getIntExtra("available_version", -1);
                        Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_START_DFU.version:"
                                + version + ",availableVersion:" + availableVersion);
                        if (version > 0) {
                            mDeviceInfo.setFirmwareVersion(version);
                        }
                        //get data block size
                        if (mRemoteController != null) {
                            // Comes after the version is stored, because the block size depends on
                            // the device firmware version.
                            mFirmwareDataBlockSize = getFirmwareDataBlockSize(mRemoteController);
                        }
                        // Goes on only with a known controller and either downgrade_dfu set, or
                        // both versions positive and the current one older. Current 5, available 7
                        // continues; 7 and 7 fails with "invalid_config".
                        if (mRemoteController == null
                                || !(downgradeDFU || (((version > 0) && availableVersion > 0) && (version < availableVersion)))) {
                            Log.e(TAG, "Invalid config for the remote device currentVersion: " + version);
                            handleErrorCase("invalid_config");
                        } else {
                            mBluetoothGatt.readCharacteristic(mCharBatteryLevel);
                        }
                    } else {
                        Log.e(TAG, "Invalid version text for the remote device");
                        handleErrorCase("invalid_version_text");
                    }
                }
            } else if (BleConfig.BATTERY_LEVEL_CHAR_UUID.equals(characteristic.getUuid())) {
                Log.d(TAG, "handleCharacteristicsRead..RDM_ACTION_START_DFU..BATTERY_LEVEL_CHAR_UUID");
                mDeviceInfo.setBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                Log.d(TAG, "BATTERY_LEVEL_CHAR_UUID:" + mDeviceInfo.getBatteryLevel());
                // Battery at 15 percent or less refuses the update; 16 goes on.
                if (mDeviceInfo.getBatteryLevel() <= 15) {
                    Log.e(TAG, "Remote Device battery level is low for DFU");
                    handleErrorCase("remote_battery_low");
                } else {
                    // enable notification
                    setCharacteristicNotification(mCharIdentify, true);
                    setCharacteristicNotification(mCharAuthBlk, true);
                }
            }
        }
    }

    /**
     * A configured block size is used only if it exceeds the default and the device is new enough.
     * With minimumFirmwareVersion 10, a device at 9 gets the default and one at 10 the configured
     * size; a negative minimum always allows it.
     */
    private int getFirmwareDataBlockSize(RemoteDeviceConfig.RemoteController rc) {
        int minimumFirmwareVersion = rc.minimumFirmwareVersion;
        int deviceFirmwareVersion = mDeviceInfo.getFirmwareVersion();
        int otaIndividualBlockSize = rc.otaIndividualBlockSize;
        int defaultBlockSize = BleConfig.OTA_DATA_BLOCK_DATA_SIZE;

        Log.i(TAG, "getFirmwareDataBlockSize minimumFirmwareVersion:" + minimumFirmwareVersion + " deviceFirmwareVersion:"
                + deviceFirmwareVersion + " otaIndividualBlockSize:" + otaIndividualBlockSize + "defaultBlockSize: " + defaultBlockSize);

        if (otaIndividualBlockSize > defaultBlockSize) {
            if (minimumFirmwareVersion < 0) {
                defaultBlockSize = otaIndividualBlockSize;
            } else if (minimumFirmwareVersion >= 0) {
                if (deviceFirmwareVersion < minimumFirmwareVersion) {
                    otaIndividualBlockSize = defaultBlockSize;
                }
                defaultBlockSize = otaIndividualBlockSize;
            }
        }
        return defaultBlockSize;
    }

    /**
     * Advances the OTA and vendor flows from write completions. When the auth block write
     * completes, a 20-byte verify command (129) goes on the identify characteristic. A completed
     * commit (130) or vendor command ends its request. A logging TX write ends the request only
     * for command 133.
     */
    private void handleCharacteristicsWrite(BluetoothGattCharacteristic characteristic, int status){
        Log.d(TAG, "handleCharacteristicsWrite");
        if((characteristic != null) && (characteristic.getUuid().equals(BleConfig.OTA_AUTH_BLOCK_CHAR_UUID))) {
            Log.d(TAG, " BleConfig.OTA_AUTH_BLOCK_CHAR_UUID wrote, to call SendVerify");
            //SendVerify
            mCharIdentify.setValue(new byte[COMMAND_LENGTH]);
            deviceUpdateFillIdentifierCmd(mCharIdentify, BleConfig.OTA_UPDATE_VERIFY);
            mBluetoothGatt.writeCharacteristic(mCharIdentify);
            Log.d(TAG, "SendVerify Done");
        } else if((characteristic != null) && (characteristic.getUuid().equals(BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID))){
            // Each completed block-characteristic write sends the next slice of the current block.
            // The write status is not checked here; a slice whose write can't start ends the
            // request.
            if (!writeDataBlocks(mBlockData, false)) {
                handleErrorCase("send_block");
            }
            if (mCountBlocks < mImageTotalBlocks) {
                Log.d(TAG, "handleBleCharacteristicWrite : to sendBlock mCountBlocks=" + mCountBlocks);
            }
        } else if((characteristic != null) && (characteristic.getUuid().equals(BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID))
                && characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == BleConfig.OTA_UPDATE_COMMIT) {
            // The commit has reached the remote, so the update is done.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleSuccessfulServiceRequest();
            } else {
                handleErrorCase("commit_write");
            }
        } else if((characteristic != null) && (characteristic.getUuid().equals(BleConfig.VENDOR_CMD_CHAR_UUID))){
            Log.i(TAG, "handleCharacteristicsWrite for VENDOR_CMD_CHAR_UUID..status:"+status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleSuccessfulServiceRequest();
            } else {
                handleErrorCase("handle_characteristic_write");
            }
        } else if((characteristic != null) && (characteristic.getUuid().equals(BleConfig.DEVICE_LOGGING_TX_UUID))
                && mCurrentLogCommand == BleConfig.LOG_METRICS_DEBUG_REPORT_REQUEST) {
            // Clears the flag so a pending timeout for this command has no effect.
            mIsLogCommandWithoutResp = false;
            Log.i(TAG, "handleCharacteristicsWrite for DEVICE_LOGGING_TX_UUID..LOG_METRICS_DEBUG_REPORT_REQUEST status:"+status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleSuccessfulServiceRequest();
            } else {
                handleErrorCase("handle_characteristic_write");
            }
        }
    }

    /**
     * Notifications on logging RX go to the logging handler; all others are treated as update
     * notifications.
     */
    private void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic){
        Log.d(TAG, "handleCharacteristicChanged");
        if (characteristic == null) {
            Log.d(TAG, "handleBleCharacteristicChanged null characteristic");
            return;
        }
        if (BleConfig.DEVICE_LOGGING_RX_UUID.equals(
                characteristic.getUuid())) {
            Log.d(TAG, "handleBleCharacteristicChanged DEVICE_LOGGING_RX_UUID.");
            // Any reply clears the timeout flag, whichever command is current.
            mIsLogCommandWithoutResp = false;
            handleDeviceLoggingNotification(characteristic);
        } else {
            handleCharNotification(characteristic);
        }
    }

    /**
     * Handles replies on the identify characteristic. 1 (proceeding) sends the auth block, 5
     * (ready) sends commit 130, whose completed write reports success, and 2 reports failure. Any
     * other value is ignored and the request waits for the next notification.
     */
    private void handleCharIdentifierNotification(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "handleCharIdentifierNotification enters..." + characteristic.getUuid());
        if (DBG) {
            byte[] idRet = characteristic.getValue();

            if (idRet == null) {
                Log.d(TAG, "handleCharIdentifierNotification returns null value");
            }

            if (idRet != null && idRet.length > 0) {
                StringBuilder sb = new StringBuilder(idRet.length);
                for (byte byteChar : idRet) {
                    sb.append(String.format("%02X ", byteChar));
                }
                Log.d(TAG, sb.toString());
            }
        }
        // An empty reply ends the request; other values are read as an unsigned byte command at
        // position 0.
        if (characteristic.getValue().length > 0) {
            int cmd = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d(TAG, "handleCharIdentifierNotification..cmd:" + cmd);
            if (cmd == BleConfig.OTA_UPDATE_PROCEEDING) {
                Log.d(TAG, "handleCharIdentifierNotification cmd value : OTA_UPDATE_PROCEEDING");
                boolean result = deviceUpdateSendAuthBlock();
                if (!result) {
                    handleErrorCase("send_block");
                }
            } else if (cmd == BleConfig.OTA_UPDATE_READY) {
                Log.d(TAG, "handleCharIdentifierNotification cmd value : OTA_UPDATE_READY");
                mTransmittedProgress =  PROGRESS_INDICATOR_MAX;
                Log.d(TAG, "mTransmittedSize : " + mTransmittedSize + " mImageSize : " + mImageSize + " mTransmittedProgress : " + mTransmittedProgress);
                mCharIdentify.setValue(new byte[COMMAND_LENGTH]);
                Log.d(TAG, "SendCommit value bytes "+COMMAND_LENGTH+"  ...");
                deviceUpdateFillIdentifierCmd(mCharIdentify, BleConfig.OTA_UPDATE_COMMIT);
                //SendCommit; success is reported once its write completes
                if (!mBluetoothGatt.writeCharacteristic(mCharIdentify)) {
                    handleErrorCase("commit_write");
                }
                Log.d(TAG, "SendCommit Completed");
            } else if (cmd == BleConfig.OTA_UPDATE_FAILURE) {
                Log.e(TAG, "OTA_UPDATE_FAILURE");
                handleErrorCase("ota_update");
            }
        } else {
            Log.w(TAG, "handleCharIdentifierNotification: char identify reply data invalid length.");
            handleErrorCase("char_identify_invalid_length");
        }
    }

    /**
     * Returns false when the auth block cannot be read or its write cannot start; the caller then
     * reports "send_block", which replaces an earlier "auth_block_write" reason.
     */
    private boolean deviceUpdateSendAuthBlock() {
        Log.d(TAG, "deviceUpdateSendAuthBlock: enters...");
        boolean result = false;

        byte[] authBlk = getAuthBlock();
        if (DBG && authBlk != null && authBlk.length > 0) {
            StringBuilder sb = new StringBuilder(authBlk.length);
            for (byte byteChar : authBlk) {
                sb.append(String.format("%02X ", byteChar));
            }
            Log.d(TAG, "Auth block is:" + sb.toString());
        }
        if (authBlk != null) {
            Log.d(TAG, "deviceUpdateSendAuthBlock: authBLock.size:" + authBlk.length);
            mCharAuthBlk.setValue(authBlk);
            boolean bWriteStarted = mBluetoothGatt.writeCharacteristic(mCharAuthBlk);
            Log.d(TAG, "deviceUpdateSendAuthBlock: wirteAuthBlk returns " + bWriteStarted);
            if(!bWriteStarted) {
                Log.e(TAG, "Error in auth block write");
                handleErrorCase("auth_block_write");
            } else {
                result = true;
            }
        }else{
            Log.e(TAG, "deviceUpdateSendAuthBlock: authBlk is null.");
        }
        return result;
    }

    /**
     * Reads the trailing otaAuthSize bytes of the image. After reset to the mark at the start of
     * the image, available() gives the bytes left, and everything but the last otaAuthSize is
     * skipped. Example: 10,000 available with a 256-byte auth block skips 9,744. On an exception
     * null is returned.
     */
    private byte[] getAuthBlock() {
        byte[] authBlk = null;
        if (DBG) Log.d(TAG, "getAuthBlock: IMAGE_AUTH_SIZE=" + mRemoteController.otaAuthSize);
        authBlk = new byte[mRemoteController.otaAuthSize];

        int byte_read = 0;
        int byte_read_count = 0;
        try {
            mBufferedInputStream.reset();
            long skipBytes = mBufferedInputStream.available();
            mBufferedInputStream.skip(skipBytes - mRemoteController.otaAuthSize);
            // Reads until the block is full or the stream ends (-1); a read returning 0 simply
            // loops again.
            while (byte_read_count < mRemoteController.otaAuthSize && byte_read != -1) {
                byte_read = mBufferedInputStream.read(authBlk, byte_read_count,
                        mRemoteController.otaAuthSize - byte_read_count);
                if (byte_read > 0) {
                    byte_read_count += byte_read;
                }
            }
        } catch (Exception ioe) {
            Log.e(TAG, "Exception encountered:", ioe);
            authBlk = null;
        }

        if (DBG) Log.d(TAG, "Auth hash is : " + toString(authBlk));

        return authBlk;
    }

    /**
     * A two-byte value is the next block index as an unsigned 16-bit little-endian number: bytes
     * 0x0A 0x00 ask for block 10. Any other length ends the request.
     */
    private void handleCharBlockNotification(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "handleCharBlockNotification enter.");
        byte[] blockData = characteristic.getValue();

        if (blockData != null && blockData.length > 0) {
            StringBuilder sb = new StringBuilder(blockData.length);
            for (byte byteChar : blockData) {
                sb.append(String.format("%02X ", byteChar));
            }
            Log.d(TAG, "block data : " + sb.toString());
        }
        if (characteristic.getValue().length == 2) {
            Log.d(TAG, " handle blk notification, to call deviceUpdateSendBlock");
            if (characteristic != null) {
                mBlockToSend = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                Log.i(TAG, " blockNumber from notification is " + mBlockToSend);
            } else {
                mBlockToSend = -1;
            }

            Log.d(TAG, " block to send is " + mBlockToSend);
            Log.d(TAG, " Send on notification: block to send is " + mBlockToSend);
            boolean result = deviceUpdateSendBlock();
            if (!result) {
                Log.e(TAG, "Error in DFU");
                handleErrorCase("send_block");
            }
        } else {
            Log.w(TAG, "handleCharBlockNotification: char block notification data invalid length.");
            handleErrorCase("block_notification_invalid_length");
        }

    }

    /**
     * Identify replies drive the command steps; block notifications drive the data transfer;
     * anything else is logged and ignored.
     */
    private void handleCharNotification(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "handleCharNotification enter:UUID" + characteristic.getUuid());
        if (BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID
                .equals(characteristic.getUuid())) {
            Log.d(TAG, "handleCharNotification  OTA_IMAGE_IDENTIFY_CHAR_UUID");
            handleCharIdentifierNotification(characteristic);
        } else if (BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID
                .equals(characteristic.getUuid())) {
            Log.d(TAG, "handleCharNotification OTA_IMAGE_BLOCK_CHAR_UUID.");
            handleCharBlockNotification(characteristic);
        } else {
            Log.w(TAG, "handleCharNotification: unknown characteristic responded.");
        }
    }

    private void resetLoggingBytes() {
        Log.d(TAG, "resetLoggingBytes");
        // A new list is used instead of clearing, so arrays already passed on are unaffected.
        mLoggingBytes = new ArrayList<byte[]>();
    }

    private void handleLogging(byte[] returnBytes) {
        Log.d(TAG, "handleLogging");
        mReturnBytes.add(returnBytes);
    }

    /**
     * The metrics report is parsed in a separate message. A log-request reply is built from
     * fragments until a 0 or 1 byte notification ends it. For the other commands each notification
     * is a complete reply that starts the next command.
     */
    private void handleDeviceLoggingNotification(BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "handleDeviceLoggingNotification " + characteristic.getUuid().toString());
        final byte[] logValue = characteristic.getValue();
        if (mCurrentLogCommand == 0) {
            Log.d(TAG, "Invalid logging notification");
        } else if (mCurrentLogCommand == BleConfig.LOG_METRICS_REPORT_REQUEST) {
            // Reset first so further notifications are seen as invalid; the parse then runs after
            // the current message.
            mCurrentLogCommand = 0;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    parseMetricsData(logValue);
                }
            });
        } else if ((mCurrentLogCommand == BleConfig.AMAZON_LOG_LOG_REQUEST)
                && (logValue == null || logValue.length == 0 || logValue.length == 1)) {
            Log.d(TAG, "handleDeviceLoggingNotification for log line ending byteListSize=" + mLoggingBytes.size());
            // Joins the fragments into one reply, stores it for the result and calls
            // initiateLogging, which reports success after the log request.
            byte[] returnBytes = getDataBytes(mLoggingBytes);
            resetLoggingBytes();
            handleLogging(returnBytes);
            initiateLogging();
        } else if ((mCurrentLogCommand == BleConfig.AMAZON_LOG_LOG_REQUEST)) {
            Log.d(TAG, "handleDeviceLoggingNotification byteListSize=" + mLoggingBytes.size());
            mLoggingBytes.add(logValue);
        } else {
            handleLogging(logValue);
            initiateLogging();
        }
    }

    /**
     * Reads length bytes least significant first, reverses them into a big-endian array and
     * converts them as a signed number. {0x34, 0x12} gives 4660; {0xFF, 0xFF} gives -1; bytes past
     * the end count as 0.
     */
    private static int getValueFromBytes(byte[] data, int startIndex, int length) {
        byte[] rawBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            if (startIndex + i >= data.length) {
                break;
            }
            rawBytes[length - i - 1] = data[startIndex + i];
        }

        return new BigInteger(rawBytes).intValue();
    }

    /**
     * The report is a list of entries: type byte, subtype byte, two-byte little-endian length,
     * then that many data bytes. Example: 13 bytes with length 9 read one entry from bytes 4 to 12
     * and then stop.
     */
    private void parseMetricsData(byte[] metricsReport) {
        if (metricsReport == null || metricsReport.length == 0) {
            Log.e(TAG, "metrics report is empty");
            handleSuccessfulServiceRequest();
            return;
        }

        Log.d(TAG, "metrics report: " + toString(metricsReport));
        int length = metricsReport.length;
        Log.d(TAG, "length of the metrics report: " + length);

        int index = 0;
        // An entry is read only while more than 4 bytes remain, so trailing header bytes with no
        // data are ignored.
        while (index < (length - 4)) {
            int dataType = metricsReport[index++];
            int dataSubtype = metricsReport[index++];
            // The two increments move past both length bytes; the call reads the pair starting at
            // the first one.
            int dataLength = getValueFromBytes(metricsReport, index++, 2);
            index++;
            Log.d(TAG, "data type=" + dataType + " subtype=" + dataSubtype + " length=" + dataLength);
            // A negative length or one beyond the report ends the request. The error flag is still
            // true from processRequest, so the client gets onRequestError with a null type.
            if (dataLength < 0 || dataLength > length - index) {
                Log.e(TAG, "Invalid data length in metrics report. disconnecting GATT connection");
                resetServiceConnection(null);
                return;
            }
            byte[] data = new byte[dataLength];
            // The loop condition is the same as i < dataLength, so exactly dataLength bytes are
            // copied.
            for (int i = 0; index + i <= index + dataLength - 1; i++) {
                data[i] = metricsReport[index + i];
            }
            index = index + dataLength;

            try {
                // The type is a signed byte, and only subtype 1 of the three known types is
                // recorded; other entries are skipped.
                if ((dataType == BleConstants.MetricsDataTypes.BACKLIGHT) && (dataSubtype == 0x01)) {
                    // process backlight data
                    parseBacklightData(data);
                } else if ((dataType == BleConstants.MetricsDataTypes.FINDMY) && (dataSubtype == 0x01)) {
                    // process findmy data
                    parseFindmyData(data);
                } else if ((dataType == BleConstants.MetricsDataTypes.MOTION) && (dataSubtype == 0x01)) {
                    // process motion data
                    parseMotionData(data);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing the data. disconnecting GATT connection");
                resetServiceConnection(null);
                return;
            }
        }
        handleSuccessfulServiceRequest();
    }

    /**
     * Duration comes from bytes 1 to 4 and lux from bytes 7 and 8, both little-endian; at least 9
     * bytes are required.
     */
    private void parseBacklightData(byte[] backlightData) {
        if (backlightData.length < 9) {
            Log.e(TAG, "backlightData is null or has the wrong length");
            return;
        }

        int duration = getValueFromBytes(backlightData, 1, 4);
        int lux = getValueFromBytes(backlightData, 7, 2);
        Log.d(TAG, "duration of backlight was ON (secs): " + duration + " lux: " + lux);
        int devicePid = 0, deviceVid = 0;
        if (mDeviceInfo != null) {
            devicePid = mDeviceInfo.getRemoteData().getDevicePid();
            deviceVid = mDeviceInfo.getRemoteData().getDeviceVid();
        }

        MetricUtility.recordBacklightEvent(devicePid, deviceVid, duration, lux);
    }

    /**
     * Duration comes from bytes 1 to 4, little-endian; at least 5 bytes are required.
     */
    private void parseFindmyData(byte[] findmyData) {
        if (findmyData.length < 5) {
            Log.e(TAG, "findmyData is null or has the wrong length");
            return;
        }

        int duration = getValueFromBytes(findmyData, 1, 4);
        Log.d(TAG, "duration of findmy was ringing (secs): " + duration);
        MetricUtility.recordFindmyEvent(duration);
    }

    /**
     * Lux comes from bytes 1 and 2, backlight from byte 3; being signed, byte 0x80 or above gives
     * a negative backlight.
     */
    private void parseMotionData(byte[] motionData) {
        if (motionData.length < 4) {
            Log.e(TAG, "motionData is null or has the wrong length");
            return;
        }

        int lux = getValueFromBytes(motionData, 1, 2);
        int backlight = getValueFromBytes(motionData, 3, 1);
        Log.d(TAG, "lux of motion: " + lux + ", backlight: " + backlight);
        MetricUtility.recordMotionEvent(lux, backlight);
    }

    /**
     * Joins the non-null arrays in order: [{1, 2}, null, {3}] gives {1, 2, 3}. A null or empty
     * list, or only empty arrays, gives null.
     */
    private byte[] getDataBytes(ArrayList<byte[]> data) {
        Log.d(TAG, "getDataBytes");
        byte[] returnBytes = null;
        if (data != null && data.size() > 0) {
            int size = 0;
            String logMsg = "";
            for (int i = 0; i < data.size(); i++) {
                byte[] tmp = data.get(i);
                if (tmp != null) {
                    size = size + tmp.length;
                    logMsg = logMsg + Utils.toString(tmp);
                }
            }
            Log.d(TAG, "handleDeviceLoggingNotification end of log reached, total bytes=" + size);
            Log.d(TAG, "handleDeviceLoggingNotification _log_Msg_start:[" + logMsg + "]_log_Msg_end.");
            if (size > 0) {
                returnBytes = new byte[size];
                int start = 0;
                for (int i = 0; i < data.size(); i++) {
                    byte[] tmp = data.get(i);
                    if (tmp != null) {
                        System.arraycopy(tmp, 0, returnBytes, start, tmp.length);
                        start = start + tmp.length;
                    }
                }
            }
        } else {
            Log.e(TAG, "Empty byte arraylist");
        }
        return returnBytes;
    }

    // Descriptor write, for notification enabling
    private void handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "handleDescriptorWrite");
        if (BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid()) &&
                BleConfig.OTA_NOTIFICATION_DESC_UUID.equals(descriptor.getUuid())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Enabling notification for data block");
                setCharacteristicNotification(mCharDataBlk, true);
            } else {
                Log.e(TAG, "Error in block characteristic received");
                handleErrorCase("block_characteristic");
            }
        } else if (BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID.equals(
                descriptor.getCharacteristic().getUuid())
                && BleConfig.OTA_NOTIFICATION_DESC_UUID.equals(descriptor.getUuid())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Start DFU if pending");
                // The action is checked again before the update begins, since the same descriptor
                // write can complete for another request.
                if ("START_DFU".equals(mIntentAction.getAction())) {
                    deviceUpdate();
                }
            } else {
                Log.e(TAG, "Error in block characteristic received");
                handleErrorCase("block_characteristic");
            }
        } else if (BleConfig.DEVICE_LOGGING_RX_UUID.equals(
                descriptor.getCharacteristic().getUuid())
                && BleConfig.OTA_NOTIFICATION_DESC_UUID.equals(descriptor.getUuid())) {
            Log.d(TAG, "Handling DEVICE_LOGGING_RX_UUID write");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Start Remote logging if pending");
                if ("REMOTE_LOGGING".equals(mIntentAction.getAction())) {
                    // The remote_feature_metrics extra picks a single metrics report instead of
                    // the sequence of log commands.
                    boolean isRemoteFeatureMetricRequest = mIntentAction.getBooleanExtra("remote_feature_metrics", false);
                    mIsLogCommandWithoutResp = false;
                    if(isRemoteFeatureMetricRequest){
                        this.initiateLoggingForRemoteMetricsReport();
                    }else{
                        initiateLogging();
                    }
                }
            } else {
                Log.e(TAG, "Error in logging descriptor write");
                handleErrorCase("logging_descriptor_write");
            }
        }
    }

    /**
     * Converts the byte array to a string of hex values for logging or writing
     *
     * @param b byte array to convert
     * @return a space delimited string describing the byte array
     */
    private String toString(byte[] b) {

        // Null or empty input gives null; {0x0A, 0xFF} gives "0A FF".
        if (b == null || b.length <= 0) return null;

        StringBuilder sb = new StringBuilder();
        int length = b.length;
        for (int i = 0; i < length; ++i) {
            if (i > 0) sb.append(" ");
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }

    /**
     * Formats at most the first length bytes; with length 0 it gives an empty string and not null.
     */
    private String toString(byte[] b, int length) {
        if (b == null) return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length && i < length; ++i) {
            if (i > 0) sb.append(" ");
            sb.append(String.format("%02X", b[i]));
        }

        return sb.toString();
    }

    /**
     * Every callback is made on the library's handler thread, including the rejections raised
     * after processRequest has returned SUCCESS.
     */
    public interface ServiceCallback {
        /**
         * Result of Processing of an async request.
         * This callback is executed after the request is successfully processed.
         *
         * @param intentAction          The intent action that is being processed
         * @param remoteDeviceInfo Information about the remote device which was processed
         */
        public void onRequestComplete(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo);
        /**
         * Used only to complete a REMOTE_LOGGING request; returnBytes holds the joined log replies
         * and may be null.
         */
        public void onRequestComplete(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, byte[] returnBytes);
        /**
         * Error callback in processing.
         * This callback is executed during any processing error.
         *
         * @param intentAction          The intent action that is being processed
         * @param remoteDeviceInfo Information about the remote device which was processed
         * @param errorType             Error Type
         */
        public void onRequestError(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, String errorType);
        /**
         * Callback during progress of an async request.
         * This callback is executed while a request is in progress, this callback reports
         * the fraction of the request completed.
         *
         * @param intentAction          The intent action that is being processed
         * @param remoteDeviceInfo Information about the remote device which was processed
         * @param progress              Fraction of request completion, from 0 to 1
         */
        public void onRequestProgress(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, float progress);
    }
}
