/*
 * E-mail bean with two constructors. The no-argument one is what bean mappers need once another
 * constructor is declared. The one-argument constructor sets just the address and leaves type
 * null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * An e-mail address of a customer or contact; the type is a label such as "work" or "home".
 */
@JsonModel
public class Email {

    private String address;
    private String type;

    public Email() {
    }

    public Email(String address) {
        this.address = address;
    }

    public String getAddress() { return address; }
    public String getType() { return type; }

    public void setAddress(String address) { this.address = address; }
    public void setType(String type) { this.type = type; }
}
