/*
 * Pairs one Order with its list of OrderLine objects, moved as JSON and, through CREATOR, in a
 * Parcel; both are stored by reference and either may be null until set.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * An order release: its header and its lines.
 */
@JsonModel
public class OrderRelease extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<OrderRelease> CREATOR = JsonParcelable.creatorFor(OrderRelease.class);

    private Order order;
    private List<OrderLine> orderLines;

    public Order getOrder() { return order; }
    public List<OrderLine> getOrderLines() { return orderLines; }

    public void setOrder(Order order) { this.order = order; }
    public void setOrderLines(List<OrderLine> orderLines) { this.orderLines = orderLines; }
}
