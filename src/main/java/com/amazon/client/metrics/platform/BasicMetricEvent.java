/*
 * Holds one event's data in four insertion-ordered maps, which every mutator and reader guards
 * with the event's own lock. A counter keeps its last set or summed value, and a timer sums its
 * durations and its sample counts. A running timer keeps its start time until stopped, and the
 * elapsed time then becomes a one-sample timer value. A recording factory checks
 * validateMetricEvent and reads the maps through getAsDataPoints. Because the class implements
 * both the platform and the framework interfaces, either side can use the same object.
 */
package com.amazon.client.metrics.platform;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metric event that keeps its counters, timers and strings in memory. Every method locks the
 * event, so one event may be used from several threads. Timers are in milliseconds; a running
 * timer makes the event invalid unless running timers were allowed.
 */
public class BasicMetricEvent implements MetricEvent, com.amazon.android.metrics.MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final MetricEventType mMetricEventType;
    private final boolean mAllowRunningTimers;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    /** Per timer: the total time and the number of samples it stands for. */
    private final Map<String, double[]> mTimers = new LinkedHashMap<>();
    /**
     * Start times come from SystemClock.elapsedRealtime(), in milliseconds since boot. A name is
     * here only between startTimer and stopTimer, removeTimer or clear.
     */
    private final Map<String, Long> mRunningTimers = new LinkedHashMap<>();
    private final Map<String, String> mStrings = new LinkedHashMap<>();

    public BasicMetricEvent(String program, String source, MetricEventType metricEventType,
                            boolean allowRunningTimers) {
        mProgram = program;
        mSource = source;
        mMetricEventType = metricEventType;
        mAllowRunningTimers = allowRunningTimers;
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

    @Override
    public synchronized void addCounter(String counterName, double counterValue) {
        mCounters.put(counterName, counterValue);
    }

    @Override
    public synchronized void incrementCounter(String counterName, double toAdd) {
        // An absent counter starts at toAdd. Incrementing 2 by 3 gives 5.
        mCounters.merge(counterName, toAdd, Double::sum);
    }

    @Override
    public synchronized void removeCounter(String counterName) {
        mCounters.remove(counterName);
    }

    @Override
    public void addTimer(String timerName, double timerValue) {
        // Not synchronized itself; the three-argument form it calls takes the lock.
        addTimer(timerName, timerValue, 1);
    }

    @Override
    public synchronized void addTimer(String timerName, double timerValue, int repeat) {
        // Index 0 sums the durations and index 1 the samples. addTimer("t", 100, 3) followed by
        // addTimer("t", 50) leaves 150 over 4 samples.
        double[] timer = mTimers.computeIfAbsent(timerName, name -> new double[2]);
        timer[0] += timerValue;
        timer[1] += repeat;
    }

    @Override
    public synchronized void startTimer(String timerName) {
        // Starting a timer that is already running replaces its start time, so the earlier start
        // is lost.
        mRunningTimers.put(timerName, SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void stopTimer(String timerName) {
        Long start = mRunningTimers.remove(timerName);
        // Stopping a timer that was never started adds nothing.
        if (start != null) {
            addTimer(timerName, SystemClock.elapsedRealtime() - start);
        }
    }

    @Override
    public synchronized void removeTimer(String timerName) {
        mTimers.remove(timerName);
        mRunningTimers.remove(timerName);
    }

    @Override
    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    @Override
    public synchronized void appendString(String name, String value) {
        // An absent name takes the value as given; otherwise the value is appended to the end of
        // the stored one.
        mStrings.merge(name, value, String::concat);
    }

    @Override
    public synchronized void removeString(String name) {
        mStrings.remove(name);
    }

    @Override
    public synchronized void clear() {
        mCounters.clear();
        mTimers.clear();
        // Clearing the running timers as well makes the event valid again, even when running
        // timers are not allowed.
        mRunningTimers.clear();
        mStrings.clear();
    }

    @Override
    public synchronized List<DataPoint> getAsDataPoints() {
        List<DataPoint> dataPoints = new ArrayList<>();
        for (Map.Entry<String, Double> e : mCounters.entrySet()) {
            // Counters come first, then timers, then strings. A counter of 2 becomes the value
            // "2.0" with one sample.
            dataPoints.add(new DataPoint(e.getKey(), String.valueOf(e.getValue()), 1, DataPointType.CT));
        }
        for (Map.Entry<String, double[]> e : mTimers.entrySet()) {
            // The sample sum is held as a double and cast back to int for the data point.
            dataPoints.add(new DataPoint(e.getKey(), String.valueOf(e.getValue()[0]), (int) e.getValue()[1],
                    DataPointType.TI));
        }
        for (Map.Entry<String, String> e : mStrings.entrySet()) {
            dataPoints.add(new DataPoint(e.getKey(), e.getValue(), 1, DataPointType.DV));
        }
        return dataPoints;
    }

    @Override
    public synchronized boolean validateMetricEvent() {
        return mAllowRunningTimers || mRunningTimers.isEmpty();
    }
}
