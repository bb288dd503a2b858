package com.amazon.device.blepa.uxmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.blepa.R;

/**
 * Page shown before an update starts. Continue ends it with result DFU_UX_START_EVENT and Cancel
 * with DFU_UX_CANCELLED_EVENT. All views are bound in onActivityCreated, so nothing here may run
 * before the view exists.
 */
public class UpdateInstructionsFragment extends Page {
	Button continueButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_update_instructions, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

                // Set up the click listeners for the buttons
		final BluetoothDFUActivity parent = (BluetoothDFUActivity) getActivity();
                // Kept as a field because onResume moves focus to it. onActivityCreated always
                // runs before onResume, so the field is set by then.
                continueButton = getView().findViewById(R.id.update_instructions_continue_button);
                final Button cancelButton = getView().findViewById(R.id.update_instructions_cancel_button);
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish(UXManager.DFU_UX_START_EVENT);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish(UXManager.DFU_UX_CANCELLED_EVENT);
                    }
                });
                // The duration text is always hidden on this page.
                final TextView durationTextView = getView().findViewById(R.id.remote_update_duration_text);
                durationTextView.setVisibility(View.GONE);

                // Set the ImageView and TextView for the rest of the page
                ((ImageView) getView().findViewById(R.id.update_instructions_remote_image)).setImageDrawable(parent.getDeviceImage());

                // Capitalize the first letter of the short name
                String capitalizedName = parent.getDeviceShortName().substring(0, 1).toUpperCase() + parent.getDeviceShortName().substring(1, parent.getDeviceShortName().length());
		((TextView) getView().findViewById(R.id.update_remote_software_text)).setText(String.format(getString(R.string.update_remote_software), capitalizedName));

		((TextView) getView().findViewById(R.id.proximity_instructions_text)).setText(String.format(UXManager.withHostName(getActivity(), getString(R.string.remote_proximity_instructions)), parent.getDeviceFullName()));
	}

        @Override
        public void onResume() {
            super.onResume();
            continueButton.requestFocus();
        }
}
