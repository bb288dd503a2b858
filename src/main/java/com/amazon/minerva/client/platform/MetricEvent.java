/*
 * Collects typed key-value pairs for one group and schema. Each typed add turns its value into
 * text and hands it to one check. That check either stores a data point or raises the invalid
 * count, which a recording client can read.
 */
package com.amazon.minerva.client.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric event of one metric group and schema, with typed key-value pairs. A pair whose key is
 * null or empty, whose value is null, or whose key or value holds a character that the record's
 * format uses (":", ",", "=", ";") is not added but counted as invalid.
 */
public class MetricEvent {
    /**
     * Matched as substrings anywhere in a key or value.
     */
    private static final String[] RESERVED_CHARACTERS = {":", ",", "=", ";"};

    private final String mMetricGroupId;
    private final String mSchemaId;
    /**
     * Stored as given; this class does not check its range.
     */
    private final int mSamplingRate;
    private final List<DataPoint> mDataPoints = new ArrayList<>();
    private int mNumInvalidKeyValuePairs;

    /**
     * @param samplingRate percentage from 0 to 100, or -1 for none.
     */
    public MetricEvent(String metricGroupId, String schemaId, int samplingRate) {
        mMetricGroupId = metricGroupId;
        mSchemaId = schemaId;
        mSamplingRate = samplingRate;
    }

    public String getMetricGroupId() {
        return mMetricGroupId;
    }

    public String getSchemaId() {
        return mSchemaId;
    }

    public int getSamplingRate() {
        return mSamplingRate;
    }

    public void addString(String key, String value) {
        // Example: addString("a:b", "x") stores nothing and raises the invalid count to 1.
        // addLong("n", 5) stores key n with value "5" and type LONG.
        add(key, value, ValueType.STRING);
    }

    public void addLong(String key, long value) {
        add(key, String.valueOf(value), ValueType.LONG);
    }

    public void addDouble(String key, double value) {
        // String.valueOf gives "1.5" for 1.5 and "NaN" for NaN, and neither holds a reserved
        // character, so a double value never fails the value check.
        add(key, String.valueOf(value), ValueType.DOUBLE);
    }

    public void addBoolean(String key, boolean value) {
        add(key, String.valueOf(value), ValueType.BOOLEAN);
    }

    public int getNumInvalidKeyValuePairs() {
        return mNumInvalidKeyValuePairs;
    }

    public List<DataPoint> getKeyValuePairsAsDataPoints() {
        // A copy, so the caller can change the list without touching the event's own pairs.
        return new ArrayList<>(mDataPoints);
    }

    /** Drops every pair and the count of invalid ones. */
    public void clear() {
        mDataPoints.clear();
        mNumInvalidKeyValuePairs = 0;
    }

    private void add(String key, String value, ValueType type) {
        // Null is checked before the reserved-character scan, so contains is never called on null.
        if (key == null || key.isEmpty() || value == null || hasReserved(key) || hasReserved(value)) {
            mNumInvalidKeyValuePairs++;
        } else {
            mDataPoints.add(new DataPoint(key, value, type));
        }
    }

    private static boolean hasReserved(String text) {
        for (String reserved : RESERVED_CHARACTERS) {
            if (text.contains(reserved)) {
                return true;
            }
        }
        return false;
    }
}
