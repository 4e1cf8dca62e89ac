/*
 * Builds prefixed log tags cut to the length limit.
 */
package com.welviro.oetouch.util;

/**
 * Log tags for android.util.Log, which refuses tags longer than 23 characters on older releases.
 */
public class LogUtils {
    private static final String PREFIX = "oet_";
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeLogTag(String name) {
        String tag = PREFIX + name;
        // "ProductDetailsFragment" becomes "oet_ProductDetailsFragm", the first 23 characters.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
