/*
 * Adapts a LoggerMetricsFactoryImpl to the framework MetricsFactory interface, so that callers
 * using the framework metrics types reach the platform implementation. Each method forwards to the
 * one delegate factory. On the way in, framework event types and priorities are converted to their
 * platform forms; on the way out, platform events are cast to the framework interfaces. Events
 * handed out by a periodic reporter are wrapped in MetricEventAdapter. The record methods unwrap
 * them before passing them on, so each platform call receives a platform MetricEvent. Nothing else
 * is shared between calls.
 */
package com.amazon.client.metrics.platform;

import android.util.Log;

import com.amazon.android.metrics.MetricsPriority;

import java.util.concurrent.TimeUnit;

public class FrameworkMetricsFactoryAdapter implements com.amazon.android.metrics.MetricsFactory {

  /**
   * Used only by the debug log in PeriodicMetricReporterAdapter.stopTrackingMetricEvent, which
   * reaches it as a static of the enclosing class.
   */
  private static final String TAG = FrameworkMetricsFactoryAdapter.class.getSimpleName();

  /**
   * Target of every call in this class; periodic reporters built here also receive this same
   * instance, so their events go through the same factory.
   */
  private final LoggerMetricsFactoryImpl mDelegate;

  public FrameworkMetricsFactoryAdapter() {
    // Each adapter owns a fresh delegate, so separate adapters do not share factory state such as
    // the session ID.
    this.mDelegate = new LoggerMetricsFactoryImpl();
  }

