/*
 * Plays a whole host session set up by system properties. run prepares the settings, the
 * StandInRemote and an optional firmware image, binds BlePAService through HostConnection, then
 * sends each comma-separated group of actions and calls await before the next group. await drives
 * everything else: it launches started screens, prints pages and presses buttons through
 * showScreen, prints answers through onAnswer, and prints dialogs and notifications, until nothing
 * is pending or nothing changes for a while. mPending counts requests not yet answered, and
 * mRemoteOperationsAtSend lets RESET_CONNECTION and BT_OFF wait until the remote is serving the
 * last request.
 */
package com.amazon.device.blepa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import com.amazon.device.rdmframework.Utils;
import com.amazon.device.remote.StandInRemote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The host's part, as the remote-device manager plays it: it sets up BlePAService, binds it,
 * registers a callback that prints each answer, and sends the actions named on the command line
 * to the stand-in remote, each after the answer to the one before. Actions joined by "+" go out
 * together. RESET_CONNECTION and BT_OFF act on the request before them while the remote serves
 * it. Screens that the service starts are launched as Android would, and the buttons named in
 * -Dpress are pressed in turn, each on the first new page that has it. See the README for every
 * option.
 */
@RunWith(RobolectricTestRunner.class)
public class RdmHostExample {
    /**
     * Real milliseconds without any change after which await gives up and reports what is still
     * open.
     */
    private static final long QUIET_MILLIS = 3000;
    /**
     * Real milliseconds of calm, with nothing pending and no screen, before await may return
     * normally.
     */
    private static final long SETTLE_MILLIS = 400;

    /**
     * Button names from -Dpress in order; the head is removed only once a page has actually taken
     * it.
     */
    private final Deque<String> mPresses = new ArrayDeque<>();
    /**
     * Dialogs and notifications already printed, so each is printed once however often await
     * looks.
     */
    private final Set<Object> mShown = new HashSet<>();
    private Application mApp;
    private StandInRemote mRemote;
    private HostConnection mHost;
    private IProtocolAdapter mAdapter;
    private RemoteDeviceData mDevice;
    private ActivityController<? extends Activity> mScreen;
    private Fragment mPage;
    /**
     * How many 250-step marks of the current page's bar have been printed; reset when a new page
     * appears.
     */
    private int mProgressShown;
    /**
     * Requests sent minus answers received, never below zero.
     */
    private int mPending;
    /**
     * The remote's operation count when the last request went out, compared by RESET_CONNECTION
     * and BT_OFF.
     */
    private int mRemoteOperationsAtSend;

