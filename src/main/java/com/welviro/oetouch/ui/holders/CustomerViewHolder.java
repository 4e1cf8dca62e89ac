/*
 * Shows a customer in a row or card. fromView caches the holder in the view's tag, applyStyle sets
 * the id line, the name's underline or colour and the change icon, and bind fills the name, id and
 * a two-line address. The change icon and map button are optional views and stay null when the
 * layout lacks them.
 */
package com.welviro.oetouch.ui.holders;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Customer;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * Customer row or card: name, customer id and address, with an optional change indicator and map
 * button.
 */
public class CustomerViewHolder extends BaseRowHolder {

    /**
     * How the name is set off: not at all, in the primary colour, or underlined.
     */
    public enum Style {
        Plain,
        Highlight,
        Underline
    }

    @UIOutlet(R.id.name_view)
    public TextView nameView;

    @UIOutlet(R.id.cust_id_view)
    public TextView idView;

    @UIOutlet(R.id.address_view)
    public TextView addressView;

    @UIOutlet(value = R.id.change_icon, required = false)
    public ImageView changeIcon;

    @UIOutlet(value = R.id.map_button, required = false)
    public ImageView mapButton;

    public CustomerViewHolder(View view) {
        super(view);
    }

    /**
     * Caches the holder in the view's tag on first use.
     */
    public static CustomerViewHolder fromView(View view) {
        CustomerViewHolder holder = (CustomerViewHolder) view.getTag();
        if (holder == null) {
            holder = new CustomerViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    /**
     * @param showId shows the customer id line
     * @param styled sets the name off in the given style
     * @param canChange shows the indicator that a tap changes the customer
     */
    public void applyStyle(Style style, boolean showId, boolean styled, boolean canChange) {
        idView.setVisibility(showId ? View.VISIBLE : View.GONE);

        // The underline bit is cleared first so a reused view does not keep it from an earlier
        // style; the other paint flags are kept.
        int flags = nameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
        if (styled && style == Style.Underline) {
            flags |= Paint.UNDERLINE_TEXT_FLAG;
        }
        nameView.setPaintFlags(flags);
        // Unstyled names and the Plain style are black; only a styled Highlight uses app_primary.
        int color = (styled && style == Style.Highlight) ? R.color.app_primary : android.R.color.black;
        nameView.setTextColor(UIUtils.getColor(nameView.getContext(), color));

        // Skipped for layouts without a change icon.
        if (changeIcon != null) {
            changeIcon.setVisibility(canChange ? View.VISIBLE : View.GONE);
        }
    }

    public void bind(Customer customer) {
        nameView.setText(customer.getName());
        idView.setText(customer.getCustomerId());

        Address address = customer.getAddress();
        String text = null;
        if (address != null) {
            text = StringUtils.emptyIfNull(address.getAddressLine1()) + "\n"
                    + StringUtils.emptyIfNull(address.getLocality()) + ", "
                    + StringUtils.emptyIfNull(address.getRegion()) + " "
                    + StringUtils.emptyIfNull(address.getPostalCode());
        }
        addressView.setText(text);
        // A customer without an address hides the view rather than showing empty lines.
        addressView.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
}
