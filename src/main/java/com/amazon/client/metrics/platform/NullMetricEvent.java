/*
 * Accepts every setter call and keeps only program, source and type. It reports no data points and
 * is never valid. LoggerMetricsFactoryImpl.record therefore logs a warning and skips it, and
 * PeriodicMetricReporterImpl passes over it before it even reaches the factory.
 */
package com.amazon.client.metrics.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric event that keeps nothing and is never recorded.
 */
public class NullMetricEvent implements MetricEvent, com.amazon.android.metrics.MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final MetricEventType mMetricEventType;

    public NullMetricEvent(String program, String source, MetricEventType metricEventType) {
        mProgram = program;
        mSource = source;
        mMetricEventType = metricEventType;
    }

    @Override
    public String getProgram() {
        return mProgram;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public MetricEventType getMetricEventType() {
        return mMetricEventType;
    }

    @Override
    public com.amazon.android.metrics.MetricEventType getFrameworkMetricEventType() {
        return mMetricEventType.convertToFrameworkType();
    }

    /**
     * The setters do nothing, so calls leave the event unchanged and getAsDataPoints stays empty.
     */
    @Override
    public void addCounter(String counterName, double counterValue) {
    }

    @Override
    public void incrementCounter(String counterName, double toAdd) {
    }

    @Override
    public void removeCounter(String counterName) {
    }

    @Override
    public void addTimer(String timerName, double timerValue) {
    }

    @Override
    public void addTimer(String timerName, double timerValue, int repeat) {
    }

    @Override
    public void startTimer(String timerName) {
    }

    @Override
    public void stopTimer(String timerName) {
    }

    @Override
    public void removeTimer(String timerName) {
    }

    @Override
    public void addString(String name, String value) {
    }

    @Override
    public void appendString(String name, String value) {
    }

    @Override
    public void removeString(String name) {
    }

    @Override
    public void clear() {
    }

    @Override
    public List<DataPoint> getAsDataPoints() {
        // A fresh list on each call, so a caller may add to it without affecting other callers.
        return new ArrayList<>();
    }

    @Override
    public boolean validateMetricEvent() {
        // False keeps the event out of every record, whatever was set on it.
        return false;
    }
}
