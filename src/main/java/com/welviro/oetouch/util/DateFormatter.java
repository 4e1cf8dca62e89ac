/*
 * Static formatters for dates, money, prices, percentages and quantities. Dates use a fixed US
 * pattern, money and quantities follow the device locale, and edit-field numbers use US symbols
 * with no grouping. The pricing-digit count is shared static state, so one setPricingDigits call
 * changes every later unit price and edit price.
 */
package com.welviro.oetouch.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the values the app shows and sends: dates (the same text goes to the server as query
 * dates), money, unit prices with the user's pricing digits, GP figures and quantities. A new
 * format object is made per call, as the callers run on loader threads too.
 */
public class DateFormatter {
    private static final String DATE_PATTERN = "MM/dd/yyyy";
    private static final String DATE_TIME_PATTERN = "MM/dd/yyyy h:mm a";

    /**
     * Decimals shown in unit prices; the session sets it from the user's pricing digits (1 to 3).
     */
    private static int pricingDigits = 3;

    public static void setPricingDigits(int digits) {
        pricingDigits = digits;
    }

    /**
     * A missing date gives empty text.
     */
    public static String format(Date date) {
        // Locale.US keeps the month and day numbers in Western digits whatever the device
        // language.
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    public static String formatDateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
    }

    /**
     * Money amounts, always with two decimals: 1234.5 gives "$1,234.50".
     */
    public static String formatCurrency(double amount) {
        return NumberFormat.getCurrencyInstance().format(amount);
    }

    /**
     * A unit price with the pricing digits: 1.2346 gives "$1.235" with 3 digits.
     */
    public static String formatUnitPrice(double price) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Setting both bounds pads and rounds to exactly the pricing digits: 4 gives "$4.000" with
        // 3 digits.
        format.setMinimumFractionDigits(pricingDigits);
        format.setMaximumFractionDigits(pricingDigits);
        return format.format(price);
    }

    /**
     * A price to edit in a number field: the pricing digits, with no symbol or grouping.
     */
    public static String formatQuantityPrice(double price) {
        // 4.25 with 3 digits gives "4.250".
        return plainNumber(price, pricingDigits);
    }

    /**
     * A GP percentage to show or edit in a number field, with two decimals. Edits are compared in
     * this form, so a change that doesn't show isn't sent.
     */
    public static String formatPercent(double percent) {
        return plainNumber(percent, 2);
    }

    /**
     * A count or quantity with grouping and no needless decimals: 1200 gives "1,200".
     */
    public static String formatQuantity(double quantity) {
        // The default number format keeps up to three decimals, so 2.5 gives "2.5".
        return NumberFormat.getNumberInstance().format(quantity);
    }

    private static String plainNumber(double value, int digits) {
        // Pattern "0" means at least one integer digit and no grouping, and the US symbols force a
        // dot: 0.5 with 2 digits gives "0.50", and 1234.5 gives "1234.50".
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(value);
    }
}
