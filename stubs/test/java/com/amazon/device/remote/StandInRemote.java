/*
 * Stand-in for the remote control, a Bluetooth LE device, which is not part of this project. It
 * runs over Robolectric's Bluetooth shadows: attach() bonds and connects it to the default
 * adapter, and each GATT connection to it gets the device-info, battery, OTA and logging services
 * of BleConfig. It answers reads from its own state and plays the remote's side of each write.
 *
 * The firmware image it takes is a header, the payload and an auth block. The header holds the
 * new version text in bytes 0..7 (ASCII, zero padded) and the payload size in bytes 8..11
 * (little-endian); image() makes one.
 */
package com.amazon.device.remote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.bledfulib.BleConfig;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRemote {
    private static final int VERSION_TEXT_SIZE = 8;
    private static final int LOG_CHUNK_SIZE = 20;

    // The remote's state, set by its caller.
    public String serialNumber = "SN0000000001";
    public String versionText = "RC120";
    public int batteryLevel = 80;
    /** Payload bytes in one OTA block; matches the block size that the host's config gives. */
    public int blockSize = 232;
    public byte[] remoteMetrics = new byte[0];
    public byte[] packetStats = new byte[0];
    public String log = "";
    /** The answer to log command 132; with none the command goes unanswered. */
    public byte[] metricsReport;

    // What it received.
    public final List<byte[]> vendorCommands = new CopyOnWriteArrayList<>();
    public final List<Integer> logCommands = new CopyOnWriteArrayList<>();
    public final List<Integer> blocksReceived = new CopyOnWriteArrayList<>();
    public volatile byte[] authBlock;
    /** Counts every GATT operation it served, so a caller can tell that it is busy. */
    public volatile int operations;

    private final String mAddress;
    private String mNewVersionText;
    private int mPayloadSize;
    private int mBlock;
    private int mBlockBytes;

    public StandInRemote(String address) {
        mAddress = address;
    }

    /** Bonds the remote to the default adapter and connects it. */
    public BluetoothDevice attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        shadowOf(device).setConnected(true);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** An image that this remote takes: header, payload and an auth block of authSize bytes. */
    public static byte[] image(String newVersionText, byte[] payload, int headerSize, int authSize) {
        ByteBuffer image = ByteBuffer.allocate(headerSize + payload.length + authSize).order(ByteOrder.LITTLE_ENDIAN);
        byte[] version = newVersionText.getBytes(StandardCharsets.US_ASCII);
        image.put(Arrays.copyOf(version, VERSION_TEXT_SIZE)).putInt(payload.length);
        image.position(headerSize);
        image.put(payload);
        for (int i = 0; i < authSize; i++) {
            image.put((byte) (0xA0 + i));
        }
        return image.array();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service(BleConfig.DEV_INFO_SERVICE_UUID,
                readable(BleConfig.DEVICE_INFO_DSN_CHAR_UUID), readable(BleConfig.DEV_INFO_FIRMWARE_CHAR_UUID)));
        shadowGatt.addDiscoverableService(service(BleConfig.BATTERY_SERVICE_UUID,
                readable(BleConfig.BATTERY_LEVEL_CHAR_UUID)));
        shadowGatt.addDiscoverableService(service(BleConfig.OTA_SERVICE_UUID,
                notifying(BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID), notifying(BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID),
                writable(BleConfig.OTA_AUTH_BLOCK_CHAR_UUID), writable(BleConfig.VENDOR_CMD_CHAR_UUID)));
        shadowGatt.addDiscoverableService(service(BleConfig.DEVICE_LOGGING_SERVICE_UUID,
                writable(BleConfig.DEVICE_LOGGING_TX_UUID), notifying(BleConfig.DEVICE_LOGGING_RX_UUID)));
        shadowGatt.setGattCallback(new Peer(shadowGatt.getGattCallback()));
        // The connection comes up a moment later, on the main thread.
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The shadow answers a read only for a characteristic that has a value.
        c.setValue(new byte[0]);
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BleConfig.OTA_NOTIFICATION_DESC_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The remote's end of one GATT connection: it hands each event on to the host's callback. */
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback mHost;

        Peer(BluetoothGattCallback host) {
            mHost = host;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHost.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHost.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            operations++;
            mHost.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            operations++;
            UUID uuid = c.getUuid();
            if (BleConfig.DEVICE_INFO_DSN_CHAR_UUID.equals(uuid)) {
                c.setValue(serialNumber);
            } else if (BleConfig.DEV_INFO_FIRMWARE_CHAR_UUID.equals(uuid)) {
                c.setValue(versionText);
            } else if (BleConfig.BATTERY_LEVEL_CHAR_UUID.equals(uuid)) {
                c.setValue(new byte[] {(byte) batteryLevel});
            }
            mHost.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (!shadowOf(gatt).isConnected()) {
                // Nothing reaches a remote that the host has disconnected.
                return;
            }
            operations++;
            byte[] value = c.getValue().clone();
            mHost.onCharacteristicWrite(gatt, c, status);
            UUID uuid = c.getUuid();
            if (BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID.equals(uuid)) {
                onIdentify(gatt, value);
            } else if (BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID.equals(uuid)) {
                onBlockData(gatt, value);
            } else if (BleConfig.OTA_AUTH_BLOCK_CHAR_UUID.equals(uuid)) {
                authBlock = value;
            } else if (BleConfig.VENDOR_CMD_CHAR_UUID.equals(uuid)) {
                vendorCommands.add(value);
            } else if (BleConfig.DEVICE_LOGGING_TX_UUID.equals(uuid)) {
                onLogCommand(gatt, value[0] & 0xff);
            }
        }

        private void onIdentify(BluetoothGatt gatt, byte[] value) {
            int command = value[0] & 0xff;
            if (command == BleConfig.OTA_UPDATE_REQUEST) {
                ByteBuffer header = ByteBuffer.wrap(value, 1, value.length - 1).order(ByteOrder.LITTLE_ENDIAN);
                byte[] version = new byte[VERSION_TEXT_SIZE];
                header.get(version);
                mNewVersionText = new String(version, StandardCharsets.US_ASCII).replace("\0", "");
                mPayloadSize = header.getInt();
                blocksReceived.clear();
                mBlockBytes = 0;
                authBlock = null;
                requestBlock(gatt, 0);
            } else if (command == BleConfig.OTA_UPDATE_VERIFY) {
                boolean complete = authBlock != null && blocksReceived.size() == blockCount();
                notify(gatt, BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID,
                        new byte[] {(byte) (complete ? BleConfig.OTA_UPDATE_READY : BleConfig.OTA_UPDATE_FAILURE)});
            } else if (command == BleConfig.OTA_UPDATE_COMMIT) {
                // The remote restarts into the new image.
                versionText = mNewVersionText;
            }
        }

        /** The first write of a block starts with its number; the block ends with its last byte. */
        private void onBlockData(BluetoothGatt gatt, byte[] value) {
            if (mBlockBytes == 0) {
                mBlock = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                mBlockBytes = value.length - 2;
            } else {
                mBlockBytes += value.length;
            }
            if (mBlockBytes >= Math.min(blockSize, mPayloadSize - mBlock * blockSize)) {
                mBlockBytes = 0;
                blocksReceived.add(mBlock);
                if (mBlock + 1 < blockCount()) {
                    requestBlock(gatt, mBlock + 1);
                } else {
                    notify(gatt, BleConfig.OTA_IMAGE_IDENTIFY_CHAR_UUID, new byte[] {BleConfig.OTA_UPDATE_PROCEEDING});
                }
            }
        }

        private int blockCount() {
            return (mPayloadSize + blockSize - 1) / blockSize;
        }

        private void requestBlock(BluetoothGatt gatt, int block) {
            notify(gatt, BleConfig.OTA_IMAGE_BLOCK_CHAR_UUID, new byte[] {(byte) block, (byte) (block >> 8)});
        }

        private void onLogCommand(BluetoothGatt gatt, int command) {
            logCommands.add(command);
            if (command == BleConfig.AMAZON_LOG_REMOTE_METRICS_REQUEST) {
                notify(gatt, BleConfig.DEVICE_LOGGING_RX_UUID, remoteMetrics);
            } else if (command == BleConfig.AMAZON_LOG_PACKET_STATS_REQUEST) {
                notify(gatt, BleConfig.DEVICE_LOGGING_RX_UUID, packetStats);
            } else if (command == BleConfig.AMAZON_LOG_LOG_REQUEST) {
                byte[] text = log.getBytes(StandardCharsets.UTF_8);
                for (int start = 0; start < text.length; ) {
                    int size = Math.min(LOG_CHUNK_SIZE, text.length - start);
                    // A chunk of one byte would read as the end marker.
                    if (text.length - start - size == 1) {
                        size--;
                    }
                    notify(gatt, BleConfig.DEVICE_LOGGING_RX_UUID, Arrays.copyOfRange(text, start, start + size));
                    start += size;
                }
                notify(gatt, BleConfig.DEVICE_LOGGING_RX_UUID, new byte[] {0});
            } else if (command == BleConfig.LOG_METRICS_REPORT_REQUEST && metricsReport != null) {
                notify(gatt, BleConfig.DEVICE_LOGGING_RX_UUID, metricsReport);
            }
        }

        /**
         * The host gets this notification whether or not it wrote the notification descriptor,
         * unlike a BLE server, which notifies only once the client has enabled notifications; it
         * also gets a new characteristic object rather than the one from the discovered service,
         * so only the UUID and value match what the platform passes on.
         */
        private void notify(BluetoothGatt gatt, UUID uuid, byte[] value) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.setValue(value);
            mHost.onCharacteristicChanged(gatt, c);
        }
    }
}
