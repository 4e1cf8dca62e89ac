/*
 * Defines the "saveToGroup" event, recording the group name and how many items were saved to it.
 */
package com.welviro.oetouch.analytics;

import com.welviro.sdk.analytics.AnalyticsCustomer;
import com.welviro.sdk.analytics.AnalyticsEvent;

public class SaveToGroupEvent extends AnalyticsEvent {
    public SaveToGroupEvent(String groupName, int numItems, AnalyticsCustomer customer) {
        super("saveToGroup", customer);
        addDimension("groupName", groupName);
        addDimension("numItems", numItems);
    }
}
