/*
 * Builds platform events and turns them into log lines. Plain, concurrent and click-stream events
 * are all BasicMetricEvent instances. The shorter overloads fill in the default event type and set
 * allowRunningTimers to false. record checks validity, reads the data points and writes them with
 * the priority, then clears the event so the next record starts empty. Everything runs on the
 * caller's thread.
 */
package com.amazon.client.metrics.platform;

import android.util.Log;

import com.amazon.android.metrics.ClickStreamMetricsEvent;

import java.util.List;
import java.util.UUID;

/**
 * Creates metric events and records them by writing each as one line to the log (tag
 * "MetricsLogger", level INFO):
 * <pre>PROGRAM:SOURCE:NAME1=VALUE1;TYPE;SAMPLES,...,NAMEN=VALUEN;TYPE;SAMPLES:PRIORITY</pre>
 * An event whose validateMetricEvent() is false is dropped. A recorded event is cleared. Events
 * are recorded as they are handed in, so waiting and concurrent records take the same path.
 */
public class LoggerMetricsFactoryImpl {
    private static final String TAG = "MetricsLogger";

    /**
     * A random UUID made once per factory, so getSessionID returns the same id for the factory's
     * whole life.
     */
    private final String mSessionId = UUID.randomUUID().toString();

    public String getSessionID() {
        return mSessionId;
    }

    public MetricEvent createMetricEvent(String program, String source) {
        return createMetricEvent(program, source, MetricEventType.getDefault());
    }

    public MetricEvent createMetricEvent(String program, String source, MetricEventType metricEventType) {
        // With running timers disallowed, such an event is dropped while any of its timers is
        // still running.
        return createMetricEvent(program, source, metricEventType, false);
    }

    public MetricEvent createMetricEvent(String program, String source, MetricEventType metricEventType,
                                         boolean allowRunningTimers) {
        return new BasicMetricEvent(program, source, metricEventType, allowRunningTimers);
    }

    /** Every event locks itself, so a concurrent event is a basic one. */
    public MetricEvent createConcurrentMetricEvent(String program, String source) {
        return createMetricEvent(program, source);
    }

    public MetricEvent createConcurrentMetricEvent(String program, String source, MetricEventType metricEventType) {
        return createMetricEvent(program, source, metricEventType);
    }

    public MetricEvent createConcurrentMetricEvent(String program, String source, MetricEventType metricEventType,
                                                   boolean allowRunningTimers) {
        return createMetricEvent(program, source, metricEventType, allowRunningTimers);
    }

    public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source) {
        return createClickStreamMetricEvent(program, source, MetricEventType.getDefault());
    }

    public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source,
                                                                MetricEventType metricEventType) {
        return createClickStreamMetricEvent(program, source, metricEventType, false);
    }

    public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source,
                                                                MetricEventType metricEventType,
                                                                boolean allowRunningTimers) {
        // The private subclass adds nothing to BasicMetricEvent but the click-stream marker type.
        return new ClickStreamMetricEvent(program, source, metricEventType, allowRunningTimers);
    }

    public MetricEvent createEngagementMetricEvent(String program, String source) {
        return new BasicEngagementMetricEvent(program, source);
    }

    public MetricEvent createEngagementMetricEvent(String program, String source, MetricEventType metricEventType) {
        return new BasicEngagementMetricEvent(program, source, metricEventType);
    }

    public MetricEvent createEngagementMetricEvent(String program, String source, MetricEventType metricEventType,
                                                   boolean allowRunningTimers) {
        return new BasicEngagementMetricEvent(program, source, metricEventType, allowRunningTimers);
    }

    public void record(MetricEvent event) {
        // Defaults to NORMAL priority.
        record(event, Priority.NORMAL);
    }

    public void record(MetricEvent event, Priority priority) {
        // An invalid event is left untouched, with its data and running timers kept, so it can be
        // recorded later once valid.
        if (!event.validateMetricEvent()) {
            Log.w(TAG, "Invalid metric event " + event.getProgram() + ":" + event.getSource() + ", not recorded");
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(event.getProgram()).append(':').append(event.getSource()).append(':');
        List<DataPoint> dataPoints = event.getAsDataPoints();
        // Example: program P, source S, a counter c of 2 and a timer t of 150 over 4 samples at
        // NORMAL give P:S:c=2.0;CT;1,t=150.0;TI;4:NORMAL. An event with no data gives P:S::NORMAL.
        for (int i = 0; i < dataPoints.size(); i++) {
            DataPoint dp = dataPoints.get(i);
            if (i != 0) {
                line.append(',');
            }
            line.append(dp.getName()).append('=').append(dp.getValue()).append(';')
                    .append(dp.getType()).append(';').append(dp.getSamples());
        }
        line.append(':').append(priority);
        // Clearing comes after the data points are read and before the line is logged. The logged
        // line is therefore a snapshot, and the event is reused empty. Clearing also drops running
        // timers.
        event.clear();
        Log.i(TAG, line.toString());
    }

    public void waitForRecord(MetricEvent event, Priority priority) {
        // Returns only after the line is logged, since record runs on the caller's thread.
        record(event, priority);
    }

    public void concurrentRecord(MetricEvent event, Priority priority) {
        record(event, priority);
    }

    private static class ClickStreamMetricEvent extends BasicMetricEvent implements ClickStreamMetricsEvent {
        ClickStreamMetricEvent(String program, String source, MetricEventType metricEventType,
                               boolean allowRunningTimers) {
            super(program, source, metricEventType, allowRunningTimers);
        }
    }
}
