/*
 * Bean for a product's availability at one branch, plus BranchAvailList, which wraps a list for
 * ItemsContainer. It carries the branch's identity and contact details itself, so a list row can
 * show them without a separate Branch.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

/**
 * A product's availability at one branch, with the branch's id, name and contact details.
 */
@JsonModel
public class BranchAvail {

    /**
     * branch is a plain string rather than a Branch object; name, phone and address are copied
     * beside it.
     */
    private String branch;
    private String name;
    private String phone;
    private Address address;
    /**
     * availQty counts availUom units. As a primitive int, an absent quantity reads 0, the same as
     * none available.
     */
    private int availQty;
    private String availUom;
    /**
     * A separate Date with no link to availQty enforced here; it is null until set.
     */
    private Date availDate;

    public Address getAddress() { return address; }
    public Date getAvailDate() { return availDate; }
    public int getAvailQty() { return availQty; }
    public String getAvailUom() { return availUom; }
    public String getBranch() { return branch; }
    public String getName() { return name; }
    public String getPhone() { return phone; }

    public void setAddress(Address address) { this.address = address; }
    public void setAvailDate(Date availDate) { this.availDate = availDate; }
    public void setAvailQty(int availQty) { this.availQty = availQty; }
    public void setAvailUom(String availUom) { this.availUom = availUom; }
    public void setBranch(String branch) { this.branch = branch; }
    public void setName(String name) { this.name = name; }
    public void setPhone(String phone) { this.phone = phone; }

    @JsonModel
    public static class BranchAvailList implements ItemsContainer<BranchAvail> {
        private List<BranchAvail> items;

        @Override
        public List<BranchAvail> getItems() { return items; }
        public void setItems(List<BranchAvail> items) { this.items = items; }
    }
}
