/*
 * Server reply bean for pricing cart lines. Each reply is matched to a line by cartId, the same
 * key CartItemPriceId sends in the request. CartItemPriceList wraps a list of replies for
 * ItemsContainer. The class holds prices, costs, gross profits, pricing bases and availability as
 * received, and computes nothing from them.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * The server's price for one cart line, with costs, price bases and availability. For a required
 * child product of a line it also carries the child's quantity, units and sell pack.
 */
@JsonModel
public class CartItemPrice {

    /**
     * cartId ties this reply to the request line with the same cartId, so replies can be matched
     * by id instead of by list position.
     */
    private String cartId;
    private String productId;
    private String description;
    private String imageUrl;
    /**
     * price, unitPrice and pricePerQty are stored side by side, and nothing here derives one from
     * another or checks that they agree. price and unitPrice are primitive doubles, so an absent
     * value reads 0.0.
     */
    private double price;
    private String priceUom;
    private double unitPrice;
    private int pricePerQty;
    /**
     * Costs and gross profits are boxed Doubles, so a value that was not sent stays null and is
     * distinct from a cost of 0. This differs from the primitive price fields above.
     */
    private Double cogsCost;
    private Double commCost;
    private Double cogsGP;
    private Double commGP;
    private Double unitCogsCost;
    private Double unitCommCost;
    /**
     * Plain strings only. This class does not check that currentBasis appears in basisNames, and
     * basisNames may be null.
     */
    private String currentBasis;
    private String currentFormula;
    private List<String> basisNames;
    /**
     * availType is a bare int with no enum, so callers compare raw codes, and an absent value
     * reads 0. availComment holds accompanying text.
     */
    private int availType;
    private String availComment;
    /**
     * quantity through sellPackQty are boxed, so on lines that do not carry them they remain null
     * instead of reading 0.
     */
    private Integer quantity;
    private String defaultUom;
    private Integer defaultQty;
    private String lowestUom;
    private Integer sellPackQty;

    public String getAvailComment() { return availComment; }
    public int getAvailType() { return availType; }
    public List<String> getBasisNames() { return basisNames; }
    public String getCartId() { return cartId; }
    public Double getCogsCost() { return cogsCost; }
    public Double getCogsGP() { return cogsGP; }
    public Double getCommCost() { return commCost; }
    public Double getCommGP() { return commGP; }
    public String getCurrentBasis() { return currentBasis; }
    public String getCurrentFormula() { return currentFormula; }
    public Integer getDefaultQty() { return defaultQty; }
    public String getDefaultUom() { return defaultUom; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getLowestUom() { return lowestUom; }
    public double getPrice() { return price; }
    public int getPricePerQty() { return pricePerQty; }
    public String getPriceUom() { return priceUom; }
    public String getProductId() { return productId; }
    public Integer getQuantity() { return quantity; }
    public Integer getSellPackQty() { return sellPackQty; }
    public Double getUnitCogsCost() { return unitCogsCost; }
    public Double getUnitCommCost() { return unitCommCost; }
    public double getUnitPrice() { return unitPrice; }

    public void setAvailComment(String availComment) { this.availComment = availComment; }
    public void setAvailType(int availType) { this.availType = availType; }
    public void setBasisNames(List<String> basisNames) { this.basisNames = basisNames; }
    public void setCartId(String cartId) { this.cartId = cartId; }
    public void setCogsCost(Double cogsCost) { this.cogsCost = cogsCost; }
    public void setCogsGP(Double cogsGP) { this.cogsGP = cogsGP; }
    public void setCommCost(Double commCost) { this.commCost = commCost; }
    public void setCommGP(Double commGP) { this.commGP = commGP; }
    public void setCurrentBasis(String currentBasis) { this.currentBasis = currentBasis; }
    public void setCurrentFormula(String currentFormula) { this.currentFormula = currentFormula; }
    public void setDefaultQty(Integer defaultQty) { this.defaultQty = defaultQty; }
    public void setDefaultUom(String defaultUom) { this.defaultUom = defaultUom; }
    public void setDescription(String description) { this.description = description; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setLowestUom(String lowestUom) { this.lowestUom = lowestUom; }
    public void setPrice(double price) { this.price = price; }
    public void setPricePerQty(int pricePerQty) { this.pricePerQty = pricePerQty; }
    public void setPriceUom(String priceUom) { this.priceUom = priceUom; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }
    public void setSellPackQty(Integer sellPackQty) { this.sellPackQty = sellPackQty; }
    public void setUnitCogsCost(Double unitCogsCost) { this.unitCogsCost = unitCogsCost; }
    public void setUnitCommCost(Double unitCommCost) { this.unitCommCost = unitCommCost; }
    public void setUnitPrice(double unitPrice) { this.unitPrice = unitPrice; }

    /**
     * Reply wrapper; getItems returns the held list, null if none was set.
     */
    @JsonModel
    public static class CartItemPriceList implements ItemsContainer<CartItemPrice> {
        private List<CartItemPrice> items;

        @Override
        public List<CartItemPrice> getItems() { return items; }
        public void setItems(List<CartItemPrice> items) { this.items = items; }
    }
}
