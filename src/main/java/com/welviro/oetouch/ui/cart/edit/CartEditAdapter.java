/*
 * Drives the cart edit list. setItems stores the root rows, and rebuildRows flattens them into
 * rows, a list of (row, isFooter) pairs that every position-based method reads. getItemViewType
 * picks a layout from the footer flag, the product id, the hide-pricing setting and the current
 * view type, adding 6 while editing. onCreateViewHolder strips that offset before asking
 * CartItemViewHolders for the holder. Changing the view type or the editing mode calls
 * notifyDataSetChanged, so every row is re-typed and rebound, and the editing flag is carried
 * through the saved instance state bundle.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.ViewGroup;

import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.cart.edit.CartItemViewHolders.ItemViewHolder;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CartEditAdapter extends BaseAdapter<ItemViewHolder>
{
    /**
     * Selects which price layout found, priced product rows use; see getItemViewType.
     */
    private OrderView.ViewType viewType;

    private final ImageLoader imageLoader;

    /**
     * Root rows as passed to setItems; children hang off each row and are not listed here.
     */
    private List<CartRow> items;

    /**
     * Flattened display list. second is true only for a group's footer, whose first is the parent
     * row. It is null until setItems is first called.
     */
    private List<Pair<CartRow, Boolean>> rows;

    /**
     * Loaded once in the constructor; later changes to the salesperson settings are not seen by
     * this adapter.
     */
    private SalespersonSettings settings;

    private boolean editing;

    public CartEditAdapter(Context context, OrderView.ViewType viewType, ImageLoader imageLoader,
            Bundle savedInstanceState)
    {
        super(context, savedInstanceState);
        this.imageLoader = imageLoader;
        this.viewType = viewType;
        this.settings = SettingsManager.loadSettings(context);
        // Stable ids come from getItemId, which keeps footer ids apart from their parent's.
        setHasStableIds(true);
    }

    public void setViewType(OrderView.ViewType viewType)
    {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    /**
     * Returns a copy of the root rows, or an immutable empty list when there are none, so callers
     * cannot change the adapter's list through the result.
     */
    public List<CartRow> getItems()
    {
        if (CollectionUtils.hasItems(items))
            return new ArrayList<>(items);
        else
            return Collections.emptyList();
    }

    public boolean isEditing()
    {
        return editing;
    }

    // Flattens all of the rows that should be displayed
    public void rebuildRows()
    {
        // Example: roots A (expanded, with children c1 and c2) and B (no children) give A, c1, c2,
        // A-footer, B. If A is collapsed this becomes A, A-footer, B. A root gets a footer only
        // when it has children.
        List<Pair<CartRow, Boolean>> newRows = new ArrayList<>();

        if (CollectionUtils.hasItems(items))
        {
            for (CartRow row : items)
            {
                // Add the current root row
                newRows.add(Pair.create(row, false));
                if (CollectionUtils.hasItems(row.children))
                {
                    // If the parent is expanded, then show the child rows as well
                    if (row.expanded)
                    {
                        for (CartRow childRow : row.children)
                            newRows.add(Pair.create(childRow, false));
                    }
                    // Add the section's footer
                    newRows.add(Pair.create(row, true));
                }
            }
        }
        // The new list replaces the old one in a single assignment, and notifyDataSetChanged then
        // makes the list re-read every position.
        rows = newRows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return CollectionUtils.itemCount(rows);
    }

    @Override
    public long getItemId(int position)
    {
        // row.id is unboxed here, so each displayed row needs a non-null id.
        CartRow row = rows.get(position).first;
        long itemId = row.id;
        // Footer rows share the parent's id, so they are offset to stay distinct
        if (isFooterRow(position))
            itemId += 0x100000000L;

        return itemId;
    }

    /**
     * Example: while editing, a row under view type PrcCommGp returns 6 + 5 = 11. A row with
     * product id C returns 1 whatever the editing flag. With hide pricing on, every found product
     * row returns 3, or 9 while editing. Footer and comment types never get the editing offset.
     */
    @Override
    public int getItemViewType(int position)
    {
        Pair<CartRow, Boolean> p = rows.get(position);
        CartRow row = p.first;
        boolean footer = CartUtils.isTrue(p.second);

        String productId = (row != null) ? row.productId : null;
        // Footers are checked first, so a footer still gets the section header type whatever its
        // parent's product id is.
        if (footer) {
            return 0;
        }
        if ("C".equals(productId))
            return 1;

        // Editing rows get view types offset by 6
        int count = editing ? 6 : 0;
        // This product id takes precedence over both hide pricing and the view type.
        if ("***ProductNotFound***".equals(productId))
            return count + 2;

        if (settings.isHidePricing())
            return count + 3;

        // PrcCogsGp gives 4, which onCreateViewHolder maps to the COGS variant, and PrcCommGp
        // gives 5, the commission cost variant.
        switch (viewType)
        {
        case PrcFormula:
            return count + 6;
        case PrcCommGp:
            return count + 5;
        case PrcCogsGp:
            return count + 4;
        case ExtPrc:
        default:
            return count + 3;
        }
    }

    @Override
    public void restoreInstanceState(Bundle instanceState)
    {
        super.restoreInstanceState(instanceState);
        // Bundle.getBoolean returns false when the key is absent, so a bundle saved without it
        // restores to non-editing.
        editing = instanceState.getBoolean("CartAdapter.isEditing");
    }

    @Override
    public void saveInstanceState(Bundle outState)
    {
        super.saveInstanceState(outState);
        // The key must match the one read in restoreInstanceState.
        outState.putBoolean("CartAdapter.isEditing", editing);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Removes the editing offset: 8 to 12 map back to 2 to 6, while 6 itself (formula, not
        // editing) is left alone. The holder's mode comes from the current editing field, not from
        // the type. The offset only keeps editing and non-editing holders in separate recycling
        // pools, since RecyclerView reuses a holder only for the same view type.
        if (viewType > 6)
            viewType -= 6;
        switch (viewType)
        {
        case 0:
            return CartItemViewHolders.createSectionHeaderHolder(context, parent);
        case 1:
            return CartItemViewHolders.createCommentHolder(context, parent);
        case 2:
            return CartItemViewHolders.createNotFoundItem(context, imageLoader, parent, editing);
        case 3:
            return CartItemViewHolders.createHiddenPriceItem(context, imageLoader, parent, editing);
        case 4:
            return CartItemViewHolders.createPriceDetailItem(context, imageLoader, parent, editing);
        case 5:
            return CartItemViewHolders.createPriceItem(context, imageLoader, parent, editing);
        case 6:
            return CartItemViewHolders.createFormulaItem(context, imageLoader, parent, editing);
        default:
            return CartItemViewHolders.createHiddenPriceItem(context, imageLoader, parent, editing);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
    {
        // Footer rows pass the parent row, which SectionHeaderHolder reads for its expanded state.
        holder.bind(rows.get(position).first, settings);
    }

    public void setEditing(boolean editing)
    {
        this.editing = editing;
        notifyDataSetChanged();
    }

    /**
     * getItemViewType returns 0 for a footer before making any other check.
     */
    public boolean isFooterRow(int position)
    {
        return getItemViewType(position) == 0;
    }

    /**
     * The list is stored as passed, without a copy, and the flat rows are rebuilt at once.
     */
    public void setItems(List<CartRow> rows)
    {
        items = rows;
        rebuildRows();
    }

    // Flattens the root items and their children into a single list of items
    public List<CartRow> getFlatItems()
    {
        // Unlike rebuildRows, this includes all children whether or not their parent is expanded,
        // and it adds no footer entries.
        List<CartRow> flatList = new ArrayList<>();
        if (CollectionUtils.hasItems(items))
        {
            for (CartRow row : items)
            {
                flatList.add(row);
                if (CollectionUtils.hasItems(row.children))
                    flatList.addAll(row.children);
            }
        }
        return flatList;
    }

    /**
     * Returns null for a position outside the current rows; for a footer position it returns the
     * parent row.
     */
    public CartRow getItemAt(int position)
    {
        return (position >= 0 && position < rows.size()) ? rows.get(position).first : null;
    }

    /**
     * Returns the first position whose row id equals item.id, or -1; children of a collapsed
     * parent are not in rows and give -1. A footer carries its parent row and follows it, so a
     * parent's own position is found before its footer's. item and item.id must be non-null.
     */
    public int indexOf(CartRow item)
    {
        int position = 0;
        for (int cnt = rows.size(); position < cnt; position++)
        {
            Pair<CartRow, Boolean> pair = rows.get(position);
            CartRow check = pair.first;
            if (item.id.equals(check.id))
                return position;
        }
        return -1;
    }
}
