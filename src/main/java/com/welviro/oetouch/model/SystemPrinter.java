/*
 * Holds a printer and, in SystemPrinterList, the printers of a location as returned by the server.
 * SystemPrinterList exposes the same list twice: as printers for JSON and as items for
 * ItemsContainer.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A printer at a printer location.
 */
@JsonModel
public class SystemPrinter {

    private String id;
    private String name;

    /**
     * The empty constructor lets the JSON mapper create an instance before it calls the setters.
     */
    public SystemPrinter() {
    }

    public SystemPrinter(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }

    /**
     * The printers of a location; eclipseForms says the location prints through Eclipse forms,
     * which choose the printer themselves.
     */
    @JsonModel
    public static class SystemPrinterList implements ItemsContainer<SystemPrinter> {
        private List<SystemPrinter> printers;
        private boolean eclipseForms;

        @JsonIgnore
        @Override
        public List<SystemPrinter> getItems() { return printers; }
        public List<SystemPrinter> getPrinters() { return printers; }
        public boolean isEclipseForms() { return eclipseForms; }

        public void setEclipseForms(boolean eclipseForms) { this.eclipseForms = eclipseForms; }
        public void setPrinters(List<SystemPrinter> printers) { this.printers = printers; }
    }
}
