/*
 * Holds a sell pack's size and unit as two plain fields. The size is a primitive that reads as 0
 * when absent, and nothing here checks it against the unit.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * The sell pack: the quantity and unit a product is sold in.
 */
@JsonModel
public class ProductPackInfo {

    private int sellPackQty;
    private String sellPackUOM;

    public int getSellPackQty() { return sellPackQty; }
    public String getSellPackUOM() { return sellPackUOM; }

    public void setSellPackQty(int sellPackQty) { this.sellPackQty = sellPackQty; }
    public void setSellPackUOM(String sellPackUOM) { this.sellPackUOM = sellPackUOM; }
}
