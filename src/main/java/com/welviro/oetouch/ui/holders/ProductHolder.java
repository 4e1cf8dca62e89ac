/*
 * Binds a Product into the product row and reports add-to-cart taps through ProductClickListener.
 * The constructor shows add-to-cart and hides quantity. bind stores the product so onClick can
 * hand it to the listener, and both bind and setClickListener must run before a tap is reported.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.util.images.ImageLoader;

public class ProductHolder extends ProductLineHolder implements View.OnClickListener {

    private Product product;

    private ProductClickListener clickListener;

    public ProductHolder(View view, ImageLoader imageLoader, int imageSizePx) {
        super(view, imageLoader, imageSizePx);
        setAddToCartVisible(true);
        setQtyVisible(false);

        // The button is optional in the layout; a row without it never reports clicks.
        if (null != addToCartView) {
            addToCartView.setOnClickListener(this);
        }
    }

    /**
     * Rows that only pick a product leave the add-to-cart button out.
     */
    public void setSelectionEnabled(boolean enabled) {
        setAddToCartVisible(enabled);
    }

    public void setClickListener(ProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void bind(Product product) {
        // Kept so onClick returns the product from this row's latest bind, which matters when the
        // row is recycled.
        this.product = product;
        loadImage(product.getThumbnailURL());
        setDescription(product.getDescription());
        bindPrice(product);
        bindAvail(product);
        bindShipAvail(product);
        bindCustomerPartNumber(product.getCustomerPartNumber());
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive before bind or before a listener is set are ignored.
        if (null != clickListener && null != product) {
            clickListener.onProductClick(product);
        }
    }

    public interface ProductClickListener {
        void onProductClick(Product product);
    }
}
