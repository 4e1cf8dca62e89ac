/*
 * Holds one shipment's description and tracking address as plain text, parcelable so it can pass
 * between screens. The url is stored as sent and not checked here.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A shipment of an order, with the carrier's tracking page.
 */
@JsonModel
public class ShipmentTrackingInfo extends JsonParcelable {

    /**
     * Looked up by name when Android rebuilds the object from a Parcel.
     */
    @JsonIgnore
    public static final Parcelable.Creator<ShipmentTrackingInfo> CREATOR =
            JsonParcelable.creatorFor(ShipmentTrackingInfo.class);

    private String description;
    private String url;

    public String getDescription() { return description; }
    public String getUrl() { return url; }

    public void setDescription(String description) { this.description = description; }
    public void setUrl(String url) { this.url = url; }
}
