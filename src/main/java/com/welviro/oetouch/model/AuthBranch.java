/*
 * Bean holding a single branch id, read and written through one getter and one setter.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A branch the user is authorized for, by id.
 */
@JsonModel
public class AuthBranch {

    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
