/*
 * Holds one shipping method as an id and a description, two plain fields with no logic that stay
 * null when absent.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A shipping method an order may use.
 */
@JsonModel
public class ShipVia {

    private String id;
    private String description;

    public String getDescription() { return description; }
    public String getId() { return id; }

    public void setDescription(String description) { this.description = description; }
    public void setId(String id) { this.id = id; }
}
