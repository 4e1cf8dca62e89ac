/*
 * Holds one related-product entry as plain values, parcelable so it can travel between screens.
 * required and shouldPrompt are separate flags that both default to false when absent, so an entry
 * may have both, either or neither set. quantity is a primitive that reads as 0 when absent, and
 * the type holds no rule about adding anything to a cart.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A product sold with another: required ones go into the cart with it, others may be offered.
 */
@JsonModel
public class RelatedProduct extends JsonParcelable {

    /**
     * Looked up by name when Android rebuilds the entry from a Parcel.
     */
    @JsonIgnore
    public static final Parcelable.Creator<RelatedProduct> CREATOR = JsonParcelable.creatorFor(RelatedProduct.class);

    private String productId;
    private String productType;
    private String description;
    private String imageUrl;
    private int quantity;
    private boolean required;
    private boolean shouldPrompt;

    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getProductId() { return productId; }
    public String getProductType() { return productType; }
    public int getQuantity() { return quantity; }
    public boolean isRequired() { return required; }
    public boolean isShouldPrompt() { return shouldPrompt; }

    public void setDescription(String description) { this.description = description; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setProductType(String productType) { this.productType = productType; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setRequired(boolean required) { this.required = required; }
    public void setShouldPrompt(boolean shouldPrompt) { this.shouldPrompt = shouldPrompt; }
}
