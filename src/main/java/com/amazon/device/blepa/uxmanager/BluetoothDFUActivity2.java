/*
 * Shows a single progress page for a silent firmware update and relays update events between that
 * page and other components over local broadcasts. Incoming ACTION_DFU_EVENT_TYPE events, back
 * presses, page finishes and resumes are all posted to one private handler thread, so they run one
 * at a time in arrival order. Progress events go to the shown UpdateOccurringFragment. Cleanup or
 * completed events, and back, send a result on ACTION_SILENT_DFU and close the screen. onCreate
 * builds the handler and the page that the nextPage posted from onResume then puts in the
 * container.
 */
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
 * DFU screen for the silent flow, showing only the update progress page.
 */
public class BluetoothDFUActivity2 extends Activity implements Page.OnPageFinishListener {
    private static final String TAG = "BluetoothDFUActivity2";
    // Pages in the DFU flow
    private static final int UPDATE_OCCURRING_INDEX = 0;
    private static final String HANDLER_THREAD_NAME = "BlePAHandler";

    private static final int DEFAULT_DEVICE_TYPE = 0x00;
    private static String mDeviceType;
    /**
     * Set to UPDATE_OCCURRING_INDEX (0) in onCreate and never changed, so the index checks in the
     * receiver and in onBackPressed always hold.
     */
    private int mCurrentPage;
    /**
     * This flow starts at DFU_SILENT_INIT_EVENT and never resets it.
     */
    private int mUpdateResult = UXManager.DFU_SILENT_INIT_EVENT;
    /**
     * Written on back and by onPageFinished, but nextPage only logs it, so it does not choose the
     * page in this flow.
     */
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
            // The broadcast is handled on the handler thread, not in onReceive, so it is ordered
            // with back presses and page events.
            mHandler.post(new Runnable() {
                public void run() {
                    // A missing extra defaults to DFU_ERROR_EVENT. Only DFU_UX_PROGRESSING_EVENT,
                    // DFU_UX_CLEANUP_EVENT and DFU_UX_COMPLETED_EVENT are acted on here; every
                    // other value is stored and ignored.
                    int dfuevent = intent.getIntExtra(
                            UXManager.EXTRA_DFU_EVENT_TYPE, UXManager.DFU_ERROR_EVENT);
                    Log.d(TAG, "mDFUEventReceiver..dfuevent:" + dfuevent);
                    mUpdateResult = dfuevent;

                    if (mUpdateResult == UXManager.DFU_UX_PROGRESSING_EVENT) {
                        // A progress event without EXTRA_DFU_PROGRESS reports 0.
                        mProgressValue = intent.getFloatExtra(
                                UXManager.EXTRA_DFU_PROGRESS, 0);
                        if (mCurrentPage == UPDATE_OCCURRING_INDEX) {
                            //update progress fragment
                            Fragment fragment = mFragmentManager.findFragmentById(R.id.dfu_fragment_container);
                            // The instanceof test also skips a null fragment, as when the
                            // container is still empty before the first updatePage commit.
                            if(fragment instanceof UpdateOccurringFragment) {
                                UpdateOccurringFragment progressFrag = (UpdateOccurringFragment) fragment;
                                progressFrag.onProgress(mProgressValue);
                            }
                        }
                    } else if(mUpdateResult == UXManager.DFU_UX_CLEANUP_EVENT || mUpdateResult == UXManager.DFU_UX_COMPLETED_EVENT) {
                        // Both cleanup and completed are reported as DFU_UX_COMPLETED_EVENT with
                        // the paused flag false, then the screen closes.
                        sendLocalBroadcast(UXManager.DFU_UX_COMPLETED_EVENT);
                        finish();
                    }
                }
            });
        }
    };

    /**
     * isPageChanged goes out as EXTRA_DFU_UX_PAUSED. Every call in this class goes through the
     * one-argument overload, so the flag is always false here.
     */
    private void sendLocalBroadcast(int eventType, boolean isPageChanged) {
        Log.i(TAG, "sendLocalBroadcast, eventType:"+eventType+", paused:"+isPageChanged);
        Intent intent = new Intent(UXManager.ACTION_SILENT_DFU);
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
        // The handler thread must be running before the receiver is registered at the end of
        // onCreate, since onReceive posts to mHandler.
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        setContentView(R.layout.bluetooth_dfu_activity);

        if (savedInstanceState != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate: savedInstanceState is non-null");
            }
        }
        mCurrentPage = UPDATE_OCCURRING_INDEX;

        // The one page gets this activity as its finish listener in the loop below, so
        // Page.finish(event) comes back through onPageFinished.
        mPages = new Page[]{new UpdateOccurringFragment(getDeviceFullName(), getProductName(), getDeviceImage())};

        for (int i = 0; i < mPages.length; i++) {
            mPages[i].setOnPageFinishListener(this);
        }

        mFragmentManager = this.getFragmentManager();
        mEventType = UXManager.DFU_UX_INITIATED; //set default value of the event
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(UXManager.ACTION_DFU_EVENT_TYPE);
        // Registered here and unregistered in onDestroy, so events are handled only while the
        // activity is alive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDFUEventReceiver, eventFilter);

    }

    /**
     * No routing happens here. Each call, from onResume or onPageFinished, replaces the container
     * with the same single page instance.
     */
    private void nextPage() {

        Log.d(TAG, "Enter nextPage..mCurrentPage:" + mCurrentPage + ",mUpdateResult:"
                + mUpdateResult + ",mEventType:" + mEventType);
        Log.d(TAG, "Display fragment: "+ mPages[mCurrentPage].getClass().getSimpleName());
        updatePage();
    }

    private void updatePage() {
        Log.d(TAG,"updatePage..mCurrentPage:"+mCurrentPage);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.dfu_fragment_container, mPages[mCurrentPage]);
        //avoid any IlleagalStateException while transactions are being executed
        transaction.commitAllowingStateLoss();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Posted so the page is shown after any events already queued on the handler thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                nextPage();
            }
        });
    }

    /**
     * Back reports DFU_UX_INTERRUPTED_EVENT and closes the screen. There is no interrupted page in
     * this flow.
     */
    @Override
    public void onBackPressed() {
        mHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "Handle back press");
                if(mCurrentPage == UPDATE_OCCURRING_INDEX) {
                    // The event returns to its default before DFU_UX_INTERRUPTED_EVENT is reported
                    // with the paused flag false.
                    mEventType = UXManager.DFU_UX_INITIATED;
                    sendLocalBroadcast(UXManager.DFU_UX_INTERRUPTED_EVENT);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(BluetoothDFUActivity2.this).unregisterReceiver(
                mDFUEventReceiver);
        // quitSafely lets messages already due run, then stops the looper. Runnables posted after
        // that are not run.
        mHandlerThread.quitSafely();
    }

    public void onPageFinished(final int event) {
        mHandler.post(new Runnable() {
            public void run() {
                mEventType = event;
                nextPage();
            }
        });
    }

    /**
     * This returns the last raw event stored by the receiver, or DFU_SILENT_INIT_EVENT before any
     * arrives. getDFUStatus returns the same value.
     */
    public int getUpdateResult() {
        return mUpdateResult;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceFullName() {
        return UXManager.getDeviceFullName(BluetoothDFUActivity2.this);
    }

    public String getDeviceShortName() {
        return  UXManager.getDeviceShortName(BluetoothDFUActivity2.this);
    }

    public String getProductName(){
        return UXManager.getHostTypeName(BluetoothDFUActivity2.this);
    }

    public Drawable getDeviceImage() {
        return getResources().getDrawable(UXManager.getDeviceIconId());
    }

    public int getDFUStatus() {
        return mUpdateResult;
    }
}
