package com.amazon.client.metrics.platform;

import com.amazon.android.metrics.EngagementMetricsEvent;
import com.amazon.client.metrics.platform.clickstream.ClickStreamData;
import com.amazon.client.metrics.platform.clickstream.ClickStreamInfo;
import com.amazon.client.metrics.platform.clickstream.UsageInfo;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * BasicEngagementMetricEvent is a wrapper around BasicMetricEvent with slight differences.
 */
public class BasicEngagementMetricEvent extends BasicMetricEvent implements EngagementMetricsEvent {
  /**
   * Fixed once per instance in the constructor, so every data point list from this event carries
   * the same id.
   */
  private final String mRequestId;
  private UsageInfo mUsageInfo;

  /**
   * Creates a new engagement metric event, prepending 'EMP.' to the given program name.
   *
   * @param program program name of this event; <code>EMP.</code> is put at the front of it.
   * @param source source of this event.
   */
  public BasicEngagementMetricEvent(final String program,
                                    final String source) {
    this(program, source, MetricEventType.getDefault());
  }

  /**
   * Creates a new engagement metric event, prepending 'EMP.' to the given program name.
   *
   * @param program         program name of this event; <code>EMP.</code> is put at the front of it.
   * @param source          source of this event.
   * @param metricEventType The type of event this metric is.
   */
  public BasicEngagementMetricEvent(final String program,
                                    final String source,
                                    final MetricEventType metricEventType) {
    this(program, source, metricEventType, false);
  }

  /**
   * Creates a new engagement metric event, prepending 'EMP.' to the given program name.
   *
   * @param program            program name of this event; <code>EMP.</code> is put at the front of it.
   * @param source             source of this event.
   * @param metricEventType    The type of event this metric is.
   * @param allowRunningTimers passed on to {@link BasicMetricEvent}.
   */
  public BasicEngagementMetricEvent(final String program,
                                    final String source,
                                    final MetricEventType metricEventType,
                                    final boolean allowRunningTimers) {
    // The prefix is always added. A program already starting with "EMP." ends up as "EMP.EMP.".
    super("EMP." + program, source, metricEventType, allowRunningTimers);
    mRequestId = generateRequestId();
  }

  /**
   * Gets the request id of this event.
   *
   * @return the request id.
   */
  public String getRequestId() {
    return mRequestId;
  }

  /**
   * Checks if this event is a valid metric event.
   *
   * @return True if usage info is not null, false otherwise.
   */
  @Override
  public boolean validateMetricEvent() {
    // Only the usage info is checked. An event stays invalid until setUsageInfo is given a
    // non-null value.
    return mUsageInfo != null;
  }

  /**
   * Generates a request id.
   *
   * @return a randomly generated request id.
   */
  private String generateRequestId() {
    // A UUID without dashes is 32 hex characters, so start falls in 0..11 and the result is always
    // 20 characters. For example, start 5 takes characters 5 to 24. The clock seed only chooses
    // the offset.
    final String temp = UUID.randomUUID().toString().replace("-", "");
    final Random rand = new Random();
    rand.setSeed(new Date().getTime());
    int start = rand.nextInt(temp.length() - 20);
    return temp.subSequence(start, start + 20).toString().toUpperCase();
  }

  /**
   * Returns a list of DataPoints that represent all the information for this metric event.
   *
   * @return the list of DataPoints.
   */
  @Override
  public List<DataPoint> getAsDataPoints() {
    List<DataPoint> listDatapoints = super.getAsDataPoints();
    // The request id is sent with a sample count of 1.
    final int defaultSample = 1;
    // Usage info points go after the base points and before the request id. A null usage info adds
    // nothing.
    addDatapointsToList(listDatapoints, mUsageInfo);
    listDatapoints.add(new DataPoint(ClickStreamData.REQUEST_ID.getName(), mRequestId, defaultSample, DataPointType.DV));
    return listDatapoints;
  }

  private void addDatapointsToList(List<DataPoint> datapoints, ClickStreamInfo infoObject) {
    if (infoObject != null) {
      for (final DataPoint dp : infoObject.getDataPoints()) {
        datapoints.add(dp);
      }
    }
  }

  /**
   * Returns the platform UsageInfo typed as the framework interface, so setUsageInfo can cast it
   * back.
   */
  public com.amazon.android.metrics.UsageInfo createFrameworkUsageInfo(String pageType, String hitType, String teamName, String siteVariant) {
    return new UsageInfo(pageType, hitType, teamName, siteVariant);
  }

  public void setUsageInfo(com.amazon.android.metrics.UsageInfo frameworkUsageInfo) {
    // Any other framework UsageInfo implementation makes this cast throw ClassCastException. Null
    // is accepted and leaves the event invalid.
    mUsageInfo = (UsageInfo)frameworkUsageInfo;
  }

  @Override
  public com.amazon.android.metrics.MetricEventType getFrameworkMetricEventType() {
    return getMetricEventType().convertToFrameworkType();
  }


}
