/*
 * A bound service accepts device requests from a registered client and runs them one at a time for
 * BLE devices, with BleDFU doing the device work and UXManager showing firmware-update screens.
 * Binder calls, BleDFU results and UX callbacks all post their work to one handler thread, so the
 * job queue, the client callback and the reset flag change in a single order. Results come back
 * through processJobResult, which removes the finished job, reports to the client and starts the
 * next queued job. A START_DFU job loads a firmware image into memory, arms a five-minute timeout
 * and records the firmware version the device reports when flashing ends. A later GET_DEVICE_INFO
 * result is judged against that version to decide success or failure, and metrics are recorded for
 * each outcome.
 */
package com.amazon.device.blepa;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.bledfulib.BleDFU;
import com.amazon.device.blepa.metrics.MetricUtility;
import com.amazon.device.blepa.uxmanager.UXManager;
import com.amazon.device.rdmframework.DfuPAJob;
import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.PAJob;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BlePAService extends Service {

    private static final String TAG = "RDM/BlePAService";
    private static final String HANDLER_THREAD_NAME = "BlePAHandler";
    /**
     * Delay in milliseconds passed to postDelayed for mDFUTimeoutRunnable; 300000 ms is five
     * minutes.
     */
    private static final int DFU_DIALOG_TIMEOUT = 300000;
    /**
     * Capacity in bytes of the buffer that both image loaders allocate in full for every load; an
     * image must fit in it.
     */
    private static final int MAXIMUM_IMAGE_SIZE = 2000000;

    /**
     * Event names sent to MetricUtility through handleDfuEvent when a DFU starts, fails or
     * succeeds.
     */
    private static final String DFU_START_EVENT = "dfuStarted";
    private static final String DFU_FAILURE_EVENT = "dfuFailure";
    private static final String DFU_SUCCESS_EVENT = "dfuSuccess";

    private static String NOTIF_CHANNEL_ID = "BlePa";
    /**
     * Notification id passed to startForeground; stopForeground(true) removes that notification
     * again.
     */
    private static int NOTIF_ID = 1;

    /**
     * Built in onCreate from R.raw.device_types and shared with BleDFU and UXManager.
     */
    private RemoteDeviceConfig mRemoteDeviceConfig;
    private BleDFU mBleDFU;
    /**
     * Synchronized list used as a FIFO queue; every iteration still holds the list lock, as
     * Collections.synchronizedList requires for iterators. The first non-DFU job in it is the one
     * BleDFU is working on.
     */
    private List<PAJob> mJobList;
    /**
     * Set and cleared only in runnables posted to mHandler; while it is null, results are logged
     * and not delivered.
     */
    private IPAEventCallback mRDMServiceCallback;
    /**
     * Handler on mHandlerThread; posting here keeps queue changes, callbacks and DFU state updates
     * in arrival order.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Set by resetConnection; the next job result then clears the queue and reports
     * RESET_CONNECTION instead of its own outcome.
     */
    private boolean mConnectionResetRequest;
    /**
     * Copy of the DFU job made once BleDFU accepts an image; non-null for the whole session until
     * success, failure, timeout or a null UX callback clears it. Its previous version is 0 until
     * the START_DFU result sets it.
     */
    private PAJob mCurrentDfuJob;
    /**
     * SystemClock.uptimeMillis() cast to int when a DFU starts; used for the duration metric when
     * the START_DFU result arrives.
     */
    private int mCurrentDFUStartTime;
    private UXManager mUXManager;

    /**
     * Synchronized on the service so a session set on one thread is seen by readers on others.
     */
    synchronized PAJob getCurrentDfuJob() {
        return mCurrentDfuJob;
    }

    /**
     * Passing null ends the DFU session; handleRequest and mDFUTimeoutRunnable read the value
     * through getCurrentDfuJob.
     */
    synchronized void setDfuJob(DfuPAJob dfuJob) {
        mCurrentDfuJob = dfuJob;
    }

    /**
     * UXManager calls these from its own context; each method posts to mHandler so UX decisions
     * join the same ordered stream as job results.
     */
    private UXManager.DfuUXCallback mUXCallback = new UXManager.DfuUXCallback() {

        @Override
        public void initiateDFU(final Intent action, final RemoteDeviceData dd, final PAJob dfuJob) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs the DFU a manual job was waiting for, after the UX hands it back.
                    startDFU(action, dd, dfuJob);
                }
            });
        }

        @Override
        public void stopDFU(final RemoteDeviceData rd, final String reason) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null device means there is no request to stop, so nothing is touched.
                    if (rd == null) {
                        Log.e(TAG, "Ignoring stopDFU");
                    } else if (!mBleDFU.resetConnection(reason)) {
                        Log.d(TAG, "onDFUCancelled for a valid dfu request");
                        removeJobFromList("START_DFU", rd.getAddress());
                        try {
                            Intent action = new Intent("START_DFU");
                            if (mRDMServiceCallback != null) {
                                mRDMServiceCallback.onActionError(action, new RemoteDeviceInfo(rd));
                            }
                        } catch (RemoteException e) {
                        } finally {
                            // In finally so the queue still advances when the client call throws.
                            checkAndProcessRequest();
                        }
                    }
                }
            });
        }

        @Override
        public void onDFUCompleted(final RemoteDeviceData rdd) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null device marks the end of a whole DFU session; a non-null one only
                    // removes that device's START_DFU job. Both cases then start the next queued
                    // job.
                    if (rdd == null) {
                        Log.d(TAG, "onDFUCompleted dfu session completed");
                        setDfuJob(null);
                    } else {
                        removeJobFromList("START_DFU", rdd.getAddress());
                    }
                    checkAndProcessRequest();
                }
            });
        }

        @Override
        public void onDFUCancelled(final RemoteDeviceData rd) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onDFUCancelled");
                    // Same split as onDFUCompleted, except a cancelled request is also reported to
                    // the client as an action error.
                    if (rd == null) {
                        Log.d(TAG, "onDFUCancelled dfu session completed");
                        setDfuJob(null);
                        checkAndProcessRequest();
                    } else {
                        Log.d(TAG, "onDFUCancelled for a valid dfu request");
                        removeJobFromList("START_DFU", rd.getAddress());
                        try {
                            Intent action = new Intent("START_DFU");
                            if (mRDMServiceCallback != null) {
                                mRDMServiceCallback.onActionError(action, new RemoteDeviceInfo(rd));
                            }
                        } catch (RemoteException e) {
                        } finally {
                            checkAndProcessRequest();
                        }
                    }
                }
            });
        }
    };

    /**
     * BleDFU reports results here; each method hands off to processJobResult or handleDFUResult,
     * and processJobResult posts to mHandler.
     */
    private BleDFU.ServiceCallback mCallback = new BleDFU.ServiceCallback() {

        @Override
        public void onRequestComplete(Intent action, RemoteDeviceInfo rdi) {
            processJobResult(action, rdi);
        }

        @Override
        public void onRequestError(Intent action, RemoteDeviceInfo rdi, String label) {
            processJobResult(action, rdi, true, label);
        }

        @Override
        public void onRequestComplete(Intent action, RemoteDeviceInfo rdi, byte[] response) {
            // The response bytes are only passed to handleLogging, which logs a fixed message,
            // before the ordinary success path.
            handleLogging(response);
            processJobResult(action, rdi);
        }

        @Override
        public void onRequestProgress(Intent action, RemoteDeviceInfo rdi, float progress) {

            // Progress is only forwarded to the UX; the version 0 is not used for progress events.
            handleDFUResult(
                rdi.getRemoteData(),
                UXManager.DFU_PROGRESS_EVENT,
                progress,
                null,
                0,
                rdi.getBatteryLevel()
            );
        }
    };

    /**
     * Posted by startDFU; processJobResult removes this same instance with removeCallbacks when a
     * GET_DEVICE_INFO result closes the session or START_DFU fails.
     */
    private Runnable mDFUTimeoutRunnable = new Runnable() {
        // Runs 5 minutes after a DFU start unless a result cancels it. It drops the first
        // START_DFU job with a recorded previous version above 0; when none is queued, the current
        // DFU job, which carries the version, gives the device. A failure (DFU_ERROR_EVENT) is
        // reported and the current DFU ends.
        @Override
        public void run() {
            int deviceVersion = 0;
            boolean dfuUpdate = false;
            RemoteDeviceData rdd = null;
            Log.d(TAG, "mDFUTimeoutRunnable");
            // Locked because the iterator removes from the shared list.
            synchronized (mJobList) {
                Iterator<PAJob> itr = mJobList.iterator();
                while (itr.hasNext()) {
                    PAJob job = itr.next();

                    if ("START_DFU".equals(job.getAction().getAction())) {
                        Log.d(TAG, "mDFUTimeoutRunnable..Removing job");
                        DfuPAJob dj = (DfuPAJob) job;
                        deviceVersion = dj.getPreviousVersion();
                        if (deviceVersion > 0) {
                            Log.d(TAG, "mDFUTimeoutRunnable..Removing job");
                            dfuUpdate = true;
                            rdd = job.getRemoteDevice();
                            itr.remove();
                            break;
                        }
                    }
                }
            }
            // If neither a queued job nor a current session supplies a device, rdd stays null and
            // handleDfuEvent records no metric.
            DfuPAJob current = (DfuPAJob) getCurrentDfuJob();
            if (!dfuUpdate && current != null) {
                deviceVersion = current.getPreviousVersion();
                rdd = current.getRemoteDevice();
            }
            Log.d(TAG, "mDFUTimeoutRunnable..dfuUpdate:"+dfuUpdate);
            handleDFUResult(
                rdd,
                UXManager.DFU_ERROR_EVENT,
                0.0f,
                "dfu_timeout",
                deviceVersion,
                MetricUtility.UNAVAILABLE_BATTERY_LEVEL
            );
            setDfuJob(null);
        }
    };

    /**
     * Binder methods run on binder threads; apart from argument checks they only post work, so
     * their return values do not report the outcome.
     */
    private final IProtocolAdapter.Stub mBinder = new IProtocolAdapter.Stub() {

        @Override
        public boolean registerEventCallback(final IPAEventCallback callback) throws RemoteException {

            Log.d(TAG, "registerEventCallback..callback:"+callback);
            // A null callback is refused at once; otherwise true is returned before the posted
            // assignment has run.
            if (callback == null) {
                Log.e(TAG, "Null callback can't be registered");
                return false;
            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mRDMServiceCallback = callback;
                    }
                });
                return true;
            }
        }

        @Override
        public boolean unRegisterEventCallback(final IPAEventCallback callback) throws RemoteException {

            Log.d(TAG, "unRegisterEventCallback");
            if (callback != null) {
                // Compared by reference with the registered callback; any other callback leaves
                // registration unchanged and returns false.
                if (callback == mRDMServiceCallback) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mRDMServiceCallback = null;
                        }
                    });
                    return true;
                }
            }
            return false;
        }

        @Override
        public void resetConnection(final String reason) throws RemoteException {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Set before asking BleDFU, so a result arriving afterwards sees the flag and
                    // takes the reset path in processJobResult.
                    mConnectionResetRequest = true;
                    if (!mBleDFU.resetConnection(reason)) {
                        // A false return sends RESET_CONNECTION and clears the queue here, with no
                        // job result to wait for.
                        handleResetConnection();
                    }
                }
            });
        }

        @Override
        public boolean requestAction(final Intent intent, final RemoteDeviceData deviceInfo) throws RemoteException {
            // Returns true once the runnable is posted; invalid or duplicate requests are then
            // only logged, with no client callback.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "requestAction for device");
                    if (intent == null || deviceInfo == null)
                    {
                        Log.d(TAG, "Invalid request to BlePA");
                        return;
                    }
                    String action = intent.getAction();
                    if (action == null || action.length() <= 0) {
                        Log.e(TAG, "Invalid intent action");
                        return;
                    }
                    String deviceAddress = deviceInfo.getAddress();

                    if (deviceAddress == null || deviceAddress.length() <= 0) {
                        Log.e(TAG, "Invalid device address");
                        return;
                    }

                    // No job is accepted while a START_DFU job is queued; the caller, if one is
                    // registered, gets onActionError for it.
                    if (checkJobListForDFU()) {
                        try {
                            if (mRDMServiceCallback != null) {
                                mRDMServiceCallback.onActionError(intent, new RemoteDeviceInfo(deviceInfo));
                            }
                        } catch (RemoteException re) {
                            Log.e(TAG, "Remote Exception "+re);
                        } finally {
                            Log.e(TAG, "Cannot add jobs to queue while DFU is in progress");
                        }
                        return;
                    } else {
                        Log.d(TAG, "requestAction for device:[" + deviceInfo + "], action:[" + action + "], job list size:" + mJobList.size());
                        // A job with the same action for the same address is already queued, so
                        // the repeat is dropped.
                        PAJob queuedJob = checkJobList(action, deviceAddress);
                        if (queuedJob != null) {
                            Log.e(TAG, "The requested job is already in process");
                            return;
                        }
                        handleRequest(intent, deviceInfo);
                    }
                }
            });
            // True here means only that the request was posted.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler thread is running before BleDFU and UXManager receive their callbacks, so
        // later posts have a looper to run on.
        mJobList = Collections.synchronizedList(new ArrayList<PAJob>());
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mRemoteDeviceConfig = new RemoteDeviceConfig(this);
        mRemoteDeviceConfig.init(R.raw.device_types);
        mBleDFU = new BleDFU(this, mCallback, mRemoteDeviceConfig);
        mUXManager = new UXManager(this, mRemoteDeviceConfig, mUXCallback);
        mConnectionResetRequest = false;
    }

    /**
     * Only logs; the response bytes are ignored.
     */
    private void handleLogging(byte[] input) {
        Log.d(TAG,"handleLogging");
    }

    /**
     * Tells the client the reset finished, with null device info. The finally block clears the
     * queue, resets the UX and lowers the flag even if the client call fails; the DFU session and
     * the timeout are left as they are.
     */
    private void handleResetConnection() {

        Intent action = new Intent("RESET_CONNECTION");

        try {
            if (mRDMServiceCallback != null) {
                mRDMServiceCallback.onActionResponse(action, null);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in sending Action Response");
        } finally {
            mJobList.clear();
            mUXManager.reset();
            mConnectionResetRequest = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Removes just the first job for the address and returns true; false when none matches.
     */
    private boolean removeJobsFromList(String deviceAddress) {
        Log.d(TAG, "removeJobsFromList..address:"+deviceAddress);
        synchronized (mJobList) {
            Iterator<PAJob> itr = mJobList.iterator();
            while (itr.hasNext()) {
                PAJob job = itr.next();
                if (job.compareDeviceJob(deviceAddress)) {
                    Log.d(TAG, "Removing job");
                    itr.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes just the first job matching both action and address; false when none matches.
     */
    private boolean removeJobFromList(String action, String deviceAddress) {
        Log.d(TAG, "removeJobFromList..action:"+action+",address:"+deviceAddress);
        synchronized (mJobList) {
            Iterator<PAJob> itr = mJobList.iterator();
            while (itr.hasNext()) {
                PAJob job = itr.next();
                if (job.compareJob(action, deviceAddress)) {
                    Log.d(TAG, "Removing job");
                    itr.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first job matching both action and address, or null, without changing the queue.
     */
    private PAJob checkJobList(String action, String deviceAddress) {
        synchronized (mJobList) {
            Iterator<PAJob> itr = mJobList.iterator();
            while (itr.hasNext()) {
                PAJob job = itr.next();
                if (job.compareJob(action, deviceAddress)) {
                    return job;
                }
            }
        }
        return null;
    }

    /**
     * True when any START_DFU job is queued, for any device.
     */
    private boolean checkJobListForDFU() {
        synchronized (mJobList) {
            Iterator<PAJob> itr = mJobList.iterator();
            while (itr.hasNext()) {
                PAJob job = itr.next();
                if (job.compareJob("START_DFU")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posted so results from any thread run in order on the handler thread. It updates the DFU
     * session, removes the finished job, reports to the client and may start the next job.
     */
    private void processJobResult(final Intent action, final RemoteDeviceInfo rdi, final boolean error, final String errorString) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // A malformed result is dropped and its job stays queued.
                if (action == null || rdi == null || rdi.getRemoteData() == null) {
                    Log.e(TAG, "Ignoring processing result");
                    return;
                }
                String actionString = action.getAction();
                RemoteDeviceData rdd = rdi.getRemoteData();
                String deviceAddress = rdd.getAddress();
                // Firmware version reported with this result; GET_DEVICE_INFO compares it against
                // the version stored at flash end.
                int deviceVersion = rdi.getFirmwareVersion();
                int batteryLevel = rdi.getBatteryLevel();

                boolean dfuUpdate = false;
                Log.d(TAG, "Current version:"+deviceVersion);
                if (!error) {
                    if ("GET_DEVICE_INFO".equals(actionString)) {
                        // Only a GET_DEVICE_INFO that arrives during a DFU session decides the DFU
                        // outcome. For example, a stored version of 12 with a report of 12 is a
                        // failure with dfu_failure_unknown_reason, while a report of 13 is a
                        // success.
                        DfuPAJob job = (DfuPAJob) getCurrentDfuJob();
                        if (job != null) {
                            int version = job.getPreviousVersion();

                            // An unchanged firmware version after DFU means the update did not apply
                            if (version == deviceVersion) {
                                Log.d(TAG, "DFU Failed");
                                handleDFUResult(
                                        rdd,
                                        UXManager.DFU_ERROR_EVENT,
                                        0.0f,
                                        "dfu_failure_unknown_reason",
                                        deviceVersion,
                                        batteryLevel
                                );
                            } else {
                                Log.d(TAG, "DFU Successful");
                                handleDFUResult(
                                        rdd,
                                        UXManager.DFU_COMPLETE_EVENT,
                                        0.0f,
                                        null,
                                        deviceVersion,
                                        batteryLevel
                                );
                            }

                            // The outcome is known, so the timeout is cancelled; dfuUpdate marks
                            // the response and stops the queue from advancing in finally.
                            mHandler.removeCallbacks(mDFUTimeoutRunnable);
                            dfuUpdate = true;
                            setDfuJob(null);
                        }
                    } else if ("START_DFU".equals(actionString)) {
                        Log.d(TAG, "Updating DFU job with previous version");
                        // The flash-completed UX step is shown only after setup is complete and
                        // while background DFU is enabled.
                        if (mUXManager.isUserSetupComplete() && UXManager.sIsBackgroundDfuEnabled) {
                            handleDFUResult(
                                    rdd,
                                    UXManager.DFU_FLASH_COMPLETED,
                                    0.0f,
                                    null,
                                    0,
                                    batteryLevel
                            );
                        }
                        DfuPAJob job = (DfuPAJob) getCurrentDfuJob();
                        if (job != null) {
                            // Stores the version reported at flash end on the session copy; it is
                            // the baseline for the later GET_DEVICE_INFO check.
                            job.setPreviousVersion(rdi.getFirmwareVersion());
                        }

                        // Elapsed milliseconds between the int-cast start and end uptimes; a start
                        // of 1000000 and an end of 1090000 record 90000.
                        MetricUtility.recordDFUDurationKdmMetricForDfu((int) SystemClock.uptimeMillis() - mCurrentDFUStartTime);
                    }
                }

                Log.d(TAG, "Cleaning up locally for job action:[" + actionString + "]");
                // The finished job is removed whether the result was a success or an error.
                removeJobFromList(actionString, deviceAddress);
                // A failed START_DFU ends the session at once: the timeout is cancelled, the
                // failure is reported with the device's version and the current job is cleared.
                if ("START_DFU".equals(actionString) && error)  {
                    Log.d(TAG, "DFU Failed");
                    mHandler.removeCallbacks(mDFUTimeoutRunnable);
                    handleDFUResult(
                            rdd,
                            UXManager.DFU_ERROR_EVENT,
                            0.0f,
                            errorString,
                            rdi.getFirmwareVersion(),
                            batteryLevel
                    );
                    setDfuJob(null);
                }

                // A pending reset replaces normal reporting: the client gets RESET_CONNECTION, the
                // queue is cleared and no next job is started.
                if (mConnectionResetRequest) {
                    handleResetConnection();
                    return;
                }

                try {
                    if (mRDMServiceCallback != null) {
                        if (!error) {
                            Log.d(TAG, "sending onActionResponse action:[" + actionString + ",device:[" + rdi +"]");
                            // dfu_updated is true only when this GET_DEVICE_INFO closed a DFU
                            // session.
                            action.putExtra("dfu_updated", dfuUpdate);
                            mRDMServiceCallback.onActionResponse(action, rdi);
                            Log.d(TAG, "sending onActionResponse2 action:[" + actionString + ",device:[" + rdi +"]");
                        } else {
                            mRDMServiceCallback.onActionError(action, rdi);
                        }
                    } else {
                        Log.e(TAG, "Callback is null");
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Error in sending information to RDM Service");
                } finally {
                    Log.d(TAG, "calling checkAndProcessRequest after processing a job request if the completed job was not a DFU_START");
                    // After a START_DFU result or a session-closing GET_DEVICE_INFO the queue is
                    // not advanced here; the mUXCallback methods each call checkAndProcessRequest
                    // for that.
                    if (!"START_DFU".equals(actionString) && dfuUpdate == false) {
                        checkAndProcessRequest();
                    }
                }
            }
        });
    }

    /**
     * Shorthand for a successful result with no error label.
     */
    private void processJobResult(Intent action, RemoteDeviceInfo rdi) {
        processJobResult(action, rdi, false, null);
    }

    /**
     * Walks the queue under the list lock. START_DFU jobs with a previous version of 0 or below
     * are started: a manual DFU hands off to the UX (DFU_MANUAL_INIT_EVENT), which later posts
     * startDFU through initiateDFU. Other DFU jobs are skipped. The first non-DFU job ends the walk, so only one
     * such request is in flight; one that BleDFU refuses is reported as an error.
     */
    private void checkAndProcessRequest() {
        Log.d(TAG, "checkAndProcessRequest");
        // Size is checked before taking the lock; the walk itself holds the list lock.
        if (mJobList.size() >= 1) {
            synchronized (mJobList) {
                Log.d(TAG, "Starting pending job..count:" + mJobList.size());
                Iterator<PAJob> itr = mJobList.iterator();
                while (itr.hasNext()) {
                    PAJob job = itr.next();
                    RemoteDeviceData dd = job.getRemoteDevice();
                    Intent action = job.getAction();

                    if ("START_DFU".equals(action.getAction())) {
                        boolean manualDFU = action.getBooleanExtra("manual_dfu", false);

                        DfuPAJob dfuJob = (DfuPAJob) job;
                        if (dfuJob.getPreviousVersion() <= 0) {
                            if (manualDFU) {
                                Log.d(TAG, "checkAndProcessRequest..starting manual DFU init");
                                mUXManager.handleUXEvent(action, dd, job, UXManager.DFU_MANUAL_INIT_EVENT, 0.0F);
                                continue;
                            } else {

                                boolean hideUX = action.getBooleanExtra("hide_dfu_ux", false);
                                Log.d(TAG, "checkAndProcessRequest..starting silent DFU init, hideUX: " + hideUX);
                                if (!hideUX) {
                                    mUXManager.handleUXEvent(action, dd, job, UXManager.DFU_SILENT_INIT_EVENT, 0.0F);
                                }

                                // Starts a silent DFU right here; if startDFU fails, its error
                                // result is posted, so the list is not changed during this walk.
                                startDFU(action, dd, job);
                            }
                        }
                        continue;
                    }

                    Log.d(TAG, "Call processRequest for action:" + action.getAction());

                    // Sends the job's own intent; a non-failure return leaves the job queued until
                    // BleDFU reports its result.
                    int ret = mBleDFU.processRequest(job.getAction(), dd);
                    if (ret == BleDFU.FAILURE) {
                        // The posted error result removes this job and advances the queue.
                        Log.e(TAG, "DFU request failed for action:"+action.getAction());
                        processJobResult(action, new RemoteDeviceInfo(dd), true, null);
                        break;
                    } else {
                        Log.i(TAG, "Successful processRequest for action:"+action.getAction());
                        break;
                    }
                }
            }
        } else {
            Log.d(TAG, "No more pending job in the queue");
        }
    }

    /**
     * Checks the request against the current DFU session, builds the job, queues it and starts it
     * at once only if the queue was empty.
     */
    private void handleRequest(Intent action, RemoteDeviceData dd) {

        Log.d(TAG, "handleRequest for device:[" + dd + "], action:[" + action.getAction() + "]");
        PAJob job = null;
        int status;
        DfuPAJob djob = (DfuPAJob) getCurrentDfuJob();

        // While a session is active and anything is queued, every request is dropped with no
        // callback.
        if (djob != null && mJobList.size() > 0) {
            Log.e(TAG, "Ignoring requests for the remote device as DFU is in progress");
        } else {
            boolean hideUX = action.getBooleanExtra("hide_dfu_ux", false);
            if ("START_DFU".equals(action.getAction())) {
                // Reached with a session active only when the queue is empty; a second DFU is
                // still refused.
                if (getCurrentDfuJob() != null) {
                    Log.d(TAG,"Ignore any new DFU request");
                    return;
                }
                InputStream fwInputStream = null;
                boolean downgradeDFU = action.getBooleanExtra("downgrade_dfu", false);
                Log.d(TAG, "handleRequest..downgradeDFU:" + downgradeDFU);
                // This stream only proves the image can be read; startDFU reads the image again
                // before handing it to BleDFU.
                if (downgradeDFU) {
                    String downgradeDFUFile = action.getStringExtra("downgrade_dfu_file");
                    if (!TextUtils.isEmpty(downgradeDFUFile)) {
                        fwInputStream = handleForcedDfu(downgradeDFUFile);
                    }
                } else {
                    // The intent must carry ClipData whose first item holds the image URI.
                    Uri uriData = action.getClipData().getItemAt(0).getUri();
                    fwInputStream = updateFirmware(uriData);
                }
                if (fwInputStream == null) {
                    Log.e(TAG, "Firmware image not present");
                    // The job was never queued, so the posted error result removes nothing but
                    // still reports onActionError to the client.
                    processJobResult(action, new RemoteDeviceInfo(dd), true, null);
                    return;
                }
                Log.d(TAG, "Create DFU job..1");
                // A previous version of 0 marks the job as not yet flashed, which
                // checkAndProcessRequest uses to start it.
                job = new DfuPAJob(action, dd, 0, hideUX);
            } else if ("GET_DEVICE_INFO".equals(action.getAction())) {

                // With check_dfu, device info is accepted only during a DFU session; without it, a
                // request is refused only when the session is for another device.
                boolean checkDfu = action.getBooleanExtra("check_dfu", false);
                if (checkDfu) {
                    Log.d(TAG, "Check for pending DFU job for this remote device");
                    if (djob == null) {
                        Log.e(TAG, "No DFU is being processed. Remote info request is dropped");
                        return;
                    }
                } else {
                    if (djob != null && !djob.getRemoteDevice().getAddress().equals(dd.getAddress())) {
                        Log.e(TAG, "DFU is being processed. Remote info request is dropped for another remote");
                        return;
                    }
                }
            } else {
                // Any other action is refused while a DFU session exists.
                if (djob != null) {
                    Log.e(TAG, "Ignore all requests if there is an ongoing DFU request");
                    return;
                }
            }

            if (job == null) {
                Log.d(TAG, "Create non-DFU job");
                job = new PAJob(action, dd);
            }
            mJobList.add(job);
            // Only a job that is alone in the queue starts here; if the queue held [A] and B
            // arrives, B waits until A's result runs checkAndProcessRequest.
            if (mJobList.size() == 1) {
                Log.d(TAG, "Handling job as this is the only job in the queue");
                if ("START_DFU".equals(action.getAction())) {
                    boolean manualDFU = action.getBooleanExtra("manual_dfu", false);

                    if (manualDFU) {
                        mUXManager.handleUXEvent(action, dd, job, UXManager.DFU_MANUAL_INIT_EVENT, 0.0F);
                    } else {
                        if (!hideUX) {
                            mUXManager.handleUXEvent(action, dd, job, UXManager.DFU_SILENT_INIT_EVENT, 0.0F);
                        }
                        startDFU(action, dd, job);
                    }
                } else {
                    status = mBleDFU.processRequest(action, dd);
                    // The posted error result removes this job, reports the failure and advances
                    // the queue.
                    if (status == BleDFU.FAILURE) {
                        Log.e(TAG, "DFU request failed for action:"+action.getAction());
                        processJobResult(action, new RemoteDeviceInfo(dd), true, null);
                    }
                }
            } else {
                Log.d(TAG, "Pushing the job queue for device:[" + dd + "], action:[" + action.getAction() + "]");
            }
        }
    }

    /**
     * Loads the image and hands it to BleDFU; on success it shows the start UX, records the start
     * metric, arms the timeout, stores the session copy and may enter the foreground.
     */
    private void startDFU(Intent action, RemoteDeviceData dd, PAJob job) {
        InputStream fwInputStream = null;
        // Starts at FAILURE, so a missing or unreadable image goes down the error path without
        // calling BleDFU.
        int status = BleDFU.FAILURE;
        boolean hideUX = action.getBooleanExtra("hide_dfu_ux", false);
        boolean manualDFU = action.getBooleanExtra("manual_dfu", false);
        boolean downgradeDFU = action.getBooleanExtra("downgrade_dfu", false);

        Log.d(TAG, "startDFU..intent:" + action + ",hideUX:" + hideUX + ",manualDFU:" + manualDFU + "downgradeDFU:" + downgradeDFU);

        if (downgradeDFU) {
            String downgradeDFUFile = action.getStringExtra("downgrade_dfu_file");

            if (!TextUtils.isEmpty(downgradeDFUFile)) {
                fwInputStream = handleForcedDfu(downgradeDFUFile);
            }
        } else {
            Uri uriData = action.getClipData().getItemAt(0).getUri();
            fwInputStream = updateFirmware(uriData);
        }
        if (fwInputStream != null)
        {
            status = mBleDFU.processRequest(action, dd, fwInputStream);
        }
        // Statuses other than FAILURE and SUCCESS change nothing here.
        if (status == BleDFU.FAILURE) {
            Log.e(TAG, "DFU request failed for action:"+action.getAction());
            processJobResult(action, new RemoteDeviceInfo(dd), true, null);
        } else if (status == BleDFU.SUCCESS){
            if (!hideUX) {
                mUXManager.handleUXEvent(dd, UXManager.DFU_START_EVENT);
            }
            DfuPAJob dfuJob = (DfuPAJob) job;
            // The start metric uses the current_version extra, or 0 when the intent lacks it.
            handleDfuEvent(dd, DFU_START_EVENT, null, action.getIntExtra("current_version", 0), MetricUtility.UNAVAILABLE_BATTERY_LEVEL);
            Log.d(TAG, "Starting DFU_DIALOG_TIMEOUT..handleRequest");
            mHandler.postDelayed(mDFUTimeoutRunnable, DFU_DIALOG_TIMEOUT);
            // A new DfuPAJob is stored rather than the queued object, so the version set later in
            // processJobResult lands on this copy, and the queued job is removed separately.
            setDfuJob(new DfuPAJob(dfuJob.getAction(), dfuJob.getRemoteDevice(), dfuJob.getPreviousVersion(), dfuJob.isUXHidden()));
            // Uses the same condition as stopForegroundService, so foreground start and stop stay
            // paired.
            if (mUXManager.isUserSetupComplete()&& UXManager.sIsBackgroundDfuEnabled) {
                Log.e(TAG, "Not oobe. Staring blepa as a foregroud service");
                startForegroundService();
            }
            // The start time is recorded only after BleDFU accepted the image.
            mCurrentDFUStartTime = (int) SystemClock.uptimeMillis();
        }
    }

    /**
     * Puts the service in the foreground with a notification whose title and text come from
     * resources.
     */
    private void startForegroundService() {
        String foreGroundTitle = getResources().getString(R.string.dfu_started_title);
        String foreGroundDescription = getResources().getString(R.string.dfu_started_description);
        startForeground(NOTIF_ID,
                new Notification.Builder(BlePAService.this)
                        .setSmallIcon(R.drawable.ic_settings_controllers_default)
                        .setContentTitle(foreGroundTitle)
                        .setContentText(foreGroundDescription)
                        .setLocalOnly(true)
                        .setAutoCancel(true)
                        .setCategory("legacy_firetv_notification")
                        .build());
    }

    /**
     * Reads an image named relative to external storage into memory. The path is canonicalized
     * first, so a name with ".." segments that resolves outside storage returns null.
     */
    private InputStream handleForcedDfu(String filePath) {
        Log.d(TAG, "handleForcedDfu");
        // An image larger than this makes put throw BufferOverflowException, which is not an
        // IOException.
        ByteBuffer bbuf = ByteBuffer.allocate(MAXIMUM_IMAGE_SIZE);
        File storageDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
        File sdCardPath = new File(storageDir.toString()+"/"+filePath);
        Log.d(TAG, "filepath:"+sdCardPath.getPath());
        int numread = 0;
        byte buffer[] = new byte[1024];

        FileInputStream fileInputStream;
        try {
            String basePath = storageDir.getCanonicalPath();
            String targetPath = sdCardPath.getCanonicalPath();
            // The trailing separator stops a sibling directory that shares the prefix, such as
            // /a/bc against /a/b, from passing.
            if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                Log.e(TAG, "Invalid file path outside external storage");
                return null;
            }
            // Opens the canonical path, so the file read is the one the check accepted.
            fileInputStream = new FileInputStream(targetPath);
        } catch (IOException e) {
            Log.e(TAG, "Invalid file " + e);
            return null;
        }

        try (InputStream in = fileInputStream) {
            Log.d(TAG, "Open Input Stream buffer completed");
            Log.d(TAG, "Read buffer started");
            while ((numread = in.read(buffer)) != -1) {
                bbuf.put(buffer, 0, numread);
            }

            // position equals the bytes read, so reading 150000 bytes gives a stream of exactly
            // 150000 bytes.
            return new ByteArrayInputStream(bbuf.array(), 0, bbuf.position());
        } catch (IOException e) {
            Log.e(TAG, "getFirmware returning false IOException:" + e);
            return null;
        }
    }

    /**
     * An error records a failure metric and a completion a success metric; both leave foreground
     * state. Progress is only forwarded. Flash-completed is forwarded only while background DFU
     * is enabled. Other codes do nothing.
     */
    private void handleDFUResult(RemoteDeviceData rd, int code, float progress, String errorString, int deviceVersion, int batteryLevel) {
        Log.d(TAG, "handleDFUResult..dfuEvent:"+code);
        // Codes are UXManager constants; an error passes on its label and the given version to the
        // failure metric.
        if (code == UXManager.DFU_ERROR_EVENT) {
            handleDfuEvent(rd, DFU_FAILURE_EVENT, errorString, deviceVersion, batteryLevel);
            stopForegroundService();
            mUXManager.handleUXEvent(rd, UXManager.DFU_ERROR_EVENT, 0.0F);
        } else if (code == UXManager.DFU_COMPLETE_EVENT) {
            handleDfuEvent(rd, DFU_SUCCESS_EVENT, null, deviceVersion, batteryLevel);
            stopForegroundService();
            mUXManager.handleUXEvent(rd, UXManager.DFU_COMPLETE_EVENT);
        } else if (code == UXManager.DFU_PROGRESS_EVENT) {
            mUXManager.handleUXEvent(rd,code, progress);
        } else if (code == UXManager.DFU_FLASH_COMPLETED && UXManager.sIsBackgroundDfuEnabled) {
            mUXManager.handleUXEvent(rd, UXManager.DFU_FLASH_COMPLETED, progress);
        }
    }

    /**
     * Leaves the foreground only under the same condition startDFU used to enter it.
     */
    private void stopForegroundService() {
        if (mUXManager.isUserSetupComplete() && UXManager.sIsBackgroundDfuEnabled) {
            Log.e(TAG, "Not oobe. Stopping blepa as a foregroud service");
            stopForeground(true);
        }
    }

    /**
     * A null device records no metric; otherwise the metric is keyed by the device's vendor and
     * product ids.
     */
    private void handleDfuEvent(RemoteDeviceData rd, String event, String label, int deviceVersion, int batteryLevel) {
        if (rd == null) {
            Log.e(TAG,"remote data not available");
            return;
        }
        int vid = rd.getDeviceVid();
        int pid = rd.getDevicePid();

        MetricUtility.recordKdmMetricForDfu(event, pid, vid, label, deviceVersion, batteryLevel);
    }

    /**
     * Reads the image behind a content URI into memory; a null URI or an IOException returns null,
     * and the image must fit in MAXIMUM_IMAGE_SIZE bytes, as in handleForcedDfu.
     */
    private InputStream updateFirmware(Uri uriData) {
        Log.d(TAG, "updateFirmware..uri:["+uriData+"]");
        if (uriData == null) {
            Log.e(TAG, "Fimrware not available");
            return null;
        }
        ByteBuffer bbuf;
        int numread = 0;
        byte buffer[] = new byte[1024];
        Log.d(TAG, "Open Input Stream buffer");
        bbuf = ByteBuffer.allocate(MAXIMUM_IMAGE_SIZE);
        try (InputStream in = getContentResolver().openInputStream(uriData)) {
            Log.d(TAG, "Open Input Stream buffer completed");
            Log.d(TAG, "Read buffer started");
            while ((numread = in.read(buffer)) != -1) {
                bbuf.put(buffer, 0, numread);
            }
            // Wraps only the filled part of the buffer, up to position.
            return new ByteArrayInputStream(bbuf.array(), 0, bbuf.position());
        } catch (IOException e) {
            Log.e(TAG, "getFirmware returning false IOException:" + e);
        }
        return null;
    }
}
