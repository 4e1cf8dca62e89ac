/*
 * Holds the three strings the server returns after an order is submitted, which Jackson fills
 * through the setters and callers read through the getters; nothing here checks or derives a
 * value, so any of them stays null when the answer leaves it out.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * The server's answer to a submitted order: the new order's ids and its type ("B..." for a bid).
 */
@JsonModel
public class OrderConfirmation {

    private String orderId;
    private String orderReleaseId;
    private String orderType;

    public String getOrderId() { return orderId; }
    public String getOrderReleaseId() { return orderReleaseId; }
    public String getOrderType() { return orderType; }

    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setOrderReleaseId(String orderReleaseId) { this.orderReleaseId = orderReleaseId; }
    public void setOrderType(String orderType) { this.orderType = orderType; }
}
