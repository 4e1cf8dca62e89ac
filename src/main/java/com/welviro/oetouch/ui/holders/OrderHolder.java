/*
 * Fills one order row from an Order, picking the date and the id to show from
 * OrderManager.OrderType and reading the hide-pricing setting on every bind. The constructor keeps
 * the row's Resources so bind can format the label strings. bind then sets every text view and
 * hides the PO line when the order has no PO.
 */
package com.welviro.oetouch.ui.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Date;

public class OrderHolder extends BaseRowHolder {

    @UIOutlet(R.id.oid_view)
    private TextView orderIdView;

    @UIOutlet(R.id.date_view)
    private TextView dateView;

    @UIOutlet(R.id.cust_name_view)
    private TextView customerNameView;

    @UIOutlet(R.id.cust_po_view)
    private TextView customerPoView;

    @UIOutlet(R.id.total_view)
    private TextView totalView;

    /**
     * Taken from the row view and used by bind for the date and PO format strings.
     */
    private Resources resources;

    public OrderHolder(View convertView) {
        super(convertView);
        resources = convertView.getResources();
    }

    public void bind(Order order, OrderManager.OrderType orderType) {
        int dateFormat;
        Date dateToUse;

        // Bids show the order date under the bid label. Every other type, Invoices included, shows
        // the ship date under the ship label.
        if (orderType == OrderManager.OrderType.Bids) {
            dateFormat = R.string.bid_date_label;
            dateToUse = order.getOrderDate();
        } else {
            dateFormat = R.string.ship_date_label;
            dateToUse = order.getShipDate();
        }

        String dateString = resources.getString(dateFormat, DateFormatter.format(dateToUse));
        // Only Invoices show the release id; Bids and the other types show the order id.
        String orderId = orderType == OrderManager.OrderType.Invoices ? order.getOrderReleaseId() : order.getOrderId();

        orderIdView.setText(orderId);
        dateView.setText(dateString);
        customerNameView.setText(order.getShipToCustomerName());
        customerPoView.setText(resources.getString(R.string.cust_po_value, order.getCustomerPo()));

        double total = order.getTotal();
        final Context context = totalView.getContext();
        // Settings are loaded on each bind, so a change to hide pricing reaches the row the next
        // time it binds.
        boolean hidePrice = SettingsManager.loadSettings(context).isHidePricing();

        // There are three outcomes. Hidden pricing shows the call text in the price color, and a
        // zero total shows the same text in the not-available color. Any other total, a negative
        // one too, is shown as currency.
        if (hidePrice) {
            totalView.setTextColor(UIUtils.getColor(context, R.color.app_price));
            totalView.setText(totalView.getContext().getResources().getString(R.string.avail_call));
        } else if (total == 0) {
            totalView.setTextColor(UIUtils.getColor(context, R.color.app_not_avail));
            totalView.setText(totalView.getContext().getResources().getString(R.string.avail_call));
        } else {
            totalView.setTextColor(UIUtils.getColor(context, R.color.app_price));
            totalView.setText(DateFormatter.formatCurrency(order.getTotal()));
        }

        // Visibility is reset in both directions, so a recycled row that showed a PO hides it when
        // the next order's PO is null or empty.
        customerPoView.setVisibility(StringUtils.isNullOrEmpty(order.getCustomerPo())?
                View.GONE : View.VISIBLE);
    }
}
