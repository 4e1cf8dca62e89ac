/*
 * Holds one line of a product group and, in ProductGroupItemList, a wrapper that exposes such
 * lines through ItemsContainer. Neither type has logic beyond plain accessors.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * A product in a product group, by product id, with its quantity in the default unit.
 */
@JsonModel
public class ProductGroupItem {

    private String id;
    private String description;
    private String imageUrl;
    private String customerPartNumber;
    /**
     * Primitive, so a line sent without a quantity reads as 0.
     */
    private int quantity;
    private String defaultUom;
    /**
     * Stored as sent; nothing here checks quantity against it.
     */
    private int sellPackQty;

    public String getCustomerPartNumber() { return customerPartNumber; }
    public String getDefaultUom() { return defaultUom; }
    public String getDescription() { return description; }
    public String getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public int getQuantity() { return quantity; }
    public int getSellPackQty() { return sellPackQty; }

    public void setCustomerPartNumber(String customerPartNumber) { this.customerPartNumber = customerPartNumber; }
    public void setDefaultUom(String defaultUom) { this.defaultUom = defaultUom; }
    public void setDescription(String description) { this.description = description; }
    public void setId(String id) { this.id = id; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setSellPackQty(int sellPackQty) { this.sellPackQty = sellPackQty; }

    @JsonModel
    public static class ProductGroupItemList implements ItemsContainer<ProductGroupItem> {
        /**
         * May be null when the JSON has no items; getItems returns this same list, not a copy.
         */
        private List<ProductGroupItem> items;

        @Override
        public List<ProductGroupItem> getItems() { return items; }
        public void setItems(List<ProductGroupItem> items) { this.items = items; }
    }
}
