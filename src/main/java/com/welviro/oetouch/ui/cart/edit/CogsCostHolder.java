/*
 * Binds an editable price row in the full layout whose columns are price, cost and gross profit.
 * The cost and GP figures come from either the COGS or the commission fields. bind runs the base
 * binding first and then sets each column's visibility, text and input type, replacing the base
 * defaults. getViewEventId reports price edits as 6 and GP edits as 17 or 18 depending on the
 * mode, and falls back to the base mapping for other views.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.support.annotation.IdRes;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.images.ImageLoader;

class CogsCostHolder
        extends BaseCartItemHolder
{
    /**
     * Fixed at construction: true reads cogsCost and cogsGp, false reads commCost and commGp.
     */
    private final boolean cogsMode;

    public CogsCostHolder(Context context, ImageLoader imageLoader, ViewGroup parent, boolean isCogs)
    {
        super(context, imageLoader, parent);
        cogsMode = isCogs;

        // Shows the quantity label and the detail block, and hides the one-line unit price,
        // because the price appears in its own column.
        showQtyLabel = true;
        showDetail = true;
        showUnitPrice = false;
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

        // A zero cost shows --- for both cost and GP, whatever gpValue holds.
        String costText = (costValue == 0) ? "---" : DateFormatter.formatCurrency(costValue);
        String gpText = (costValue != 0) ? DateFormatter.formatPercent(gpValue) : "---";

        // GP can be typed only when the session allows price changes and the cost is nonzero; for
        // example, editable true with cost 0 leaves the GP input disabled. Applied after the base
        // bind, this replaces the enable state the base set on valueInput.
        boolean gpEnabled = editable && (costValue != 0);

        double priceValue = item.price;
        // A zero price shows the avail_call text in the input instead of a number.
        String priceText =
                (priceValue == 0) ? context.getResources().getString(R.string.avail_call)
                        : DateFormatter.formatQuantityPrice(priceValue);

        // Price column: a decimal number input, with the action button hidden.
        headingPrimary.setText(R.string.price_hdg);
        primaryInput.setVisibility(View.VISIBLE);
        primaryInput.setText(priceText);
        primaryInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        actionButton.setVisibility(View.GONE);

        // Cost column: read-only text, with the input hidden.
        headingSecondary.setText(costHeading);
        secondaryValue.setVisibility(View.VISIBLE);
        secondaryValue.setText(costText);
        secondaryInput.setVisibility(View.GONE);

        headingTertiary.setText(R.string.gp_hdg);
        valueInput.setText(gpText);
        valueInput.setEnabled(gpEnabled);
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (item.hasPriceOverride)
            setStarIcon(headingPrimary);
    }

    @Override
    protected int getViewEventId(@IdRes int viewId)
    {
        // input1 is the price field, reported as 6, the same number FormulaHolder uses for its
        // price field; input3 is GP, reported as 17 for COGS and 18 for commission.
        switch (viewId)
        {
        case R.id.input1:
            return 6;
        case R.id.input3:
            return cogsMode ? 17 : 18;
        }
        return super.getViewEventId(viewId);
    }
}
