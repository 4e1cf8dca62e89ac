/*
 * Holds a price answer as plain fields with no logic. price and listPrice are boxed and stay null
 * when absent, while unitPrice and pricePerQty are primitives that read as 0, so a caller dividing
 * by pricePerQty must guard against zero.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A product's price for the ship-to: the price per pricePerQty units of uom, the unit price, and
 * the list price.
 */
@JsonModel
public class ProductPrice {

    private Double price;
    private double unitPrice;
    private String uom;
    private int pricePerQty;
    private Double listPrice;

    public Double getListPrice() { return listPrice; }
    public Double getPrice() { return price; }
    public int getPricePerQty() { return pricePerQty; }
    public double getUnitPrice() { return unitPrice; }
    public String getUom() { return uom; }

    public void setListPrice(Double listPrice) { this.listPrice = listPrice; }
    public void setPrice(Double price) { this.price = price; }
    public void setPricePerQty(int pricePerQty) { this.pricePerQty = pricePerQty; }
    public void setUnitPrice(double unitPrice) { this.unitPrice = unitPrice; }
    public void setUom(String uom) { this.uom = uom; }
}
