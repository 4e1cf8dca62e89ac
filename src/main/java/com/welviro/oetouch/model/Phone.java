/*
 * Holds one phone number and its type label, mapped to and from JSON with plain accessors.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A phone number of a customer or contact; the type is a label such as "work" or "mobile".
 */
@JsonModel
public class Phone {

    private String number;
    private String type;

    /**
     * Jackson needs this no-argument constructor because another is declared; Phone(String) leaves
     * type null.
     */
    public Phone() {
    }

    public Phone(String number) {
        this.number = number;
    }

    public String getNumber() { return number; }
    public String getType() { return type; }

    public void setNumber(String number) { this.number = number; }
    public void setType(String type) { this.type = type; }
}
