/*
 * Immutable holder for one platform data point. It keeps the name, the value as text, the number
 * of samples the value covers, and whether it is a counter, timer or string.
 */
package com.amazon.client.metrics.platform;

/**
 * One named value of a metric event, with the number of samples it stands for.
 */
public class DataPoint {
    private final String mName;
    private final String mValue;
    private final int mSamples;
    private final DataPointType mType;

    public DataPoint(String name, String value, int samples, DataPointType type) {
        mName = name;
        mValue = value;
        mSamples = samples;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public int getSamples() {
        return mSamples;
    }

    public DataPointType getType() {
        return mType;
    }
}
