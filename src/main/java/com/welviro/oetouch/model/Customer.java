/*
 * Customer account bean that can be passed between Android components as a Parcelable through
 * JsonParcelable. matches supports case-insensitive searching over the id, name and address lines.
 * CustomerList wraps a list of customers for ItemsContainer. Apart from matches, the fields are
 * plain data with getters and setters.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;
import java.util.Locale;

/**
 * A customer account: a ship-to of the user, or the bill-to.
 */
@JsonModel
public class Customer extends JsonParcelable {

    /**
     * Android rebuilds a Parcelable by looking up this static CREATOR field. JsonIgnore keeps it
     * out of the JSON form.
     */
    @JsonIgnore
    public static final Parcelable.Creator<Customer> CREATOR = JsonParcelable.creatorFor(Customer.class);

    private String customerId;
    private String name;
    /**
     * The same field name appears on Order and CartItemPriceIdList, where a single branch id is
     * also kept as a string.
     */
    private String shipBranch;
    private Address address;
    private List<Phone> phones;
    private List<Email> emails;
    /**
     * Salespeople are held as strings, not as objects.
     */
    private String insideSalesperson;
    private String outsideSalesperson;

    /**
     * True when the id, the name or the address holds the term, ignoring case.
     */
    public boolean matches(String term) {
        // Both the term and each field are lower-cased with the device's default locale, so they
        // fold alike. A null term throws NullPointerException here.
        String needle = term.toLowerCase(Locale.getDefault());
        // With no address only the id and name are searched; with one, its five lines are added to
        // the array.
        String[] fields = address == null ? new String[] {customerId, name}
                : new String[] {customerId, name, address.getAddressLine1(), address.getAddressLine2(),
                        address.getLocality(), address.getRegion(), address.getPostalCode()};
        for (String field : fields) {
            // Substring match on the lower-cased text. For example, the term "Main" matches an
            // addressLine1 of "12 MAIN ST", because both fold to contain "main". Null fields are
            // skipped rather than compared.
            if (field != null && field.toLowerCase(Locale.getDefault()).contains(needle)) {
                return true;
            }
        }
        // Reached when no field contains the term, including when every field is null.
        return false;
    }

    public Address getAddress() { return address; }
    public String getCustomerId() { return customerId; }
    public List<Email> getEmails() { return emails; }
    public String getInsideSalesperson() { return insideSalesperson; }
    public String getName() { return name; }
    public String getOutsideSalesperson() { return outsideSalesperson; }
    public List<Phone> getPhones() { return phones; }
    public String getShipBranch() { return shipBranch; }

    public void setAddress(Address address) { this.address = address; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public void setEmails(List<Email> emails) { this.emails = emails; }
    public void setInsideSalesperson(String insideSalesperson) { this.insideSalesperson = insideSalesperson; }
    public void setName(String name) { this.name = name; }
    public void setOutsideSalesperson(String outsideSalesperson) { this.outsideSalesperson = outsideSalesperson; }
    public void setPhones(List<Phone> phones) { this.phones = phones; }
    public void setShipBranch(String shipBranch) { this.shipBranch = shipBranch; }

    @JsonModel
    public static class CustomerList implements ItemsContainer<Customer> {
        private List<Customer> items;

        @Override
        public List<Customer> getItems() { return items; }
        public void setItems(List<Customer> items) { this.items = items; }
    }
}
