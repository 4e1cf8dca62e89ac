/*
 * Models a product group and the list that wraps groups, filled from JSON through setters and
 * passed between Android screens as a Parcelable. NameComparator gives a case-insensitive order
 * for display, and ProductGroupList.containsName lets a caller test a name against the loaded
 * groups before using it. Neither helper changes state.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Comparator;
import java.util.List;

/**
 * A named list of products with quantities. A group shared from another customer carries that
 * customer's name and may be view only.
 */
@JsonModel
public class ProductGroup extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<ProductGroup> CREATOR = JsonParcelable.creatorFor(ProductGroup.class);

    private String id;
    private String name;
    /**
     * Stored as sent and never counted from items, so it can hold a number while items is null.
     */
    private Integer productCount;
    private String alternateCustomerName;
    private boolean viewOnly;
    private List<ProductGroupItem> items;

    public String getAlternateCustomerName() { return alternateCustomerName; }
    public String getId() { return id; }
    public List<ProductGroupItem> getItems() { return items; }
    public String getName() { return name; }
    public Integer getProductCount() { return productCount; }
    public boolean isViewOnly() { return viewOnly; }

    public void setAlternateCustomerName(String name) { this.alternateCustomerName = name; }
    public void setId(String id) { this.id = id; }
    public void setItems(List<ProductGroupItem> items) { this.items = items; }
    public void setName(String name) { this.name = name; }
    public void setProductCount(Integer productCount) { this.productCount = productCount; }
    public void setViewOnly(boolean viewOnly) { this.viewOnly = viewOnly; }

    /**
     * Orders groups by name, ignoring case.
     */
    public static class NameComparator implements Comparator<ProductGroup> {
        @Override
        public int compare(ProductGroup lhs, ProductGroup rhs) {
            // String.valueOf turns a null name into the text null, so such a group sorts among
            // names starting with n instead of throwing; for example, Nails, a null name and Pipe
            // sort in that order.
            return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(lhs.getName()), String.valueOf(rhs.getName()));
        }
    }

    @JsonModel
    public static class ProductGroupList implements ItemsContainer<ProductGroup> {
        private List<ProductGroup> items;

        /**
         * True when a group of the list has the name, ignoring case.
         */
        public boolean containsName(String name) {
            if (items != null) {
                for (ProductGroup group : items) {
                    // The null check skips unnamed groups. A null argument never matches, because
                    // equalsIgnoreCase(null) is false, so the method then returns false.
                    if (group.getName() != null && group.getName().equalsIgnoreCase(name)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public List<ProductGroup> getItems() { return items; }
        public void setItems(List<ProductGroup> items) { this.items = items; }
    }
}
