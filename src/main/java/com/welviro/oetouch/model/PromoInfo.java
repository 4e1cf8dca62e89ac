/*
 * Holds one promotion's fields and, in PromosList, a list of promotions exposed through
 * ItemsContainer. productCount is a primitive that reads as 0 when absent, and the list in
 * PromosList may be null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * A promotion: its product family, what it is, and how many products it covers.
 */
@JsonModel
public class PromoInfo {

    private String family;
    private String description;
    private int productCount;

    public String getDescription() { return description; }
    public String getFamily() { return family; }
    public int getProductCount() { return productCount; }

    public void setDescription(String description) { this.description = description; }
    public void setFamily(String family) { this.family = family; }
    public void setProductCount(int productCount) { this.productCount = productCount; }

    @JsonModel
    public static class PromosList implements ItemsContainer<PromoInfo> {
        /**
         * getItems hands back this list itself, so changes a caller makes show in the container.
         */
        private List<PromoInfo> items;

        @Override
        public List<PromoInfo> getItems() { return items; }
        public void setItems(List<PromoInfo> items) { this.items = items; }
    }
}
