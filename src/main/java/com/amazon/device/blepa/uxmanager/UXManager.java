/*
 * Turns DFU lifecycle events from the update engine into feedback for the user, and relays the
 * user's choices back to the engine. Every incoming event, every reset and every local broadcast
 * from the DFU activities is posted onto one private handler thread, so the session fields
 * (device, job, init intent, manual flag and paused flag) are read and written on that thread.
 * handleUXEvent first checks the event and the device. It then either forwards the event to the
 * open DFU activity as a local broadcast, launches an activity, plays an earcon, or shows a dialog
 * or system notification, depending on whether background DFU applies. The activities answer with
 * UX events, and mManualDFUReceiver turns these into DfuUXCallback calls that end the session by
 * clearing mDevice.
 */
package com.amazon.device.blepa.uxmanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.android.util.ProductNameFormat;
import com.amazon.device.blepa.R;
import com.amazon.device.blepa.metrics.MetricUtility;
import com.amazon.device.rdmframework.PAJob;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UXManager takes care of the User Experience surrounding a DFU operation.
 * It notifies the user when the DFU starts, progresses, completes
 * and/or fails, either through the DFU activities, a dialog or a notification.
 */
public class UXManager {
    private static final String TAG = "RDM/RdmUXManager";
    private static final String HANDLER_THREAD_NAME = "DFUDialogHandler";
    // Delay before the DFU complete dialog is dismissed.
    private static final int DFU_COMPLETE_NOTIFICATION_TIMER = 3000;
    // Identifier for the Aspen notification
    private static final int ASPEN_NOTIFICATION_ID = 0;

    /**
     * UX codes 1001 to 1011 are exchanged with the DFU activities; they go out in the same
     * EXTRA_DFU_EVENT_TYPE extra as the engine codes below, and the separate range keeps the two
     * sets from clashing.
     */
    public static final int DFU_UX_PROGRESSING_EVENT = 1001;
    public static final int DFU_UX_START_EVENT = 1002;
    public static final int DFU_UX_RESUME_EVENT = 1003;
    public static final int DFU_UX_CANCELLED_EVENT = 1004;
    public static final int DFU_UX_COMPLETED_EVENT = 1005;
    public static final int DFU_UX_INTERRUPTED_EVENT = 1006;
    public static final int DFU_UX_PAUSED_EVENT = 1007;
    public static final int DFU_UX_TRY_AGAIN_EVENT = 1008;
    public static final int DFU_UX_CLEANUP_EVENT = 1009;
    public static final int DFU_UX_INITIATED = 1010;
    public static final int DFU_UX_FLASH_COMPLETED = 1011;

    /**
     * Engine event codes for handleUXEvent; its range check accepts 1 (start) through 8 (flash
     * completed), so a new code must stay inside that range or the check must be widened.
     */
    public static final int DFU_START_EVENT = 1;
    public static final int DFU_COMPLETE_EVENT = 2;
    public static final int DFU_LOW_BATTERY_EVENT = 3;
    public static final int DFU_MANUAL_INIT_EVENT = 4;
    public static final int DFU_SILENT_INIT_EVENT = 5;
    public static final int DFU_PROGRESS_EVENT = 6;
    public static final int DFU_ERROR_EVENT = 7;
    public static final int DFU_FLASH_COMPLETED = 8;

    /**
     * Events go out to the activities under ACTION_DFU_EVENT_TYPE, and answers come back under
     * ACTION_MANUAL_DFU or ACTION_SILENT_DFU, the two actions the receiver registers for.
     */
    public static String EXTRA_DEVICE_TYPE = "device_type";
    public static String ACTION_DFU_EVENT_TYPE = "com.amazon.device.dfu.event_action";
    public static String EXTRA_DFU_EVENT_TYPE = "dfu_event_type";
    public static String EXTRA_DFU_PROGRESS = "dfu_progress";
    public static String ACTION_MANUAL_DFU = "com.amazon.device.manualdfu.event_action";
    public static String ACTION_SILENT_DFU = "com.amazon.device.silentdfu.event_action";
    public static String EXTRA_DFU_UX_EVENT_TYPE = "dfu_ux_event_type";
    public static String EXTRA_DFU_UX_PAUSED = "dfu_ux_paused";