    private static String prop(String name, String def) {
        return System.getProperty(name, def);
    }

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // -Dsetup=false marks device setup as not complete; the default is complete.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE,
                Boolean.parseBoolean(prop("setup", "true")) ? 1 : 0);
        // The background feature is off unless -Dbackground=true.
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.amazon.feature.background_dfu",
                Boolean.parseBoolean(prop("background", "false")));
        String address = prop("address", "AA:BB:CC:DD:EE:01");
        mRemote = new StandInRemote(address);
        mRemote.serialNumber = prop("remote.serial", mRemote.serialNumber);
        mRemote.versionText = prop("remote.version", mRemote.versionText);
        // Numeric defaults are passed as text so one parse covers both the property and the
        // remote's own value.
        mRemote.batteryLevel = Integer.parseInt(prop("remote.battery", "" + mRemote.batteryLevel));
        mRemote.blockSize = Integer.parseInt(prop("remote.blockSize", "" + mRemote.blockSize));
        mRemote.remoteMetrics = prop("remote.metrics", "remote metrics").getBytes();
        mRemote.packetStats = prop("remote.packetStats", "packet stats").getBytes();
        mRemote.log = prop("remote.log", "");
        if (System.getProperty("remote.metricsReport") != null) {
            // The leading "01" keeps leading zero bytes that BigInteger would drop, and the first
            // byte is then cut off: "00ff" becomes "0100ff", the bytes 01 00 ff, and finally 00
            // ff.
            mRemote.metricsReport = new BigInteger("01" + prop("remote.metricsReport", ""), 16).toByteArray();
            mRemote.metricsReport = Arrays.copyOfRange(mRemote.metricsReport, 1, mRemote.metricsReport.length);
        }
        // With -Dremote.connected=false the remote is never attached.
        if (Boolean.parseBoolean(prop("remote.connected", "true"))) {
            mRemote.attach();
        }
        mDevice = new RemoteDeviceData(address, Integer.parseInt(prop("pid", "4097")),
                Integer.parseInt(prop("vid", "4660")));
        mPresses.addAll(Arrays.asList(prop("press", "").split(",")));
        // An empty -Dpress splits into one empty name, which this removes so no press is pending.
        mPresses.remove("");
        String makeImage = System.getProperty("makeImage");
        // -DmakeImage=version:size writes a firmware image whose payload counts up from 0 and
        // wraps at 256, for example 1000 bytes 0, 1, …, 255, 0, …, to the -Dimage path.
        if (makeImage != null) {
            String[] versionAndSize = makeImage.split(":");
            byte[] payload = new byte[Integer.parseInt(versionAndSize[1])];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) i;
            }
            Files.write(new File(prop("image", "fw.bin")).toPath(), StandInRemote.image(versionAndSize[0], payload, 64, 64));
        }

        mHost = new HostConnection();
        mAdapter = mHost.adapter;
        // Registers null first so the output shows how the adapter answers a null callback, before
        // the real one.
        System.out.println("register null callback: " + mAdapter.registerEventCallback(null));
        System.out.println("register callback: " + mHost.register());
        // "A+B,C" sends A and B back to back, waits for both, then sends C.
        for (String group : prop("actions", "GET_DEVICE_INFO").split(",")) {
            for (String action : group.split("\\+")) {
                send(action);
            }
            await();
        }
        System.out.println("unregister callback: " + mAdapter.unRegisterEventCallback(mHost));

        // After all groups, prints what the remote ended up with: its version, how many blocks
        // arrived and the auth block's size.
        System.out.println("remote: version " + mRemote.versionText + ", blocks received " + mRemote.blocksReceived.size()
                + ", auth block " + (mRemote.authBlock == null ? "none" : mRemote.authBlock.length + " bytes"));
        for (byte[] command : mRemote.vendorCommands) {
            System.out.println("remote: vendor command " + Utils.toString(command));
        }
        System.out.println("remote: log commands " + mRemote.logCommands);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vlog")) {
            System.out.println("metric: " + item.msg);
        }
        // BleDFU's line of the collected log bytes, its chunks joined without a space.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RDM/BleDFU")) {
            if (item.msg.contains("_log_Msg_start:[")) {
                // Keeps only the bracketed hex, removes its spaces, then puts one space after
                // every two characters except the last pair: "[0a1b 2c]" prints as "0a 1b 2c".
                String hex = item.msg.replaceAll(".*_log_Msg_start:\\[(.*)\\]_log_Msg_end\\.", "$1").replace(" ", "");
                System.out.println("remote log: " + hex.replaceAll("(..)(?!$)", "$1 "));
            }
        }
    }

    private void send(String action) throws Exception {
        // These two are not requests to the remote: they act on the one sent just before.
        if ("RESET_CONNECTION".equals(action) || "BT_OFF".equals(action)) {
            // While the remote serves the request before it.
            for (int i = 0; i < 300 && mRemote.operations == mRemoteOperationsAtSend; i++) {
                HostConnection.pump();
            }
            System.out.println("-> " + action);
            if ("BT_OFF".equals(action)) {
                // Turning Bluetooth off is only a system broadcast and gets no answer, so mPending
                // is left alone.
                mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            } else {
                // A reset is answered through the callback like a request, so it counts as
                // pending.
                mAdapter.resetConnection("host_reset");
                mPending++;
            }
            return;
        }
        Intent intent = new Intent(action);
        // -Dextras=a=1,b=true,c=x adds an int, a boolean and a string to every request; entries
        // without "=" are skipped, and the limit of 2 keeps further "=" in the value.
        for (String extra : prop("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) {
                continue;
            } else if (pair[1].matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        send(intent);
    }

    private void send(Intent intent) throws Exception {
        // A START_DFU request carries the firmware one of two ways: copied to the named downgrade
        // path under external storage, or attached as a clip URI.
        if ("START_DFU".equals(intent.getAction())) {
            File image = new File(prop("image", "fw.bin")).getAbsoluteFile();
            String downgradeFile = intent.getStringExtra("downgrade_dfu_file");
            if (downgradeFile != null) {
                // Without an image nothing is placed, and the service finds no file.
                File placed = new File(Environment.getExternalStorageDirectory(), downgradeFile);
                if (image.exists()) {
                    placed.getParentFile().mkdirs();
                    Files.copy(image.toPath(), placed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (image.exists()) {
                intent.setClipData(ClipData.newRawUri("firmware", Uri.fromFile(image)));
            } else {
                // With no image file the clip still exists but holds a null URI.
                intent.setClipData(ClipData.newRawUri("firmware", null));
            }
        }
        System.out.println("-> " + intent.getAction() + " " + intent.getExtras());
        // Snapshot taken before the request goes out, so a following reset waits for this request.
        mRemoteOperationsAtSend = mRemote.operations;
        mAdapter.requestAction(intent, mDevice);
        mPending++;
    }

    /** Until every request is answered and the screens are closed, or nothing happens for a while. */
    private void await() throws Exception {
        // One pass per pump: it launches screens, drains answers and prints dialogs, and any
        // change in the combined activity count restarts the quiet timer.
        long lastChange = System.currentTimeMillis();
        int lastActivity = -1;
        while (true) {
            showScreen();
            HostConnection.pump();
            HostConnection.Answer answer;
            while ((answer = mHost.answers.poll()) != null) {
                onAnswer(answer);
            }
            showDialogAndNotifications();
            // The sum moves whenever a request is sent or answered, the remote works, something
            // new is shown, progress is printed or a log line is written.
            int activity = mPending + mRemote.operations + mShown.size() + mProgressShown + ShadowLog.getLogs().size();
            if (activity != lastActivity) {
                lastActivity = activity;
                lastChange = System.currentTimeMillis();
            }
            long quiet = System.currentTimeMillis() - lastChange;
            // Returns only when nothing is pending, no screen is open, 400 ms passed without
            // change and running the background loopers produced nothing new.
            if (mPending == 0 && mScreen == null && quiet > SETTLE_MILLIS && !finishBackgroundWork()) {
                return;
            }
            if (quiet > QUIET_MILLIS) {
                System.out.println("   (" + mPending + " request(s) not answered" + (mScreen == null ? ")" : ", screen open)"));
                // Cleared so that late answers to this group do not hold up the next one.
                mPending = 0;
                return;
            }
        }
    }

    /** Runs what the service's threads have queued; true if that did anything. */
    private boolean finishBackgroundWork() {
        // Counts log lines and shown items before and after, so a true result sends await round
        // again.
        int before = ShadowLog.getLogs().size() + mShown.size();
        HostConnection.finishBackgroundWork();
        showDialogAndNotifications();
        return ShadowLog.getLogs().size() + mShown.size() != before;
    }

    private void onAnswer(HostConnection.Answer answer) throws Exception {
        // Floored at zero so an extra answer, such as one to a reset, cannot leave the count
        // negative.
        mPending = Math.max(0, mPending - 1);
        Intent action = answer.action;
        RemoteDeviceInfo info = answer.info;
        StringBuilder line = new StringBuilder("<- ").append(answer.error ? "error " : "response ").append(action.getAction());
        if (info != null) {
            line.append(" serial=").append(info.getSerialNumber()).append(" version=").append(info.getFirmwareVersion())
                    .append(" battery=").append(info.getBatteryLevel());
        }
        if (action.hasExtra("dfu_updated")) {
            line.append(" dfu_updated=").append(action.getBooleanExtra("dfu_updated", false));
        }
        System.out.println(line);
        // After a successful START_DFU the example sends GET_DEVICE_INFO with check_dfu, which
        // raises mPending so the same await also waits for that answer.
        if (!answer.error && "START_DFU".equals(action.getAction())) {
            // The host checks the remote's version once the update is sent.
            send(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true));
        }
    }

    private void showScreen() throws Exception {
        // Robolectric records launches instead of performing them, so each recorded start is built
        // here with setup, and the page tracking starts over.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        if (started != null) {
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen " + screen.getSimpleName() + " opens");
            mScreen = Robolectric.buildActivity(screen, started).setup();
            mPage = null;
        }
        if (mScreen == null) {
            return;
        }
        Activity activity = mScreen.get();
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.dfu_fragment_container);
        ProgressBar bar = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.dfu_progress_bar);
        // Progress is printed only for the page seen on an earlier pass, each time the bar passes
        // a new multiple of 250: 260 prints, 400 does not, 510 does.
        if (page == mPage && bar != null && bar.getProgress() / 250 > mProgressShown) {
            mProgressShown = bar.getProgress() / 250;
            System.out.println("   progress " + bar.getProgress() + "/" + bar.getMax());
        }
        // A finishing screen is taken through pause, stop and destroy, then cleared so await can
        // end.
        if (activity.isFinishing()) {
            mScreen.pause().stop().destroy();
            System.out.println("screen " + activity.getClass().getSimpleName() + " closes");
            mScreen = null;
            return;
        }
        // Only a page not seen before is printed and offered the next press; if it has no such
        // button, the name waits for a later page.
        if (page != null && page.getView() != null && page != mPage) {
            mPage = page;
            mProgressShown = 0;
            StringBuilder texts = new StringBuilder();
            describe(page.getView(), texts);
            System.out.println("   page " + page.getClass().getSimpleName() + ":" + texts);
            if (!mPresses.isEmpty() && press(activity, page, mPresses.peek())) {
                mPresses.poll();
            }
        }
    }

    private static void describe(View view, StringBuilder texts) {
        // Hidden views and everything inside them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because a Button is also a TextView; buttons print in
        // brackets, other texts in quotes.
        if (view instanceof Button) {
            texts.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof TextView) {
            texts.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Back goes to any page; a named button waits for a page that has it. */
    private boolean press(Activity activity, Fragment page, String name) {
        // Back is matched without regard to case and always counts as pressed, whatever the page.
        if ("Back".equalsIgnoreCase(name)) {
            System.out.println("   press Back");
            activity.onBackPressed();
            return true;
        }
        // Only touchable views are searched, and a button's text is matched ignoring case, so "try
        // again" presses "Try Again".
        for (View button : page.getView().getTouchables()) {
            if (button instanceof Button && name.equalsIgnoreCase(((Button) button).getText().toString())) {
                System.out.println("   press " + name);
                button.performClick();
                return true;
            }
        }
        return false;
    }

    private void showDialogAndNotifications() {
        // Only the latest alert dialog is looked at, and it is printed the first time it is seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && mShown.add(dialog)) {
            System.out.println("   dialog: " + shadowOf(dialog).getTitle().toString().trim() + " / "
                    + shadowOf(dialog).getMessage().toString().trim());
        }
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's foreground notification is read from the service's own shadow, besides
        // those posted through the notification manager.
        Notification foreground = shadowOf(mHost.service).getLastForegroundNotification();
        // If there is no notification manager, an empty array is used so only the foreground
        // notification is checked.
        for (Notification n : nm == null ? new Notification[0] : shadowOf(nm).getAllNotifications().toArray(new Notification[0])) {
            show(n, "notification");
        }
        if (foreground != null) {
            show(foreground, "foreground service notification");
        }
    }

    private void show(Notification n, String kind) {
        // Prints title and text only the first time a notification object is added to mShown.
        if (mShown.add(n)) {
            System.out.println("   " + kind + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
