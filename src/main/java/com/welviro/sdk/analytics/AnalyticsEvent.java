/*
 * A named analytics event for a customer, with extra key-value dimensions that only subclasses can
 * add.
 */
package com.welviro.sdk.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with free-form dimensions.
 */
public class AnalyticsEvent extends AnalyticsItem {
    private final String name;
    private final AnalyticsCustomer customer;
    /**
     * LinkedHashMap keeps dimensions in the order they were first added; adding an existing key
     * replaces its value but keeps its position.
     */
    private final Map<String, Object> dimensions = new LinkedHashMap<>();

    public AnalyticsEvent(String name, AnalyticsCustomer customer) {
        this.name = name;
        this.customer = customer;
    }

    protected void addDimension(String key, Object value) {
        dimensions.put(key, value);
    }

    public String getName() { return name; }

    public AnalyticsCustomer getCustomer() { return customer; }

    /**
     * Returns the live map, so any change the caller makes shows up in the event.
     */
    public Map<String, Object> getDimensions() { return dimensions; }
}
