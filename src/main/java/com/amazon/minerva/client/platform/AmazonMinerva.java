/*
 * Declares a client that records metric events and can be shut down.
 */
package com.amazon.minerva.client.platform;

/**
 * A client that records metric events.
 */
public interface AmazonMinerva {
    /**
     * Records the event, and clears it, unless it has invalid key-value pairs or a sampling rate
     * outside 0..100 other than -1 (no rate).
     */
    void record(MetricEvent metricEvent);

    void shutdown();
}
