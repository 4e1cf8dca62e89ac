/*
 * Holds one product's stock answer from the server as plain fields, with no logic. The primitive
 * quantity reads as 0 when the value is absent, so a missing value and a stated zero look the
 * same, while the date and the message stay null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.Date;

/**
 * How many of a product are available, in which unit, when more arrive, and any message that
 * replaces the quantity.
 */
@JsonModel
public class ProductAvailability {

    private int quantity;
    private String uom;
    private Date availDate;
    private String customMessage;

    public Date getAvailDate() { return availDate; }
    public String getCustomMessage() { return customMessage; }
    public int getQuantity() { return quantity; }
    public String getUom() { return uom; }

    public void setAvailDate(Date availDate) { this.availDate = availDate; }
    public void setCustomMessage(String customMessage) { this.customMessage = customMessage; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setUom(String uom) { this.uom = uom; }
}
