/*
 * Holds one catalog product as Jackson maps it: identifying strings, image locations, messages,
 * nested objects for price, cost, units, pack, availability, specifications and reorder-pad data,
 * and lists of quantity breaks and related and required products. The class only stores what it is
 * given; no getter derives a value. ProductList wraps a page of these with its PagingInfo and
 * exposes the same list through ItemsContainer and PagingInfoProvider.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.model.PagingInfoProvider;
import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.List;

/**
 * A product of the catalog, with its price, units, pack, availability and related products for
 * the current ship-to.
 */
@JsonModel
public class Product {

    /**
     * Every field is a reference and stays null when the JSON leaves it out, so callers must check
     * nested objects and lists before use.
     */
    private String productId;
    private String description;
    private String partNumber;
    private String upc;
    private String catalogNumber;
    private String customerPartNumber;
    private String thumbnailURL;
    private String imageURL;
    private String nonstockMessage;
    private String reminderMessage;
    /**
     * The nested objects are held by reference; a getter returns the same instance, so changing it
     * changes this product.
     */
    private ProductPrice price;
    private ProductCost cost;
    private ProductUOMTable uomTable;
    private ProductPackInfo packInfo;
    private ProductAvailability availability;
    private ProductSpecifications specifications;
    /**
     * Lists are stored as given, not copied; relatedProducts and requiredProducts share an element
     * type but are separate properties.
     */
    private List<QtyBreak> qtyBreaks;
    private List<RelatedProduct> relatedProducts;
    private List<RelatedProduct> requiredProducts;
    private ReorderPadInfo reorderPadInfo;

    public ProductAvailability getAvailability() { return availability; }
    public String getCatalogNumber() { return catalogNumber; }
    public ProductCost getCost() { return cost; }
    public String getCustomerPartNumber() { return customerPartNumber; }
    public String getDescription() { return description; }
    public String getImageURL() { return imageURL; }
    public String getNonstockMessage() { return nonstockMessage; }
    public ProductPackInfo getPackInfo() { return packInfo; }
    public String getPartNumber() { return partNumber; }
    public ProductPrice getPrice() { return price; }
    public String getProductId() { return productId; }
    public List<QtyBreak> getQtyBreaks() { return qtyBreaks; }
    public List<RelatedProduct> getRelatedProducts() { return relatedProducts; }
    public String getReminderMessage() { return reminderMessage; }
    public ReorderPadInfo getReorderPadInfo() { return reorderPadInfo; }
    public List<RelatedProduct> getRequiredProducts() { return requiredProducts; }
    public ProductSpecifications getSpecifications() { return specifications; }
    public String getThumbnailURL() { return thumbnailURL; }
    public ProductUOMTable getUomTable() { return uomTable; }
    public String getUpc() { return upc; }

    public void setAvailability(ProductAvailability availability) { this.availability = availability; }
    public void setCatalogNumber(String catalogNumber) { this.catalogNumber = catalogNumber; }
    public void setCost(ProductCost cost) { this.cost = cost; }
    public void setCustomerPartNumber(String customerPartNumber) { this.customerPartNumber = customerPartNumber; }
    public void setDescription(String description) { this.description = description; }
    public void setImageURL(String imageURL) { this.imageURL = imageURL; }
    public void setNonstockMessage(String nonstockMessage) { this.nonstockMessage = nonstockMessage; }
    public void setPackInfo(ProductPackInfo packInfo) { this.packInfo = packInfo; }
    public void setPartNumber(String partNumber) { this.partNumber = partNumber; }
    public void setPrice(ProductPrice price) { this.price = price; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setQtyBreaks(List<QtyBreak> qtyBreaks) { this.qtyBreaks = qtyBreaks; }
    public void setRelatedProducts(List<RelatedProduct> relatedProducts) { this.relatedProducts = relatedProducts; }
    public void setReminderMessage(String reminderMessage) { this.reminderMessage = reminderMessage; }
    public void setReorderPadInfo(ReorderPadInfo reorderPadInfo) { this.reorderPadInfo = reorderPadInfo; }
    public void setRequiredProducts(List<RelatedProduct> requiredProducts) { this.requiredProducts = requiredProducts; }
    public void setSpecifications(ProductSpecifications specifications) { this.specifications = specifications; }
    public void setThumbnailURL(String thumbnailURL) { this.thumbnailURL = thumbnailURL; }
    public void setUomTable(ProductUOMTable uomTable) { this.uomTable = uomTable; }
    public void setUpc(String upc) { this.upc = upc; }

    /**
     * One page of products, with the paging that asks for the next.
     */
    @JsonModel
    public static class ProductList implements ItemsContainer<Product>, PagingInfoProvider {
        /**
         * This one list backs both getItems and getProducts.
         */
        private List<Product> products;
        private PagingInfo pagingInfo;

        @JsonIgnore
        @Override
        public List<Product> getItems() { return products; }
        /**
         * Returns only the PagingInfo the server sent; a page without one gives null.
         */
        @Override
        public PagingInfo getPagingInfo() { return pagingInfo; }
        public List<Product> getProducts() { return products; }

        public void setPagingInfo(PagingInfo pagingInfo) { this.pagingInfo = pagingInfo; }
        public void setProducts(List<Product> products) { this.products = products; }
    }
}
