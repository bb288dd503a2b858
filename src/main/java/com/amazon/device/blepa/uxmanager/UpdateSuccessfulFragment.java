/*
 * Shows the update-complete page, with the host BluetoothDFUActivity's device image and its full
 * name in the title. The Continue button is bound in onActivityCreated and focused in onResume, so
 * that order of calls is required.
 */
package com.amazon.device.blepa.uxmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.blepa.R;

public class UpdateSuccessfulFragment extends Page {
	Button mContinueButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_update_successful, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
                mContinueButton = findView(R.id.update_successful_continue_button);

                mContinueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continue is the only exit from this page, and it ends with result
                        // DFU_UX_COMPLETED_EVENT.
                        finish(UXManager.DFU_UX_COMPLETED_EVENT);
                    }
                });

                // The cast requires a BluetoothDFUActivity host; any other activity makes it throw
                // before the title and image are set.
                BluetoothDFUActivity parent = (BluetoothDFUActivity) getActivity();
                TextView successfulTitle = getView().findViewById(R.id.update_successful_title);
                ((ImageView) getView().findViewById(R.id.update_successful_remote_image)).setImageDrawable(parent.getDeviceImage());
                // The device's full name fills the title string's format placeholder.
                successfulTitle.setText(String.format(getString(R.string.remote_update_successful), parent.getDeviceFullName()));
	}

        @Override
	public void onResume() {
            super.onResume();
            // Continue gets the initial focus so the page can be left with a single key press.
            mContinueButton.requestFocus();
        }
}
