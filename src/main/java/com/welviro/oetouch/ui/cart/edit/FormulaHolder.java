/*
 * Binds an editable formula-priced row in the full layout with basis, formula and price columns.
 * After the base binding it changes which control each column shows: the basis is a button, the
 * formula a text input and the price a decimal input. getViewEventId reports the basis button as
 * 19, formula edits as 20 and price edits as 6, and falls back to the base mapping otherwise.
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

class FormulaHolder
        extends BaseCartItemHolder
{
    public FormulaHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, imageLoader, parent);
        // Same display flags as CogsCostHolder: quantity label and detail block on, one-line unit
        // price off.
        showQtyLabel = true;
        showDetail = true;
        showUnitPrice = false;
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        super.bind(item, settings);

        double priceValue = item.price;
        // A zero price shows the avail_call text in the price input.
        String priceText =
                (priceValue == 0) ? context.getResources().getString(R.string.avail_call)
                        : DateFormatter.formatQuantityPrice(priceValue);

        // Basis column: the action button shows the current basis and the numeric input is hidden.
        headingPrimary.setText(R.string.basis_hdg);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(item.currentBasis);
        primaryInput.setVisibility(View.GONE);

        headingSecondary.setText(R.string.formula_hdg);
        secondaryInput.setVisibility(View.VISIBLE);
        secondaryInput.setText(item.currentFormula);
        // With TYPE_CLASS_TEXT the class bits are set, so this field's input type is a
        // text class.
        secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        secondaryValue.setVisibility(View.GONE);

        // Price column; the star below marks a price override on its heading.
        headingTertiary.setText(R.string.price_hdg);
        valueInput.setText(priceText);
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (item.hasPriceOverride)
            setStarIcon(headingTertiary);
    }

    @Override
    protected int getViewEventId(@IdRes int viewId)
    {
        switch (viewId)
        {

        case R.id.button1:
            return 19;
        case R.id.input2:
            return 20;
        case R.id.input3:
            return 6;
        }
        return super.getViewEventId(viewId);
    }
}
