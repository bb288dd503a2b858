/*
 * Framework event types, matched by name to the platform's own enum.
 */
package com.amazon.android.metrics;

public enum MetricEventType {
    DEFAULT
}
