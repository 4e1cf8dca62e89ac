/*
 * Binds a non-editing price row showing either COGS or commission cost figures, as chosen by the
 * constructor flag. It calls super.bind first and then writes three heading/value pairs into
 * fields whose names come from the editing layout.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.images.ImageLoader;

class CogsCostCompactHolder
        extends CompactCartItemHolder
{
    /**
     * true reads cogsCost and cogsGp; false reads commCost and commGp.
     */
    private final boolean cogsMode;

    public CogsCostCompactHolder(Context context, ImageLoader imageLoader, ViewGroup parent,
            boolean isCogs)
    {
        super(context, imageLoader, parent);
        cogsMode = isCogs;
        showUnitPrice = true;
        editable = false;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        super.bind(item, settings);

        int costHeading;
        double costValue;
        double gpValue;
        if (cogsMode)
        {
            costHeading = R.string.cogs_hdg;
            costValue = item.cogsCost;
            gpValue = item.cogsGp;
        }
        else
        {
            costHeading = R.string.cost_hdg;
            costValue = item.commCost;
            gpValue = item.commGp;
        }

        // Both texts depend on the cost. A zero cost shows --- for both cost and GP, so cost 0
        // with GP 30 still gives ---.
        String costText = (costValue == 0) ? "---" : DateFormatter.formatCurrency(costValue);
        String gpText = (costValue != 0) ? DateFormatter.formatPercent(gpValue) : "---";

        // The pairs written below are: price heading with the unit price text, cost heading with
        // the cost, and GP heading with the GP percentage.
        headingTertiary.setText(R.string.price_hdg);
        secondaryInput.setText(unitPriceText(context.getResources(), item.price, item.priceUom));

        primaryInput.setText(costHeading);
        secondaryValue.setText(costText);

        actionButton.setText(R.string.gp_hdg);
        valueInput.setText(gpText);

        // The star goes on headingTertiary because that field carries the price heading here.
        if (item.hasPriceOverride)
            setStarIcon(headingTertiary);
    }

}
