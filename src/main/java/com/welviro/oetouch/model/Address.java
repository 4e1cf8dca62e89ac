/*
 * Mutable postal address bean with a copy factory and an emptiness test. fromCustomerAddress gives
 * a caller its own instance to edit. isEmpty lets callers treat an all-blank address the same as a
 * missing one.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A postal address of a customer, contact, branch or order.
 */
@JsonModel
public class Address {

    private String addressLine1;
    private String addressLine2;
    private String locality;
    private String region;
    private String postalCode;

    /**
     * A copy of a customer's address, so that editing it leaves the customer's own unchanged. A
     * null address gives an empty one.
     */
    public static Address fromCustomerAddress(Address customerAddress) {
        // Always a new instance, so even a null input yields a non-null address whose five fields
        // are all null.
        Address address = new Address();
        if (customerAddress != null) {
            // Field-by-field copy. Strings are immutable, so sharing the references still keeps
            // later edits to either address from reaching the other.
            address.addressLine1 = customerAddress.addressLine1;
            address.addressLine2 = customerAddress.addressLine2;
            address.locality = customerAddress.locality;
            address.region = customerAddress.region;
            address.postalCode = customerAddress.postalCode;
        }
        return address;
    }

    /**
     * True when no line of the address holds text.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // An address built by fromCustomerAddress(null) returns true here, since all five fields
        // are null. JsonIgnore keeps this boolean getter from being written as an extra "empty"
        // property.
        return StringUtils.isNullOrEmpty(addressLine1) && StringUtils.isNullOrEmpty(addressLine2)
                && StringUtils.isNullOrEmpty(locality) && StringUtils.isNullOrEmpty(region)
                && StringUtils.isNullOrEmpty(postalCode);
    }

    public String getAddressLine1() { return addressLine1; }
    public String getAddressLine2() { return addressLine2; }
    public String getLocality() { return locality; }
    public String getPostalCode() { return postalCode; }
    public String getRegion() { return region; }

    public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }
    public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }
    public void setLocality(String locality) { this.locality = locality; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public void setRegion(String region) { this.region = region; }
}
