/*
 * A login event that is always named "loggedIn" and carries only the customer; its constructor
 * adds no dimensions.
 */
package com.welviro.sdk.analytics;

/**
 * Sent when a user's session starts.
 */
public class AnalyticsLoggedInEvent extends AnalyticsEvent {
    public AnalyticsLoggedInEvent(AnalyticsCustomer customer) {
        super("loggedIn", customer);
    }
}
