package com.amazon.device.blepa.uxmanager;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.blepa.R;

/**
 * Hosts the manual DFU flow as a sequence of pages. The receiver, the lifecycle callbacks and the
 * page callbacks all post their work to mHandler, so every change to the page, event and result
 * fields runs in order on one thread.
 */
public class BluetoothDFUActivity extends Activity implements Page.OnPageFinishListener {
    private static final String TAG = "BluetoothDFUActivity";
    // Pages in the DFU flow
    private static final int INSTRUCTIONS_INDEX = 0;
    private static final int UPDATE_OCCURRING_INDEX = 1;
    private static final int UPDATE_FAILED_INDEX = 2;
    private static final int UPDATE_SUCCESSFUL_INDEX = 3;
    private static final int UPDATE_INTERRUPTED_INDEX = 4;

    private static final String HANDLER_THREAD_NAME = "BlePAHandler";

    private static final int DEFAULT_DEVICE_TYPE = 0x00;
    private static String mDeviceType;
    private int mCurrentPage;
    /**
     * The result starts at DFU_MANUAL_INIT_EVENT and is set back to it on pause, on the cancel path
     * in the receiver and when Try again restarts the flow.
     */
    private int mUpdateResult = UXManager.DFU_MANUAL_INIT_EVENT;
    private int mEventType;
    private float mProgressValue;
    private FragmentManager mFragmentManager;
    private Page[] mPages;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BroadcastReceiver mDFUEventReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(new Runnable() {
                public void run() {
                    // If the extra is absent, the value defaults to DFU_ERROR_EVENT, which nextPage
                    // routes to the failed page.
                    int dfuevent = intent.getIntExtra(
                            UXManager.EXTRA_DFU_EVENT_TYPE, UXManager.DFU_ERROR_EVENT);
                    Log.d(TAG, "mDFUEventReceiver..dfuevent:" + dfuevent);
                    mUpdateResult = dfuevent;
                    // Check for cancel/pause status
                    if (mUpdateResult == UXManager.DFU_UX_CLEANUP_EVENT
                            || (mEventType == UXManager.DFU_UX_INITIATED
                            && mUpdateResult == UXManager.DFU_ERROR_EVENT)) {
                        // The result is set back to DFU_MANUAL_INIT_EVENT before finishing, so
                        // getUpdateResult no longer reports the closing event.
                        mUpdateResult = UXManager.DFU_MANUAL_INIT_EVENT;
                        Log.d(TAG, "Cleaning BluetoothDFU Activity");
                        sendLocalBroadcast(UXManager.DFU_UX_COMPLETED_EVENT);
                        finish();
                    } else if (mUpdateResult == UXManager.DFU_COMPLETE_EVENT) {
                        // DFU_COMPLETE_EVENT goes to the progress page only while that page is
                        // current and a page event has been recorded since creation or pause.
                        // Otherwise the activity reports DFU_UX_COMPLETED_EVENT and closes.
                        if (mCurrentPage == UPDATE_OCCURRING_INDEX
                                && (mEventType != UXManager.DFU_UX_INITIATED)) {
                            //update progress fragment
                            Fragment fragment = mFragmentManager.findFragmentById(R.id.dfu_fragment_container);
                            // The container may hold another page or nothing yet, because the
                            // replace from nextPage may not have run.
                            if(fragment instanceof UpdateOccurringFragment) {
                                UpdateOccurringFragment progressFrag = (UpdateOccurringFragment) fragment;
                                progressFrag.onCompletion(mUpdateResult, null);
                            }

                        } else {
                            sendLocalBroadcast(UXManager.DFU_UX_COMPLETED_EVENT);
                            finish();
                        }
                    } else if (mUpdateResult == UXManager.DFU_UX_PROGRESSING_EVENT) {
                        // A missing progress extra counts as 0.
                        mProgressValue = intent.getFloatExtra(
                                UXManager.EXTRA_DFU_PROGRESS, 0);
                        if (mCurrentPage == UPDATE_OCCURRING_INDEX) {
                            //update progress fragment
                            Fragment fragment = mFragmentManager.findFragmentById(R.id.dfu_fragment_container);
                            if(fragment instanceof UpdateOccurringFragment) {
                                UpdateOccurringFragment progressFrag = (UpdateOccurringFragment) fragment;
                                progressFrag.onProgress(mProgressValue);
                            }
                        }
                    } else {
                        // Any other value goes through nextPage, including DFU_ERROR_EVENT once
                        // mEventType is no longer DFU_UX_INITIATED.
                        Log.d(TAG, "Go to next page");
                        nextPage();
                    }
                }
            });
        }
    };

    /**
     * isPageChanged is sent as EXTRA_DFU_UX_PAUSED. Only onPause passes true.
     */
    private void sendLocalBroadcast(int eventType, boolean isPageChanged) {
        Intent intent = new Intent(UXManager.ACTION_MANUAL_DFU);
        intent.putExtra(UXManager.EXTRA_DFU_UX_EVENT_TYPE, eventType);
        intent.putExtra(UXManager.EXTRA_DFU_UX_PAUSED, isPageChanged);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendLocalBroadcast(int eventType) {
        sendLocalBroadcast(eventType, false/* isPageChanged */);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread must be running before the receiver is registered, because onReceive posts to
        // mHandler.
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        setContentView(R.layout.bluetooth_dfu_activity);

        if (savedInstanceState != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate: savedInstanceState is non-null");
            }
        }
        // Every creation starts from the instructions page. Saved state is only logged.
        mCurrentPage = INSTRUCTIONS_INDEX;

        // The order must match the *_INDEX constants.
        mPages = new Page[] {
                new UpdateInstructionsFragment(),
                new UpdateOccurringFragment(getDeviceFullName(),getProductName(), getDeviceImage()),
                new UpdateFailedFragment(),
                new UpdateSuccessfulFragment(),
                new UpdateInterruptedFragment() };

        for (int i = 0; i < mPages.length; i++) {
            mPages[i].setOnPageFinishListener(this);
        }

        mFragmentManager = this.getFragmentManager();
        // With DFU_UX_INITIATED, the nextPage posted from onResume shows the instructions page.
        mEventType = UXManager.DFU_UX_INITIATED; //set default value of the event
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(UXManager.ACTION_DFU_EVENT_TYPE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDFUEventReceiver, eventFilter);
    }

    @Override
    public void onBackPressed() {
        mHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "Handle back press");
                // Back works only on the progress page. Event DFU_UX_PAUSED_EVENT then leads
                // nextPage to the interrupted page.
                if(mCurrentPage == UPDATE_OCCURRING_INDEX) {
                    mEventType = UXManager.DFU_UX_PAUSED_EVENT;
                    nextPage();
                }
            }
        });
    }

    /**
     * The order of checks matters. Event DFU_UX_INITIATED overrides everything. DFU_ERROR_EVENT
     * forces the failed page unless that page is already current, so the failed page's own choice
     * (DFU_UX_TRY_AGAIN_EVENT or drop) can still run. Branches that finish return before
     * updatePage. When sIsBackgroundDfuEnabled is set, the progress, interrupted and failed
     * branches are skipped, and the current page is shown again.
     */
    private void nextPage() {

        Log.d(TAG, "Enter nextPage..mCurrentPage:" + mCurrentPage + ",mUpdateResult:"
                + mUpdateResult + ",mEventType:" + mEventType);

        // A paused (or initial) event restarts from the instructions page
        if (mEventType == UXManager.DFU_UX_INITIATED) {
            mCurrentPage = INSTRUCTIONS_INDEX;
        }
        else if (mUpdateResult == UXManager.DFU_ERROR_EVENT && mCurrentPage != UPDATE_FAILED_INDEX ) {
            mCurrentPage = UPDATE_FAILED_INDEX;
        } else if (mCurrentPage == INSTRUCTIONS_INDEX) {

            if (mEventType == UXManager.DFU_UX_CANCELLED_EVENT) {
                // User cancel the DFU from instruction page
                Log.d(TAG, "Cancelling DFU");
                sendLocalBroadcast(UXManager.DFU_UX_CANCELLED_EVENT);
                finish();
                return;
            }

            // DFU_UX_START_EVENT is sent before the background check, so both modes report it.
            sendLocalBroadcast(UXManager.DFU_UX_START_EVENT);

            // In background mode, the activity closes right after the instructions page. The
            // progress page is never shown.
            if (UXManager.sIsBackgroundDfuEnabled) {
                finish();
                return;
            } else {
                mCurrentPage = UPDATE_OCCURRING_INDEX;
            }
        } else if (mCurrentPage == UPDATE_SUCCESSFUL_INDEX) {
            Log.d(TAG, "Successful DFU");
            sendLocalBroadcast(UXManager.DFU_UX_COMPLETED_EVENT);
            finish();
            return;
        } else if (mCurrentPage == UPDATE_OCCURRING_INDEX
                && !UXManager.sIsBackgroundDfuEnabled) {

            // Check if the update result is known yet
            if (mUpdateResult == UXManager.DFU_COMPLETE_EVENT) {
                // The update completed, show the successful page
                mCurrentPage = UPDATE_SUCCESSFUL_INDEX;
            } else {
                // If the result is neither complete nor an error and back was not pressed, the page
                // stays the same and is simply replaced again.
                if (mEventType == UXManager.DFU_UX_PAUSED_EVENT) {
                    // Back was pressed during the update, show the interrupted page
                    mCurrentPage = UPDATE_INTERRUPTED_INDEX;
                } else if (mUpdateResult == UXManager.DFU_ERROR_EVENT) {
                    mCurrentPage = UPDATE_FAILED_INDEX;
                }

            }

        } else if (mCurrentPage == UPDATE_INTERRUPTED_INDEX && !UXManager.sIsBackgroundDfuEnabled) {
            // DFU_UX_RESUME_EVENT returns to the progress page. Any other event reports
            // DFU_UX_INTERRUPTED_EVENT and shows the failed page.
            if (mEventType == UXManager.DFU_UX_RESUME_EVENT) {
                mCurrentPage = UPDATE_OCCURRING_INDEX;
            } else {
                sendLocalBroadcast(UXManager.DFU_UX_INTERRUPTED_EVENT);
                mCurrentPage = UPDATE_FAILED_INDEX;
            }
        } else if (mCurrentPage == UPDATE_FAILED_INDEX && !UXManager.sIsBackgroundDfuEnabled) {
            // DFU_UX_TRY_AGAIN_EVENT restarts the flow from the instructions page, where Continue
            // starts a new update.
            if (mEventType == UXManager.DFU_UX_TRY_AGAIN_EVENT) {
                mCurrentPage = INSTRUCTIONS_INDEX;
                mUpdateResult = UXManager.DFU_MANUAL_INIT_EVENT;
            } else {
                // Drop the dfu here
                Log.d(TAG, "Dropping DFU");
                sendLocalBroadcast(UXManager.DFU_UX_COMPLETED_EVENT);
                finish();
                return;
            }
        }

        // mCurrentPage must be from 0 to 4 at this point.
        Log.d(TAG, "Display fragment: "+ mPages[mCurrentPage].getClass().getSimpleName());
        updatePage();
    }

    private void updatePage() {
        Log.d(TAG,"updatePage..mCurrentPage:"+mCurrentPage);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The same fragment instances are reused each time the page changes.
        transaction.replace(R.id.dfu_fragment_container, mPages[mCurrentPage]);
        //avoid any IlleagalStateException while transactions are being executed
        transaction.commitAllowingStateLoss();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Posted, so it runs after any work already queued, including that of an earlier onPause.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                nextPage();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Activity Paused");
        // An activity that finished itself has already reported how the session goes on; in
        // background mode that is DFU_UX_START_EVENT, and the update runs on without the screen.
        if (isFinishing()) {
            return;
        }
        // Leaving the screen otherwise ends this activity. The progress is reset to 0, event and
        // result return to their defaults, and DFU_UX_INTERRUPTED_EVENT is reported with the paused
        // flag set.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Reset the progress fragment
                Fragment currentFragment = mFragmentManager.findFragmentById(R.id.dfu_fragment_container);

                if (currentFragment != null) {
                    if (currentFragment instanceof UpdateOccurringFragment) {
                        UpdateOccurringFragment progressFrag = (UpdateOccurringFragment) currentFragment;
                        progressFrag.onProgress(0);
                    }
                }
                mEventType = UXManager.DFU_UX_INITIATED;
                mUpdateResult = UXManager.DFU_MANUAL_INIT_EVENT;
                sendLocalBroadcast(UXManager.DFU_UX_INTERRUPTED_EVENT, true/* isPageChanged */);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(BluetoothDFUActivity.this).unregisterReceiver(
                mDFUEventReceiver);
        mHandlerThread.quitSafely();
    }

    public void onPageFinished(final int event) {
        mHandler.post(new Runnable() {
            public void run() {
                // The event must be stored before nextPage reads it.
                mEventType = event;
                nextPage();
            }
        });
    }

    /**
     * Returns the same value as getDFUStatus.
     */
    public int getUpdateResult() {
        return mUpdateResult;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceFullName() {
        return UXManager.getDeviceFullName(BluetoothDFUActivity.this);
    }

    public String getDeviceShortName() {
        return  UXManager.getDeviceShortName(BluetoothDFUActivity.this);
    }

    public String getProductName(){
        return UXManager.getHostTypeName(BluetoothDFUActivity.this);
    }

    public Drawable getDeviceImage() {
        return getResources().getDrawable(UXManager.getDeviceIconId());
    }

    public int getDFUStatus() {
        return mUpdateResult;
    }
}
