/*
 * Names the four kinds of pair value, each with the one-letter code a log line writes after the
 * value, as k=v;S.
 */
package com.amazon.minerva.client.platform;

/**
 * The type of a key-value pair's value, with the short name that the log line carries.
 */
public enum ValueType {
    STRING("S"),
    LONG("L"),
    DOUBLE("D"),
    BOOLEAN("B");

    private final String mTruncatedName;

    ValueType(String truncatedName) {
        mTruncatedName = truncatedName;
    }

    public String getTruncatedName() {
        return mTruncatedName;
    }
}
