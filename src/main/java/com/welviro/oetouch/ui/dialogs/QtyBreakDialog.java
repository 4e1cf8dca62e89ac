/*
 * Shows a read-only list of quantity price breaks in an alert dialog with a single Done button.
 * showQtyBreaks gives the list straight to a new instance, and onSaveInstanceState writes it to
 * the bundle so that onCreateDialog can read it back after the fragment is recreated.
 * onCreateDialog scans the breaks once to set the dialog-wide extended-price flag, and the row
 * holder reads that flag for every row. The scan must therefore finish before the adapter is
 * attached.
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
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.model.QtyBreak;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

public class QtyBreakDialog extends DialogFragment implements ItemListAdapter.ViewBinder<QtyBreak> {

    private List<QtyBreak> breaks;
    @UIOutlet(R.id.list_view) private ListView listView;
    /**
     * Set to true when at least one break has a non-null, non-zero extended price. A new instance
     * starts false, and the shown code only ever sets it to true.
     */
    private boolean showExtPrice;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On first creation the bundle is null, so the list assigned by showQtyBreaks is used;
        // after recreation the saved copy replaces it.
        if (savedInstanceState != null) {
            breaks = savedInstanceState.getParcelableArrayList("breaks");
        }

        if (CollectionUtils.hasItems(breaks)) {
            for (QtyBreak qtyBreak: breaks) {
                Double extPrice = qtyBreak.getExtPrice();
                // The null check comes before the comparison because unboxing a null Double would
                // throw. For example, prices null, 0.0, 12.5 set the flag at the third break and
                // stop the loop.
                if (extPrice != null && extPrice != 0) {
                    showExtPrice = true;
                    break;
                }
            }
        }

        Activity activity = getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.simple_list, null);
        UIUtils.connectUIOutlets(view, this);

        listView.setAdapter(new ItemListAdapter<>(getActivity(), R.layout.list_item_qty_break, breaks, this));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_qty_brk)
                .setView(view)
                .setPositiveButton(R.string.done, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelableArrayList("breaks", CollectionUtils.asArrayList(breaks));
    }

    public static void showQtyBreaks(FragmentManager fm, List<QtyBreak> breaks, String tag) {
        QtyBreakDialog dialog = new QtyBreakDialog();
        // The list is put in a field, not in fragment arguments, so only the save/restore pair
        // carries it across recreation.
        dialog.breaks = breaks;
        dialog.show(fm, tag);
    }

    @Override
    public void bindView(View view, QtyBreak item, boolean checked) {
        // Recycled row views keep their holder in the tag, so the holder is built only once per
        // row view.
        QtyBreakViewHolder holder = (QtyBreakViewHolder) view.getTag();
        if (holder == null) {
            holder = new QtyBreakViewHolder(view);
            view.setTag(holder);
        }
        holder.bind(item);
    }

    private class QtyBreakViewHolder extends BaseRowHolder {

        @UIOutlet(R.id.break_view) private TextView breakPointView;
        @UIOutlet(R.id.prod_price_view) private TextView prodPriceView;
        @UIOutlet(R.id.ext_price_view) private TextView extPriceView;

        public QtyBreakViewHolder(View view) {
            super(view);
        }

        public void bind(QtyBreak qtyBreak) {
            breakPointView.setText(qtyBreak.getBreakPoint());
            prodPriceView.setText(ProductTextFormatter.getUnitPriceText(qtyBreak.getPrice(), qtyBreak.getPriceUom(), getActivity(), 0, 0));
            // Because the flag covers the whole dialog, every row shows or hides the column
            // together, which keeps the columns aligned.
            if (showExtPrice) {
                extPriceView.setVisibility(View.VISIBLE);
                extPriceView.setText(DateFormatter.formatCurrency(qtyBreak.getExtPrice()));
            } else {
                extPriceView.setVisibility(View.GONE);
            }
        }
    }
}
