/*
 * Wraps one string for a request body. Only the constructor sets it, so the value is fixed once
 * the object is built and may be null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A request body holding one string, such as a new group name.
 */
@JsonModel
public class SimpleStringValue {

    private String value;

    public SimpleStringValue(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
