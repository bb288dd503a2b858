/*
 * Declares how events are made and recorded, with one session id for the factory. It makes plain,
 * concurrent, click-stream and engagement events, each with shorter overloads, and a periodic
 * reporter that records on a schedule. A caller creates an event, fills it through the MetricEvent
 * setters and hands it to one of the record methods, with or without a priority.
 */
package com.amazon.android.metrics;

/**
 * Creates metric events and records them.
 */
public interface MetricsFactory {
    String getSessionID();

    /**
     * The shorter overloads leave the event type, and whether running timers are allowed, to the
     * implementation.
     */
    MetricEvent createMetricEvent(String program, String source);

    MetricEvent createMetricEvent(String program, String source, MetricEventType metricEventType);

    MetricEvent createMetricEvent(String program, String source, MetricEventType metricEventType,
                                  boolean allowRunningTimers);

    MetricEvent createConcurrentMetricEvent(String program, String source);

    MetricEvent createConcurrentMetricEvent(String program, String source, MetricEventType metricEventType);

    MetricEvent createConcurrentMetricEvent(String program, String source, MetricEventType metricEventType,
                                            boolean allowRunningTimers);

    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source);

    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source,
                                                         MetricEventType metricEventType);

    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source,
                                                         MetricEventType metricEventType,
                                                         boolean allowRunningTimers);

    MetricEvent createEngagementMetricEvent(String program, String source);

    MetricEvent createEngagementMetricEvent(String program, String source, MetricEventType metricEventType);

    MetricEvent createEngagementMetricEvent(String program, String source, MetricEventType metricEventType,
                                            boolean allowRunningTimers);

    PeriodicMetricReporter createPeriodicMetricReporter(String program, String source,
                                                        MetricEventType metricEventType,
                                                        MetricsPriority priority);

    /**
     * The one-argument form leaves the priority to the implementation. The waiting and concurrent
     * forms differ only in how the call runs, which this interface does not fix.
     */
    void record(MetricEvent event);

    void record(MetricEvent event, MetricsPriority priority);

    void waitForRecord(MetricEvent event, MetricsPriority priority);

    void concurrentRecord(MetricEvent event, MetricsPriority priority);
}
