/*
 * Drives BleDFU directly, without the service, against a StandInRemote attached under a fixed
 * Bluetooth address. Each test builds a BleDFU whose callback puts every outcome on one queue: the
 * reply bytes, "complete", or "error" with its type. result() idles the main looper while polling
 * that queue, so the handler work BleDFU posts gets to run. Requests go in through processRequest,
 * with an image stream for DFU, and the tests then read what StandInRemote received.
 */
package com.amazon.device.bledfulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.HandlerThread;

import com.amazon.device.blepa.R;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import com.amazon.device.remote.StandInRemote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleDFUTest {
    /**
     * StandInRemote and the device record share this address, so every request reaches that
     * remote.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final StandInRemote mRemote = new StandInRemote(ADDRESS);
    /**
     * BlePAServiceTest's metrics lines log these two numbers as pid=4097 and vid=4660.
     */
    private final RemoteDeviceData mDevice = new RemoteDeviceData(ADDRESS, 4097, 4660);
    /** What the callback was told: the log bytes, "complete", or the error type. */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();

    /**
     * Each call makes a fresh BleDFU with device types loaded from the raw resource; progress
     * reports are ignored.
     */
    private BleDFU bleDfu() {
        RemoteDeviceConfig config = new RemoteDeviceConfig(mApp);
        config.init(R.raw.device_types);
        return new BleDFU(mApp, new BleDFU.ServiceCallback() {
            @Override
            public void onRequestComplete(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo) {
                mResults.add("complete");
            }

            @Override
            public void onRequestComplete(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, byte[] returnBytes) {
                mResults.add(returnBytes);
            }

            @Override
            public void onRequestError(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, String errorType) {
                mResults.add("error " + errorType);
            }

            @Override
            public void onRequestProgress(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, float progress) {
            }
        }, config);
    }

    /**
     * Alternates idling the main looper with 10 ms polls, for up to 300 rounds (about 3 s plus
     * looper time). It fails if the callback never answered.
     */
    private Object result() throws InterruptedException {
        Object result = null;
        for (int i = 0; i < 300 && result == null; i++) {
            ShadowLooper.idleMainLooper();
            result = mResults.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result);
        return result;
    }

    /**
     * The reply handed to the callback is the three log replies joined in command order: metrics,
     * then packet stats, then the log, which StandInRemote sends over several notifications.
     */
    @Test
    public void remoteLoggingHandsOnTheRepliesOfTheThreeLogCommands() throws Exception {
        mRemote.remoteMetrics = "M".getBytes(StandardCharsets.US_ASCII);
        mRemote.packetStats = "P".getBytes(StandardCharsets.US_ASCII);
        mRemote.log = "a log that takes three notifications to send";
        mRemote.attach();
        bleDfu().processRequest(new Intent("REMOTE_LOGGING"), mDevice);
        assertArrayEquals(("MP" + mRemote.log).getBytes(StandardCharsets.US_ASCII), (byte[]) result());
    }

    /**
     * When the image comes as a plain file stream, the auth block the remote receives must equal
     * the image's last 64 bytes, and the remote's version text must become RC130.
     */
    @Test
    public void authBlockIsTheImagesTailForAnyStream() throws Exception {
        mRemote.attach();
        byte[] image = StandInRemote.image("RC130", new byte[500], 64, 64);
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        bleDfu().processRequest(new Intent("START_DFU").putExtra("available_version", 130), mDevice,
                new FileInputStream(file));
        assertEquals("complete", result());
        assertArrayEquals(Arrays.copyOfRange(image, image.length - 64, image.length), mRemote.authBlock);
        assertEquals("RC130", mRemote.versionText);
    }

    /**
     * While GET_DEVICE_INFO is in flight, a second request returns BUSY and is not kept for later:
     * no vendor command ever reaches the remote.
     */
    @Test
    public void aSecondRequestIsBusyUntilTheFirstEnds() throws Exception {
        mRemote.attach();
        BleDFU dfu = bleDfu();
        assertEquals(BleDFU.SUCCESS, dfu.processRequest(new Intent("GET_DEVICE_INFO"), mDevice));
        assertEquals(BleDFU.BUSY, dfu.processRequest(new Intent("REMOTE_WIPE"), mDevice));
        assertEquals("complete", result());
        assertTrue(mRemote.vendorCommands.isEmpty());
    }

    /**
     * close must end the handler thread, read here by reflection from its private field, within a
     * 1 s join. It must also unregister the receiver for Bluetooth state changes.
     */
    @Test
    public void closeStopsTheThreadAndTheBluetoothReceiver() throws Exception {
        BleDFU dfu = bleDfu();
        HandlerThread thread = ReflectionHelpers.getField(dfu, "mHandlerThread");
        dfu.close();
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }
}
