/*
 * Records one product search for a customer as a fixed payload on top of the settable base fields.
 */
package com.welviro.sdk.analytics;

/**
 * A product search: the term, the server's validation message if any, and the result count.
 */
public class AnalyticsSearchTerm extends AnalyticsItem {
    private final String term;
    /**
     * Stored as given and never checked, so a null value is kept as null.
     */
    private final String validationMessage;
    /**
     * The result count for the term; 0 is a valid value, meaning the search found nothing.
     */
    private final int numResults;
    private final AnalyticsCustomer customer;

    public AnalyticsSearchTerm(String term, String validationMessage, int numResults, AnalyticsCustomer customer) {
        this.term = term;
        this.validationMessage = validationMessage;
        this.numResults = numResults;
        this.customer = customer;
    }

    public String getTerm() { return term; }

    public String getValidationMessage() { return validationMessage; }

    public int getNumResults() { return numResults; }

    public AnalyticsCustomer getCustomer() { return customer; }
}
