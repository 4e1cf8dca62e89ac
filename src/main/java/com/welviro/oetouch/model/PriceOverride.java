/*
 * Serves as both request and response of a price change: the client fills the request fields,
 * sends the object as JSON, and reads the response fields from the object that comes back. No
 * field depends on another here and nothing computes a price, so any mix of request fields can be
 * set. Boxed fields can be null, while primitives fall back to 0 or false when unset or absent.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A request to change a line's price, by price, by gross profit percent against a cost, or by
 * price basis and formula; the server answers with the same object, saying whether the change is
 * allowed and what the line's prices became.
 */
@JsonModel
public class PriceOverride {

    // request
    private long cartItemId;
    /**
     * The string ids read null when unset, while cartItemId above is a primitive long that reads
     * 0.
     */
    private String lineItemId;
    private String releaseId;
    private String productId;
    private String customerId;
    private String branchId;
    private int quantity;
    /**
     * priceOverride and gpOverride are boxed so either can be left null; the cost fields below are
     * primitives and go out as 0 if never set.
     */
    private Double priceOverride;
    private Double gpOverride;
    private double cost;
    private double cogsCost;
    private double commCost;
    /**
     * Its getter is isCostTypeIsCOGS, which Jackson maps back to the property costTypeIsCOGS, so
     * the JSON key matches the field.
     */
    private boolean costTypeIsCOGS;
    private String basis;
    private String formula;

    // response
    private boolean changeAllowed;
    /**
     * A primitive: a response without changeAllowed reads as false, and an object that was never
     * answered also reports false.
     */
    private String message;
    /**
     * The updated values are boxed and stay null when the response leaves them out, so check for
     * null before unboxing.
     */
    private Double updatedPrice;
    private Double updatedUnitPrice;
    private Double updatedGPCogsCost;
    private Double updatedGPCommCost;

    public String getBasis() { return basis; }
    public String getBranchId() { return branchId; }
    public long getCartItemId() { return cartItemId; }
    public double getCogsCost() { return cogsCost; }
    public double getCommCost() { return commCost; }
    public double getCost() { return cost; }
    public String getCustomerId() { return customerId; }
    public String getFormula() { return formula; }
    public Double getGpOverride() { return gpOverride; }
    public String getLineItemId() { return lineItemId; }
    public String getMessage() { return message; }
    public Double getPriceOverride() { return priceOverride; }
    public String getProductId() { return productId; }
    public int getQuantity() { return quantity; }
    public String getReleaseId() { return releaseId; }
    public Double getUpdatedGPCogsCost() { return updatedGPCogsCost; }
    public Double getUpdatedGPCommCost() { return updatedGPCommCost; }
    public Double getUpdatedPrice() { return updatedPrice; }
    public Double getUpdatedUnitPrice() { return updatedUnitPrice; }
    public boolean isChangeAllowed() { return changeAllowed; }
    public boolean isCostTypeIsCOGS() { return costTypeIsCOGS; }

    public void setBasis(String basis) { this.basis = basis; }
    public void setBranchId(String branchId) { this.branchId = branchId; }
    public void setCartItemId(long cartItemId) { this.cartItemId = cartItemId; }
    public void setChangeAllowed(boolean changeAllowed) { this.changeAllowed = changeAllowed; }
    public void setCogsCost(double cogsCost) { this.cogsCost = cogsCost; }
    public void setCommCost(double commCost) { this.commCost = commCost; }
    public void setCost(double cost) { this.cost = cost; }
    public void setCostTypeIsCOGS(boolean costTypeIsCOGS) { this.costTypeIsCOGS = costTypeIsCOGS; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public void setFormula(String formula) { this.formula = formula; }
    public void setGpOverride(Double gpOverride) { this.gpOverride = gpOverride; }
    public void setLineItemId(String lineItemId) { this.lineItemId = lineItemId; }
    public void setMessage(String message) { this.message = message; }
    public void setPriceOverride(Double priceOverride) { this.priceOverride = priceOverride; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setReleaseId(String releaseId) { this.releaseId = releaseId; }
    public void setUpdatedGPCogsCost(Double updatedGPCogsCost) { this.updatedGPCogsCost = updatedGPCogsCost; }
    public void setUpdatedGPCommCost(Double updatedGPCommCost) { this.updatedGPCommCost = updatedGPCommCost; }
    public void setUpdatedPrice(Double updatedPrice) { this.updatedPrice = updatedPrice; }
    public void setUpdatedUnitPrice(Double updatedUnitPrice) { this.updatedUnitPrice = updatedUnitPrice; }
}
