/*
 * Shows the money breakdown of an order release in six text views. bind reads the amounts from the
 * release's order and falls back to zero for every amount when the release or its order is null.
 * When the hide-pricing setting is on, all six views show dashes instead.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.UIOutlet;

public class OrderReleaseHolder extends BaseRowHolder {

    @UIOutlet(R.id.ord_subtol_view)
    private TextView subtotalView;

    @UIOutlet(R.id.ord_tax_view)
    private TextView taxView;

    @UIOutlet(R.id.ord_freight_view)
    private TextView freightView;

    @UIOutlet(R.id.ord_handling_view)
    private TextView handlingView;

    @UIOutlet(R.id.ord_discount_view)
    private TextView discountView;

    @UIOutlet(R.id.ord_total_view)
    private TextView totalView;

    public OrderReleaseHolder(View convertView) {
        super(convertView);
    }

    public void bind(OrderRelease release) {

        // A null release and a release without an order are handled the same way.
        Order order = null != release ? release.getOrder() : null;

        // Zero defaults make a missing order render formatted zero amounts instead of leaving the
        // previous row's figures.
        double subTotal = 0;
        double tax = 0;
        double freight = 0;
        double handling = 0;
        double discount = 0;
        double total = 0;

        if (null != order) {
            subTotal = order.getSubtotalAmount();
            tax = order.getTaxAmount();
            freight = order.getFreightAmount();
            handling = order.getHandlingAmount();
            discount = order.getDiscountAmount();
            total = order.getTotal();
        }


        // The setting is read on each bind through the subtotal view's context, so the row follows
        // the current setting.
        boolean priceHidden = SettingsManager.loadSettings(subtotalView.getContext()).isHidePricing();

        // Both branches write all six views, so none keeps text from an earlier bind.
        if (priceHidden) {
            subtotalView.setText("---");
            taxView.setText("---");
            freightView.setText("---");
            handlingView.setText("---");
            totalView.setText("---");
            discountView.setText("---");
        } else {
            subtotalView.setText(DateFormatter.formatCurrency(subTotal));
            taxView.setText(DateFormatter.formatCurrency(tax));
            freightView.setText(DateFormatter.formatCurrency(freight));
            handlingView.setText(DateFormatter.formatCurrency(handling));
            totalView.setText(DateFormatter.formatCurrency(total));
            discountView.setText(DateFormatter.formatCurrency(discount));
        }
    }
}