    /**
     * Explicit component names used to launch the manual screen (BLE_DFU_ACTIVITY_NAME) and the
     * silent screen (BLE_DFU_ACTIVITY2_NAME).
     */
    public static String BLEPA_PACKAGE_NAME = "com.amazon.device.blepa";
    public static String BLE_DFU_ACTIVITY_NAME = "com.amazon.device.blepa.uxmanager.BluetoothDFUActivity";
    public static String BLE_DFU_ACTIVITY2_NAME = "com.amazon.device.blepa.uxmanager.BluetoothDFUActivity2";

    private static final String REMOTE_TYPE = "Remote";
    private static final String GAME_CONTROLLER_TYPE = "Game Controller";
    private Context mContext;
    private RemoteDeviceConfig mDeviceConfig;
    private static final String EARCON_SERVICE_PERMISSION
            = "com.amazon.device.permission.CONNECTIVITY_EARCON";
    private static final String EARCON_REQUEST_ACTION
            = "com.amazon.connectivityearcon.action.PLAY_EARCON";

    // Identifier for the update dialog
    private static final int NOTIFICATION_ID = 1;
    // Timeout for sending dialog open/close metrics (15 minutes)
    private static final int METRIC_TIMEOUT = 15 * 60 * 1000;
    // Keep track of the Dialog we return to the OS. Show only one at a time.
    private AlertDialog mUpdateDialog;
    private HandlerThread mHandlerThread;
    private DfuUXCallback mCallback;
    private Handler mHandler;
    /**
     * Device of the current DFU session; null means there is no session. While it is null,
     * handleUXEvent rejects non-init events for a device, and sendLocalBroadcast calls
     * onDFUCancelled(null) instead of broadcasting.
     */
    private RemoteDeviceData mDevice;
    // Keep track of the Runnable to send metrics after timeout
    private Runnable mMetricTimeoutRunnable;
    // Uptime in milliseconds when the current dialog or activity was put up
    private int mCurrentTime;
    /**
     * The init intent and job are stored here so that a later DFU_UX_START_EVENT from the activity
     * can pass them back to initiateDFU.
     */
    private Intent mDfuIntent;
    private PAJob mDfuJob;
    private static int MANUAL_DFU = 1;
    private static int SILENT_DFU = 2;
    private static int INIT_DFU = -1;
    /**
     * Taken from the init intent's manual_dfu extra. While it is true, start, complete and error
     * events are forwarded to the open activity instead of being handled here.
     */
    private boolean mManualDfu;
    /**
     * Reset to false whenever a session starts or ends; set from the interrupted broadcast, where
     * a true value also ends the session.
     */
    private AtomicBoolean mUXPaused;

    /* Background DFU System Feature Name */
    private static final String BACKGROUND_DFU_SYS_FEATURE =
      "com.amazon.feature.background_dfu";

    /* Background DFU System Property Name */
    private static final String SYS_PROPERTY_ENABLE_BACKGROUND_DFU =
      "persist.sys.rdm.background_dfu";

    // Flag to store if background Dfu is enabled or not.
    public static boolean sIsBackgroundDfuEnabled = false;

