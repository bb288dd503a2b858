/*
 * Stands in for an engagement metric event that carries no data: usage info is ignored, validation
 * always fails, and the program name gets a prefix before it reaches the parent class.
 */
package com.amazon.client.metrics.platform;

import com.amazon.android.metrics.EngagementMetricsEvent;
import com.amazon.android.metrics.UsageInfo;

public class NullEngagementMetricEvent extends NullMetricEvent implements EngagementMetricsEvent {
    private String mCustomerId;
    private String mRequestId;
    private String mSessionId;

    /**
     * Only this constructor sets the ids, to one space each; events built with the three-argument
     * constructor return null from getRequestId.
     */
    public NullEngagementMetricEvent(String program, String source) {
        this(program, source, MetricEventType.getDefault());
        this.mCustomerId = " ";
        this.mSessionId = " ";
        this.mRequestId = " ";
    }

    public NullEngagementMetricEvent(String program, String source, MetricEventType metricEventType) {
        // For program "Foo" the parent receives "EMP.Foo".
        super("EMP." + program, source, metricEventType);
    }

    public void setUsageInfo(UsageInfo usageInfo) {
    }

    public String getRequestId() {
        return this.mRequestId;
    }

    @Override
    public boolean validateMetricEvent() {
        return false;
    }

    public UsageInfo createFrameworkUsageInfo(String pageType, String hitType, String teamName, String siteVariant) {
        return new com.amazon.client.metrics.platform.clickstream.UsageInfo(pageType, hitType, teamName, siteVariant);
    }
}
