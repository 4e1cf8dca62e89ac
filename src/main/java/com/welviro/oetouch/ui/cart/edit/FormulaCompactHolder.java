/*
 * Binds a non-editing formula-priced row. After super.bind it writes three heading/value pairs,
 * basis, formula and unit price, into the compact fields. The price override star goes on
 * actionButton because that field holds the price heading in this holder.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.images.ImageLoader;

class FormulaCompactHolder
        extends CompactCartItemHolder
{
    public FormulaCompactHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, imageLoader, parent);
        showUnitPrice = true;
        editable = false;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        super.bind(item, settings);

        headingTertiary.setText(R.string.basis_hdg);
        secondaryInput.setText(item.currentBasis);

        primaryInput.setText(R.string.formula_hdg);
        secondaryValue.setText(item.currentFormula);

        actionButton.setText(R.string.price_hdg);
        valueInput.setText(unitPriceText(context.getResources(), item.price, item.priceUom));

        if (item.hasPriceOverride)
            setStarIcon(actionButton);
    }

}