    /**
     * Registers a local receiver that stays registered, and starts a handler thread that runs,
     * until cleanup() is called.
     */
    public UXManager(Context context, RemoteDeviceConfig rdConfig, DfuUXCallback callback){
        mContext = context;
        mDeviceConfig = rdConfig;
        // Every posted runnable runs on this single thread, which serializes all changes to the
        // session state.
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mCallback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MANUAL_DFU);
        filter.addAction(ACTION_SILENT_DFU);
        mUXPaused = new AtomicBoolean(false);
        // The receiver is registered with the local broadcast manager only, so only broadcasts
        // sent in-process through that manager reach it; cleanup() must unregister it.
        LocalBroadcastManager.getInstance(context).registerReceiver(mManualDFUReceiver, filter);
        Log.d(TAG, "Dfu background system properties value: " +
            SystemProperties.getBoolean(SYS_PROPERTY_ENABLE_BACKGROUND_DFU,
                                         false) + " feature switch value :" +
            mContext.getPackageManager().hasSystemFeature(BACKGROUND_DFU_SYS_FEATURE));
        // Background DFU is on if either the persisted system property or the system feature is
        // set. The value is read once here but stored in a static, so the most recently
        // constructed instance decides it for all instances.
        sIsBackgroundDfuEnabled = SystemProperties.getBoolean(
                                   SYS_PROPERTY_ENABLE_BACKGROUND_DFU, false) ||
            mContext.getPackageManager().hasSystemFeature(BACKGROUND_DFU_SYS_FEATURE);
    }

    /**
     * quitSafely still runs runnables that are already due, but drops delayed ones such as the
     * pending dialog dismiss or the metric timeout.
     */
    public void cleanup() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mManualDFUReceiver);
        mHandlerThread.quitSafely();
    }

    /**
     * Posted so that it is ordered after events already queued; with no session,
     * sendLocalBroadcast reports onDFUCancelled(null) instead of broadcasting.
     */
    public void reset(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendLocalBroadcast(DFU_UX_CLEANUP_EVENT, 0);
            }
        });
    }

    /**
     * Form without an init intent or job; extra defaults to 0.
     */
    public void handleUXEvent(RemoteDeviceData device, int eventType) {
        handleUXEvent(null, device, null, eventType, 0);
    }

    public void handleUXEvent(RemoteDeviceData device, int eventType, float extra) {
        handleUXEvent(null, device, null, eventType, extra);
    }

    /**
     * Work is done asynchronously on the handler thread; the caller returns at once and learns
     * nothing of the outcome.
     */
    public void handleUXEvent(Intent intent, RemoteDeviceData device, PAJob job,
                              int eventType, float extra){
        Log.d(TAG, "handleUXEvent for device:[" + device + "], eventType:" + eventType);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RemoteDeviceConfig.RemoteController rc = null;
                if (eventType < DFU_START_EVENT || eventType > DFU_FLASH_COMPLETED) {
                    Log.e(TAG, "Invalid UX events");
                    return;
                }
                // Only error events may arrive without a device; they skip every device check, and
                // rc stays null.
                if (device == null && eventType != DFU_ERROR_EVENT) {
                    Log.e(TAG, "Null remote device ");
                    return;
                }
                if (device != null) {
                    int pid = device.getDevicePid();
                    int vid = device.getDeviceVid();
                    if (pid <= 0 || vid <= 0) {
                        Log.e(TAG, "Invalid remote device ");
                        return;
                    }
                    // rc is the controller type for this pid/vid pair; it is used only to gate
                    // support and is then passed to handleDFUSuccess.
                    rc = mDeviceConfig.getDeviceTypeFromVersionText(pid, vid);
                    if (rc == null) {
                        Log.e(TAG, "Remote device not supported by this host device");
                        return;
                    }
                    // Apart from start, the two init events and error, an event needs a session
                    // already opened by an init event or a non-manual start; for example, a
                    // progress event before any init is dropped here.
                    if (eventType != DFU_START_EVENT &&
                            eventType != DFU_MANUAL_INIT_EVENT &&
                            eventType != DFU_SILENT_INIT_EVENT &&
                            eventType != DFU_ERROR_EVENT &&
                            mDevice == null) {
                        Log.e(TAG, "Invalid DFU event.");
                        return;
                    }
                }

                switch (eventType) {
                    case DFU_START_EVENT:
                        // In a manual session the activity is already showing, so it is only told;
                        // otherwise this start opens the session itself and plays the start
                        // earcon.
                        if (mManualDfu) {
                            sendLocalBroadcast(DFU_START_EVENT, -1);
                        } else {
                            mDevice = device;
                            mUXPaused.set(false);
                            handleDFUStart();
                        }

                        break;
                    case DFU_PROGRESS_EVENT:
                        // Progress is forwarded only when background DFU is off; extra becomes
                        // EXTRA_DFU_PROGRESS in the broadcast.
                        if(sIsBackgroundDfuEnabled != true) {
                            sendLocalBroadcast(DFU_UX_PROGRESSING_EVENT, extra);
                        }
                        break;
                    case DFU_COMPLETE_EVENT:
                        // Manual sessions without background DFU let the activity show completion.
                        // Otherwise, when background DFU is off, the time since mCurrentTime is
                        // recorded first, and then handleDFUSuccess shows the result.
                        if (mManualDfu && (sIsBackgroundDfuEnabled != true)) {
                            sendLocalBroadcast(DFU_COMPLETE_EVENT, -1);
                        } else {
                            if(sIsBackgroundDfuEnabled != true) {
                                recordDialogMetrics(mCurrentTime);
                            }
                            handleDFUSuccess(rc);
                        }
                        break;
                    case DFU_MANUAL_INIT_EVENT:
                        // The activity is launched even during setup, unlike the silent path, and
                        // the stored fields let its later start event reach initiateDFU.
                        mDevice = device;
                        mDfuJob = job;
                        mUXPaused.set(false);
                        mDfuIntent = intent;
                        mManualDfu = intent.getBooleanExtra("manual_dfu", false);
                        Intent manualDfuIntent = new Intent();
                        manualDfuIntent.setClassName(BLEPA_PACKAGE_NAME,
                                                 BLE_DFU_ACTIVITY_NAME);
                        manualDfuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(manualDfuIntent);
                        break;
                    case DFU_SILENT_INIT_EVENT:
                        mDevice = device;
                        mDfuJob = job;
                        mUXPaused.set(false);
                        mDfuIntent = intent;
                        // Session fields are stored either way, but the silent screen appears only
                        // after setup is complete and while background DFU is off; mCurrentTime
                        // marks when it went up, for the duration metric.
                        if (isUserSetupComplete() && (sIsBackgroundDfuEnabled != true)) {
                            mCurrentTime = (int)SystemClock.uptimeMillis();
                            Intent silentDfuIntent = new Intent();
                            silentDfuIntent.setClassName(BLEPA_PACKAGE_NAME,
                                                         BLE_DFU_ACTIVITY2_NAME);
                            silentDfuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(silentDfuIntent);
                        }
                        break;
                    case DFU_FLASH_COMPLETED:
                        // Shown whatever the session state or background mode is.
                        NotificationHelper.showNotification(mContext,
                                                            getString(mContext, R.string.dfu_flash_completed_title),
                                                            getString(mContext, R.string.dfu_flash_completed_description));
                        break;
                    case DFU_ERROR_EVENT:
                        // Mirrors the complete case: manual sessions pass the error to the
                        // activity, and other sessions record the open time and go to
                        // handleDFUError.
                        if (mManualDfu && (sIsBackgroundDfuEnabled != true)) {
                            sendLocalBroadcast(DFU_ERROR_EVENT, -1);
                        } else {
                           if(sIsBackgroundDfuEnabled != true) {
                                recordDialogMetrics(mCurrentTime);
                            }
                            handleDFUError();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Receives the activities' answers and moves the work onto the handler thread, so it is
     * ordered with handleUXEvent and sees the same session fields.
     */
    private BroadcastReceiver mManualDFUReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // -1 matches no code and is ignored, as is any code other than start,
                    // interrupted, completed and cancelled.
                    int uxEventType = intent.getIntExtra(EXTRA_DFU_UX_EVENT_TYPE, -1);
                    Log.d(TAG, "Handling DFU UX event: [" + uxEventType + "]");
                    if (mDevice == null) {
                        Log.e(TAG, "Not handling UX event as DFU session is complete");
                    } else if (uxEventType == UXManager.DFU_UX_START_EVENT) {
                        mCallback.initiateDFU(mDfuIntent, mDevice, mDfuJob);
                    } else if (uxEventType == UXManager.DFU_UX_INTERRUPTED_EVENT) {
                        // A missing paused extra counts as paused, which ends the session. With
                        // paused false, mDevice stays set, so a later start event still reaches
                        // initiateDFU.
                        mUXPaused.set(intent.getBooleanExtra(EXTRA_DFU_UX_PAUSED, true));
                        mCallback.stopDFU(mDevice, "ux_interrupted");
                        if (mUXPaused.get()) {
                            mDevice = null;
                            mManualDfu = false;
                        }
                    } else if (uxEventType == UXManager.DFU_UX_COMPLETED_EVENT) {
                        // Each terminal answer calls the callback before clearing the session, so
                        // the callback still receives the device.
                        mCallback.onDFUCompleted(mDevice);
                        mDevice = null;
                        mManualDfu = false;
                        mUXPaused.set(false);
                    } else if (uxEventType == UXManager.DFU_UX_CANCELLED_EVENT) {
                        mCallback.onDFUCancelled(mDevice);
                        mDevice = null;
                        mManualDfu = false;
                        mUXPaused.set(false);
                    }
                }});
         }
    };

    /**
     * Only progress events carry the extra value; every other code is sent with the event type
     * alone.
     */
    private void sendLocalBroadcast(int eventType, float extra) {
        Log.d(TAG, "sendLocalBroadcast..eventType:" + eventType + ",extra:" + extra);
        if (mDevice == null) {
            Log.e(TAG, "Handling events when DFU is completed");
            mCallback.onDFUCancelled(null);
        } else {
            Intent dfuIntent = new Intent(ACTION_DFU_EVENT_TYPE);
            dfuIntent.putExtra(EXTRA_DFU_EVENT_TYPE, eventType);
            if (eventType == DFU_UX_PROGRESSING_EVENT) {
                dfuIntent.putExtra(EXTRA_DFU_PROGRESS, extra);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(dfuIntent);
        }
    }
    public static int getDeviceIconId() {
        return R.drawable.ic_settings_controllers_default;
    }

    public static String getDeviceShortName(Context context) {
        return getString(context, R.string.remote_name_short);
    }

    /**
     * A missing setting reads as 0, which counts as setup not complete.
     */
    public boolean isUserSetupComplete() {
        return Settings.Secure.getInt(mContext.getContentResolver(),
                  Settings.Secure.USER_SETUP_COMPLETE, 0) == 1;
    }

    /**
     * The TV variant of the full name is picked when the host has the tv_screen system feature.
     */
    public static String getDeviceFullName(Context context) {
        if (context.getPackageManager().hasSystemFeature(
                "com.amazon.hardware.tv_screen")) {
            return getString(context, R.string.smart_tv_remote_name_full);
        } else {
            return getString(context, R.string.remote_name_full);
        }
    }

    private static String getString(Context context, int res) {
        return context.getString(res);
    }

    /**
     * Never returns null: a null product name becomes an empty string, so withHostName's
     * replaceAll always gets a string.
     */
    public static String getHostTypeName(Context context) {
        String hostName = ProductNameFormat.format(context.getResources(),
                R.string.host_name, ProductNameFormat.Type.MEDIUM);

        if (hostName == null) {
            Log.w(TAG, "getHostTypeName: ProductNameFormat returns null.");
            hostName = "";
        }
        return hostName;
    }

    private void handleDFUStart() {
        playTTS( DFU_START_EVENT);
    }

    /**
     * The completion earcon always plays. Background compatibility needs both setup complete and
     * background DFU enabled. Without it, the activity is told, and a success dialog is shown and
     * dismissed after 3 s, which ends the session. With it, only a system notification is posted,
     * and mDevice is left as it is.
     */
    private void handleDFUSuccess(RemoteDeviceConfig.RemoteController rc) {
        playTTS( DFU_COMPLETE_EVENT);
        if(!isBackgroundDfuCompatible()){
            sendLocalBroadcast(UXManager.DFU_UX_COMPLETED_EVENT, -1);
            String title = String.format(getString(mContext,
                                R.string.remote_update_successful_title),
                                getDeviceFullName(mContext));
            final String text = String.format(getString(mContext,
                                R.string.remote_update_successful_silent),
                                getDeviceFullName(mContext));
            Log.v(TAG, "To show success toast");
            showNotification(title, text,
                             getDeviceIconId(), false, NOTIFICATION_ID, 0);
            // The delayed dismiss passes DFU_COMPLETE_EVENT, so it records no metric
            // (handleUXEvent already did) but calls onDFUCompleted and clears mDevice.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(UXManager.DFU_COMPLETE_EVENT);
                }
            }, DFU_COMPLETE_NOTIFICATION_TIMER);
        }
        else{
             // Shows notif of DFU complete with no toast
             NotificationHelper.showNotification(mContext,
                 getString(mContext, R.string.dfu_completed_title),
                 getString(mContext, R.string.dfu_completed_description));
        }
    }

    /**
     * In background mode the user gets a notification; otherwise the activity is told to clean up,
     * or onDFUCancelled(null) is called if there is no session. Neither branch clears mDevice.
     */
    private void handleDFUError() {
        if(isBackgroundDfuCompatible()){
            // Notifies user about DFU error
            NotificationHelper.showNotification(mContext,
                getString(mContext, R.string.dfu_error_title),
                getString(mContext, R.string.dfu_error_description));
        }
        else{
           sendLocalBroadcast(DFU_UX_CLEANUP_EVENT,-1);
        }
    }

    /**
     * Only receivers that hold EARCON_SERVICE_PERMISSION get the request. Events 1 to 7 are
     * accepted: start, complete and low battery each send their own code, and the other accepted
     * events send the default of 1.
     */
    private void playTTS(int dfuEvent) {
        Log.d(TAG, "playTTS event:"+dfuEvent);
        if (dfuEvent < DFU_START_EVENT || dfuEvent > DFU_ERROR_EVENT) {
            Log.e(TAG, "TTS Event for invalid dfu event");
            return;
        }
        // Earcon UX event type sent to the earcon service
        int event = 1;
        switch(dfuEvent) {
            case DFU_START_EVENT:
                event = 16;
                break;
            case DFU_COMPLETE_EVENT:
                event = 17;
                break;
            case DFU_LOW_BATTERY_EVENT:
                event = 18;
                break;
        }
        Intent intent = new Intent(EARCON_REQUEST_ACTION);
        intent.putExtra("UXEventType", event);
        mContext.sendBroadcast(intent, EARCON_SERVICE_PERMISSION);
    }

    /**
     * Replaces any dialog still showing, so only one is up at a time; dismissing first also
     * records the old dialog's open time.
     */
    private void showNotification(String text, String description, int iconId,
                                  boolean ongoing, int notificationId, int toastTime) {
        dismissDialog();
        showDialogImp(text, description, iconId, toastTime);
    }

    // Shows the update queued | complete | successful dialog.
    private void showDialogImp(String text, String description, int iconId, int toastTime) {

       // Keep track of the time when the dialog was put up
       // This is not the time of delivery so the metrics are not completely accurate
       mCurrentTime = (int)SystemClock.uptimeMillis();
       // Set a timeout for sending metrics if the dialog is open for too long
       mMetricTimeoutRunnable = new Runnable() {
           @Override
           public void run() {
                if (mUpdateDialog != null && mUpdateDialog.isShowing() ) {
                   Log.i(TAG, "recording metrics from timeout dialog");
                   recordDialogMetrics(mCurrentTime);
                }
           }
       };
       // The timeout only records metrics and leaves the dialog open. mMetricTimeoutRunnable is
       // replaced on each show, so dismissDialog cancels only the latest one.
       mHandler.postDelayed(mMetricTimeoutRunnable, METRIC_TIMEOUT);

       // Not cancelable, so the dialog stays up until dismissDialog closes it.
       mUpdateDialog = new AlertDialog.Builder( mContext.getApplicationContext())
            .setTitle(text + "\n")
            .setMessage(description + "\n")
            .setIcon(iconId)
            .setCancelable(false)
            .create();
       // Show the dialog even on top of other screens.
       mUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
       mUpdateDialog.show();

       // The message view is looked up after show(), once the dialog's layout is in place.
       TextView textView = mUpdateDialog.findViewById(android.R.id.message);
       textView.setGravity(Gravity.LEFT);
       textView.setTextSize(16);
    }

    private void dismissDialog() {
        // Dismissing a dialog before showing a new one records its metrics
        dismissDialog(DFU_START_EVENT);
    }

    // Dismisses the update queued | complete | successful dialog
    // type can be either the timeout or another call to handleDFU which dismisses the dialog early
    private void dismissDialog(int type) {
        // Only DFU_START_EVENT cancels the metric timeout and records the open time, while error
        // and complete end the session through onDFUCompleted. For example, the 3 s dismiss after
        // success records nothing but clears mDevice. With no dialog, nothing happens at all,
        // including no callback.
        if (mUpdateDialog != null) {
            if(mUpdateDialog.isShowing() && (type == DFU_START_EVENT)) {
                mHandler.removeCallbacks(mMetricTimeoutRunnable);
                Log.i(TAG, "recording metrics from dismiss dialog");
                recordDialogMetrics(mCurrentTime);
            }
            mUpdateDialog.dismiss();
            Log.i(TAG, "Dismissed mUpdateDialog..type:" + type);
            mUpdateDialog = null;
            if (type == DFU_ERROR_EVENT || type == DFU_COMPLETE_EVENT) {
                mCallback.onDFUCompleted(mDevice);
                mDevice = null;
            }
        }
    }

    /**
     * Example: a dialog put up at uptime 10,000 ms and recorded at 13,500 ms gives 3,500 ms.
     */
    private void recordDialogMetrics(int currTime) {
       // Record how long the dialog has been open
       int timeOpen = (int) SystemClock.uptimeMillis() - currTime;
       MetricUtility.recordScreenDurationKdmMetricForDfu(timeOpen);
    }

    // Replace the string {host_name} with the product name of the host
    // device.
    public static String withHostName(Context context, String s) {
        // Every occurrence is replaced; for example, "Pair with {host_name}" with the host name X
        // becomes "Pair with X".
        String hostName = UXManager.getHostTypeName(context);
        // The curly braces are escaped as they are regexp special characters.
        s = s.replaceAll("\\{host_name\\}", hostName);
        return s;
    }

    /* Background DFU compatible if setup is complete
    and feature or sys property is enabled */
    public boolean isBackgroundDfuCompatible(){
        // Both conditions are required: during setup, even an enabled background DFU falls back to
        // the dialog and broadcast path.
        return isUserSetupComplete() && sIsBackgroundDfuEnabled;
    }

    /**
     * Hooks into the DFU engine; this class calls each of them only on its handler thread.
     */
    public interface DfuUXCallback{
        void initiateDFU(Intent intent, RemoteDeviceData device, PAJob dfuJob);
        void onDFUCompleted(RemoteDeviceData device);
        void onDFUCancelled(RemoteDeviceData device);
        void stopDFU(RemoteDeviceData device, String reason);
    }
}
