/*
 * Exposes click-stream details as a list of platform data points.
 */
package com.amazon.client.metrics.platform.clickstream;

import com.amazon.client.metrics.platform.DataPoint;

import java.util.List;

/**
 * Click-stream information that an event carries as data points.
 */
public interface ClickStreamInfo {
    List<DataPoint> getDataPoints();
}
