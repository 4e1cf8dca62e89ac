/*
 * Holds a server's error answer as a JSON-mapped bean; its getters and setters are the properties
 * the JSON mapper fills and ResourceErrorException reads.
 */
package com.welviro.sdk.rest;

import com.welviro.sdk.util.JsonModel;

/**
 * A server's error answer: the HTTP status and the errorMessage from its body.
 */
@JsonModel
public class ResourceError {

    private int statusCode;
    private String errorMessage;

    public int getStatusCode() { return statusCode; }
    public String getErrorMessage() { return errorMessage; }

    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
