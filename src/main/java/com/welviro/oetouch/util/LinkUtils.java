/*
 * Checks and builds Uris for link text taken from product data.
 */
package com.welviro.oetouch.util;

import android.net.Uri;

/**
 * Turns link text from product data into a Uri an ACTION_VIEW intent can resolve. Intent filters
 * match schemes case-sensitively, and a link such as "www.example.com/spec.pdf" has no scheme at
 * all, so neither works with a plain Uri.parse.
 */
public class LinkUtils {

    public static boolean requiresSpecialUri(String url) {
        String scheme = Uri.parse(url).getScheme();
        // True with no scheme, or with a scheme in capitals such as "HTTP".
        return scheme == null || !scheme.equals(scheme.toLowerCase());
    }

    /**
     * A link without a scheme is taken as a web address.
     */
    public static Uri buildUri(String url) {
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        // normalizeScheme lowercases the scheme so intent filters match it.
        return uri.normalizeScheme();
    }
}
