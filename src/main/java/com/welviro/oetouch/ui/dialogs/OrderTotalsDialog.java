/*
 * Displays an order subtotal and, when enabled, two cost figures, each with its gross margin as a
 * percentage of the subtotal. show sets the subtotal, the two visibility flags and the two costs.
 * onSaveInstanceState stores all five under fixed keys, and onCreateDialog restores them, inflates
 * the layout, binds the outlets and shows or hides each cost block as a whole. Amounts are
 * formatted with DateFormatter.formatCurrency, and percentages with a one-decimal NumberFormat.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.text.NumberFormat;

public class OrderTotalsDialog extends DialogFragment {

    @UIOutlet(R.id.ord_subtol_view)
    private TextView subtotalView;

    @UIOutlet(R.id.cogs_label)
    private TextView cogsLabel;

    @UIOutlet(R.id.cogs_cost_label)
    private TextView cogsCostLabel;

    @UIOutlet(R.id.cogs_cost_view)
    private TextView cogsCostView;

    @UIOutlet(R.id.cogs_gp_label)
    private TextView cogsGpLabel;

    @UIOutlet(R.id.cogs_gp_view)
    private TextView cogsGpView;

    @UIOutlet(R.id.comm_label)
    private TextView commLabel;

    @UIOutlet(R.id.comm_cost_label)
    private TextView commCostLabel;

    @UIOutlet(R.id.comm_cost_view)
    private TextView commCostView;

    @UIOutlet(R.id.comm_gp_label)
    private TextView commGpLabel;

    @UIOutlet(R.id.comm_gp_view)
    private TextView commGpView;

    /**
     * Base for both margin percentages; a value of 0 makes both percentages read 0.
     */
    private double subtotal;

    /**
     * Each show flag switches its block's five views together: label, cost label, cost, margin
     * label and margin.
     */
    private boolean showCogs;
    private double cogsCost;

    private boolean showComm;
    private double commCost;

    public static void show(FragmentManager fm, double subtotal,
                            boolean showCogs, double cogs,
                            boolean showComm, double comm) {
        OrderTotalsDialog dlg = new OrderTotalsDialog();
        dlg.subtotal = subtotal;
        dlg.showCogs = showCogs;
        dlg.cogsCost = cogs;
        dlg.showComm = showComm;
        dlg.commCost = comm;

        dlg.show(fm, "order_total_det");
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onSaveInstanceState always writes all five values, so the defaults here apply only when
        // a key is absent.
        if (savedInstanceState != null) {
            this.subtotal = savedInstanceState.getDouble("subtotal");
            this.showCogs = savedInstanceState.getBoolean("cogs_vis", false);
            this.cogsCost = savedInstanceState.getDouble("cogs_cost");
            this.showComm = savedInstanceState.getBoolean("comm_vis", false);
            this.commCost = savedInstanceState.getDouble("comm_cost");
        }

        Activity ctx = getActivity();
        View contentsView = ctx.getLayoutInflater()
                .inflate(R.layout.dialog_order_total_det, null, false);
        UIUtils.connectUIOutlets(contentsView, this);

        // Fixed to exactly one decimal in the default locale's format; for example, 25 prints as
        // "25.0" and 33.333 as "33.3".
        NumberFormat numFormatter = NumberFormat.getNumberInstance();
        numFormatter.setMaximumFractionDigits(1);
        numFormatter.setMinimumFractionDigits(1);

        this.subtotalView.setText(DateFormatter.formatCurrency(this.subtotal));

        // When a block is hidden, its cost and margin texts are left untouched rather than set.
        if (this.showCogs) {
            this.cogsLabel.setVisibility(View.VISIBLE);
            this.cogsCostLabel.setVisibility(View.VISIBLE);
            this.cogsCostView.setVisibility(View.VISIBLE);
            this.cogsCostView.setText(DateFormatter.formatCurrency(this.cogsCost));
            this.cogsGpLabel.setVisibility(View.VISIBLE);
            this.cogsGpView.setVisibility(View.VISIBLE);
            this.cogsGpView.setText(numFormatter.format(calculateMarginPercent(this.cogsCost)));
        } else {
            this.cogsLabel.setVisibility(View.GONE);
            this.cogsCostLabel.setVisibility(View.GONE);
            this.cogsCostView.setVisibility(View.GONE);
            this.cogsGpLabel.setVisibility(View.GONE);
            this.cogsGpView.setVisibility(View.GONE);
        }

        if (this.showComm) {
            this.commLabel.setVisibility(View.VISIBLE);
            this.commCostLabel.setVisibility(View.VISIBLE);
            this.commCostView.setVisibility(View.VISIBLE);
            this.commCostView.setText(DateFormatter.formatCurrency(this.commCost));
            this.commGpLabel.setVisibility(View.VISIBLE);
            this.commGpView.setVisibility(View.VISIBLE);
            this.commGpView.setText(numFormatter.format(calculateMarginPercent(this.commCost)));
        } else {
            this.commLabel.setVisibility(View.GONE);
            this.commCostLabel.setVisibility(View.GONE);
            this.commCostView.setVisibility(View.GONE);
            this.commGpLabel.setVisibility(View.GONE);
            this.commGpView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(contentsView)
                .setTitle(R.string.title_order_totals)
                .setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putDouble("subtotal", this.subtotal);

        outState.putBoolean("cogs_vis", this.showCogs);
        outState.putDouble("cogs_cost", this.cogsCost);

        outState.putBoolean("comm_vis", this.showComm);
        outState.putDouble("comm_cost", this.commCost);
    }

    // Margin of the subtotal over the given cost, as a percentage of the subtotal.
    private double calculateMarginPercent(double cost) {
        // Guards the division, so a zero subtotal yields 0 instead of an infinite or NaN
        // percentage. For example, subtotal 200 with cost 150 gives (200-150)/200*100 = 25. Cost
        // 240 gives -20, so a cost above the subtotal shows a negative margin.
        if (this.subtotal != 0d) {
            double margin = this.subtotal - cost;
            return margin / this.subtotal * 100;
        }

        return 0d;
    }
}
