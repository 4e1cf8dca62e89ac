/*
 * Holds a last purchase as two plain fields. The date stays null when absent, and the quantity is
 * a double, so it can carry a fraction and reads as 0 when absent.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.Date;

/**
 * The ship-to's last purchase of a product: when, and how many.
 */
@JsonModel
public class ReorderPadInfo {

    private Date lastDate;
    private double lastQty;

    public Date getLastDate() { return lastDate; }
    public double getLastQty() { return lastQty; }

    public void setLastDate(Date lastDate) { this.lastDate = lastDate; }
    public void setLastQty(double lastQty) { this.lastQty = lastQty; }
}
