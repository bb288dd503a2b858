/*
 * Declares what a factory needs from an event to record it. Besides the same setters as the
 * framework interface, it exposes the data points to write and a validity check that record
 * consults first. Its event type is the platform enum, which converts to the framework type by
 * name.
 */
package com.amazon.client.metrics.platform;

import java.util.List;

/**
 * A metric event as the platform records it: its counters, timers and strings become data points.
 */
public interface MetricEvent {
    String getProgram();

    String getSource();

    MetricEventType getMetricEventType();

    void addCounter(String counterName, double counterValue);

    void incrementCounter(String counterName, double toAdd);

    void removeCounter(String counterName);

    void addTimer(String timerName, double timerValue);

    void addTimer(String timerName, double timerValue, int repeat);

    void startTimer(String timerName);

    void stopTimer(String timerName);

    void removeTimer(String timerName);

    void addString(String name, String value);

    void appendString(String name, String value);

    void removeString(String name);

    void clear();

    /** A new list, which the caller may extend. */
    List<DataPoint> getAsDataPoints();

    /** False for an event that must not be recorded. */
    boolean validateMetricEvent();
}
