/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: the remotes this host supports, read from a JSON array in a
 * raw resource, one object per remote with the fields of RemoteController.
 */
package com.amazon.device.rdmframework;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RemoteDeviceConfig {
    private static final String TAG = "RDM/RemoteDeviceConfig";

    private final Context mContext;
    private final List<RemoteController> mControllers = new ArrayList<>();

    public RemoteDeviceConfig(Context context) {
        mContext = context;
    }

    public void init(int resId) {
        mControllers.clear();
        try (InputStream in = mContext.getResources().openRawResource(resId)) {
            JSONArray remotes = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < remotes.length(); i++) {
                mControllers.add(new RemoteController(remotes.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Device config not read: " + e);
        }
    }

    /** The remote with this pid and vid, or null. */
    public RemoteController getDeviceTypeFromVersionText(int pid, int vid) {
        for (RemoteController rc : mControllers) {
            if (rc.pid == pid && rc.vid == vid) {
                return rc;
            }
        }
        return null;
    }

    /** The remote with this pid and vid whose version pattern is found in the text, or null. */
    public RemoteController getDeviceTypeFromVersionText(String versionText, int pid, int vid) {
        for (RemoteController rc : mControllers) {
            if (rc.pid == pid && rc.vid == vid && versionText != null
                    && Pattern.compile(rc.regVersion).matcher(versionText).find()) {
                return rc;
            }
        }
        return null;
    }

    public static class RemoteController {
        public final String type;
        public final int pid;
        public final int vid;
        /** Group 1 of this pattern is the firmware version number. */
        public final String regVersion;
        public final int otaImageHeaderSize;
        public final int otaAuthSize;
        public final int minimumFirmwareVersion;
        public final int otaIndividualBlockSize;

        RemoteController(JSONObject json) throws JSONException {
            type = json.getString("type");
            pid = json.getInt("pid");
            vid = json.getInt("vid");
            regVersion = json.getString("regVersion");
            otaImageHeaderSize = json.getInt("otaImageHeaderSize");
            otaAuthSize = json.getInt("otaAuthSize");
            minimumFirmwareVersion = json.getInt("minimumFirmwareVersion");
            otaIndividualBlockSize = json.getInt("otaIndividualBlockSize");
        }
    }
}
