/*
 * Order release header as a plain bean: ids, customers, branches, free text, dates, money amounts,
 * flags, shipments and an OrderOverrides object. It does no computation, so totals, amounts and
 * balances are kept exactly as set. OrderList wraps a list of headers for ItemsContainer. ArAge
 * names the aging buckets, and ARSummary keeps one field for each of them.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

/**
 * The header of an order release: who it is for, where it ships from, its dates, amounts and
 * status, and the header changes an edit makes (the overrides).
 */
@JsonModel
public class Order {

    /**
     * How old an invoice's unpaid balance is: not yet due, current, or past due by 30 to 120 days.
     */
    public enum ArAge {
        /**
         * Declared from not-yet-due to oldest, so the ordinal order is the age order and compareTo
         * ranks values by age.
         */
        Future,
        Current,
        Thirty,
        Sixty,
        Ninety,
        OneTwenty
    }

    /**
     * Both the order id and the release id are kept, so a header identifies a release and not only
     * its order. releaseNumber is a separate string from orderReleaseId.
     */
    private String orderId;
    private String orderReleaseId;
    private String releaseNumber;
    /**
     * Bill-to and ship-to each carry an id and a name, so a header can show both names without a
     * Customer object.
     */
    private String billToCustomerId;
    private String billToCustomerName;
    private String shipToCustomerId;
    private String shipToCustomerName;
    /**
     * Two branch ids kept apart. shipBranch shares its name with the field on Customer and
     * CartItemPriceIdList.
     */
    private String shipBranch;
    private String salesBranch;
    private String writer;
    private String orderedBy;
    private String shipVia;
    private String customerPo;
    private String shippingInstructions;
    private String internalNotes;
    /**
     * The status is a free string rather than an enum, so callers compare raw values.
     */
    private String orderStatus;
    private String discountTerms;
    private String signature;
    /**
     * Stored and returned unchanged; this class never inspects it.
     */
    private String updateOrderCompare;
    /**
     * Dates are null until set; nothing here orders them relative to each other.
     */
    private Date orderDate;
    private Date requestedDate;
    private Date shipDate;
    /**
     * Amounts are primitive doubles, so absent ones read 0.0. Nothing checks that total agrees
     * with subtotal, tax, freight, handling and discount. For example, a header set with subtotal
     * 100, tax 8 and total 0 is kept as is.
     */
    private double total;
    private double taxAmount;
    private double freightAmount;
    private double handlingAmount;
    private double subtotalAmount;
    private double discountAmount;
    private double balance;
    /**
     * Unlike the primitive amounts, arAge is an object and stays null when absent.
     */
    private ArAge arAge;
    /**
     * Held by reference and null until set.
     */
    private List<ShipmentTrackingInfo> shipments;
    /**
     * Primitive booleans read false when absent. A missing editNotAllowed therefore does not block
     * editing, and a missing expiredBid does not mark the bid expired.
     */
    private boolean expiredBid;
    private boolean editNotAllowed;
    private boolean allowQuoteApproval;
    /**
     * Held by reference and null until set.
     */
    private OrderOverrides orderOverrides;

    public ArAge getArAge() { return arAge; }
    public double getBalance() { return balance; }
    public String getBillToCustomerId() { return billToCustomerId; }
    public String getBillToCustomerName() { return billToCustomerName; }
    public String getCustomerPo() { return customerPo; }
    public double getDiscountAmount() { return discountAmount; }
    public String getDiscountTerms() { return discountTerms; }
    public double getFreightAmount() { return freightAmount; }
    public double getHandlingAmount() { return handlingAmount; }
    public String getInternalNotes() { return internalNotes; }
    public Date getOrderDate() { return orderDate; }
    public String getOrderedBy() { return orderedBy; }
    public String getOrderId() { return orderId; }
    public OrderOverrides getOrderOverrides() { return orderOverrides; }
    public String getOrderReleaseId() { return orderReleaseId; }
    public String getOrderStatus() { return orderStatus; }
    public String getReleaseNumber() { return releaseNumber; }
    public Date getRequestedDate() { return requestedDate; }
    public String getSalesBranch() { return salesBranch; }
    public String getShipBranch() { return shipBranch; }
    public Date getShipDate() { return shipDate; }
    public List<ShipmentTrackingInfo> getShipments() { return shipments; }
    public String getShippingInstructions() { return shippingInstructions; }
    public String getShipToCustomerId() { return shipToCustomerId; }
    public String getShipToCustomerName() { return shipToCustomerName; }
    public String getShipVia() { return shipVia; }
    public String getSignature() { return signature; }
    public double getSubtotalAmount() { return subtotalAmount; }
    public double getTaxAmount() { return taxAmount; }
    public double getTotal() { return total; }
    public String getUpdateOrderCompare() { return updateOrderCompare; }
    public String getWriter() { return writer; }
    public boolean isAllowQuoteApproval() { return allowQuoteApproval; }
    public boolean isEditNotAllowed() { return editNotAllowed; }
    public boolean isExpiredBid() { return expiredBid; }

