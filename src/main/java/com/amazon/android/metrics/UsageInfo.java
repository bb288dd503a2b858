package com.amazon.android.metrics;

/**
 * Where an engagement happened: page type, hit type, team and site variant. Made by
 * {@link EngagementMetricsEvent#createFrameworkUsageInfo}.
 */
public interface UsageInfo {
}
