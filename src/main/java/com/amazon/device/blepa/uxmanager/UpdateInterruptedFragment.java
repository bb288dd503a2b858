/*
 * Fills the interrupted-update page from the hosting BluetoothDFUActivity and wires its two
 * buttons, each of which ends the page through finish with its own event code. onActivityCreated
 * must run before onResume, because onResume focuses a button that is only bound there.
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

/**
 * Page shown when an update was interrupted. Interrupt ends it with result DFU_UX_INTERRUPTED_EVENT
 * and Resume with DFU_UX_RESUME_EVENT.
 */
public class UpdateInterruptedFragment extends Page {
    private BluetoothDFUActivity mParent;
    private TextView mDetailText;
    private Button mInterruptButton;
    private Button mResumeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_interrupted, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BluetoothDFUActivity; any other activity makes this cast throw, and
        // the device image and short name below both come from it.
        mParent = (BluetoothDFUActivity) getActivity();

        // Set views
        mDetailText = getView().findViewById(R.id.update_interrupted_detail_text);
        mInterruptButton = getView().findViewById(R.id.update_interrupted_interrupt_button);
        mResumeButton = getView().findViewById(R.id.update_interrupted_resume_button);

        // Set remote image
        ((ImageView) getView().findViewById(R.id.update_interrupted_remote_image)).setImageDrawable(mParent.getDeviceImage());

        // The device's short name fills the detail string's format placeholder.
        mDetailText.setText(String.format(getString(R.string.update_interrupted_detail), mParent.getDeviceShortName()));

        mInterruptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_INTERRUPTED_EVENT);
            }
        });
        mResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_RESUME_EVENT);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume takes the initial focus, so a key press on arrival resumes the update rather than
        // interrupting it.
        mResumeButton.requestFocus();
    }
}
