/*
 * Owns one event made through the factory, a list of tracked events and a single-thread scheduler.
 * On each run the scheduler records the reporter's own event, then each tracked event in list
 * order, all at the reporter's fixed priority. The factory clears every event it records, so each
 * run logs only what was added since the last.
 */
package com.amazon.client.metrics.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records through the factory, on a thread of its own, at the end of every period. An event with
 * no data points is passed over for that period.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {
    private final LoggerMetricsFactoryImpl mFactory;
    private final Priority mPriority;
    private final MetricEvent mMetricEvent;
    /**
     * Copy-on-write, so tracking can change from other threads while a run iterates. A run sees
     * the list as it stood when the run began.
     */
    private final List<MetricEvent> mTrackedEvents = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService mExecutor;

    public PeriodicMetricReporterImpl(LoggerMetricsFactoryImpl factory, String program, String source,
                                      MetricEventType metricEventType, Priority priority) {
        mFactory = factory;
        mPriority = priority;
        mMetricEvent = factory.createMetricEvent(program, source, metricEventType);
    }

    @Override
    public synchronized void startRecordingPeriodically(long period, TimeUnit unit) {
        // Stopping any earlier scheduler first keeps at most one running, so calling again with a
        // new period replaces the old schedule.
        shutdown();
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes one full period after this call, not at once.
        mExecutor.scheduleAtFixedRate(this::recordAll, period, period, unit);
    }

    @Override
    public MetricEvent getMetricEvent() {
        return mMetricEvent;
    }

    @Override
    public synchronized void shutdown() {
        if (mExecutor != null) {
            // shutdownNow interrupts a run in progress and cancels later ones. The reporter can be
            // started again afterwards.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    @Override
    public MetricEvent createTrackedMetricEvent(String program, String source) {
        return createTrackedMetricEvent(program, source, MetricEventType.getDefault());
    }

    @Override
    public MetricEvent createTrackedMetricEvent(String program, String source, MetricEventType metricEventType) {
        // Tracked events come from the factory's three-argument form, so running timers are
        // disallowed for them.
        MetricEvent event = mFactory.createMetricEvent(program, source, metricEventType);
        mTrackedEvents.add(event);
        return event;
    }

    @Override
    public void stopTrackingMetricEvent(MetricEvent metricEvent) {
        mTrackedEvents.remove(metricEvent);
    }

    private void recordAll() {
        record(mMetricEvent);
        for (MetricEvent event : mTrackedEvents) {
            record(event);
        }
    }

    private void record(MetricEvent event) {
        // Validity is still checked by the factory after this emptiness check.
        if (!event.getAsDataPoints().isEmpty()) {
            mFactory.record(event, mPriority);
        }
    }
}
