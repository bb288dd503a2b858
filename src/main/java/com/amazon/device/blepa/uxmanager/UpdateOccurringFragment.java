/*
 * Shows the page for a running update and, as a Page.EventListener, lets the update's progress and
 * completion drive it. The warning text and image come from values given to the constructor.
 * onProgress scales a fraction by 1000 and hands it to setProgressBar, which posts positive values
 * to the UI thread through the activity saved in onActivityCreated. onCompletion ends the page
 * with whatever result id it receives.
 */
package com.amazon.device.blepa.uxmanager;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.blepa.R;

/**
 * Presents an in-progress update and a progress bar showing how far
 * the update has come.
 */
public class UpdateOccurringFragment extends Page implements Page.EventListener {

        private ProgressBar mProgressBar;
	private Activity mParent;
        private Drawable mDeviceImage;
	private String mDeviceName;
        private String mProductName;
        private static final String TAG = "dfu.activity";

        /**
         * Takes the device name, product name and device image shown
         * while the update runs.
         */
        public UpdateOccurringFragment(String deviceName, String productName, Drawable deviceImage) {
            // Values are only stored here; they reach the views in onActivityCreated.
            this.mDeviceName = deviceName;
            this.mProductName = productName;
            this.mDeviceImage = deviceImage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_update_occuring, container, false);
            // The bar is bound here, earlier than the other views, so setProgressBar can use it
            // once the view exists; before that it is null, and an update is logged and dropped.
            this.mProgressBar = fragmentView.findViewById(R.id.dfu_progress_bar);
            return fragmentView;
        }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mParent = getActivity();
                TextView updateWarningTextView = getView().findViewById(R.id.remote_update_warning_text_view);
                updateWarningTextView.setText(String.format(getString(R.string.remote_update_warning_text),
                                                            mDeviceName, mProductName));
                ((ImageView) getView().findViewById(R.id.update_occuring_remote_image)).setImageDrawable(mDeviceImage);
	}

        @Override
	public void onResume() {
            super.onResume();
            this.mProgressBar.setVisibility(View.VISIBLE);
        }

        private void setProgressBar(final int progress) {
            if(mProgressBar == null) {
                Log.e(TAG, "Invalid Progress bar");
                return;
            }

            // Once the bar shows any progress, a zero or negative value is ignored, so a late
            // reset cannot pull it back.
            if ((mProgressBar.getProgress() > 0) && (progress <= 0)) {
                return;
            }

            // View changes are posted to the UI thread through the saved activity; the repeated
            // positive check means zero or negative values are never written, even while the bar
            // is still at zero.
            mParent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress > 0) {
                        mProgressBar.setProgress(progress);
                    }
                }
            });

        }

        @Override
        public void onProgress(float progress) {
            // A fraction of 0.25 becomes 250; the cast truncates, so 0.0005 becomes 0 and is
            // dropped.
            setProgressBar((int)(progress * 1000));
        }

        @Override
        public void onCompletion(int id, String metadata) {
            Log.d(TAG, "Update has completed with result: " + id);
            // The result id received is passed straight through as this page's result.
            finish(id);
        }
}
