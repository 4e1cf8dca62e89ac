/*
 * Plain bean of four strings: a contact id plus the buyer, phone and e-mail values that an order
 * carries. Each field is read and written through its own getter and setter. Nothing checks or
 * derives any of them.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A buyer a salesperson may place orders for, with the contact details the order carries.
 */
@JsonModel
public class AuthorizedBuyer {

    private String contactId;
    private String buyer;
    private String phone;
    private String email;

    public String getBuyer() { return buyer; }
    public String getContactId() { return contactId; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }

    public void setBuyer(String buyer) { this.buyer = buyer; }
    public void setContactId(String contactId) { this.contactId = contactId; }
    public void setEmail(String email) { this.email = email; }
    public void setPhone(String phone) { this.phone = phone; }
}
