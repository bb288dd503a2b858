/*
 * Each constant's name is written as it stands into every logged data point.
 */
package com.amazon.client.metrics.platform;

/**
 * CT: counter, TI: timer, DV: discrete value (a string).
 */
public enum DataPointType {
    CT,
    TI,
    DV
}
