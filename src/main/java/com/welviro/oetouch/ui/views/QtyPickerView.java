/*
 * Shows a row's quantity, with its unit of measure when one is set, as a tappable text view that
 * hands the row's QtyPickerItem to the callbacks to open the picker dialog. setItem updates the
 * text and enables the view only for a non-null item that isn't view only. The tap handler checks
 * the same conditions again and also needs callbacks. The remaining callbacks, for the previous
 * and next rows and for quantity changes, are not called from this view.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.model.ProductUOMTable;

import java.util.List;

/**
 * A row's quantity and unit of measure. A tap asks the callbacks to open the quantity picker
 * dialog for the row's item, unless the item is view only.
 */
public class QtyPickerView extends TextView implements View.OnClickListener {

    /**
     * The values the picker shows and edits. itemTag carries the page's own object for the row.
     */
    public static class QtyPickerItem {
        public Object itemTag;
        public String imageUrl;
        public String description;
        public int quantity;
        public String uom;
        public List<ProductUOMTable.UOM> uomChoices;
        public boolean isViewOnly;
    }

    public interface QtyPickerViewCallbacks {
        void showQtyPickerDialog(QtyPickerItem item);

        void onQtyChanged(QtyPickerItem item, boolean userChange);

        /**
         * @return the item before this one, or null at the first row
         */
        QtyPickerItem getPreviousItem(QtyPickerItem item);

        /**
         * @return the item after this one, or null at the last row
         */
        QtyPickerItem getNextitem(QtyPickerItem item);
    }

    private QtyPickerViewCallbacks callbacks;
    private QtyPickerItem item;

    public QtyPickerView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public QtyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCallbacks(QtyPickerViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setItem(QtyPickerItem item) {
        this.item = item;
        setEnabled(item != null && !item.isViewOnly);
        if (item == null) {
            setText(null);
        } else {
            // For example quantity 3 with uom CS shows "3 CS", and with no uom just "3".
            setText(item.uom == null ? String.valueOf(item.quantity) : item.quantity + " " + item.uom);
        }
    }

    @Override
    public void onClick(View view) {
        // Nothing happens without callbacks or an item, and a view-only item never opens the
        // dialog, even if the view is enabled some other way.
        if (callbacks != null && item != null && !item.isViewOnly) {
            callbacks.showQtyPickerDialog(item);
        }
    }
}