  @Override
  public String getSessionID() {
    // The session ID is whatever the owned delegate reports; this adapter keeps none of its own.
    return mDelegate.getSessionID();
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createMetricEvent(String program,
                                                                  String source) {
    // The delegate returns a platform event. The cast succeeds only when that runtime object also
    // implements the framework MetricEvent interface; otherwise it throws ClassCastException here,
    // at creation rather than at record time.
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createMetricEvent(program, source);
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createMetricEvent(String program,
                                                                  String source,
                                                                  com.amazon.android.metrics.MetricEventType frameworkMetricEventType) {
    // The framework event type is mapped to the platform MetricEventType before delegating, and
    // the result is cast as in the two-argument overload.
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType));
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createMetricEvent(String program,
                                                                  String source,
                                                                  com.amazon.android.metrics.MetricEventType frameworkMetricEventType,
                                                                  boolean allowRunningTimers) {
    // allowRunningTimers is passed to the delegate unchanged.
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType), allowRunningTimers);
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createConcurrentMetricEvent(String program,
                                                                            String source) {
    // The concurrent overloads follow the same forward, convert and cast pattern as
    // createMetricEvent, but call the delegate's concurrent factory method.
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createConcurrentMetricEvent(program, source);
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createConcurrentMetricEvent(String program,
                                                                            String source,
                                                                            com.amazon.android.metrics.MetricEventType frameworkMetricEventType) {
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createConcurrentMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType));
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createConcurrentMetricEvent(String program,
                                                                            String source,
                                                                            com.amazon.android.metrics.MetricEventType frameworkMetricEventType,
                                                                            boolean allowRunningTimers) {
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createConcurrentMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType), allowRunningTimers);
  }

  @Override
  public com.amazon.android.metrics.ClickStreamMetricsEvent createClickStreamMetricEvent(String program,
                                                                                         String source) {
    // No cast is needed here, because the delegate's click-stream factory method already returns a
    // type assignable to the framework ClickStreamMetricsEvent.
    return mDelegate.createClickStreamMetricEvent(program, source);
  }

  @Override
  public com.amazon.android.metrics.ClickStreamMetricsEvent createClickStreamMetricEvent(String program,
                                                                                         String source,
                                                                                         com.amazon.android.metrics.MetricEventType frameworkMetricEventType) {
    return mDelegate.createClickStreamMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType));
  }

  @Override
  public com.amazon.android.metrics.ClickStreamMetricsEvent createClickStreamMetricEvent(String program,
                                                                                         String source,
                                                                                         com.amazon.android.metrics.MetricEventType frameworkMetricEventType,
                                                                                         boolean allowRunningTimers) {
    return mDelegate.createClickStreamMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType), allowRunningTimers);
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createEngagementMetricEvent(String program,
                                                                            String source) {
    // Engagement events are cast to the general framework MetricEvent, not to an
    // engagement-specific framework type.
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createEngagementMetricEvent(program, source);
  }
  
  @Override
  public com.amazon.android.metrics.MetricEvent createEngagementMetricEvent(String program,
                                                                            String source,
                                                                            com.amazon.android.metrics.MetricEventType frameworkMetricEventType) {
    return (com.amazon.android.metrics.MetricEvent) mDelegate.createEngagementMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType));
  }

  @Override
  public com.amazon.android.metrics.MetricEvent createEngagementMetricEvent(String program,
                                                                            String source,
                                                                            com.amazon.android.metrics.MetricEventType frameworkMetricEventType,
                                                                            boolean allowRunningTimers) {
    return (com.amazon.android.metrics.MetricEvent)mDelegate.createEngagementMetricEvent(program, source, MetricEventType.convertFromFrameworkType(frameworkMetricEventType), allowRunningTimers);
  }

  @Override
  public com.amazon.android.metrics.PeriodicMetricReporter createPeriodicMetricReporter(String program,
                                                                                        String source,
                                                                                        com.amazon.android.metrics.MetricEventType metricEventType,
                                                                                        MetricsPriority priority) {
    // Builds a platform PeriodicMetricReporterImpl with the converted event type and priority, and
    // the adapter's own delegate as its factory. It then wraps the reporter so that its events are
    // handed out as framework objects.
    return new PeriodicMetricReporterAdapter(new PeriodicMetricReporterImpl(
        mDelegate, program, source, MetricEventType.convertFromFrameworkType(metricEventType), Priority.convertFromFrameworkPriority(priority)));
  }

  /**
   * A wrapper from a periodic reporter gives its platform event; any other framework event must
   * also be a platform MetricEvent, or this cast throws ClassCastException.
   */
  private static MetricEvent toPlatformEvent(com.amazon.android.metrics.MetricEvent frameworkEvent) {
    if (frameworkEvent instanceof MetricEventAdapter) {
      // Reads the wrapper's private field directly, which Java permits within the enclosing class;
      // this recovers the platform event created by the periodic reporter.
      return ((MetricEventAdapter) frameworkEvent).mDelegate;
    }
    return (MetricEvent) frameworkEvent;
  }

  @Override
  public void record(com.amazon.android.metrics.MetricEvent frameworkEvent) {
    // The same conversion holds for the other record methods below.
    mDelegate.record(toPlatformEvent(frameworkEvent));
  }

  @Override
  public void record(com.amazon.android.metrics.MetricEvent frameworkEvent,
                     MetricsPriority frameworkPriority) {
    // The framework priority is mapped to the platform Priority before the event is handed on.
    mDelegate.record(toPlatformEvent(frameworkEvent), Priority.convertFromFrameworkPriority(frameworkPriority));
  }

  @Override
  public void waitForRecord(com.amazon.android.metrics.MetricEvent frameworkEvent,
                            MetricsPriority frameworkPriority) {
    mDelegate.waitForRecord(toPlatformEvent(frameworkEvent), Priority.convertFromFrameworkPriority(frameworkPriority));
  }

  @Override
  public void concurrentRecord(com.amazon.android.metrics.MetricEvent frameworkEvent,
                               MetricsPriority frameworkPriority) {
    mDelegate.concurrentRecord(toPlatformEvent(frameworkEvent), Priority.convertFromFrameworkPriority(frameworkPriority));
  }

  /**
   * Presents a platform MetricEvent through the framework interface. Each method forwards its
   * arguments unchanged, and the only conversion is the event type in getFrameworkMetricEventType.
   * The factory's record methods and stopTrackingMetricEvent recognise this type and unwrap it.
   */
  private static class MetricEventAdapter implements com.amazon.android.metrics.MetricEvent {
    /**
     * Assigned only in the constructor; the enclosing class reads it to unwrap the event.
     */
    private com.amazon.client.metrics.platform.MetricEvent mDelegate;

    public MetricEventAdapter(com.amazon.client.metrics.platform.MetricEvent delegate) {
      mDelegate = delegate;
    }

    @Override
    public String getProgram() {
      return mDelegate.getProgram();
    }

    @Override
    public String getSource() {
      return mDelegate.getSource();
    }

    @Override
    public com.amazon.android.metrics.MetricEventType getFrameworkMetricEventType() {
      // Converts the platform type back to the framework type, the reverse of what the factory
      // methods do on the way in.
      return mDelegate.getMetricEventType().convertToFrameworkType();
    }

    @Override
    public void addCounter(String counterName, double counterValue) {
      // Counters, timers and strings all go straight to the wrapped event, so state lives only in
      // the platform object and a wrapper can be discarded without losing data.
      mDelegate.addCounter(counterName, counterValue);
    }

    @Override
    public void incrementCounter(String counterName, double toAdd) {
      mDelegate.incrementCounter(counterName, toAdd);
    }

    @Override
    public void removeCounter(String counterName) {
      mDelegate.removeCounter(counterName);
    }

    @Override
    public void addTimer(String timerName, double timerValue) {
      mDelegate.addTimer(timerName, timerValue);
    }

    @Override
    public void addTimer(String timerName, double timerValue, int repeat) {
      mDelegate.addTimer(timerName, timerValue, repeat);
    }

    @Override
    public void startTimer(String timerName) {
      mDelegate.startTimer(timerName);
    }

    @Override
    public void stopTimer(String timerName) {
      mDelegate.stopTimer(timerName);
    }

    @Override
    public void removeTimer(String timerName) {
      mDelegate.removeTimer(timerName);
    }

    @Override
    public void addString(String name, String value) {
      mDelegate.addString(name, value);
    }

    @Override
    public void appendString(String name, String value) {
      mDelegate.appendString(name, value);
    }

    @Override
    public void removeString(String name) {
      mDelegate.removeString(name);
    }

    @Override
    public void clear() {
      mDelegate.clear();
    }
  }

  /**
   * Exposes a platform reporter through the framework interface. Events go out wrapped, and they
   * are unwrapped again in stopTrackingMetricEvent and when the factory records them.
   */
  private static class PeriodicMetricReporterAdapter implements com.amazon.android.metrics.PeriodicMetricReporter {
    /**
     * The wrapped platform reporter, assigned only in the constructor.
     */
    private PeriodicMetricReporter mDelegate;

    public PeriodicMetricReporterAdapter(PeriodicMetricReporter delegate) {
      mDelegate = delegate;
    }

    @Override
    public void startRecordingPeriodically(long period,
                                           TimeUnit unit) {
      mDelegate.startRecordingPeriodically(period, unit);
    }

    @Override
    public com.amazon.android.metrics.MetricEvent getMetricEvent() {
      // A new wrapper is made on every call, so two calls give distinct framework objects even
      // when the platform event is the same; compare them through their contents rather than by
      // identity.
      return new MetricEventAdapter(mDelegate.getMetricEvent());
    }

    @Override
    public void shutdown() {
      mDelegate.shutdown();
    }

    @Override
    public com.amazon.android.metrics.MetricEvent createTrackedMetricEvent(String program,
                                                                           String source) {
      // The tracked event is created by the platform reporter and wrapped, so it must come back as
      // this wrapper type to be untracked.
      return new MetricEventAdapter(mDelegate.createTrackedMetricEvent(program, source));
    }

    @Override
    public com.amazon.android.metrics.MetricEvent createTrackedMetricEvent(String program,
                                                                           String source,
                                                                           com.amazon.android.metrics.MetricEventType metricEventType) {
      // Converts the framework event type before delegating, as the factory methods do.
      return new MetricEventAdapter(mDelegate.createTrackedMetricEvent(program, source, MetricEventType.convertFromFrameworkType(metricEventType)));
    }

    @Override
    public void stopTrackingMetricEvent(com.amazon.android.metrics.MetricEvent metricEvent) {
      // Only MetricEventAdapter instances can be unwrapped to the platform event the reporter is
      // tracking.
      if (metricEvent instanceof MetricEventAdapter) {
        mDelegate.stopTrackingMetricEvent(((MetricEventAdapter) metricEvent).mDelegate);
      } else {
        // Any other object, including null since instanceof is false for null, is logged at debug
        // level and ignored, so tracking continues and no exception is thrown.
        Log.d(TAG, "metricEvent is not a supported type - " + (metricEvent == null ? null : metricEvent.getClass().getName()));
      }

    }
  }
}
