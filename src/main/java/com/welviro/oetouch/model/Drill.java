/*
 * Catalog category bean that can be passed between Android components as a Parcelable through
 * JsonParcelable. DrillList wraps a list of categories for ItemsContainer. subDrillCount is how
 * callers tell a category that opens another level from a leaf.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A catalog category; one with sub-drills opens a level down, a leaf lists its products.
 */
@JsonModel
public class Drill extends JsonParcelable {

    /**
     * Android rebuilds a Parcelable by looking up this static CREATOR field. JsonIgnore keeps it
     * out of the JSON form.
     */
    @JsonIgnore
    public static final Parcelable.Creator<Drill> CREATOR = JsonParcelable.creatorFor(Drill.class);

    private String id;
    private String description;
    /**
     * A primitive int, so an absent count reads 0 and makes the drill look like a leaf.
     */
    private int subDrillCount;

    public String getDescription() { return description; }
    public String getId() { return id; }
    public int getSubDrillCount() { return subDrillCount; }

    public void setDescription(String description) { this.description = description; }
    public void setId(String id) { this.id = id; }
    public void setSubDrillCount(int subDrillCount) { this.subDrillCount = subDrillCount; }

    /**
     * The description, as list rows show it.
     */
    @Override
    public String toString() {
        // May return null when no description was set.
        return description;
    }

    @JsonModel
    public static class DrillList implements ItemsContainer<Drill> {
        private List<Drill> items;

        @Override
        public List<Drill> getItems() { return items; }
        public void setItems(List<Drill> items) { this.items = items; }
    }
}
