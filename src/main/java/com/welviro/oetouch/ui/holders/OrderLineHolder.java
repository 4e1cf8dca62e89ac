/*
 * Binds one order line into the shared product row, taking a nonstock or a stock path and then
 * updating an optional note button. The constructor fixes the row's look: add-to-cart hidden,
 * quantity shown, the caller's price mode and the order labels. setNoteVisible and
 * setUseShipQuantity only store flags, so they take effect on the next bindLine. The note button
 * is wrapped in a NoteControl chosen by its widget type, which lets a layout use either a toggle
 * or an image button.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;

public class OrderLineHolder extends ProductLineHolder {

    /**
     * Null when the layout's note_button is missing or is neither a ToggleButton nor an
     * ImageButton; each use checks for null first.
     */
    private NoteControl noteControl;

    private boolean noteVisible;
    /**
     * When true, stock lines show the ship quantity instead of the order quantity. Nonstock lines
     * use the order quantity regardless.
     */
    private boolean useShipQuantity;

    // Price text color saved while a nonstock line is shown, restored for stock lines.
    private Integer originalTextColor;

    public OrderLineHolder(View view, ImageLoader imageLoader, int imageSizePx, PriceMode priceMode) {
        super(view, imageLoader, imageSizePx);
        bindNoteButton(view);
        setAddToCartVisible(false);
        setQtyVisible(true);
        setPriceMode(priceMode);
        setAvailLabelRes(R.string.ord_avail_label);
        setLongPriceLabelRes(R.string.short_price_label);
        noteVisible = false;
    }

    /**
     * A nonstock line gets a fixed icon, empty availability text and the not-found message in
     * purple. It saves the price color first so that a later stock bind on this recycled row can
     * restore it.
     */
    private void bindNonstockLine(OrderLine line) {
        imageView.setImageResource(R.drawable.ic_nonstock);
        setDescription(line.getProductDescription());
        availView.setText(null);
        // The cast truncates a fractional quantity, e.g. 2.5 is shown as 2.
        bindQuantity((int) line.getOrderQuantity(), line.getOrderUom());

        priceView.setText(R.string.title_prod_not_found);
        // Saved only when nothing is stored yet, so two nonstock binds in a row don't replace the
        // original color with purple.
        if (null == originalTextColor) {
            originalTextColor = priceView.getCurrentTextColor();
        }
        priceView.setTextColor(UIUtils.getColor(context, R.color.purple_text));
    }

    private void bindStockLine(OrderLine line) {

        // The double quantity is truncated to an int, e.g. 3.9 becomes 3.
        int quantity = (int) (useShipQuantity ? line.getShipQuantity() : line.getOrderQuantity());

        loadImage(line.getThumbnailURL());
        setDescription(line.getProductDescription());

        bindAvailFromQty((int) line.getAvailQuantity(), line.getAvailUom(), line.getAvailDate(), line.getAvailCustomMessage());
        bindQuantity(quantity, line.getOrderUom());
        bindUnitPrice(line.getUnitPrice(), line.getPriceUom());
        bindExtPrice(line.getExtendedPrice());

        // Clearing after restoring pairs with the save in bindNonstockLine, so the next nonstock
        // bind saves the color again.
        if (null != originalTextColor) {
            priceView.setTextColor(originalTextColor);
            originalTextColor = null;
        }
    }

    /**
     * Does nothing when the layout has no usable note button.
     */
    public void setNoteClickListener(View.OnClickListener clickListener) {
        if (null != noteControl) {
            noteControl.setClickListener(clickListener);
        }
    }

    public void setNoteVisible(boolean visible) {
        noteVisible = visible;
    }

    public void setUseShipQuantity(boolean useShipQuantity) {
        this.useShipQuantity = useShipQuantity;
    }

    /**
     * Reads the flags set through the setters, always hides ship availability for order lines, and
     * then updates the note button.
     */
    public void bindLine(OrderLine line) {
        if (line.isNonstockLine()) {
            bindNonstockLine(line);
        } else {
            bindStockLine(line);
        }

        setShipAvailVisible(false);

        if (null != noteControl) {
            // Either a product comment or serial numbers counts as having notes.
            boolean hasNotes = !StringUtils.isNullOrEmpty(line.getProductComment()) ||
                    !StringUtils.isNullOrEmpty(line.getSerialNumbers());

            noteControl.updateNoteState(noteVisible, hasNotes);

        }
    }

    private void bindNoteButton(View view) {
        View btn = view.findViewById(R.id.note_button);
        // The widget type decides how notes are shown. A toggle stays visible and is checked when
        // notes exist; an image button appears only when notes exist.
        if (btn instanceof ToggleButton) {
            noteControl = new ToggleButtonNoteControl((ToggleButton) btn);
        } else if (btn instanceof ImageButton) {
            noteControl = new ImageButtonNoteControl((ImageButton) btn);
        } else {
            noteControl = null;
        }
    }

    /**
     * Lets bindLine and setNoteClickListener drive either button kind through the same two calls.
     */
    private interface NoteControl {
        void setClickListener(View.OnClickListener clickListener);
        void updateNoteState(boolean visible, boolean hasNotes);
    }


    private static class ToggleButtonNoteControl implements NoteControl {

        private final ToggleButton button;

        public ToggleButtonNoteControl(ToggleButton button) {
            this.button = button;
        }

        @Override
        public void setClickListener(View.OnClickListener clickListener) {
            if (null != button) {
                button.setOnClickListener(clickListener);
            }
        }

        @Override
        public void updateNoteState(boolean visible, boolean hasNotes) {
            if (null != button) {
                if (visible) {
                    button.setVisibility(View.VISIBLE);
                    button.setChecked(hasNotes);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    private static class ImageButtonNoteControl implements NoteControl {

        private final ImageButton button;

        private ImageButtonNoteControl(ImageButton button) {
            this.button = button;
        }

        @Override
        public void setClickListener(View.OnClickListener clickListener) {
            if (null != button) {
                button.setOnClickListener(clickListener);
            }
        }

        @Override
        public void updateNoteState(boolean visible, boolean hasNotes) {
            if (null != button) {
                // Shown only when notes are enabled and present, e.g. visible true with no comment
                // and no serials gives GONE.
                int vis = visible && hasNotes ? View.VISIBLE : View.GONE;
                button.setVisibility(vis);
            }
        }
    }
}
