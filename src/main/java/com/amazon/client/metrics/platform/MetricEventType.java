/*
 * Converts between the platform and framework event types by constant name, so both enums must
 * keep the same names. valueOf throws IllegalArgumentException when a name has no match.
 */
package com.amazon.client.metrics.platform;

/**
 * The platform's event types, one for each type of the framework.
 */
public enum MetricEventType {
    DEFAULT;

    public static MetricEventType getDefault() {
        return DEFAULT;
    }

    public static MetricEventType convertFromFrameworkType(com.amazon.android.metrics.MetricEventType frameworkType) {
        return valueOf(frameworkType.name());
    }

    public com.amazon.android.metrics.MetricEventType convertToFrameworkType() {
        return com.amazon.android.metrics.MetricEventType.valueOf(name());
    }
}
