/*
 * Declares the framework view of an event that apps fill with named counters, timers and strings.
 * Each kind can be added and removed, and has one further update: increment, start and stop, or
 * append. clear empties all of them. The platform event classes implement it alongside their own
 * interface.
 */
package com.amazon.android.metrics;

/**
 * A metric event as apps see it: counters, timers and strings under one program and source.
 */
public interface MetricEvent {
    String getProgram();

    String getSource();

    MetricEventType getFrameworkMetricEventType();

    void addCounter(String counterName, double counterValue);

    void incrementCounter(String counterName, double toAdd);

    void removeCounter(String counterName);

    void addTimer(String timerName, double timerValue);

    /** Adds a timer value that stands for repeat samples. */
    void addTimer(String timerName, double timerValue, int repeat);

    void startTimer(String timerName);

    void stopTimer(String timerName);

    void removeTimer(String timerName);

    void addString(String name, String value);

    void appendString(String name, String value);

    void removeString(String name);

    void clear();
}
