/*
 * Defines the "deleteCart" event, recording item count and cart value as revenue in hundredths.
 */
package com.welviro.oetouch.analytics;

import com.welviro.sdk.analytics.AnalyticsCustomer;
import com.welviro.sdk.analytics.AnalyticsEvent;

public class DeleteCartEvent extends AnalyticsEvent {
    public DeleteCartEvent(int numItems, double value, AnalyticsCustomer customer) {
        super("deleteCart", customer);
        // Scaled by 100 and truncated toward zero: 12.5 gives 1250, 3.999 gives 399.
        addDimension("revenue", (int) (value * 100));
        addDimension("numItems", numItems);
    }
}
