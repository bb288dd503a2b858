/*
 * Immutable triple of key, value as text and value type. MetricEvent makes one only for a pair
 * that passed its key and value checks.
 */
package com.amazon.minerva.client.platform;

/**
 * One key-value pair of a metric event.
 */
public class DataPoint {
    private final String mName;
    private final String mValue;
    private final ValueType mType;

    public DataPoint(String name, String value, ValueType type) {
        mName = name;
        mValue = value;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public ValueType getType() {
        return mType;
    }
}
