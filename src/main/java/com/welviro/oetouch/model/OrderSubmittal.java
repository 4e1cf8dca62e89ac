/*
 * Gathers everything the client sends to create an order, as a Jackson-mapped object with plain
 * accessors. The caller fills it field by field, may take a copy() to alter before sending, and
 * the bid check reads only orderStatus. orderTotal is a stored number that nothing here adds up
 * from the lines, so it stays whatever was last set even after the lines change.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A new order built from the cart: header, ship-to address, who orders it, and its lines. A
 * status starting with "B" makes it a bid, which may carry a follow-up date and notes.
 */
@JsonModel
public class OrderSubmittal {

    private String customerId;
    private String homeBranch;
    private String shipBranch;
    /**
     * Held by reference; copy() shares this same Address instance with the copy.
     */
    private Address shippingAddress;
    private String orderByFirstName;
    private String orderByLastName;
    private String orderByPhone;
    private String orderByEmail;
    private String orderByOverride;
    private String customerPo;
    private String releaseNumber;
    /**
     * The Date fields are mutable and shared by reference, including with any copy, so changing
     * one object's Date in place changes the other's.
     */
    private Date requiredDate;
    private String shipVia;
    private String orderStatus;
    /**
     * The JSON key follows the accessor names, shipInstr, not shippingInstructions as in
     * OrderOverrides.
     */
    private String shipInstr;
    private String internalNotes;
    private Date bidFollowupDate;
    private String bidFollowupNotes;
    /**
     * May be null; copy() keeps a null list null rather than making an empty one.
     */
    private List<OrderLine> orderLines;
    /**
     * A primitive, so a submittal whose total was never set reads 0.
     */
    private double orderTotal;

    @JsonIgnore
    public boolean isBid() {
        // Case-sensitive prefix test: "BID" or "B" gives true, "bid" or "Open" gives false, and a
        // null status gives false without throwing.
        return orderStatus != null && orderStatus.startsWith("B");
    }

    /**
     * A copy with its own list of the same lines, so the copy can be changed before it is sent.
     */
    public OrderSubmittal copy() {
        OrderSubmittal copy = new OrderSubmittal();
        copy.customerId = customerId;
        copy.homeBranch = homeBranch;
        copy.shipBranch = shipBranch;
        copy.shippingAddress = shippingAddress;
        copy.orderByFirstName = orderByFirstName;
        copy.orderByLastName = orderByLastName;
        copy.orderByPhone = orderByPhone;
        copy.orderByEmail = orderByEmail;
        copy.orderByOverride = orderByOverride;
        copy.customerPo = customerPo;
        copy.releaseNumber = releaseNumber;
        copy.requiredDate = requiredDate;
        copy.shipVia = shipVia;
        copy.orderStatus = orderStatus;
        copy.shipInstr = shipInstr;
        copy.internalNotes = internalNotes;
        copy.bidFollowupDate = bidFollowupDate;
        copy.bidFollowupNotes = bidFollowupNotes;
        // Only the list is new: the copy can add or drop lines without touching this object, but
        // the OrderLine objects inside are the same instances, so changing a line's fields shows
        // in both.
        copy.orderLines = orderLines == null ? null : new ArrayList<>(orderLines);
        copy.orderTotal = orderTotal;
        return copy;
    }

    public Date getBidFollowupDate() { return bidFollowupDate; }
    public String getBidFollowupNotes() { return bidFollowupNotes; }
    public String getCustomerId() { return customerId; }
    public String getCustomerPo() { return customerPo; }
    public String getHomeBranch() { return homeBranch; }
    public String getInternalNotes() { return internalNotes; }
    public String getOrderByEmail() { return orderByEmail; }
    public String getOrderByFirstName() { return orderByFirstName; }
    public String getOrderByLastName() { return orderByLastName; }
    public String getOrderByOverride() { return orderByOverride; }
    public String getOrderByPhone() { return orderByPhone; }
    public List<OrderLine> getOrderLines() { return orderLines; }
    public String getOrderStatus() { return orderStatus; }
    public double getOrderTotal() { return orderTotal; }
    public String getReleaseNumber() { return releaseNumber; }
    public Date getRequiredDate() { return requiredDate; }
    public String getShipBranch() { return shipBranch; }
    public String getShipInstr() { return shipInstr; }
    public Address getShippingAddress() { return shippingAddress; }
    public String getShipVia() { return shipVia; }

    public void setBidFollowupDate(Date bidFollowupDate) { this.bidFollowupDate = bidFollowupDate; }
    public void setBidFollowupNotes(String bidFollowupNotes) { this.bidFollowupNotes = bidFollowupNotes; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public void setCustomerPo(String customerPo) { this.customerPo = customerPo; }
    public void setHomeBranch(String homeBranch) { this.homeBranch = homeBranch; }
    public void setInternalNotes(String internalNotes) { this.internalNotes = internalNotes; }
    public void setOrderByEmail(String orderByEmail) { this.orderByEmail = orderByEmail; }
    public void setOrderByFirstName(String orderByFirstName) { this.orderByFirstName = orderByFirstName; }
    public void setOrderByLastName(String orderByLastName) { this.orderByLastName = orderByLastName; }
    public void setOrderByOverride(String orderByOverride) { this.orderByOverride = orderByOverride; }
    public void setOrderByPhone(String orderByPhone) { this.orderByPhone = orderByPhone; }
    public void setOrderLines(List<OrderLine> orderLines) { this.orderLines = orderLines; }
    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }
    public void setOrderTotal(double orderTotal) { this.orderTotal = orderTotal; }
    public void setReleaseNumber(String releaseNumber) { this.releaseNumber = releaseNumber; }
    public void setRequiredDate(Date requiredDate) { this.requiredDate = requiredDate; }
    public void setShipBranch(String shipBranch) { this.shipBranch = shipBranch; }
    public void setShipInstr(String shipInstr) { this.shipInstr = shipInstr; }
    public void setShippingAddress(Address shippingAddress) { this.shippingAddress = shippingAddress; }
    public void setShipVia(String shipVia) { this.shipVia = shipVia; }
}
