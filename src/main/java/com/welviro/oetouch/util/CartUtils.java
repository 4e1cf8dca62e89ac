/*
 * Static helpers that turn nullable or loosely typed values into plain ones, falling back to a
 * given default.
 */
package com.welviro.oetouch.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Small conversions for values that arrive as nullable or loosely typed fields.
 */
public class CartUtils {

    public static boolean isTrue(Boolean value) {
        // Null gives false.
        return Boolean.TRUE.equals(value);
    }

    /**
     * Accepts a number or its text, as quantities come either way from the server.
     */
    public static int toIntOrDefault(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Fractions are truncated: 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 12 " gives 12, while "1.5" or any other
                // type, null included, gives the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int valueOrDefault(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * 0 means no drawable.
     */
    public static Drawable resolveDrawable(Context context, Integer resId) {
        // Null and 0 both give null without touching resources.
        return resId == null || resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }
}
