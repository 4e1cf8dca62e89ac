/*
 * Binds an editing row for a product that was not found. The constructor hides the detail block
 * and the unit price and colors the extended price purple, while editing still follows the session
 * setting.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.images.ImageLoader;

class NotFoundHolder
        extends BaseCartItemHolder
{
    public NotFoundHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, imageLoader, parent);
        showDetail = false;
        showUnitPrice = false;
        priceColor = R.color.purple_text;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        super.bind(item, settings);

        // Replaces the formatted total written by the base bind; the view is visible because
        // showDetail is false, and it shows in purple through priceColor.
        extPriceView.setText(R.string.title_prod_not_found);
    }
}
