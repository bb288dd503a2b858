/*
 * Stand-in for the platform SDK's product name formatter, which is not part of this project: it
 * gives the text of the product name resource; this stand-in has one form of each name.
 */
package com.amazon.android.util;

import android.content.res.Resources;

public final class ProductNameFormat {
    public enum Type {
        MEDIUM
    }

    public static String format(Resources resources, int resId, Type type) {
        return resources.getString(resId);
    }
}
