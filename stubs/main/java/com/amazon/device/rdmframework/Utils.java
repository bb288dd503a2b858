/*
 * Stand-in for the remote-device manager's framework (the host that loads this protocol adapter),
 * which is not part of this project: helpers shared with its protocol adapters.
 */
package com.amazon.device.rdmframework;

public final class Utils {
    /** The bytes as two-digit hex values, separated by spaces; "" for null. */
    public static String toString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }
}
