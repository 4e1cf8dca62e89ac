/*
 * Maps one printer location, and in PrinterLocationList the JSON list of them, whose getItems
 * hands that same list to the ItemsContainer interface.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A place with printers an order can be printed on.
 */
@JsonModel
public class PrinterLocation {

    private String id;
    private String name;

    /**
     * Jackson needs this no-argument constructor to build the object before filling it through the
     * setters, since another constructor is declared.
     */
    public PrinterLocation() {
    }

    public PrinterLocation(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }

    @JsonModel
    public static class PrinterLocationList implements ItemsContainer<PrinterLocation> {
        private List<PrinterLocation> printerLocations;

        @JsonIgnore
        @Override
        public List<PrinterLocation> getItems() { return printerLocations; }
        public List<PrinterLocation> getPrinterLocations() { return printerLocations; }
        public void setPrinterLocations(List<PrinterLocation> locations) { this.printerLocations = locations; }
    }
}
