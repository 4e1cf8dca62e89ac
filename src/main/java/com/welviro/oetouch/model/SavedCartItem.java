/*
 * Mirrors a cart line as stored on the server, together with SavedCart, which wraps the whole list
 * of lines. Both are plain JSON models: values pass in and out through accessors with no checks or
 * arithmetic, so any relation among quantity, uomQty, price, pricePerQty and sellPackQty is kept
 * by whatever code fills them. Primitive numbers read as 0 when absent, and strings read as null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * A cart line as kept on the server between sessions. The parent line and child multiplier are
 * numbers sent as text.
 */
@JsonModel
public class SavedCartItem {

    private String cartId;
    private String productId;
    private String productDescription;
    private int quantity;
    private String uom;
    /**
     * Stored beside quantity and uom with no link between them here; changing one leaves the
     * others unchanged.
     */
    private int uomQty;
    private double unitPrice;
    private double price;
    private int pricePerQty;
    private String priceUom;
    private int sellPackQty;
    private String comment;
    private String imageUrl;
    /**
     * Text rather than a number, so callers must parse it and handle a null or non-numeric value
     * themselves.
     */
    private String parentLineItem;
    /**
     * Also text; a caller must parse it and decide what a null means.
     */
    private String childMultiplier;

    public String getCartId() { return cartId; }
    public String getChildMultiplier() { return childMultiplier; }
    public String getComment() { return comment; }
    public String getImageUrl() { return imageUrl; }
    public String getParentLineItem() { return parentLineItem; }
    public double getPrice() { return price; }
    public int getPricePerQty() { return pricePerQty; }
    public String getPriceUom() { return priceUom; }
    public String getProductDescription() { return productDescription; }
    public String getProductId() { return productId; }
    public int getQuantity() { return quantity; }
    public int getSellPackQty() { return sellPackQty; }
    public double getUnitPrice() { return unitPrice; }
    public String getUom() { return uom; }
    public int getUomQty() { return uomQty; }

    public void setCartId(String cartId) { this.cartId = cartId; }
    public void setChildMultiplier(String childMultiplier) { this.childMultiplier = childMultiplier; }
    public void setComment(String comment) { this.comment = comment; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setParentLineItem(String parentLineItem) { this.parentLineItem = parentLineItem; }
    public void setPrice(double price) { this.price = price; }
    public void setPricePerQty(int pricePerQty) { this.pricePerQty = pricePerQty; }
    public void setPriceUom(String priceUom) { this.priceUom = priceUom; }
    public void setProductDescription(String productDescription) { this.productDescription = productDescription; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setSellPackQty(int sellPackQty) { this.sellPackQty = sellPackQty; }
    public void setUnitPrice(double unitPrice) { this.unitPrice = unitPrice; }
    public void setUom(String uom) { this.uom = uom; }
    public void setUomQty(int uomQty) { this.uomQty = uomQty; }

    /**
     * The whole saved cart.
     */
    @JsonModel
    public static class SavedCart {
        /**
         * Stays null when the JSON has no lines, which is not the same as an empty list.
         */
        private List<SavedCartItem> savedCartItems;

        public List<SavedCartItem> getSavedCartItems() { return savedCartItems; }
        public void setSavedCartItems(List<SavedCartItem> savedCartItems) { this.savedCartItems = savedCartItems; }
    }
}
