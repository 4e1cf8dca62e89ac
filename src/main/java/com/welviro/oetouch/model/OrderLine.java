/*
 * Carries one order line between the server's JSON and Android screens: Jackson fills and reads it
 * through the getters and setters, and CREATOR lets the same object travel in a Parcel. The class
 * does no arithmetic, so quantities, prices, costs and gross profit arrive already computed and
 * are only stored. The two is-methods classify the line from productId alone, and lineOverrides
 * holds an OrderLineOverrides for the line.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Date;
import java.util.List;

/**
 * One line of an order: a product with its quantity, prices, costs and availability, or a comment
 * line (product id "C", its text in the description). A line for a product that was not found has
 * the product id "***ProductNotFound***", as in the cart.
 */
@JsonModel
public class OrderLine extends JsonParcelable {

    /**
     * Android finds a Parcelable's creator by this field's name, so it must stay public, static
     * and named CREATOR.
     */
    @JsonIgnore
    public static final Parcelable.Creator<OrderLine> CREATOR = JsonParcelable.creatorFor(OrderLine.class);

    /**
     * A boxed Long, so it stays null when the JSON has no cartId, unlike the primitive fields
     * below that read as 0.
     */
    private Long cartId;
    private String lineItemId;
    private String parentLineItemId;
    private String productId;
    private String productDescription;
    private String productComment;
    private String serialNumbers;
    private String customerPartNumber;
    private String thumbnailURL;
    /**
     * Quantities and costs are primitives: when the JSON leaves one out it reads as 0, so an
     * absent value and a real zero look the same to callers.
     */
    private double orderQuantity;
    private String orderUom;
    private int orderUomQty;
    private double shipQuantity;
    private int sellPackQty;
    private String defaultUom;
    /**
     * unitPrice, extendedPrice, gpCogs and gpComm are boxed Doubles and may be null when no value
     * is given; unboxing one into a double without a null check throws NullPointerException.
     */
    private Double unitPrice;
    private String priceUom;
    private Double extendedPrice;
    private boolean priceOverride;
    private double cogsCost;
    private double commCost;
    private Double gpCogs;
    private Double gpComm;
    private String cogsBasis;
    private String commBasis;
    private String basisName;
    /**
     * The setter stores the list it is given, not a copy, so changes made through the caller's
     * reference or the getter show here.
     */
    private List<String> basisNames;
    private String formula;
    private int availType;
    private String availComment;
    private double availQuantity;
    private String availUom;
    /**
     * A mutable Date held by reference; changing the returned object in place changes this line's
     * date.
     */
    private Date availDate;
    private String availCustomMessage;
    private String stockStatus;
    private boolean jobManagementLine;
    private boolean subtotalLine;
    private OrderLineOverrides lineOverrides;

    @JsonIgnore
    public boolean isOrderCommentLine() {
        // Calling equals on the literal makes a null productId give false instead of throwing; the
        // match is exact and case-sensitive, so "c" is not a comment line.
        return "C".equals(productId);
    }

    @JsonIgnore
    public boolean isNonstockLine() {
        // Same null-safe, exact comparison; a productId of "C" never equals this marker, so at
        // most one of the two checks is true for a line.
        return "***ProductNotFound***".equals(productId);
    }

