/*
 * Base fragment for the DFU pages. Its key handlers do nothing and return false, and finish(event)
 * hands the event to the listener the hosting activity registers.
 */
package com.amazon.device.blepa.uxmanager;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

public class Page extends Fragment {
    private OnPageFinishListener mOnPageFinishListener;

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void setOnPageFinishListener(OnPageFinishListener listener) {
        mOnPageFinishListener = listener;
    }

    public interface OnPageFinishListener {
        void onPageFinished(int event);
    }

    public <T extends View> T findView(int id) {
        // getView is null before the fragment's view is created or after it is destroyed, so this
        // throws then.
        return getView().findViewById(id);
    }

    public interface EventListener {
        public void onProgress(float progress);
        public void onCompletion(int result, String nextFwVersion);
    }

    /**
     * setOnPageFinishListener must be called first. Without a listener this throws
     * NullPointerException.
     */
    public void finish(int event) {
        mOnPageFinishListener.onPageFinished(event);
    }

}
