/*
 * Each test binds a HostConnection as the host, sends intents through its adapter for one device
 * record, and waits for the answers the service sends back to the host's callback.
 * HostConnection's shared state is ended after every test, and its pump and finishBackgroundWork
 * let queued service work run. Results are read from three places: the answers, StandInRemote's
 * record of what it received, and the Vlog metrics lines, matched by substring.
 */
package com.amazon.device.blepa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;

import com.amazon.device.blepa.uxmanager.BluetoothDFUActivity;
import com.amazon.device.blepa.uxmanager.BluetoothDFUActivity2;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.remote.StandInRemote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of BlePAService, each as the host asks for it, against the stand-in remote.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePAServiceTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private Application mApp;
    private StandInRemote mRemote;
    private HostConnection mHost;
    private RemoteDeviceData mDevice = new RemoteDeviceData(ADDRESS, 4097, 4660);

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every test starts with device setup marked complete and a fresh StandInRemote attached
        // under ADDRESS.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        mRemote = new StandInRemote(ADDRESS);
        mRemote.attach();
    }

    /**
     * Registers the host's callback, which must succeed before any answer can arrive.
     */
    private void bind() throws Exception {
        mHost = new HostConnection();
        assertTrue(mHost.register());
    }

    @After
    public void tearDown() {
        // Ends the shared HostConnection state so nothing carries into the next test.
        HostConnection.endTest();
    }

    private void send(Intent intent) throws Exception {
        mHost.adapter.requestAction(intent, mDevice);
    }

    /**
     * Waits through next(300) for the service's next answer and fails with "no answer" if none
     * came.
     */
    private HostConnection.Answer answer() throws Exception {
        HostConnection.Answer answer = mHost.next(300);
        assertNotNull("no answer", answer);
        return answer;
    }

    private HostConnection.Answer request(Intent intent) throws Exception {
        send(intent);
        return answer();
    }

    /**
     * An image built by StandInRemote around a payload of zeros of the given size.
     */
    private static byte[] image(String version, int payloadSize) {
        return StandInRemote.image(version, new byte[payloadSize], 64, 64);
    }

    /**
     * The firmware reaches the service as a file URI in the intent's clip data, offered as version
     * 130.
     */
    private Intent dfu(byte[] image) throws Exception {
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        Intent intent = new Intent("START_DFU").putExtra("available_version", 130);
        intent.setClipData(ClipData.newRawUri("firmware", Uri.fromFile(file)));
        return intent;
    }

    /** START_DFU, then the host's check of the version; the check's answer. */
    private HostConnection.Answer update(Intent dfu) throws Exception {
        HostConnection.Answer started = request(dfu);
        assertFalse(started.error);
        return request(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true));
    }

    private static List<String> metrics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vlog")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Matches by substring over all Vlog lines, because each line also carries fields a test does
     * not check.
     */
    private static boolean logged(String part) {
        return metrics().stream().anyMatch(line -> line.contains(part));
    }

    /**
     * Registering null is refused, and unregistering accepts only the connection that was
     * registered, not some other HostConnection.
     */
    @Test
    public void bindingTakesOneRealCallback() throws Exception {
        mHost = new HostConnection();
        assertFalse(mHost.adapter.registerEventCallback(null));
        assertTrue(mHost.register());
        HostConnection.pump();
        assertFalse(mHost.adapter.unRegisterEventCallback(new HostConnection()));
        assertTrue(mHost.adapter.unRegisterEventCallback(mHost));
    }

    /**
     * Requests sent before any callback is registered must not stall the service. After
     * registering, the next request still gets an answer, here an error. Nothing from the earlier
     * requests arrives.
     */
    @Test
    public void hostWithoutACallbackLeavesTheServiceWorking() throws Exception {
        mHost = new HostConnection();
        mHost.adapter.resetConnection("host_reset");
        send(dfu(image("RC130", 500)).putExtra("manual_dfu", true));
        send(new Intent("GET_DEVICE_INFO"));
        assertTrue(mHost.register());
        HostConnection.Answer refused = request(new Intent("GET_DEVICE_INFO"));
        assertTrue(refused.error);
        assertNull(mHost.next(10));
    }

    /**
     * The answer carries StandInRemote's defaults: serial SN0000000001, firmware 120 and battery
     * 80.
     */
    @Test
    public void getDeviceInfoReadsTheRemote() throws Exception {
        bind();
        HostConnection.Answer info = request(new Intent("GET_DEVICE_INFO"));
        assertFalse(info.error);
        assertEquals("SN0000000001", info.info.getSerialNumber());
        assertEquals(120, info.info.getFirmwareVersion());
        assertEquals(80, info.info.getBatteryLevel());
    }

    /**
     * Only ADDRESS has a remote attached, so a request for another address must fail.
     */
    @Test
    public void requestForARemoteNotConnectedFails() throws Exception {
        bind();
        mDevice = new RemoteDeviceData("AA:BB:CC:DD:EE:02", 4097, 4660);
        assertTrue(request(new Intent("GET_DEVICE_INFO")).error);
    }

    /**
     * A DFU without manual_dfu runs without waiting for the user, and the answer to the follow-up
     * version check reports dfu_updated and version 130. The 5000-byte payload arrives as 22
     * blocks. The second screen is started, and the success metric carries vid, pid, the new
     * version and the battery level.
     */
    @Test
    public void silentDfuUpdatesTheRemote() throws Exception {
        bind();
        HostConnection.Answer checked = update(dfu(image("RC130", 5000)));
        assertFalse(checked.error);
        assertTrue(checked.action.getBooleanExtra("dfu_updated", false));
        assertEquals(130, checked.info.getFirmwareVersion());
        assertEquals("RC130", mRemote.versionText);
        assertEquals(22, mRemote.blocksReceived.size());
        assertEquals(BluetoothDFUActivity2.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Lets the service's posted work finish so that the alert dialog exists.
        HostConnection.finishBackgroundWork();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(logged("dfuStarted"));
        assertTrue(logged("dfuSuccess::1.0:counter::vid=4660,pid=4097,firmwareVersion=130,batteryLevel=80"));
    }

    /**
     * Without the host's version check the DFU never gets a verdict. Advancing the main looper by
     * 300 s must time it out and free the service for the next request. It must also log a failure
     * that still names the old version, 120.
     */
    @Test
    public void dfuWithoutAVerdictTimesOutAndFreesTheService() throws Exception {
        bind();
        assertFalse(request(dfu(image("RC130", 500))).error);
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertFalse(request(new Intent("REMOTE_LOG_METRICS_DEBUG")).error);
        assertTrue(logged("dfuFailure::1.0:counter::vid=4660,pid=4097,firmwareVersion=120,errorType=dfu_timeout"));
    }

    /**
     * Each refusal is answered as an error: battery 15 gives remote_battery_low, an offered
     * version 120 that is no higher than the remote's 120 gives invalid_config, and a null image
     * URI fails too. None of them sends a block.
     */
    @Test
    public void dfuIsRefusedForLowBatteryNewerVersionOrNoImage() throws Exception {
        mRemote.batteryLevel = 15;
        bind();
        assertTrue(request(dfu(image("RC130", 500))).error);
        assertTrue(logged("errorType=remote_battery_low"));
        mRemote.batteryLevel = 80;
        assertTrue(request(dfu(image("RC130", 500)).putExtra("available_version", 120)).error);
        assertTrue(logged("errorType=invalid_config"));
        Intent noImage = new Intent("START_DFU").putExtra("available_version", 130);
        noImage.setClipData(ClipData.newRawUri("firmware", null));
        assertTrue(request(noImage).error);
        assertEquals(0, mRemote.blocksReceived.size());
    }

    /**
     * Bytes 8 and 9 are changed so the header claims more payload than the file holds. The
     * transfer fails with send_block, and the remote keeps RC120.
     */
    @Test
    public void imageWithMoreBlocksThanItHoldsFails() throws Exception {
        bind();
        byte[] image = image("RC130", 2000);
        image[8] = (byte) 0xE8; // the header says 1000 bytes more than the payload holds
        image[9] = (byte) 0x0B;
        assertTrue(request(dfu(image)).error);
        assertTrue(logged("errorType=send_block"));
        assertEquals("RC120", mRemote.versionText);
    }

    /**
     * The remote's reported block size sets the count. 5 matches the 2000-byte payload cut into
     * 480-byte pieces (4 full, one of 80). 9 matches 232-byte pieces (8 full, one of 144). The
     * device record uses pid 4098 here.
     */
    @Test
    public void blockSizeFollowsTheRemotesFirmwareVersion() throws Exception {
        mDevice = new RemoteDeviceData(ADDRESS, 4098, 4660);
        mRemote.versionText = "RC210";
        mRemote.blockSize = 480;
        bind();
        assertFalse(update(dfu(image("RC230", 2000)).putExtra("available_version", 230)).error);
        assertEquals(5, mRemote.blocksReceived.size());
        mRemote.versionText = "RC150";
        mRemote.blockSize = 232;
        assertFalse(update(dfu(image("RC160", 2000)).putExtra("available_version", 160)).error);
        assertEquals(9, mRemote.blocksReceived.size());
    }

    /**
     * A manual DFU waits for the user, so twenty pumps give the host no answer, only the
     * instructions screen. The START_DFU answer comes after continue is pressed. The screen
     * finishes only after the success button, once the version check has answered.
     */
    @Test
    public void manualDfuRunsThroughTheScreens() throws Exception {
        bind();
        send(dfu(image("RC130", 3000)).putExtra("manual_dfu", true));
        for (int i = 0; i < 20; i++) {
            HostConnection.pump();
        }
        assertTrue(mHost.answers.isEmpty());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BluetoothDFUActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BluetoothDFUActivity> screen = Robolectric.buildActivity(BluetoothDFUActivity.class, started).setup();
        press(screen.get(), R.id.update_instructions_continue_button);
        assertFalse(answer().error);
        assertFalse(request(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true)).error);
        press(screen.get(), R.id.update_successful_continue_button);
        for (int i = 0; i < 300 && !screen.get().isFinishing(); i++) {
            HostConnection.pump();
        }
        assertTrue(screen.get().isFinishing());
        assertEquals("RC130", mRemote.versionText);
    }

    /**
     * With the background DFU feature, the screen closes on its own after continue, polled every 5
     * ms for up to about 3 s. The update still completes after the screen is destroyed.
     */
    @Test
    public void manualDfuInBackgroundGoesOnWithoutTheScreen() throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.amazon.feature.background_dfu", true);
        bind();
        send(dfu(image("RC130", 3000)).putExtra("manual_dfu", true));
        HostConnection.pump();
        ActivityController<BluetoothDFUActivity> screen = Robolectric.buildActivity(BluetoothDFUActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        press(screen.get(), R.id.update_instructions_continue_button);
        for (int i = 0; i < 600 && !screen.get().isFinishing(); i++) {
            Thread.sleep(5);
        }
        screen.pause().stop().destroy();
        assertFalse(answer().error);
        assertFalse(request(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true)).error);
        assertEquals("RC130", mRemote.versionText);
    }

    /** Waits for the button to show, as a user does, and presses it. */
    static void press(android.app.Activity screen, int button) throws Exception {
        for (int i = 0; i < 300 && screen.findViewById(button) == null; i++) {
            HostConnection.pump();
        }
        ((Button) screen.findViewById(button)).performClick();
    }

    /**
     * The downgrade file name is resolved under external storage. fw/old.bin installs RC110, while
     * ../old.bin, which points just outside that directory, is refused and leaves RC110 in place.
     */
    @Test
    public void downgradeTakesItsFileFromExternalStorageOnly() throws Exception {
        bind();
        File file = new File(Environment.getExternalStorageDirectory(), "fw/old.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image("RC110", 1000));
        Intent downgrade = new Intent("START_DFU").putExtra("downgrade_dfu", true);
        assertFalse(update(new Intent(downgrade).putExtra("downgrade_dfu_file", "fw/old.bin")).error);
        assertEquals("RC110", mRemote.versionText);
        File outside = new File(Environment.getExternalStorageDirectory().getParentFile(), "old.bin");
        Files.write(outside.toPath(), image("RC100", 1000));
        assertTrue(request(new Intent(downgrade).putExtra("downgrade_dfu_file", "../old.bin")).error);
        assertEquals("RC110", mRemote.versionText);
    }

    /**
     * The wipe gives no answer within 50 ms, yet it is answered later without error. The remote
     * then shows the wipe's vendor command 0x0E followed by factory reset's 0x0C.
     */
    @Test
    public void wipeAndFactoryResetAreAnsweredAfterTheirWait() throws Exception {
        bind();
        send(new Intent("REMOTE_WIPE"));
        assertNull(mHost.next(50));
        assertFalse(answer().error);
        assertFalse(request(new Intent("FACTORY_RESET")).error);
        assertArrayEquals(new byte[] {0x0E}, mRemote.vendorCommands.get(0));
        assertArrayEquals(new byte[] {0x0C}, mRemote.vendorCommands.get(1));
    }

    /**
     * Only the low byte of each extra is sent after the command byte: 258 is 0x0102, so the IR
     * switch sends 13 then 2. Each action without its extra fails and sends nothing, so the count
     * stays at 3.
     */
    @Test
    public void vendorSwitchesSendTheLowByteOfTheirExtra() throws Exception {
        bind();
        assertFalse(request(new Intent("REMOTE_IR_SWITCH").putExtra("REMOTE_IR_SWITCH_MODE", 258)).error);
        assertFalse(request(new Intent("REMOTE_IR_ID_CHANGE").putExtra("REMOTE_IR_ID_VALUE", 3)).error);
        assertFalse(request(new Intent("REMOTE_EMBEDDED_MODE_SWITCH")
                .putExtra("REMOTE_EMBEDDED_MODE_SWITCH_VALUE", 1)).error);
        assertArrayEquals(new byte[] {13, 2}, mRemote.vendorCommands.get(0));
        assertArrayEquals(new byte[] {15, 3}, mRemote.vendorCommands.get(1));
        assertArrayEquals(new byte[] {16, 1}, mRemote.vendorCommands.get(2));
        for (String action : Arrays.asList("REMOTE_IR_SWITCH", "REMOTE_IR_ID_CHANGE", "REMOTE_EMBEDDED_MODE_SWITCH")) {
            assertTrue(action, request(new Intent(action)).error);
        }
        assertEquals(3, mRemote.vendorCommands.size());
    }

    /**
     * A log spanning several 20-byte notifications still gets one answer, after commands 128, 129
     * and 130 in turn. The debug metrics request then sends 133.
     */
    @Test
    public void remoteLoggingSendsTheLogCommandsInTurn() throws Exception {
        mRemote.log = "a log longer than one notification of twenty bytes";
        bind();
        assertFalse(request(new Intent("REMOTE_LOGGING")).error);
        assertEquals(Arrays.asList(128, 129, 130), mRemote.logCommands);
        assertFalse(request(new Intent("REMOTE_LOG_METRICS_DEBUG")).error);
        assertEquals(Integer.valueOf(133), mRemote.logCommands.get(3));
    }

    /**
     * The feature metrics request sends only command 132, and each report entry becomes one
     * metric. Seconds are logged as 10-second ranges, so 45 falls in 40 to 50 and 15 in 10 to 20.
     * Lux values are logged as named light levels.
     */
    @Test
    public void featureMetricsReportBecomesMetrics() throws Exception {
        mRemote.metricsReport = new byte[] {
                1, 1, 9, 0, 0, 45, 0, 0, 0, 0, 0, 100, 0, // backlight 45 s, lux 100
                2, 1, 5, 0, 0, 15, 0, 0, 0, // find-my 15 s
                6, 1, 4, 0, 0, (byte) 0xBC, 2, 0}; // motion, lux 700, backlight off
        bind();
        Intent metrics = new Intent("REMOTE_LOGGING").putExtra("remote_feature_metrics", true);
        assertFalse(request(metrics).error);
        assertEquals(Arrays.asList(132), mRemote.logCommands);
        assertTrue(logged("backlight::1.0:counter::duration_backlight=between 40 seconds to 50 seconds,pidvid=4097_4660,lux=very dark overcast day"));
        assertTrue(logged("findmy::1.0:counter::duration_buzzer=between 10 seconds to 20 seconds"));
        assertTrue(logged("motion::1.0:counter::backlight=off,lux=overcast day/typical TV studio lighting"));
    }

    /**
     * An entry claiming more data than it holds fails at once. With no report at all, the answer
     * comes only after more than 25, still as an error. Neither case logs a backlight metric.
     */
    @Test
    public void badOrMissingMetricsReportFails() throws Exception {
        mRemote.metricsReport = new byte[] {1, 1, 20, 0, 0, 45, 0, 0, 0}; // says 20 data bytes, holds 5
        bind();
        Intent metrics = new Intent("REMOTE_LOGGING").putExtra("remote_feature_metrics", true);
        assertTrue(request(metrics).error);
        mRemote.metricsReport = null;
        send(metrics);
        assertNull(mHost.next(25));
        assertTrue(answer().error);
        assertFalse(logged("backlight"));
    }

    /**
     * Pumps until the wipe's vendor command reaches the remote, so the reset lands mid-request.
     * The host gets a RESET_CONNECTION answer, the queued GET_DEVICE_INFO is dropped, and a new
     * request afterward still works.
     */
    @Test
    public void resetConnectionEndsTheRequestAndClearsTheQueue() throws Exception {
        bind();
        send(new Intent("REMOTE_WIPE"));
        send(new Intent("GET_DEVICE_INFO"));
        for (int i = 0; i < 300 && mRemote.vendorCommands.isEmpty(); i++) {
            HostConnection.pump();
        }
        mHost.adapter.resetConnection("host_reset");
        assertEquals("RESET_CONNECTION", answer().action.getAction());
        assertNull(mHost.next(100));
        assertFalse(request(new Intent("GET_DEVICE_INFO")).error);
    }

    /**
     * Answers come one at a time in sending order. The second GET_DEVICE_INFO, sent while an
     * identical one is queued, gets no answer.
     */
    @Test
    public void queueServesOneRequestAtATimeAndDropsRepeats() throws Exception {
        bind();
        send(new Intent("REMOTE_WIPE"));
        send(new Intent("GET_DEVICE_INFO"));
        send(new Intent("GET_DEVICE_INFO"));
        assertEquals("REMOTE_WIPE", answer().action.getAction());
        assertEquals("GET_DEVICE_INFO", answer().action.getAction());
        assertNull(mHost.next(50));
    }

    /**
     * A queued manual DFU makes the service refuse other requests, and the refusal names the
     * refused action.
     */
    @Test
    public void requestsAreRefusedWhileADfuIsQueued() throws Exception {
        bind();
        send(dfu(image("RC130", 500)).putExtra("manual_dfu", true));
        HostConnection.Answer refused = request(new Intent("GET_DEVICE_INFO"));
        assertTrue(refused.error);
        assertEquals("GET_DEVICE_INFO", refused.action.getAction());
    }

    /**
     * Turning Bluetooth off must end the waiting request with an error within next(20), before the
     * report's own timeout.
     */
    @Test
    public void bluetoothTurnedOffEndsTheRequest() throws Exception {
        bind();
        // Without a report to send, the remote leaves the request waiting.
        send(new Intent("REMOTE_LOGGING").putExtra("remote_feature_metrics", true));
        // Pumps until the logging command reaches the remote, so the request is in flight when
        // Bluetooth goes off.
        for (int i = 0; i < 300 && mRemote.logCommands.isEmpty(); i++) {
            HostConnection.pump();
        }
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        HostConnection.Answer ended = mHost.next(20);
        assertNotNull("not ended before the report's timeout", ended);
        assertTrue(ended.error);
    }

    /**
     * With the background DFU feature, success and failure are shown as notifications and no
     * activity is started, and the service's foreground state is stopped after the update. The
     * later refusal for battery 10 must put the error title first in the notification list.
     */
    @Test
    public void backgroundDfuShowsNotificationsInsteadOfScreens() throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.amazon.feature.background_dfu", true);
        bind();
        assertFalse(update(dfu(image("RC130", 1000))).error);
        HostConnection.finishBackgroundWork();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(shadowOf(mHost.service).isForegroundStopped());
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.toString(), titles.contains(mApp.getString(R.string.dfu_completed_title)));
        mRemote.batteryLevel = 10;
        assertTrue(request(dfu(image("RC140", 1000)).putExtra("available_version", 140)).error);
        HostConnection.finishBackgroundWork();
        assertEquals(mApp.getString(R.string.dfu_error_title), shadowOf(mApp.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