    public void setAllowQuoteApproval(boolean allowQuoteApproval) { this.allowQuoteApproval = allowQuoteApproval; }
    public void setArAge(ArAge arAge) { this.arAge = arAge; }
    public void setBalance(double balance) { this.balance = balance; }
    public void setBillToCustomerId(String billToCustomerId) { this.billToCustomerId = billToCustomerId; }
    public void setBillToCustomerName(String billToCustomerName) { this.billToCustomerName = billToCustomerName; }
    public void setCustomerPo(String customerPo) { this.customerPo = customerPo; }
    public void setDiscountAmount(double discountAmount) { this.discountAmount = discountAmount; }
    public void setDiscountTerms(String discountTerms) { this.discountTerms = discountTerms; }
    public void setEditNotAllowed(boolean editNotAllowed) { this.editNotAllowed = editNotAllowed; }
    public void setExpiredBid(boolean expiredBid) { this.expiredBid = expiredBid; }
    public void setFreightAmount(double freightAmount) { this.freightAmount = freightAmount; }
    public void setHandlingAmount(double handlingAmount) { this.handlingAmount = handlingAmount; }
    public void setInternalNotes(String internalNotes) { this.internalNotes = internalNotes; }
    public void setOrderDate(Date orderDate) { this.orderDate = orderDate; }
    public void setOrderedBy(String orderedBy) { this.orderedBy = orderedBy; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setOrderOverrides(OrderOverrides orderOverrides) { this.orderOverrides = orderOverrides; }
    public void setOrderReleaseId(String orderReleaseId) { this.orderReleaseId = orderReleaseId; }
    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }
    public void setReleaseNumber(String releaseNumber) { this.releaseNumber = releaseNumber; }
    public void setRequestedDate(Date requestedDate) { this.requestedDate = requestedDate; }
    public void setSalesBranch(String salesBranch) { this.salesBranch = salesBranch; }
    public void setShipBranch(String shipBranch) { this.shipBranch = shipBranch; }
    public void setShipDate(Date shipDate) { this.shipDate = shipDate; }
    public void setShipments(List<ShipmentTrackingInfo> shipments) { this.shipments = shipments; }
    public void setShippingInstructions(String instructions) { this.shippingInstructions = instructions; }
    public void setShipToCustomerId(String shipToCustomerId) { this.shipToCustomerId = shipToCustomerId; }
    public void setShipToCustomerName(String shipToCustomerName) { this.shipToCustomerName = shipToCustomerName; }
    public void setShipVia(String shipVia) { this.shipVia = shipVia; }
    public void setSignature(String signature) { this.signature = signature; }
    public void setSubtotalAmount(double subtotalAmount) { this.subtotalAmount = subtotalAmount; }
    public void setTaxAmount(double taxAmount) { this.taxAmount = taxAmount; }
    public void setTotal(double total) { this.total = total; }
    public void setUpdateOrderCompare(String updateOrderCompare) { this.updateOrderCompare = updateOrderCompare; }
    public void setWriter(String writer) { this.writer = writer; }

    /**
     * Wrapper for a list of headers; getItems returns the held list, null if none was set.
     */
    @JsonModel
    public static class OrderList implements ItemsContainer<Order> {
        private List<Order> items;

        @Override
        public List<Order> getItems() { return items; }
        public void setItems(List<Order> items) { this.items = items; }
    }
}
