/*
 * Framework record priorities, matched by name to the platform's Priority enum.
 */
package com.amazon.android.metrics;

public enum MetricsPriority {
    NORMAL,
    HIGH
}
