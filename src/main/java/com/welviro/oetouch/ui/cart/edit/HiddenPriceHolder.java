/*
 * Binds a full editing row that may hide its price. When hide pricing is on or the extended price
 * is exactly zero, the unit price line is hidden and the extended price shows the hidden price
 * label. showUnitPrice must be set before super.bind, which reads it.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.util.images.ImageLoader;

class HiddenPriceHolder
        extends BaseCartItemHolder
{
    public HiddenPriceHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, imageLoader, parent);
        // With showDetail false, the base bind shows extPriceView and hides the detail block.
        showDetail = false;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        double totalPrice = ProductTextFormatter.calculateExtPrice(item.quantity, item.uomQty,
                item.unitPrice);

        boolean hidden = settings.isHidePricing() || (totalPrice == 0.0d);
        showUnitPrice = !hidden;

        super.bind(item, settings);

        // Runs after super.bind, so the label replaces the formatted total.
        if (hidden)
            extPriceView.setText(R.string.hidden_price_label);
    }
}
