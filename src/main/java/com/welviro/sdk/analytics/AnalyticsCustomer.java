/*
 * Identifies the customer, by id, name and branch, that analytics items such as events, searches
 * and orders refer to.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * The customer an analytics item concerns.
 */
@JsonModel
public class AnalyticsCustomer {
    private String customerId;
    private String name;
    private String branch;

    public AnalyticsCustomer(String customerId, String name, String branch) {
        this.customerId = customerId;
        this.name = name;
        this.branch = branch;
    }

    public String getCustomerId() { return customerId; }

    public String getName() { return name; }

    public String getBranch() { return branch; }

    /**
     * Only the id can change after construction; name and branch stay as they were passed in.
     */
    public void setCustomerId(String customerId) { this.customerId = customerId; }
}
