/*
 * Binds one cart row into the shared cart-edit row layout for the full editing holders:
 * description, unit and extended price, a quantity stepper, three labelled value columns and a
 * note button. Subclasses set the show flags and priceColor in their constructors. Their bind
 * calls this bind first and then fills the three columns with their own headings and values, so
 * anything written here can be overwritten afterwards. Each bind resets every state it toggles,
 * because a recycled holder may last have shown a different row. getViewEventId turns a touched
 * view's id into an event number, and subclasses check their own ids before falling back to it.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.cart.edit.CartItemViewHolders.ItemViewHolder;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

class BaseCartItemHolder
        extends ItemViewHolder
{
    @UIOutlet(R.id.prod_desc_view)
    protected TextView description;

    @UIOutlet(R.id.price_detail)
    protected View priceDetail;

    // Column headings
    @UIOutlet(R.id.heading1)
    protected TextView headingPrimary;

    @UIOutlet(R.id.heading2)
    protected TextView headingSecondary;

    @UIOutlet(R.id.heading3)
    protected TextView headingTertiary;

    // Primary column value and buttons
    @UIOutlet(R.id.input1)
    protected EditText primaryInput;

    @UIOutlet(R.id.button1)
    protected Button actionButton;

    // Secondary column values
    @UIOutlet(R.id.input2)
    protected EditText secondaryInput;

    @UIOutlet(R.id.value2)
    protected TextView secondaryValue;

    @UIOutlet(R.id.input3)
    protected EditText valueInput;

    @UIOutlet(R.id.qty_label)
    protected TextView qtyLabel;

    @UIOutlet(R.id.qty_down_btn)
    protected ImageButton qtyDown;

    @UIOutlet(R.id.qty_up_btn)
    protected ImageButton qtyUp;

    @UIOutlet(R.id.qty_input)
    protected EditText qtyInput;

    @UIOutlet(R.id.unit_price_view)
    protected TextView unitPriceView;

    @UIOutlet(R.id.ext_price_view)
    protected TextView extPriceView;

    @UIOutlet(R.id.note_button)
    protected Button noteButton;

    /**
     * When true, the priceDetail block is shown and extPriceView is hidden; after bind the two are
     * never visible together.
     */
    protected boolean showDetail;

    /**
     * When false the label is made INVISIBLE rather than GONE, so it still takes its space in the
     * layout.
     */
    protected boolean showQtyLabel;

    /**
     * Controls unitPriceView visibility; HiddenPriceHolder changes it for each row before calling
     * bind.
     */
    protected boolean showUnitPrice;

    /**
     * Color resource applied to the extended price text on every bind; the default is the app
     * price color.
     */
    protected @ColorRes int priceColor;

    /**
     * Read once from SessionManager.canChangePrice when the holder is created. It is applied on
     * every bind to enable or disable the three value inputs and the action button.
     */
    protected final boolean editable;

    /**
     * Inflates list_item_cart_edit through ItemViewHolder and sets the defaults that subclass
     * constructors then adjust: no quantity label, unit price shown, app price color.
     */
    public BaseCartItemHolder(Context context, ImageLoader imageLoader, ViewGroup parent)
    {
        super(context, R.layout.list_item_cart_edit, parent);
        // Let the inner controls handle clicks and taps
        setItemIsClickable(false);

        this.context = context;
        showQtyLabel = false;
        showUnitPrice = true;
        priceColor = R.color.app_price;
        editable = SessionManager.canChangePrice();
    }

    /**
     * A zero price shows the avail_call text instead of a unit price. For example, price 12.5 with
     * UOM EA is formatted by formatUnitPrice and wrapped in the unit price and short price
     * strings, while price 0 gives the avail_call text whatever the UOM.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        Resources res = context.getResources();
        // The extended total is computed from quantity, UOM quantity and item.unitPrice, while the
        // unit price shown below comes from item.price.
        double totalPrice = ProductTextFormatter.calculateExtPrice(item.quantity, item.uomQty,
                item.unitPrice);
        double priceValue = item.price;
        String priceText = (priceValue == 0) ? res.getString(R.string.avail_call)
                : res.getString(R.string.short_price_label,
                        res.getString(R.string.unit_price_value,
                                DateFormatter.formatUnitPrice(priceValue),
                                item.priceUom));
        String totalText = res.getString(R.string.ext_price_label,
                DateFormatter.formatCurrency(totalPrice));

        description.setText(item.productDesc);
        priceDetail.setVisibility(showDetail ? View.VISIBLE : View.GONE);
        unitPriceView.setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);
        unitPriceView.setText(priceText);

        extPriceView.setVisibility(!showDetail ? View.VISIBLE : View.GONE);
        extPriceView.setTextColor(UIUtils.getColor(context, priceColor));
        extPriceView.setText(totalText);

        qtyLabel.setVisibility(showQtyLabel ? View.VISIBLE : View.INVISIBLE);
        qtyInput.setText(Integer.toString(item.quantity));

        // Re-applied on every bind; CogsCostHolder later narrows valueInput further by also
        // requiring a nonzero cost.
        primaryInput.setEnabled(editable);
        secondaryInput.setEnabled(editable);
        valueInput.setEnabled(editable);
        actionButton.setEnabled(editable);

        // Removes any star a previous binding set with setStarIcon, since subclasses only add it
        // when hasPriceOverride is true.
        clearDrawables(headingPrimary);
        clearDrawables(headingSecondary);
        clearDrawables(headingTertiary);

        // Rows with a parent id are child rows of a group. They are tinted with the required
        // product color, their check indicator and quantity stepper are hidden, and quantity entry
        // is disabled, so their quantity cannot be changed from this row.
        if (item.parentId != null)
        {
            itemView.setBackgroundColor(UIUtils.getColor(context, R.color.required_prod));
            View checkBox = getCheckedIndicator();
            if (checkBox != null)
            {
                checkBox.setEnabled(false);
                checkBox.setVisibility(View.INVISIBLE);
            }
            qtyUp.setVisibility(View.INVISIBLE);
            qtyDown.setVisibility(View.INVISIBLE);
            qtyInput.setEnabled(false);
        }
        else
        {
            // Restores every setting the child branch changes; without it, a recycled holder that
            // last showed a child row would keep its tint and locked quantity on a root row.
            itemView.setBackgroundColor(UIUtils.getColor(context, android.R.color.white));
            View checkBox = getCheckedIndicator();
            if (checkBox != null)
            {
                checkBox.setEnabled(true);
                checkBox.setVisibility(View.VISIBLE);
            }
            qtyUp.setVisibility(View.VISIBLE);
            qtyDown.setVisibility(View.VISIBLE);
            qtyInput.setEnabled(true);
        }

    }

    /**
     * Registers the three inputs, both buttons and the quantity field; watchQtyInput takes the up
     * and down buttons together with the field.
     */
    @Override
    protected void configureViewActions()
    {
        super.configureViewActions();
        watchInput(primaryInput);
        watchInput(secondaryInput);
        watchInput(valueInput);
        watchButton(actionButton);
        watchButton(noteButton);
        watchQtyInput(qtyInput, qtyUp, qtyDown);
    }

    /**
     * The quantity input reports 3 and the note button 11. Subclasses override this for the column
     * views and fall through to it for any id they do not handle.
     */
    @Override
    protected int getViewEventId(@IdRes int viewId)
    {
        switch (viewId)
        {
        case R.id.qty_input:
            return 3;
        case R.id.note_button:
            // The item comment editor opens on 11.
            return 11;
        }
        // Ids not handled here go on to the ItemViewHolder chain.
        return super.getViewEventId(viewId);
    }
}
