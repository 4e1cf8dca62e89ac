/*
 * Keeps one process-wide in-memory cart behind static methods that all act on a single private
 * instance. Items are added newest first, each with a running id and with a quantity and unit
 * taken from the product's sell-pack info. They can then be edited by id, removed or cleared.
 * submitCart turns the items, oldest first, into CartManager line items and returns the task from
 * CartManager.addItems without emptying the local list.
 */
package com.welviro.oetouch.managers;

import android.util.Pair;

import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the user's shopping cart locally. This class owns a
 * list of CartItem objects. When submitCart is called, the
 * list is handed to CartManager.
 */
public class ProductCart {

    /**
     * One cart line; id is unique within the process run and is the key that updateItem matches
     * on.
     */
    public static class CartItem {
        public long id;
        public Product product;
        public int quantity;
        public String unit;
    }

    private static final ProductCart INSTANCE = new ProductCart();

    private List<CartItem> items = new ArrayList<CartItem>();
    /**
     * Starts at 0 and only grows, so ids are not reused, even after clear.
     */
    private long nextId = 0;

    private ProductCart() {
    }

    public static void addToCart(Product product) {
        if(product == null) return;
        CartItem newItem = new CartItem();
        newItem.id = INSTANCE.nextId++;
        newItem.product = product;

        newItem.quantity = 0;
        newItem.unit = "ea";
        ProductPackInfo packInfo = product.getPackInfo();
        if (packInfo != null) {
            Pair<Integer, String> qtyInfo = ProductTextFormatter.resolveSellPack(
                    packInfo.getSellPackQty(),
                    packInfo.getSellPackUOM(),
                    product.getUomTable());
            // A sell pack of one keeps quantity at 0, while any other pack size presets the
            // quantity resolved by ProductTextFormatter; the unit comes from it in both cases.
            if(packInfo.getSellPackQty() == 1) {
                newItem.quantity = 0;
            }
            else {
                newItem.quantity = qtyInfo.first;
            }
            newItem.unit = qtyInfo.second;
        }
        // Inserting at index 0 keeps the newest item first in getItems.
        INSTANCE.items.add(0, newItem);
    }


    public static NovoTask submitCart() {
        if(!CollectionUtils.hasItems(INSTANCE.items))
            return null;

        List<CartItem> itemsToSubmit = INSTANCE.items;
        List<CartManager.CartLineItem> requestItems = new ArrayList<CartManager.CartLineItem>();
        // Walking the list backwards sends items in the order they were added.
        for(int x = itemsToSubmit.size()-1; x >= 0; --x) {
            CartItem item = itemsToSubmit.get(x);
            ProductUOMTable.UOM uom = item.product.getUomTable().findUom(item.unit);
            requestItems.add(new CartManager.CartLineItem(item.product, item.quantity, uom));
        }

        return CartManager.addItems(requestItems);
    }

    public static int size() {
        return INSTANCE.items.size();
    }

    public static List<CartItem> getItems() {
        // The read-only view wraps the current list; removeItems and clear swap in new lists, so a
        // view taken earlier does not show their changes.
        return Collections.unmodifiableList(INSTANCE.items);
    }

    public static void removeItems(List<CartItem> itemsToRemove) {
        if(!CollectionUtils.hasItems(itemsToRemove))
            return;
        // Removal works on a copy and matches by object identity, since CartItem does not override
        // equals; items that are not in the cart are ignored.
        List<CartItem> newItems = new ArrayList<CartItem>(INSTANCE.items);
        for(CartItem item : itemsToRemove) {
            newItems.remove(item);
        }
        INSTANCE.items = newItems;
    }

    public static void updateItem(long id, int qty, String unit) {
        for(CartItem item : INSTANCE.items) {
            if (item.id == id) {
                item.quantity = qty;
                item.unit = unit;
                break;
            }
        }
    }

    public static void clear() {
        INSTANCE.items = new ArrayList<CartItem>();
    }


}
