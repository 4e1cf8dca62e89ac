/*
 * Binds a compact row for a product that was not found. After super.bind it shows the non-stock
 * image and puts the not-found title in the extended price view. The constructor switches off the
 * quantity label, detail block, unit price and editing, and sets a purple price color.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.images.ImageLoader;

class NotFoundCompactHolder
        extends CompactCartItemHolder
{
    public NotFoundCompactHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, imageLoader, parent);
        showQtyLabel = false;
        showDetail = false;
        showUnitPrice = false;
        editable = false;
        priceColor = R.color.purple_text;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        super.bind(item, settings);
        productImage.setImageResource(R.drawable.ic_nonstock);
        extPriceView.setText(R.string.title_prod_not_found);
    }
}