    public String getAvailComment() { return availComment; }
    public String getAvailCustomMessage() { return availCustomMessage; }
    public Date getAvailDate() { return availDate; }
    public double getAvailQuantity() { return availQuantity; }
    public int getAvailType() { return availType; }
    public String getAvailUom() { return availUom; }
    public String getBasisName() { return basisName; }
    public List<String> getBasisNames() { return basisNames; }
    public Long getCartId() { return cartId; }
    public String getCogsBasis() { return cogsBasis; }
    public double getCogsCost() { return cogsCost; }
    public String getCommBasis() { return commBasis; }
    public double getCommCost() { return commCost; }
    public String getCustomerPartNumber() { return customerPartNumber; }
    public String getDefaultUom() { return defaultUom; }
    public Double getExtendedPrice() { return extendedPrice; }
    public String getFormula() { return formula; }
    public Double getGpCogs() { return gpCogs; }
    public Double getGpComm() { return gpComm; }
    public String getLineItemId() { return lineItemId; }
    public OrderLineOverrides getLineOverrides() { return lineOverrides; }
    public double getOrderQuantity() { return orderQuantity; }
    public String getOrderUom() { return orderUom; }
    public int getOrderUomQty() { return orderUomQty; }
    public String getParentLineItemId() { return parentLineItemId; }
    /**
     * Named get rather than is, yet Jackson still maps it to the priceOverride property, matching
     * setPriceOverride.
     */
    public boolean getPriceOverride() { return priceOverride; }
    public String getPriceUom() { return priceUom; }
    public String getProductComment() { return productComment; }
    public String getProductDescription() { return productDescription; }
    public String getProductId() { return productId; }
    public int getSellPackQty() { return sellPackQty; }
    public String getSerialNumbers() { return serialNumbers; }
    public double getShipQuantity() { return shipQuantity; }
    public String getStockStatus() { return stockStatus; }
    public String getThumbnailURL() { return thumbnailURL; }
    public Double getUnitPrice() { return unitPrice; }
    public boolean isJobManagementLine() { return jobManagementLine; }
    public boolean isSubtotalLine() { return subtotalLine; }

    public void setAvailComment(String availComment) { this.availComment = availComment; }
    public void setAvailCustomMessage(String availCustomMessage) { this.availCustomMessage = availCustomMessage; }
    public void setAvailDate(Date availDate) { this.availDate = availDate; }
    public void setAvailQuantity(double availQuantity) { this.availQuantity = availQuantity; }
    public void setAvailType(int availType) { this.availType = availType; }
    public void setAvailUom(String availUom) { this.availUom = availUom; }
    public void setBasisName(String basisName) { this.basisName = basisName; }
    public void setBasisNames(List<String> basisNames) { this.basisNames = basisNames; }
    public void setCartId(Long cartId) { this.cartId = cartId; }
    public void setCogsBasis(String cogsBasis) { this.cogsBasis = cogsBasis; }
    public void setCogsCost(double cogsCost) { this.cogsCost = cogsCost; }
    public void setCommBasis(String commBasis) { this.commBasis = commBasis; }
    public void setCommCost(double commCost) { this.commCost = commCost; }
    public void setCustomerPartNumber(String customerPartNumber) { this.customerPartNumber = customerPartNumber; }
    public void setDefaultUom(String defaultUom) { this.defaultUom = defaultUom; }
    public void setExtendedPrice(Double extendedPrice) { this.extendedPrice = extendedPrice; }
    public void setFormula(String formula) { this.formula = formula; }
    public void setGpCogs(Double gpCogs) { this.gpCogs = gpCogs; }
    public void setGpComm(Double gpComm) { this.gpComm = gpComm; }
    public void setJobManagementLine(boolean jobManagementLine) { this.jobManagementLine = jobManagementLine; }
    public void setLineItemId(String lineItemId) { this.lineItemId = lineItemId; }
    public void setLineOverrides(OrderLineOverrides lineOverrides) { this.lineOverrides = lineOverrides; }
    public void setOrderQuantity(double orderQuantity) { this.orderQuantity = orderQuantity; }
    public void setOrderUom(String orderUom) { this.orderUom = orderUom; }
    public void setOrderUomQty(int orderUomQty) { this.orderUomQty = orderUomQty; }
    public void setParentLineItemId(String parentLineItemId) { this.parentLineItemId = parentLineItemId; }
    public void setPriceOverride(boolean priceOverride) { this.priceOverride = priceOverride; }
    public void setPriceUom(String priceUom) { this.priceUom = priceUom; }
    public void setProductComment(String productComment) { this.productComment = productComment; }
    public void setProductDescription(String productDescription) { this.productDescription = productDescription; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setSellPackQty(int sellPackQty) { this.sellPackQty = sellPackQty; }
    public void setSerialNumbers(String serialNumbers) { this.serialNumbers = serialNumbers; }
    public void setShipQuantity(double shipQuantity) { this.shipQuantity = shipQuantity; }
    public void setStockStatus(String stockStatus) { this.stockStatus = stockStatus; }
    public void setSubtotalLine(boolean subtotalLine) { this.subtotalLine = subtotalLine; }
    public void setThumbnailURL(String thumbnailURL) { this.thumbnailURL = thumbnailURL; }
    public void setUnitPrice(Double unitPrice) { this.unitPrice = unitPrice; }
}
