/*
 * Holds one row of a quantity-break table as plain values, passed between screens as a Parcelable.
 * breakPoint is kept as display text and never parsed here, so nothing in this type can compare a
 * quantity against it. price and extPrice are boxed and stay null when absent.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A quantity break: the price that applies from the break point on, and the extended price there.
 * The break point is text as shown, such as "12+".
 */
@JsonModel
public class QtyBreak extends JsonParcelable {

    /**
     * Found by name when Android rebuilds the object from a Parcel; kept out of the JSON form.
     */
    @JsonIgnore
    public static final Parcelable.Creator<QtyBreak> CREATOR = JsonParcelable.creatorFor(QtyBreak.class);

    private String breakPoint;
    private Double price;
    private String priceUom;
    private Double extPrice;

    public String getBreakPoint() { return breakPoint; }
    public Double getExtPrice() { return extPrice; }
    public Double getPrice() { return price; }
    public String getPriceUom() { return priceUom; }

    public void setBreakPoint(String breakPoint) { this.breakPoint = breakPoint; }
    public void setExtPrice(Double extPrice) { this.extPrice = extPrice; }
    public void setPrice(Double price) { this.price = price; }
    public void setPriceUom(String priceUom) { this.priceUom = priceUom; }
}
