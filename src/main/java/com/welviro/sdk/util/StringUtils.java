/*
 * String helpers that treat null as empty or as a parse failure instead of throwing: the parsers
 * fall back to defaults, joining and form encoding build their strings in one pass, and
 * findPhoneNumber uses Android's phone pattern.
 */
package com.welviro.sdk.util;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;

public class StringUtils {

    /**
     * True when any of the values is null or empty.
     */
    public static boolean isNullOrEmpty(CharSequence... values) {
        for (CharSequence s : values) {
            if (s == null || s.length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean notEqual(String a, String b) {
        // Null equals only null: notEqual(null, null) is false, notEqual(null, "") is true.
        return a == null ? b != null : !a.equals(b);
    }

    /**
     * The first argument that is neither null nor empty, or null when there is none.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isNullOrEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Joins the items' string forms with the separator; null or empty gives "".
     */
    public static String makeString(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                // A separator is only written once text exists, so leading items with empty string
                // forms add none: "" and "a" join to a; null items appear as null.
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int defaultValue) {
        try {
            // A null s throws NullPointerException from trim, caught like a NumberFormatException;
            // " 42 " parses to 42 after trimming, while "4.2" gives the default.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            // Malformed or null input gives 0, e.g. a comma decimal such as 1,5.
            return 0;
        }
    }

    public static Long toLongOrNull(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The first phone number found in the text, or null.
     */
    public static String findPhoneNumber(String text) {
        if (isNullOrEmpty(text)) {
            return null;
        }
        Matcher matcher = Patterns.PHONE.matcher(text);
        // Only the first match counts, trimmed of surrounding spaces.
        return matcher.find() ? matcher.group().trim() : null;
    }

    /**
     * Encodes the map as an application/x-www-form-urlencoded body.
     */
    public static String urlEncodedFormString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder writes a space as +, e.g. q=a b gives q=a+b, and a null value gives
                // q=; pairs follow the map's iteration order.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(emptyIfNull(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
