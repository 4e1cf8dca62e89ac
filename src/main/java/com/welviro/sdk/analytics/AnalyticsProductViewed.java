/*
 * Records a product view: product id, description, category and customer, all fixed when
 * constructed.
 */
package com.welviro.sdk.analytics;

/**
 * A product whose details were shown.
 */
public class AnalyticsProductViewed extends AnalyticsItem {
    /**
     * The payload fields are final and have no setters, while the inherited app, user and device
     * remain settable after construction.
     */
    private final String productId;
    private final String description;
    private final String category;
    private final AnalyticsCustomer customer;

    public AnalyticsProductViewed(String productId, String description, String category, AnalyticsCustomer customer) {
        this.productId = productId;
        this.description = description;
        this.category = category;
        this.customer = customer;
    }

    public String getProductId() { return productId; }

    public String getDescription() { return description; }

    public String getCategory() { return category; }

    public AnalyticsCustomer getCustomer() { return customer; }
}
