/*
 * Records a submitted order: the header data is fixed in the constructor, and product lines are
 * appended one at a time through addProduct. The product list starts empty and grows in call
 * order.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A submitted order with its lines.
 */
public class AnalyticsTransaction extends AnalyticsItem {

    /**
     * One order line, with public mutable fields and no constructor; in this class only addProduct
     * fills it.
     */
    @JsonModel
    public static class Product {
        public String productId;
        public String description;
        public String category;
        public int quantity;
        public double price;
    }

    private final String transactionId;
    private final AnalyticsCustomer customer;
    private final String branch;
    /**
     * The total is stored as given and never recomputed from the lines: adding lines of 2 × 5.0
     * and 1 × 3.0 leaves it at whatever value the constructor received.
     */
    private final double total;
    private final String city;
    private final String region;
    private final String country;
    private final String channel;
    private final List<Product> products = new ArrayList<>();

    public AnalyticsTransaction(String transactionId, AnalyticsCustomer customer, String branch, double total,
                                String city, String region, String country, String channel) {
        this.transactionId = transactionId;
        this.customer = customer;
        this.branch = branch;
        this.total = total;
        this.city = city;
        this.region = region;
        this.country = country;
        this.channel = channel;
    }

    /**
     * Appends a new line on every call, even for a product id already present, so two calls with
     * the same id give two lines rather than one line with a summed quantity.
     */
    public void addProduct(String productId, String description, String category, int quantity, double price) {
        Product product = new Product();
        product.productId = productId;
        product.description = description;
        product.category = category;
        product.quantity = quantity;
        product.price = price;
        products.add(product);
    }

    public String getTransactionId() { return transactionId; }

    public AnalyticsCustomer getCustomer() { return customer; }

    public String getBranch() { return branch; }

    public double getTotal() { return total; }

    public String getCity() { return city; }

    public String getRegion() { return region; }

    public String getCountry() { return country; }

    public String getChannel() { return channel; }

    /**
     * Returns the live list, so callers can still add or remove lines.
     */
    public List<Product> getProducts() { return products; }
}
