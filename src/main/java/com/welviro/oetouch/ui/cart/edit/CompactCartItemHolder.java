/*
 * Binds one cart row to the compact cart layout. bind reads the holder's flags, set by the
 * constructor and possibly changed by subclasses before bind, to show or hide the quantity, unit
 * price and price detail views. It then fills the text, price colour, image and background.
 * Subclasses can override unitPriceText and fill the detail pairs after bind.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.cart.edit.CartItemViewHolders.ItemViewHolder;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * Common read-only row, shown while the cart is not being edited: the product image, description,
 * quantity and extended price, the unit price when editable is set, and three heading/value pairs
 * (the price detail) when showUnitPrice is set. Subclasses set the flags in their constructors or
 * before calling bind, and fill the pairs after it.
 */
class CompactCartItemHolder
        extends ItemViewHolder
{
    @UIOutlet(R.id.prod_img_view)
    protected ImageView productImage;

    @UIOutlet(R.id.prod_desc_view)
    protected TextView descriptionText;

    @UIOutlet(R.id.qty_label)
    protected TextView qtyLabel;

    @UIOutlet(R.id.unit_price_view)
    protected TextView unitPriceView;

    // Extended price, or the label that replaces it
    @UIOutlet(R.id.ext_price_view)
    protected TextView extPriceView;

    @UIOutlet(R.id.price_detail)
    protected View priceDetail;

    // Price detail pairs: heading and value
    @UIOutlet(R.id.heading3)
    protected TextView headingTertiary;

    @UIOutlet(R.id.input2)
    protected TextView secondaryInput;

    @UIOutlet(R.id.input1)
    protected TextView primaryInput;

    @UIOutlet(R.id.value2)
    protected TextView secondaryValue;

    @UIOutlet(R.id.button1)
    protected TextView actionButton;

    @UIOutlet(R.id.input3)
    protected TextView valueInput;

    protected boolean showDetail;

    protected boolean showQtyLabel;

    /**
     * In bind this decides whether the price detail block is shown.
     */
    protected boolean showUnitPrice;

    /**
     * Colour resource for the extended price; defaults to app_price.
     */
    protected @ColorRes int priceColor;

    /**
     * In bind this only decides whether the unit price line is shown.
     */
    protected boolean editable;

    private final ImageLoader imageLoader;

    public CompactCartItemHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, R.layout.list_item_cart_compact, parent);
        this.imageLoader = imageLoader;
        // Defaults: quantity label shown, price detail hidden, unit price shown, app price colour;
        // subclass constructors may change them.
        showQtyLabel = true;
        showUnitPrice = false;
        editable = true;
        priceColor = R.color.app_price;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        Resources res = context.getResources();
        // The extended price is computed by ProductTextFormatter from the quantity, the
        // unit-of-measure quantity and item.unitPrice.
        double totalPrice = ProductTextFormatter.calculateExtPrice(item.quantity, item.uomQty,
                item.unitPrice);

        // The loader fills productImage from the thumbnail URL; it is shared, passed in by the
        // caller.
        imageLoader.loadImage(item.thumbnailUrl, productImage);
        descriptionText.setText(item.productDesc);

        qtyLabel.setVisibility(showQtyLabel ? View.VISIBLE : View.GONE);
        // The text is set even when the label is hidden, and a null uom prints as empty.
        qtyLabel.setText(res.getString(R.string.order_qty_label, item.quantity,
                StringUtils.emptyIfNull(item.uom)));

        unitPriceView.setVisibility(editable ? View.VISIBLE : View.GONE);
        unitPriceView.setText(res.getString(R.string.short_price_label,
                unitPriceText(res, item.price, item.priceUom)));

        priceDetail.setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);

        extPriceView.setTextColor(UIUtils.getColor(context, priceColor));
        extPriceView.setText(res.getString(R.string.ext_price_label,
                DateFormatter.formatCurrency(totalPrice)));

        clearDrawables(headingTertiary);
        clearDrawables(actionButton);

        // Required children have their own background, as in the full rows.
        itemView.setBackgroundColor(UIUtils.getColor(context,
                item.parentId != null ? R.color.required_prod : android.R.color.white));
    }

    /**
     * A zero price shows the avail_call text instead of a price; otherwise the formatted price and
     * its unit of measure go into unit_price_value, e.g. 12.5 with "EA".
     */
    protected String unitPriceText(Resources res, double price, String uom)
    {
        return (price == 0) ? res.getString(R.string.avail_call)
                : res.getString(R.string.unit_price_value, DateFormatter.formatUnitPrice(price), uom);
    }
}
