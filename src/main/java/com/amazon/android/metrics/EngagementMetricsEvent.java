/*
 * Extends the framework event with a request id, and with a way to build usage info from four
 * strings and attach it to the event.
 */
package com.amazon.android.metrics;

/**
 * A metric event about the user's engagement. It carries a request id and is recorded only once
 * its usage info is set.
 */
public interface EngagementMetricsEvent extends MetricEvent {
    String getRequestId();

    void setUsageInfo(UsageInfo usageInfo);

    UsageInfo createFrameworkUsageInfo(String pageType, String hitType, String teamName, String siteVariant);
}
