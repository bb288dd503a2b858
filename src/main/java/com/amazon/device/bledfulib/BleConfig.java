/*
 * Holds the fixed identifiers and byte values for talking to a remote over Bluetooth LE. These are
 * service, characteristic and descriptor UUIDs, sizes of update packets, and status and command
 * codes for firmware updates, vendor commands and log requests. The class has only static
 * constants, so callers read them directly and no state is shared. Several int groups reuse the
 * same numbers, so a bare value has to be read together with the characteristic or message it came
 * from.
 */
package com.amazon.device.bledfulib;

import java.util.UUID;

public final class BleConfig {
    /**
     * These first UUIDs share the Bluetooth base UUID and differ only in the 16-bit part of their
     * first group, while the OTA, vendor and logging ones below use their own 128-bit bases.
     */
    public static final UUID DEV_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID DEV_INFO_FIRMWARE_CHAR_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEV_INFO_SOFTWARE_CHAR_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_DSN_CHAR_UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_PNP_CHAR_UUID = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_NOTIFICATION_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("CFBFA000-762C-4912-A043-20E3ECDE0A2D");
    public static final UUID OTA_IMAGE_IDENTIFY_CHAR_UUID = UUID.fromString("CFBFA001-762C-4912-A043-20E3ECDE0A2D");
    public static final UUID OTA_IMAGE_BLOCK_CHAR_UUID = UUID.fromString("CFBFA002-762C-4912-A043-20E3ECDE0A2D");
    public static final UUID OTA_AUTH_BLOCK_CHAR_UUID = UUID.fromString("CFBFA003-762C-4912-A043-20E3ECDE0A2D");
    public static final UUID DEVICE_LOGGING_SERVICE_UUID = UUID.fromString("5de20000-5e8d-11e6-8b77-86f30ca893d3");
    public static final UUID DEVICE_LOGGING_TX_UUID = UUID.fromString("5de24a17-5e8d-11e6-8b77-86f30ca893d3");
    public static final UUID DEVICE_LOGGING_RX_UUID = UUID.fromString("5dd24a18-5e8d-11e6-8b77-86f30ca893d3");
    public static final int IMAGE_AUTH_SIZE = 64;
    public static final int IMAGE_HEADER_SIZE = 64;
    public static final int OTA_IMAGE_IDENTIFY_CMD_OFFSET = 0;
    public static final int OTA_IMAGE_IDENTIFY_CMD_SIZE = 1;
    public static final int OTA_DATA_BLOCK_NUMBER_SIZE = 2;
    /**
     * Status values run 0 to 5, while the request, verify and commit codes below start at 128, so
     * these two groups never overlap with each other.
     */
    public static final int OTA_UPDATE_UNDEFINED = 0;
    public static final int OTA_UPDATE_PROCEEDING = 1;
    public static final int OTA_UPDATE_FAILURE = 2;
    public static final int OTA_UPDATE_DEFERRED = 3;
    public static final int OTA_UPDATE_NOT_REQUIRED = 4;
    public static final int OTA_UPDATE_READY = 5;
    public static final int OTA_UPDATE_REQUEST = 128;
    public static final int OTA_UPDATE_VERIFY = 129;
    public static final int OTA_UPDATE_COMMIT = 130;
    public static final UUID VENDOR_CMD_CHAR_UUID = UUID.fromString("CFBFA004-762C-4912-A043-20E3ECDE0A2D");
    public static final int VENDOR_CMD_EMBEDDED_MODE_SWITCH = 16;
    public static final int VENDOR_CMD_IR_SWITCH = 13;
    public static final int VENDOR_CMD_IR_SWITCH_LENGTH = 2;
    public static final int VENDOR_COMMAND_IR_ID_CHANGE = 15;
    public static final int VENDOR_COMMAND_WIPE = 12;
    public static final int VENDOR_COMMAND_WIPE_UNPAIR = 14;
    /**
     * If read unsigned, the two-byte block number above allows 65,536 blocks, which at 232 bytes
     * each covers 15,204,352 bytes.
     */
    public static final int OTA_DATA_BLOCK_DATA_SIZE = 232;
    /**
     * These 128 to 130 values equal OTA_UPDATE_REQUEST, OTA_UPDATE_VERIFY and OTA_UPDATE_COMMIT.
     */
    public static final int AMAZON_LOG_REMOTE_METRICS_REQUEST = 128;
    public static final int AMAZON_LOG_PACKET_STATS_REQUEST = 129;
    public static final int AMAZON_LOG_LOG_REQUEST = 130;
    public static final int LOG_METRICS_REPORT_REQUEST = 132;
    public static final int LOG_METRICS_DEBUG_REPORT_REQUEST = 133;
}
