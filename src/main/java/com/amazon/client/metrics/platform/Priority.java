/*
 * Record priorities, printed by name in log lines and converted from the framework enum by
 * matching name.
 */
package com.amazon.client.metrics.platform;

import com.amazon.android.metrics.MetricsPriority;

/**
 * The platform's record priorities, one for each priority of the framework.
 */
public enum Priority {
    NORMAL,
    HIGH;

    public static Priority convertFromFrameworkPriority(MetricsPriority frameworkPriority) {
        return valueOf(frameworkPriority.name());
    }
}
