/*
 * Turns readings reported by a remote into counter metrics. Each public method creates one event
 * with count 1.0 under the program RemoteFeatureMetrics, attaches text dimensions, and records it
 * right away. Raw numbers are not sent as they are; durations and light levels are first mapped
 * into fixed labelled ranges, and getLuxGroup is the light mapping that both backlight and motion
 * events use. Nothing is kept between calls, so the methods can be called in any order.
 */
package com.amazon.device.bledfulib.metrics;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;

public class MetricUtility {
    private static final String BACKLIGHT = "backlight";
    private static final String BACKLIGHT_DURATION = "duration_backlight";
    /**
     * Same text as BACKLIGHT; this one is the operation name of the backlight event, while
     * BACKLIGHT is a dimension key in motion events.
     */
    private static final String BACKLIGHT_OPERATION = "backlight";
    private static final String COUNTER = "counter";
    private static final String FINDMY_DURATION = "duration_buzzer";
    private static final String FINDMY_OPERATION = "findmy";
    private static final String LUX = "lux";
    private static final String MOTION_OPERATION = "motion";
    private static final String PID_VID = "pidvid";
    private static final String PROGRAM = "RemoteFeatureMetrics";

    /**
     * Checks run from the lowest upper bound up and the first match wins, with each bound
     * inclusive. For example, 120 passes 100 and lands in "train station platforms", 5 or any
     * negative value gets the first label, and anything over 25000 falls through to the last.
     */
    private static String getLuxGroup(int lux) {
        if (lux <= 5) {
            return "backlight turns on";
        }
        if (lux <= 50) {
            return "public areas with dark surroundings";
        }
        if (lux <= 80) {
            return "office building hallway/toilet lighting";
        }
        if (lux <= 100) {
            return "very dark overcast day";
        }
        if (lux <= 150) {
            return "train station platforms";
        }
        if (lux <= 400) {
            return "office lighting";
        }
        if (lux <= 500) {
            return "sunrise or sunset on a clear day";
        }
        if (lux <= 1000) {
            return "overcast day/typical TV studio lighting";
        }
        if (lux <= 25000) {
            return "full daylight (not direct sun)";
        }
        return "direct sunlight";
    }

    public static void recordBacklightEvent(int pid, int vid, int duration, int lux) {
        KdmEvent backlightCountEvent = KdmRecorder.createEvent(PROGRAM, BACKLIGHT_OPERATION, 1.0d, COUNTER);
        // Each range starts above the previous bound and runs up to its own. For example, 10 gives
        // the first label, 45 gives "between 40 seconds to 50 seconds" and 301 gives "more than 5
        // minutes"; zero and negative durations land in the first range. The lower checks in later
        // branches repeat what earlier branches already ruled out.
        if (duration <= 10) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 0 seconds to 10 seconds");
        } else if (duration > 10 && duration <= 20) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 10 seconds to 20 seconds");
        } else if (duration > 20 && duration <= 30) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 20 seconds to 30 seconds");
        } else if (duration > 30 && duration <= 40) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 30 seconds to 40 seconds");
        } else if (duration > 40 && duration <= 50) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 40 seconds to 50 seconds");
        } else if (duration > 50 && duration <= 60) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 50 seconds to 60 seconds");
        } else if (duration > 60 && duration <= 120) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 1 minute to 2 minutes");
        } else if (duration > 120 && duration <= 300) {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "between 2 minutes to 5 minutes");
        } else {
            backlightCountEvent.setDimension(BACKLIGHT_DURATION, "more than 5 minutes");
        }
        // Joined as decimal text, so pid 1 and vid 2 give "1_2".
        backlightCountEvent.setDimension(PID_VID, String.valueOf(pid) + "_" + String.valueOf(vid));
        backlightCountEvent.setDimension(LUX, getLuxGroup(lux));
        backlightCountEvent.record();
    }

    public static void recordFindmyEvent(int duration) {
        KdmEvent findMyEvent = KdmRecorder.createEvent(PROGRAM, FINDMY_OPERATION, 1.0d, COUNTER);
        // Same ranges as backlight up to a minute, but everything above 60, such as 61 or 600,
        // shares the single label "more than 1 minute".
        if (duration <= 10) {
            findMyEvent.setDimension(FINDMY_DURATION, "between 0 seconds to 10 seconds");
        } else if (duration > 10 && duration <= 20) {
            findMyEvent.setDimension(FINDMY_DURATION, "between 10 seconds to 20 seconds");
        } else if (duration > 20 && duration <= 30) {
            findMyEvent.setDimension(FINDMY_DURATION, "between 20 seconds to 30 seconds");
        } else if (duration > 30 && duration <= 40) {
            findMyEvent.setDimension(FINDMY_DURATION, "between 30 seconds to 40 seconds");
        } else if (duration > 40 && duration <= 50) {
            findMyEvent.setDimension(FINDMY_DURATION, "between 40 seconds to 50 seconds");
        } else if (duration > 50 && duration <= 60) {
            findMyEvent.setDimension(FINDMY_DURATION, "between 50 seconds to 60 seconds");
        } else {
            findMyEvent.setDimension(FINDMY_DURATION, "more than 1 minute");
        }
        findMyEvent.record();
    }

    public static void recordMotionEvent(int lux, int backlight) {
        KdmEvent motionEvent = KdmRecorder.createEvent(PROGRAM, MOTION_OPERATION, 1.0d, COUNTER);
        motionEvent.setDimension(LUX, getLuxGroup(lux));
        String backlightState = "on";
        // Only exactly 0 counts as off; any other value, negative included, is reported as on.
        if (backlight == 0) {
            backlightState = "off";
        }
        motionEvent.setDimension(BACKLIGHT, backlightState);
        motionEvent.record();
    }
}
