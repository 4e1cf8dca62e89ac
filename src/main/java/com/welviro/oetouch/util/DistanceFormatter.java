/*
 * Formats a distance given in meters as miles text through the distance_miles string, choosing the
 * decimals by size.
 */
package com.welviro.oetouch.util;

import android.content.Context;

import com.welviro.oetouch.R;

import java.text.NumberFormat;

/**
 * Shows a distance in miles: one decimal below the given number of miles, whole miles from there
 * on, so 1609 m gives "1.0 mi" and 200 km gives "124 mi" with a limit of 100.
 */
public class DistanceFormatter {
    /**
     * The exact international mile.
     */
    private static final double METERS_PER_MILE = 1609.344;

    private final Context context;
    private final double wholeMilesFrom;

    public DistanceFormatter(Context context, double wholeMilesFrom) {
        this.context = context;
        this.wholeMilesFrom = wholeMilesFrom;
    }

    public String format(float meters) {
        double miles = meters / METERS_PER_MILE;
        NumberFormat number = NumberFormat.getNumberInstance();
        // A distance exactly at the limit already loses its decimal; separators and grouping
        // follow the device locale.
        int digits = miles < wholeMilesFrom ? 1 : 0;
        number.setMinimumFractionDigits(digits);
        number.setMaximumFractionDigits(digits);
        return context.getString(R.string.distance_miles, number.format(miles));
    }
}
