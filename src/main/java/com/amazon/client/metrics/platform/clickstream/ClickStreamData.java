/*
 * Maps each click-stream field to the data point name it is recorded under. getName returns that
 * name, not the constant's.
 */
package com.amazon.client.metrics.platform.clickstream;

/**
 * The names of the click-stream data points.
 */
public enum ClickStreamData {
    REQUEST_ID("requestId"),
    PAGE_TYPE("pageType"),
    HIT_TYPE("hitType"),
    TEAM_NAME("teamName"),
    SITE_VARIANT("siteVariant");

    private final String mName;

    ClickStreamData(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
