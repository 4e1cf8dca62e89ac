/*
 * Wraps an OrderSubmittal so the same order body is sent as an approval request. fromOrder is the
 * only way to set it, and it keeps the reference it is given without copying it.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Asks for approval of an order instead of submitting it.
 */
@JsonModel
public class ApprovalRequestSubmittal {

    private OrderSubmittal order;

    public static ApprovalRequestSubmittal fromOrder(OrderSubmittal order) {
        ApprovalRequestSubmittal submittal = new ApprovalRequestSubmittal();
        submittal.order = order;
        return submittal;
    }

    public OrderSubmittal getOrder() { return order; }
}
