/*
 * A JsonParcelable map from product id to the chosen UOM, with a Parcelable CREATOR so it can be
 * saved in a Bundle.
 */
package com.welviro.oetouch.util;

import android.os.Parcelable;

import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.sdk.util.JsonParcelable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The quantity and unit picked for each product id on a page, kept across recreation.
 */
public class OrderQuantities extends JsonParcelable {

    public static final Parcelable.Creator<OrderQuantities> CREATOR = JsonParcelable.creatorFor(OrderQuantities.class);

    /**
     * LinkedHashMap keeps ids in the order they were first put; putting an existing id replaces
     * its UOM but keeps its place.
     */
    private Map<String, UOM> quantities = new LinkedHashMap<>();

    public UOM get(String productId) {
        // An id never put gives null.
        return quantities.get(productId);
    }

    public void put(String productId, UOM quantity) {
        quantities.put(productId, quantity);
    }

    public void remove(String productId) {
        quantities.remove(productId);
    }

    public Set<String> keySet() {
        return quantities.keySet();
    }

    public void clear() {
        quantities.clear();
    }

    public int size() {
        return quantities.size();
    }
}
