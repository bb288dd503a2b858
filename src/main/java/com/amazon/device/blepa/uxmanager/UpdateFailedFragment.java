/*
 * Shows the DFU failure page inside BluetoothDFUActivity, wording its texts from the parent's
 * update result, and hands the user's choice back through finish. onCreateView only inflates the
 * layout, and onActivityCreated then binds the views, fills in the texts and wires the two
 * buttons. Try Again passes DFU_UX_TRY_AGAIN_EVENT to finish, and Cancel passes
 * DFU_UX_CANCELLED_EVENT.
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

public class UpdateFailedFragment extends Page {
    private BluetoothDFUActivity mParent;
    private TextView mTitleText;
    private TextView mDetailText1;
    private Button mTryAgainButton;
    private TextView mRetryText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_update_failed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a BluetoothDFUActivity; it supplies the image, names
        // and update result used below.
        mParent = (BluetoothDFUActivity) getActivity();
            mTitleText = getView()
                .findViewById(R.id.update_failed_title_message);
            mDetailText1 = getView().findViewById(R.id.update_failed_detail_text1);
            mRetryText = getView().findViewById(R.id.update_failed_retry_text);
            mTryAgainButton = getView().findViewById(R.id.update_failed_try_again_button);
            Button cancelButton = getView().findViewById(R.id.update_failed_cancel_button);
            ImageView imageView = getView().findViewById(R.id.update_failed_remote_image);
            imageView.setImageDrawable(mParent.getDeviceImage());
        mRetryText.setText(String.format(getString(R.string.remote_functioning_try_again_message), mParent.getDeviceShortName()));
        updateErrorDisplay();
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(UXManager.DFU_UX_TRY_AGAIN_EVENT);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(UXManager.DFU_UX_CANCELLED_EVENT);
            }
        });
    }

    /**
     * A low-battery result keeps the layout's title, shows the battery text and hides the retry
     * hint. Any other result shows the generic failure title and the support message, with the
     * retry hint visible.
     */
    private void updateErrorDisplay() {
        int updateResult = mParent.getUpdateResult();
        switch(updateResult){
            case UXManager.DFU_LOW_BATTERY_EVENT:
                mDetailText1.setText(getString(R.string.aaa_battery));
                mRetryText.setVisibility(View.GONE);
                break;
            default:
                mTitleText.setText(String.format(getString(R.string.update_failed_title),
                        mParent.getDeviceFullName()));
                mDetailText1.setText(String.format(getString(R.string.contact_customer_support_message),
                        mParent.getDeviceShortName()));
                mRetryText.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Focus moves to Try Again each time the page resumes, making it the default choice.
        mTryAgainButton.requestFocus();
    }

}
