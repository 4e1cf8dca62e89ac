/*
 * Shows the lines of one order release in a list, using two kinds of row: product rows and comment
 * or subtotal rows. setOrderRelease swaps the line list and redraws, and a null release leaves the
 * list empty. getItemViewType picks the row kind, and getView passes the row to the matching
 * builder. Taps on the note control of product rows and of comment rows go through
 * LineClickHandler to the OnLineClickListener, with the row position.
 */
package com.welviro.oetouch.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.ui.holders.CommentHolder;
import com.welviro.oetouch.ui.holders.OrderLineHolder;
import com.welviro.oetouch.ui.holders.ProductLineHolder;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

public class OrderLineAdapter extends BaseAdapter {
    private Context context;
    private List<OrderLine> lines;
    /**
     * May be null; LineClickHandler checks for that before calling it.
     */
    private OnLineClickListener listener;
    private ImageLoader imageLoader;
    private int thumbSize;

    public interface OnLineClickListener {
        void onLineClick(int position);
    }

    /**
     * Holds the position it was created for; a new handler is made at every bind, so a recycled
     * row reports its current position and not the one it was first built for.
     */
    private static class LineClickHandler implements View.OnClickListener {
        final OnLineClickListener listener;
        final int position;

        private LineClickHandler(int position, OnLineClickListener listener) {
            this.position = position;
            this.listener = listener;
        }

        public void onClick(View view) {
            if (this.listener != null) {
                this.listener.onLineClick(this.position);
            }
        }
    }

    public OrderLineAdapter(Context context, ImageLoader imageLoader, OnLineClickListener listener) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.listener = listener;
        // Thumbnail size of 48dp, converted to pixels once for all rows.
        this.thumbSize = UIUtils.dpToPixels(48, context);
        // Starts with no lines, so getCount is 0 until a release is set.
        setOrderRelease(null);
    }

    public void setOrderRelease(OrderRelease release) {
        if (release != null) {
            this.lines = release.getOrderLines();
        } else {
            this.lines = null;
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        // A null list counts as empty, so no row is requested before a release arrives.
        return this.lines == null ? 0 : this.lines.size();
    }

    public Object getItem(int position) {
        return this.lines.get(position);
    }

    public long getItemId(int position) {
        // The row position serves as the id, so ids change when lines move.
        return position;
    }

    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType, 0 and 1, so that rows are only
        // recycled within their own kind.
        return 2;
    }

    public int getItemViewType(int position) {
        OrderLine line = this.lines.get(position);
        // Comment and subtotal lines share the comment layout; all other lines use the product
        // layout.
        return line.isOrderCommentLine() || line.isSubtotalLine() ? 1 : 0;
    }

    public View getView(int position, View inView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                return getProductView(position, inView, parent);
            case 1:
                return getCommentView(position, inView, parent);
            default:
                return null;
        }
    }

    private View getProductView(int position, View inView, ViewGroup parent) {
        OrderLineHolder holder;
        View rootView = inView;
        if (rootView == null) {
            rootView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_product, parent, false);
            // The holder is created once per inflated row and kept as the view tag, so the price
            // mode and ship-quantity setting are only applied here.
            holder = new OrderLineHolder(rootView, this.imageLoader, this.thumbSize, ProductLineHolder.PriceMode.Both);
            holder.setUseShipQuantity(true);
            rootView.setTag(holder);
        } else {
            holder = (OrderLineHolder) rootView.getTag();
        }
        // Set again on each bind because the row may be a recycled one.
        holder.setNoteVisible(true);
        holder.setNoteClickListener(new LineClickHandler(position, this.listener));
        holder.bindLine(this.lines.get(position));
        return rootView;
    }

    private View getCommentView(int position, View inView, ViewGroup parent) {
        View rootView = inView;
        if (rootView == null) {
            rootView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_order_cmt, parent, false);
        }
        // The description text goes in the same view for both subtotal and comment lines; only the
        // label, its colour and the button differ.
        OrderLine line = this.lines.get(position);
        CommentHolder holder = CommentHolder.fromView(rootView);
        holder.descView.setText(line.getProductDescription());
        if (line.isSubtotalLine()) {
            holder.labelView.setText(R.string.order_sub_label);
            holder.labelView.setBackgroundColor(UIUtils.getColor(this.context, R.color.app_not_avail));
            // The button is made visible again for comment lines because rows are recycled between
            // subtotal and comment lines.
            holder.noteButton.setVisibility(View.GONE);
        } else {
            holder.labelView.setText(R.string.order_cmt_label);
            holder.labelView.setBackgroundColor(UIUtils.getColor(this.context, R.color.app_primary));
            holder.noteButton.setVisibility(View.VISIBLE);
            // For comment lines, a tap on the note button reports this row's position.
            holder.noteButton.setOnClickListener(new LineClickHandler(position, this.listener));
        }
        return rootView;
    }
}
