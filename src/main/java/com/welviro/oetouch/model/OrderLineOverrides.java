/*
 * Carries one line's edits as a Jackson-mapped object keyed by lineItemId, with plain accessors
 * and no logic; the fields are independent and are set one by one by the caller.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * The changes an order edit makes to one line: price, quantity, comment, price basis and formula,
 * clearing an overridden price, or deleting the line.
 */
@JsonModel
public class OrderLineOverrides {

    private String lineItemId;
    /**
     * price, gpCogs and gpComm are boxed and stay null when not set, but quantity is an int, so an
     * unset quantity reads as 0 and cannot be told apart from a real 0.
     */
    private Double price;
    private int quantity;
    private String productComment;
    private String basisName;
    private String formula;
    private Double gpCogs;
    private Double gpComm;
    /**
     * Both flags are primitives and default to false, so an edit that never sets them neither
     * clears the price nor deletes the line.
     */
    private boolean clearPrice;
    private boolean deleteProduct;

    public String getBasisName() { return basisName; }
    public boolean getClearPrice() { return clearPrice; }
    public boolean getDeleteProduct() { return deleteProduct; }
    public String getFormula() { return formula; }
    public Double getGpCogs() { return gpCogs; }
    public Double getGpComm() { return gpComm; }
    public String getLineItemId() { return lineItemId; }
    public Double getPrice() { return price; }
    public String getProductComment() { return productComment; }
    public int getQuantity() { return quantity; }

    public void setBasisName(String basisName) { this.basisName = basisName; }
    public void setClearPrice(boolean clearPrice) { this.clearPrice = clearPrice; }
    public void setDeleteProduct(boolean deleteProduct) { this.deleteProduct = deleteProduct; }
    public void setFormula(String formula) { this.formula = formula; }
    public void setGpCogs(Double gpCogs) { this.gpCogs = gpCogs; }
    public void setGpComm(Double gpComm) { this.gpComm = gpComm; }
    public void setLineItemId(String lineItemId) { this.lineItemId = lineItemId; }
    public void setPrice(Double price) { this.price = price; }
    public void setProductComment(String productComment) { this.productComment = productComment; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
}
