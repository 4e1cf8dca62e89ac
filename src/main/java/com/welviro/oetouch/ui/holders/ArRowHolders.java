/*
 * Builds row holders for the AR summary sections. All three factory methods return the same holder
 * type, which finds whichever amount views the row's layout has and formats each amount as
 * currency on bind. The holder is created once per row view and kept in its tag, so recycled rows
 * reuse it.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.UIOutlet;

/**
 * The rows of the AR inquiry's sections, all bound to one ARSummary: the balance by age
 * (list_item_arbals), the open orders (list_item_arords) and the credit (list_item_arcred). Each
 * layout holds the amounts of its own section; the holder is kept in the row's tag, and a null
 * summary binds zero amounts.
 */
public abstract class ArRowHolders {

    /**
     * One bind call fills every amount view the row has from the summary.
     */
    public interface ArRowHolder {
        void bind(ARSummary summary);
    }

    /**
     * The three factories are identical; the layout alone decides which amounts appear.
     */
    public static ArRowHolder balancesHolder(View view) {
        return fromView(view);
    }

    public static ArRowHolder ordersHolder(View view) {
        return fromView(view);
    }

    public static ArRowHolder creditHolder(View view) {
        return fromView(view);
    }

    private static ArRowHolder fromView(View view) {
        // The cast assumes the tag is either empty or a holder set here; any other tag object
        // would throw ClassCastException.
        ArRowHolder holder = (ArRowHolder) view.getTag();
        if (holder == null) {
            holder = new SummaryRowHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private static class SummaryRowHolder extends BaseRowHolder implements ArRowHolder {
        /**
         * Every view is optional, so one class serves all three layouts and views a layout lacks
         * stay null.
         */
        @UIOutlet(value = R.id.ar_future_view, required = false) private TextView futureView;
        @UIOutlet(value = R.id.ar_current_view, required = false) private TextView currentView;
        @UIOutlet(value = R.id.ar_thirty_view, required = false) private TextView thirtyView;
        @UIOutlet(value = R.id.ar_sixty_view, required = false) private TextView sixtyView;
        @UIOutlet(value = R.id.ar_ninety_view, required = false) private TextView ninetyView;
        @UIOutlet(value = R.id.ar_onetwenty_view, required = false) private TextView oneTwentyView;
        @UIOutlet(value = R.id.balance_view, required = false) private TextView balanceView;
        @UIOutlet(value = R.id.ar_open_orders_view, required = false) private TextView openOrdersView;
        @UIOutlet(value = R.id.ar_credit_limit_view, required = false) private TextView creditLimitView;
        @UIOutlet(value = R.id.ar_avail_credit_view, required = false) private TextView availCreditView;

        private SummaryRowHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ARSummary summary) {
            // A null summary binds a fresh ARSummary, so each shown amount is that new object's
            // value.
            ARSummary s = summary != null ? summary : new ARSummary();
            show(futureView, s.getFuture());
            show(currentView, s.getCurrent());
            show(thirtyView, s.getThirty());
            show(sixtyView, s.getSixty());
            show(ninetyView, s.getNinety());
            show(oneTwentyView, s.getOneTwenty());
            show(balanceView, s.getBalance());
            show(openOrdersView, s.getOpenOrderTotal());
            show(creditLimitView, s.getCreditLimit());
            show(availCreditView, s.getAvailableCredit());
        }

        private static void show(TextView view, double amount) {
            // Skips amount views the current layout does not contain.
            if (view != null) {
                view.setText(DateFormatter.formatCurrency(amount));
            }
        }
    }
}
