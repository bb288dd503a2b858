/*
 * Records firmware-update metrics as counter events under one program name: each method creates an
 * event through KdmRecorder, attaches string dimensions and records it at once. Two methods turn a
 * millisecond duration into one of a fixed set of labelled ranges, and the third tags an operation
 * with device IDs, firmware version, an optional battery level and an error type. All methods are
 * static and share no mutable state, so they can be called in any order.
 */
package com.amazon.device.blepa.metrics;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;

public class MetricUtility {
    private static final String KEY = "package";
    private static final String PROGRAM = "RdmDfuMetrics";
    private static final String PARAM_PID = "pid";
    private static final String PARAM_VID = "vid";
    private static final String DFU = "dfuDialog";
    private static final String DFU_OPERATION = "dfuOperation";
    private static final String DFU_DURATION = "dfuDuration";
    private static final String DIALOG_DURATION = "dialogDuration";
    private static final String DFU_FAILURE = "dfuFailure";
    private static final String CURRENT_TIME = "currentTime";
    private static final String ERROR_TYPE = "errorType";
    private static final String COUNTER = "counter";
    private static final String BATTERY_LEVEL = "batteryLevel";
    /**
     * Value callers pass as batteryLevel when no reading exists; recordKdmMetricForDfu then leaves
     * the battery dimension off the event.
     */
    public static final int UNAVAILABLE_BATTERY_LEVEL = -1;
    private static final String FIRMWARE_VERSION = "firmwareVersion";

    public static void recordScreenDurationKdmMetricForDfu(int screenDuration) {

        KdmEvent kdmEvent = KdmRecorder.createEvent(PROGRAM, DFU, 1.0, COUNTER);
        // Durations are in milliseconds, matching the labels, and the ranges have no gaps, so
        // every int gets one label: exactly 300000 falls in the 30-seconds-to-5-minutes bucket
        // because that upper bound is inclusive, and negative values fall into the first bucket.
        if (screenDuration < 30000)
        {
            kdmEvent.setDimension(DIALOG_DURATION, "less than 30 seconds");
        } else if( screenDuration >= 30000 && screenDuration <= 300000) {
            kdmEvent.setDimension(DIALOG_DURATION, "between 30 seconds to 5 minutes");
        } else if(screenDuration > 300000 && screenDuration <= 900000) {
            kdmEvent.setDimension(DIALOG_DURATION, "greater than 5 minutes to 15 minutes");
        } else if (screenDuration > 900000) {
            kdmEvent.setDimension(DIALOG_DURATION, "greater than 15 minutes");
        }
        kdmEvent.record();

    }

    public static void recordKdmMetricForDfu(String operation,int pid,int vid,String message,int firmwareVersion,int batteryLevel) {
        // The operation string becomes the event name, so each operation is counted separately,
        // each call adding 1.0.
        KdmEvent kdmEvent = KdmRecorder.createEvent(PROGRAM, operation, 1.0, COUNTER);
        kdmEvent.setDimension(PARAM_PID, String.valueOf(pid));
        kdmEvent.setDimension(PARAM_VID,String.valueOf(vid));
        // An explicit message always takes precedence. Only a null message on the "dfuFailure"
        // operation gets the default disconnection text, and other operations with a null message
        // carry no error type.
        if(message != null) {
            kdmEvent.setDimension(ERROR_TYPE, message);
        } else if ( DFU_FAILURE.equals(operation)) {
            kdmEvent.setDimension(ERROR_TYPE,"GATT Disconnected for unknown reason");
        }
        if(batteryLevel != UNAVAILABLE_BATTERY_LEVEL) {
            kdmEvent.setDimension(BATTERY_LEVEL, String.valueOf(batteryLevel));
        }
        // Firmware version is attached on every call, unlike battery level.
        kdmEvent.setDimension(FIRMWARE_VERSION, String.valueOf(firmwareVersion));
        kdmEvent.record();
    }

    public static void recordDFUDurationKdmMetricForDfu(int operationDuration) {

        KdmEvent kdmEvent = KdmRecorder.createEvent(PROGRAM, DFU_OPERATION, 1.0, COUNTER);

        // Ten-second buckets with inclusive lower bounds: 19999 gives "10 seconds to less than 20
        // seconds", 20000 moves to the next bucket, and 60000 or more lands in the last one.
        if (operationDuration < 10000)
        {
            kdmEvent.setDimension(DFU_DURATION, "less than 10 seconds");
        }
        else if( operationDuration >= 10000 && operationDuration < 20000)
        {
            kdmEvent.setDimension(DFU_DURATION, "10 seconds to less than 20 seconds");
        }
        else if(operationDuration >= 20000 && operationDuration < 30000)
        {
            kdmEvent.setDimension(DFU_DURATION, "20 seconds to less than 30 seconds");
        }
        else if(operationDuration >= 30000 && operationDuration < 40000) {
            kdmEvent.setDimension(DFU_DURATION, "30 seconds to less than 40 seconds");
        } else if(operationDuration >= 40000 && operationDuration < 50000) {
            kdmEvent.setDimension(DFU_DURATION, "40 seconds to less than 50 seconds");
        } else if(operationDuration >= 50000 && operationDuration < 60000) {
            kdmEvent.setDimension(DFU_DURATION, "50 seconds to less than 60 seconds");
        } else if(operationDuration >= 60000) {
            kdmEvent.setDimension(DFU_DURATION, "greater than 60 seconds");
        }
        kdmEvent.record();

    }
}
