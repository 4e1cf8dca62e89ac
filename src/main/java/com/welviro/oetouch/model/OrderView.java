/*
 * Names one way of laying out order lines, pairing a display name with a ViewType, and travels
 * both as JSON and through a Parcel via CREATOR. defaultView() builds the fallback, and equals
 * with hashCode compare by value so a view can be found in a list or set after a round trip.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A way of showing order lines: extended price, price with gross profit on COGS or on commission
 * cost, or price with its basis and formula.
 */
@JsonModel
public class OrderView extends JsonParcelable {

    @JsonIgnore
    public static final Parcelable.Creator<OrderView> CREATOR = JsonParcelable.creatorFor(OrderView.class);

    /**
     * Jackson writes and reads enum constants by their names, so renaming a constant changes the
     * JSON and stops data written with the old name from reading back.
     */
    public enum ViewType {
        ExtPrc,
        PrcCogsGp,
        PrcCommGp,
        PrcFormula
    }

    private String viewName;
    private ViewType viewType;

    /**
     * The extended price view every user has.
     */
    public static OrderView defaultView() {
        // A new object on each call; two results are equal but never the same instance.
        OrderView view = new OrderView();
        view.viewName = "Extended Price";
        view.viewType = ViewType.ExtPrc;
        return view;
    }

    public String getViewName() { return viewName; }
    public ViewType getViewType() { return viewType; }

    public void setViewName(String viewName) { this.viewName = viewName; }
    public void setViewType(ViewType viewType) { this.viewType = viewType; }

    /**
     * Views with the same name and type are equal, so a view restored from saved state matches
     * its list entry.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof OrderView)) {
            return false;
        }
        OrderView other = (OrderView) o;
        // viewType is compared with == because each enum constant is a single instance; names are
        // compared null-safely, so two null names match.
        return viewType == other.viewType && (viewName == null ? other.viewName == null : viewName.equals(other.viewName));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal views always hash the same; with both
        // fields null the hash is 0.
        return (viewName == null ? 0 : viewName.hashCode()) * 31 + (viewType == null ? 0 : viewType.hashCode());
    }
}
