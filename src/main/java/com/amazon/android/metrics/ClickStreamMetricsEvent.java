package com.amazon.android.metrics;

/**
 * A metric event of the click stream.
 */
public interface ClickStreamMetricsEvent extends MetricEvent {
}
