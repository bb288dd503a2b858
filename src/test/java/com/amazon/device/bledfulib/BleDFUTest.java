package com.amazon.device.bledfulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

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

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleDFUTest {
    @Test
    public void remoteLoggingHandsOnTheRepliesOfTheThreeLogCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInRemote remote = new StandInRemote("AA:BB:CC:DD:EE:01");
        remote.remoteMetrics = "M".getBytes(StandardCharsets.US_ASCII);
        remote.packetStats = "P".getBytes(StandardCharsets.US_ASCII);
        remote.log = "a log that takes three notifications to send";
        remote.attach();
        RemoteDeviceConfig config = new RemoteDeviceConfig(context);
        config.init(R.raw.device_types);
        BlockingQueue<byte[]> logs = new ArrayBlockingQueue<>(1);
        BleDFU dfu = new BleDFU(context, new BleDFU.ServiceCallback() {
            @Override
            public void onRequestComplete(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo) {
            }

            @Override
            public void onRequestComplete(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, byte[] returnBytes) {
                logs.add(returnBytes);
            }

            @Override
            public void onRequestError(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, String errorType) {
            }

            @Override
            public void onRequestProgress(Intent intentAction, RemoteDeviceInfo remoteDeviceInfo, float progress) {
            }
        }, config);
        dfu.processRequest(new Intent("REMOTE_LOGGING"), new RemoteDeviceData("AA:BB:CC:DD:EE:01", 4097, 4660));
        byte[] bytes = null;
        for (int i = 0; i < 300 && bytes == null; i++) {
            ShadowLooper.idleMainLooper();
            bytes = logs.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(bytes);
        assertArrayEquals(("MP" + remote.log).getBytes(StandardCharsets.US_ASCII), bytes);
    }
}
