/*
 * Request bean naming one cart line to price, grouped with others in CartItemPriceIdList under a
 * single ship branch. The cartId sent here comes back on the matching CartItemPrice. parentCartId
 * links a child line to another line of the same request.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * One cart line to price: its cart id, product and quantity, and for a required child product
 * the cart id of its parent line.
 */
@JsonModel
public class CartItemPriceId {

    private String cartId;
    private String productId;
    /**
     * A primitive int, so a line whose quantity was never set asks for 0.
     */
    private int quantity;
    /**
     * Holds another line's cartId by value; nothing here checks that the referenced line is in the
     * same list.
     */
    private String parentCartId;

    public String getCartId() { return cartId; }
    public String getParentCartId() { return parentCartId; }
    public String getProductId() { return productId; }
    public int getQuantity() { return quantity; }

    public void setCartId(String cartId) { this.cartId = cartId; }
    public void setParentCartId(String parentCartId) { this.parentCartId = parentCartId; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setQuantity(int quantity) { this.quantity = quantity; }

    /**
     * The lines to price, and the branch they ship from.
     */
    @JsonModel
    public static class CartItemPriceIdList {
        /**
         * Unlike the reply list, this request wrapper does not implement ItemsContainer.
         */
        private List<CartItemPriceId> items;
        /**
         * One shipBranch applies to every line in items.
         */
        private String shipBranch;

        public List<CartItemPriceId> getItems() { return items; }
        public String getShipBranch() { return shipBranch; }

        public void setItems(List<CartItemPriceId> items) { this.items = items; }
        public void setShipBranch(String shipBranch) { this.shipBranch = shipBranch; }
    }
}
