/*
 * Lists the order header fields an edit can send, as a Jackson-mapped object with plain accessors
 * and no logic; every field is a reference type, so each one can be left null independently of the
 * rest.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.Date;

/**
 * The header fields an order edit changes; a null field keeps the order's value.
 */
@JsonModel
public class OrderOverrides {

    private String customerPo;
    private String releaseNumber;
    /**
     * A mutable Date held by reference; a caller that changes the Date after setting it changes
     * this object as well.
     */
    private Date requiredDate;
    private String shipVia;
    private String orderStatus;
    private String shippingInstructions;
    private String internalNotes;

    public String getCustomerPo() { return customerPo; }
    public String getInternalNotes() { return internalNotes; }
    public String getOrderStatus() { return orderStatus; }
    public String getReleaseNumber() { return releaseNumber; }
    public Date getRequiredDate() { return requiredDate; }
    public String getShippingInstructions() { return shippingInstructions; }
    public String getShipVia() { return shipVia; }

    public void setCustomerPo(String customerPo) { this.customerPo = customerPo; }
    public void setInternalNotes(String internalNotes) { this.internalNotes = internalNotes; }
    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }
    public void setReleaseNumber(String releaseNumber) { this.releaseNumber = releaseNumber; }
    public void setRequiredDate(Date requiredDate) { this.requiredDate = requiredDate; }
    /**
     * The parameter name differs, but the JSON key still comes from the accessor names,
     * shippingInstructions.
     */
    public void setShippingInstructions(String instructions) { this.shippingInstructions = instructions; }
    public void setShipVia(String shipVia) { this.shipVia = shipVia; }
}
