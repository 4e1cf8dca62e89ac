/*
 * Binds a compact row that may hide its price. When hide pricing is on or the computed extended
 * price is exactly zero, the row is made non-editable and its extended price text is replaced with
 * the hidden price label. The hidden decision is made before super.bind, and the label is written
 * after it.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.util.images.ImageLoader;

class HiddenPriceCompactHolder
        extends CompactCartItemHolder
{
    public HiddenPriceCompactHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, imageLoader, parent);
        showUnitPrice = false;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        double totalPrice = ProductTextFormatter.calculateExtPrice(item.quantity, item.uomQty,
                item.unitPrice);

        boolean hidden = settings.isHidePricing() || (totalPrice == 0.0d);
        // Recomputed on every bind, so a recycled holder follows the current row.
        editable = !hidden;

        super.bind(item, settings);

        // Written after super.bind, so it is the last text set on extPriceView.
        if (hidden)
            extPriceView.setText(R.string.hidden_price_label);
    }
}
