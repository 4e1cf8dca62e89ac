/*
 * Lets the user pick one OrderView from a single-choice list with the current view pre-checked,
 * and hands the tapped entry to an OrderViewListener. show copies the views into an ArrayList so
 * they can be stored with putParcelableArrayList. onCreateDialog restores the list and the
 * selection, builds the names in list order and finds the checked index. onClick maps the tapped
 * index back into the same list.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.OrderView;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderViewSelectionDialog extends ListenerDialogFragment
        implements DialogInterface.OnClickListener {

    private ArrayList<OrderView> orderViews;
    private OrderView selectedView;
    private OrderViewListener listener;

    public interface OrderViewListener {
        void onOrderViewSelected(OrderView selection);
    }

    /**
     * Returns the fragment so the caller can keep a handle to it.
     */
    public static OrderViewSelectionDialog show(FragmentManager fm,
                                                                  List<OrderView> orderViews,
                                                                  OrderView selected,
                                                                  OrderViewListener listener) {
        OrderViewSelectionDialog dlg = new OrderViewSelectionDialog();
        dlg.orderViews = new ArrayList<OrderView>(orderViews);
        dlg.selectedView = selected;
        dlg.setListener(listener);
        dlg.show(fm, "order-view-selection");
        return dlg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.listener = this.getListener(OrderViewListener.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Tapping any entry closes the dialog at once; there are no confirm buttons.
        dialog.dismiss();

        // The index is checked against the list, so a value outside it only dismisses the dialog.
        if (this.listener != null && which >= 0 && which < this.orderViews.size()) {
            this.listener.onOrderViewSelected(this.orderViews.get(which));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.orderViews = savedInstanceState.getParcelableArrayList("all-order-views");
            this.selectedView = savedInstanceState.getParcelable("sel-order-view");
        }

        String[] viewNames = new String[this.orderViews.size()];
        // Stays 0 when no entry equals selectedView, for instance when selectedView is null, so
        // the first entry is checked; if several entries are equal, the last match wins.
        int selectedIdx = 0;
        int count = 0;
        for (OrderView v : this.orderViews) {
            if (v.equals(this.selectedView)) {
                selectedIdx = count;
            }
            viewNames[count++] = v.getViewName();
        }

        FragmentActivity ctx = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.title_order_views)
                .setSingleChoiceItems(viewNames, selectedIdx,
                        this);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("all-order-views", this.orderViews);
        if (this.selectedView != null) {
            outState.putParcelable("sel-order-view", this.selectedView);
        }
    }
}
