/*
 * Feeds a RecyclerView with order lines, one OrderLineHolder per line, each bound with the current
 * view type, which picks the price controls that show. setLines and setViewType both refresh every
 * row, so a view type change rebinds all holders. Clicks, selection and control events come from
 * BaseAdapter.
 */
package com.welviro.oetouch.ui.orderedit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.ui.orderedit.holders.OrderLineHolder;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

/**
 * The lines of the release being edited, with the price columns of the chosen order view.
 */
public class OrderLineAdapter extends BaseAdapter<OrderLineHolder> {

    private OrderView.ViewType viewType;
    private List<OrderLine> lines;

    public OrderLineAdapter(Context context, OrderView.ViewType viewType, Bundle savedInstanceState) {
        super(context, savedInstanceState);
        this.viewType = viewType;
    }

    /**
     * The list is shown as it is, not copied, so removing from it and notifying is enough.
     */
    public void setLines(List<OrderLine> lines) {
        this.lines = lines;
        notifyDataSetChanged();
    }

    public OrderLine getLine(int position) {
        // Indexes the list directly, so a position outside it throws, as List.get does.
        return lines.get(position);
    }

    public void setViewType(OrderView.ViewType viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.itemCount(lines);
    }

    @NonNull
    @Override
    public OrderLineHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // The type argument is ignored: every row uses the same holder layout, and its columns are
        // switched at bind time.
        return new OrderLineHolder(context, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderLineHolder holder, int position) {
        holder.bind(lines.get(position), viewType);
    }
}
