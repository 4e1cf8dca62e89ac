/*
 * Branch bean that can be passed between Android components as a Parcelable through
 * JsonParcelable. BranchList wraps a list of branches for the ItemsContainer interface. Every
 * field is stored as set, with no parsing or validation.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A branch location: where it is, how to call it and when it is open.
 */
@JsonModel
public class Branch extends JsonParcelable {

    /**
     * Android rebuilds a Parcelable by looking up a static CREATOR field. JsonIgnore marks it as
     * outside the model's JSON form.
     */
    @JsonIgnore
    public static final Parcelable.Creator<Branch> CREATOR = JsonParcelable.creatorFor(Branch.class);

    private String name;
    private String phone;
    private Address address;
    /**
     * Opening hours are free text and are not parsed into times here.
     */
    private String weekdayHours;
    private String weekendHours;
    /**
     * Boxed Doubles, so a branch without coordinates keeps null rather than 0,0, which is a real
     * point on the map.
     */
    private Double latitude;
    private Double longitude;

    public Address getAddress() { return address; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getWeekdayHours() { return weekdayHours; }
    public String getWeekendHours() { return weekendHours; }

    public void setAddress(Address address) { this.address = address; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public void setName(String name) { this.name = name; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setWeekdayHours(String weekdayHours) { this.weekdayHours = weekdayHours; }
    public void setWeekendHours(String weekendHours) { this.weekendHours = weekendHours; }

    @JsonModel
    public static class BranchList implements ItemsContainer<Branch> {
        private List<Branch> items;

        @Override
        public List<Branch> getItems() { return items; }
        public void setItems(List<Branch> items) { this.items = items; }
    }
}
