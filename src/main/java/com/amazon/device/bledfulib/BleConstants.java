/*
 * Groups shared constants for the Bluetooth remote library into two nested holders: small int
 * codes that tag kinds of metrics data, and the string keys that name error kinds. Both nested
 * classes hold only static final compile-time constants. They are reached as
 * BleConstants.ErrorTypes.X without any instance, even though the nested classes are not declared
 * static.
 */
package com.amazon.device.bledfulib;

public final class BleConstants {

    /**
     * Codes are 1, 2, 3, 5 and 6; none of these constants uses 4, and END_OF_LOGS sits between
     * PACKET_STATS and MOTION by value, not by declaration order.
     */
    public final class MetricsDataTypes {
        public static final int BACKLIGHT = 1;
        public static final int END_OF_LOGS = 5;
        public static final int FINDMY = 2;
        public static final int MOTION = 6;
        public static final int PACKET_STATS = 3;
    }

    /**
     * Since these fields are compile-time constants, their text is copied into the classes that
     * use them when those are compiled, so changing a value takes effect there only after they are
     * recompiled.
     */
    public final class ErrorTypes {
        public static final String AUTH_BLOCK_WRITE = "auth_block_write";
        public static final String BATTERY_INFO_NOT_AVAILABLE = "battery_info_not_available";
        public static final String BLOCK_CHARACTERISTIC = "block_characteristic";
        public static final String BLOCK_NOTIFICATION_INVALID_LENGTH = "block_notification_invalid_length";
        public static final String BT_CRASH = "bt_crash";
        /**
         * Here the text drops the word "reply" that the constant name has.
         */
        public static final String CHAR_IDENTIFY_REPLY_INVALID_LENGTH = "char_identify_invalid_length";
        public static final String CHAR_INIT = "char_init";
        public static final String CHAR_VENDOR_INIT = "char_vendor_init";
        public static final String COMMAND_RESPONSE_TIMEOUT = "command_response_timeout";
        public static final String CREATE_IMAGE_IDENTIFIER = "create_image_identifier";
        public static final String DEVICE_INFO_SERVICE_NULL = "device_info_service_null";
        public static final String DEVICE_LOGGING_RX_INITIALIZE = "device_logging_rx_initialize";
        public static final String DEVICE_LOGGING_SERVICE = "device_logging_service";
        public static final String DEVICE_LOGGING_TX_INITIALIZE = "device_logging_tx_initialize";
        /**
         * The text adds "_unknown_reason" beyond what the constant name says.
         */
        public static final String DFU_FAILURE = "dfu_failure_unknown_reason";
        public static final String DFU_SERVICE_UNAVAILABLE = "dfu_service_unavailable";
        public static final String DFU_TIMEOUT = "dfu_timeout";
        public static final String DSN_FIRMWARE_UNAVAILABLE = "dsn_firmware_unavailable";
        public static final String GATT_CONNECTION_CREATION = "gatt_connection_creation";
        public static final String HANDLE_CHARACTERISTIC_WRITE = "handle_characteristic_write";
        public static final String IMAGE_SIZE_ZERO = "image_size_zero";
        public static final String INVALID_CONFIG = "invalid_config";
        public static final String INVALID_REQUEST = "invalid_request";
        public static final String INVALID_VERSION_TEXT = "invalid_version_text";
        public static final String IR_ID_CHANGE = "ir_id_change";
        public static final String IR_ID_WRITE = "ir_id_write";
        public static final String IR_WRITE = "ir_write";
        public static final String LOGGING = "logging";
        public static final String LOGGING_DESCRIPTOR_WRITE = "logging_descriptor_write";
        public static final String LOG_METRICS_DEBUG_REPORT = "log_metrics_debug_report";
        public static final String NULL_BATTERY_SERVICE = "null_battery_service";
        public static final String NULL_BT_ADAPTER = "null_bt_adapter";
        public static final String NULL_DATA_BLOCK = "null_data_block";
        public static final String OTA_UPDATE = "ota_update";
        public static final String REMOTE_BATTERY_LOW = "remote_battery_low";
        public static final String REMOTE_COMMAND_WIPE = "remote_command_wipe";
        public static final String REMOTE_CONNECTION = "remote_connection";
        public static final String REMOTE_CONNECTIVITY = "remote_connectivity";
        public static final String REMOTE_INFO = "remote_info";
        public static final String SCREEN_OFF = "screen_off";
        public static final String SEND_BLOCK = "send_block";
        public static final String SEND_IMAGE_IDENTIFIER = "send_image_identifier";
        public static final String SWITCH_EMBED_MODE = "switch_embed_mode";
        /**
         * Word order is reversed: the name is SWITCH_IR but the text is "ir_switch", unlike
         * SWITCH_EMBED_MODE just above.
         */
        public static final String SWITCH_IR = "ir_switch";
        public static final String UNSUPPORTED_REQUEST = "unsupported_request";
        /**
         * The constant name is spelled UX_INTERUPTTED while its text reads "ux_interrupted";
         * callers must use the name as written.
         */
        public static final String UX_INTERUPTTED = "ux_interrupted";
        public static final String VERSION_QUERY = "version_query";
        public static final String WRITE_EMBED_MODE = "write_embed_mode";
    }
}
