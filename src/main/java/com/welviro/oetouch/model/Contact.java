/*
 * Contact bean that can be passed between Android components as a Parcelable through
 * JsonParcelable. ContactList wraps a list of contacts for ItemsContainer. Phones and e-mail
 * addresses are held as lists, and each entry carries its own type label.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A person at a customer, with the phones and e-mail addresses to reach them.
 */
@JsonModel
public class Contact extends JsonParcelable {

    /**
     * Android rebuilds a Parcelable by looking up this static CREATOR field. JsonIgnore keeps it
     * out of the JSON form.
     */
    @JsonIgnore
    public static final Parcelable.Creator<Contact> CREATOR = JsonParcelable.creatorFor(Contact.class);

    /**
     * First and last names are kept apart; no full-name helper joins them here.
     */
    private String firstName;
    private String lastName;
    private String title;
    /**
     * The customer is held by name as a string, not as a Customer reference.
     */
    private String customerName;
    private Address address;
    /**
     * Lists, so a contact can have several phones and addresses told apart by their type labels.
     * Either list is null until set.
     */
    private List<Phone> phones;
    private List<Email> emails;

    public Address getAddress() { return address; }
    public String getCustomerName() { return customerName; }
    public List<Email> getEmails() { return emails; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public List<Phone> getPhones() { return phones; }
    public String getTitle() { return title; }

    public void setAddress(Address address) { this.address = address; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public void setEmails(List<Email> emails) { this.emails = emails; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public void setPhones(List<Phone> phones) { this.phones = phones; }
    public void setTitle(String title) { this.title = title; }

    @JsonModel
    public static class ContactList implements ItemsContainer<Contact> {
        private List<Contact> items;

        @Override
        public List<Contact> getItems() { return items; }
        public void setItems(List<Contact> items) { this.items = items; }
    }
}
