/*
 * Resolves a product's units of measure from a list of units and a map that names the default unit
 * for each purpose. getDefaultUom reads the map and passes the name to findUom, which does a
 * case-insensitive lookup, so a default that names a unit missing from the list yields null.
 * getLowestUom scans the same list for the smallest base quantity.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;
import java.util.Map;

/**
 * The units a product is sold in, each with the number of base units it holds, and the unit used
 * by default for each purpose.
 */
@JsonModel
public class ProductUOMTable {

    /**
     * The purposes a default unit is named for.
     */
    public enum DefaultType {
        /**
         * The constants serve as keys of defaultUoms, so the keys of the JSON map must match these
         * names.
         */
        Sales
    }

    private List<UOM> uoms;
    private Map<DefaultType, String> defaultUoms;

    /**
     * The unit named as the default for the type, or null when none is named or the table does
     * not hold it.
     */
    public UOM getDefaultUom(DefaultType type) {
        return defaultUoms == null ? null : findUom(defaultUoms.get(type));
    }

    /**
     * The unit holding the fewest base units, or null for an empty table. Units without a quantity
     * count as one.
     */
    @JsonIgnore
    public UOM getLowestUom() {
        UOM lowest = null;
        if (uoms != null) {
            for (UOM uom : uoms) {
                // Strict less-than keeps the first of equal units. With EA having no quantity
                // (counted as 1), BX at 12 and CS at 144, EA wins; with BX at 1 followed by EA at
                // 1, BX wins.
                if (lowest == null || quantityOf(uom) < quantityOf(lowest)) {
                    lowest = uom;
                }
            }
        }
        return lowest;
    }

    /**
     * The unit with the given name, ignoring case, or null when the table has none.
     */
    public UOM findUom(String name) {
        if (uoms != null && name != null) {
            for (UOM uom : uoms) {
                // Calling equalsIgnoreCase on the argument tolerates units with a null name; when
                // two units share a name, the first in the list wins.
                if (name.equalsIgnoreCase(uom.getUom())) {
                    return uom;
                }
            }
        }
        return null;
    }

    private static int quantityOf(UOM uom) {
        // Counting a missing quantity as 1 means unboxing cannot throw during the comparison.
        return uom.getQuantity() == null ? 1 : uom.getQuantity();
    }

    public Map<DefaultType, String> getDefaultUoms() { return defaultUoms; }
    public List<UOM> getUoms() { return uoms; }

    public void setDefaultUoms(Map<DefaultType, String> defaultUoms) { this.defaultUoms = defaultUoms; }
    public void setUoms(List<UOM> uoms) { this.uoms = uoms; }

    /**
     * A unit of measure by name, with the number of base units in it. Also used as a quantity in a
     * unit: the quantity is then the number of units.
     */
    @JsonModel
    public static class UOM extends JsonParcelable {

        @JsonIgnore
        public static final Parcelable.Creator<UOM> CREATOR = JsonParcelable.creatorFor(UOM.class);

        private String uom;
        private Integer quantity;

        public Integer getQuantity() { return quantity; }
        public String getUom() { return uom; }

        public void setQuantity(Integer quantity) { this.quantity = quantity; }
        public void setUom(String uom) { this.uom = uom; }
    }
}
