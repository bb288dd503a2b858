/*
 * Declares the platform reporter. Its methods match the framework reporter one for one, but take
 * and return platform events and event types.
 */
package com.amazon.client.metrics.platform;

import java.util.concurrent.TimeUnit;

/**
 * Records its own event, and the events it tracks, once every period until it is shut down.
 */
public interface PeriodicMetricReporter {
    void startRecordingPeriodically(long period, TimeUnit unit);

    MetricEvent getMetricEvent();

    void shutdown();

    MetricEvent createTrackedMetricEvent(String program, String source);

    MetricEvent createTrackedMetricEvent(String program, String source, MetricEventType metricEventType);

    void stopTrackingMetricEvent(MetricEvent metricEvent);
}
