/*
 * Two-field request bean. Nothing here checks the address format or the message, and either may be
 * null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A request to e-mail something to an address, with a message.
 */
@JsonModel
public class BasicEmailMessage {

    private String emailAddress;
    private String message;

    public String getEmailAddress() { return emailAddress; }
    public String getMessage() { return message; }

    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public void setMessage(String message) { this.message = message; }
}
