/*
 * Bean for an approval request and its requested products, each an Item with quantity, unit and
 * price. The list and the items are plain data with no derived values.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * An approval request and the products it asks for.
 */
@JsonModel
public class ApprovalRequest {

    private String approvalId;
    /**
     * Held by reference and null until set; no default list is created.
     */
    private List<Item> products;

    public String getApprovalId() { return approvalId; }
    public List<Item> getProducts() { return products; }

    public void setApprovalId(String approvalId) { this.approvalId = approvalId; }
    public void setProducts(List<Item> products) { this.products = products; }

    /**
     * A requested product: the quantity of units, the unit and how many base units it holds, and
     * the extended price.
     */
    @JsonModel
    public static class Item {
        private String productId;
        private String description;
        private String url;
        /**
         * quantity counts units of uom, and uomQty is how many base units one uom holds. For
         * example, quantity 3 of a uom with uomQty 12 is 36 base units. Both are primitive ints,
         * so unset values read 0.
         */
        private int quantity;
        private String uom;
        private int uomQty;
        /**
         * A boxed Double, so an absent price stays null instead of reading 0 as the int fields do.
         */
        private Double price;

        public String getDescription() { return description; }
        public Double getPrice() { return price; }
        public String getProductId() { return productId; }
        public int getQuantity() { return quantity; }
        public String getUom() { return uom; }
        public int getUomQty() { return uomQty; }
        public String getUrl() { return url; }

        public void setDescription(String description) { this.description = description; }
        public void setPrice(Double price) { this.price = price; }
        public void setProductId(String productId) { this.productId = productId; }
        public void setQuantity(int quantity) { this.quantity = quantity; }
        public void setUom(String uom) { this.uom = uom; }
        public void setUomQty(int uomQty) { this.uomQty = uomQty; }
        public void setUrl(String url) { this.url = url; }
    }
}
