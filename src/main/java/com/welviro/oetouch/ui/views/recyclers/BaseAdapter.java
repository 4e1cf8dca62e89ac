/*
 * Gives RecyclerView adapters item clicks, control events and a multi-select mode driven by
 * MultiSelectMenu. Holders call back into onHolderClicked, onHolderLongClicked, toggleSelection
 * and dispatchViewEvent, and each bind first attaches the holder with the current selecting and
 * selected flags. Selection lives in a sorted set of positions that is saved to and restored from
 * a Bundle. A selection restored in the constructor reopens the menu only when setMultiSelectMenu
 * is called, so that call has to come after construction for a restore to show.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A RecyclerView adapter whose rows report item clicks and control events, and whose rows can be
 * selected for a multi-select menu: a long press on a clickable row starts the selection, taps
 * then toggle rows. Selected positions are kept in ascending order and survive saved state.
 */
public abstract class BaseAdapter<H extends BaseViewHolder> extends RecyclerView.Adapter<H> {

    public interface OnItemClickListener<H extends BaseViewHolder> {
        void onItemClick(H holder);
    }

    protected final Context context;
    /**
     * Holds adapter positions in ascending order; getSelectedPositions and saveInstanceState both
     * walk it in that order.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();
    private MultiSelectMenu multiSelectMenu;
    private OnItemClickListener<H> itemClickListener;
    private OnItemViewEventListener<H> itemViewEventListener;
    /**
     * Set by restoreInstanceState when a non-empty selection came back; setMultiSelectMenu reads
     * it.
     */
    private boolean restoredSelection;

    public BaseAdapter(Context context, Bundle savedInstanceState) {
        this.context = context;
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    public void setMultiSelectMenu(@MenuRes int menuRes, MultiSelectMenu.Callback callback) {
        multiSelectMenu = new MultiSelectMenu(this, menuRes, callback);
        if (restoredSelection) {
            multiSelectMenu.show();
        }
    }

    public MultiSelectMenu getMultiSelectMenu() {
        return multiSelectMenu;
    }

    public void setOnItemClickListener(OnItemClickListener<H> listener) {
        itemClickListener = listener;
    }

    public void setOnItemViewEventListener(OnItemViewEventListener<H> listener) {
        itemViewEventListener = listener;
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selected);
    }

    /**
     * Clears the selection and closes the multi-select menu.
     */
    public void clearSelectedItems() {
        if (multiSelectMenu != null && multiSelectMenu.isShowing()) {
            multiSelectMenu.dismiss();
        } else {
            clearSelection();
        }
    }

    void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    void toggleSelection(int position) {
        // Ignored for a holder no longer in the adapter or when no menu is set, so selecting needs
        // setMultiSelectMenu first.
        if (position == RecyclerView.NO_POSITION || multiSelectMenu == null) {
            return;
        }
        // remove returns false when the position wasn't selected, so the position is added
        // instead; the menu is shown after every toggle.
        if (!selected.remove(position)) {
            selected.add(position);
        }
        notifyItemChanged(position);
        multiSelectMenu.show();
    }

    void onHolderClicked(BaseViewHolder holder) {
        // While the menu is showing, a tap toggles the row instead of reaching the item click
        // listener.
        if (multiSelectMenu != null && multiSelectMenu.isShowing()) {
            toggleSelection(holder.getAdapterPosition());
        } else if (itemClickListener != null) {
            itemClickListener.onItemClick(cast(holder));
        }
    }

    boolean onHolderLongClicked(BaseViewHolder holder) {
        if (multiSelectMenu == null) {
            return false;
        }
        int position = holder.getAdapterPosition();
        // A long press outside selection mode starts a fresh selection: earlier positions are
        // dropped, so only the pressed row ends up selected.
        if (!multiSelectMenu.isShowing()) {
            selected.clear();
            notifyDataSetChanged();
        }
        toggleSelection(position);
        // Returns true whenever a menu is set, consuming the long press so no click follows it.
        return true;
    }

    void dispatchViewEvent(int eventId, BaseViewHolder holder, String value) {
        if (itemViewEventListener != null) {
            itemViewEventListener.onItemViewEvent(new ItemViewEvent<>(eventId, cast(holder), value));
        }
    }

    @SuppressWarnings("unchecked")
    private H cast(BaseViewHolder holder) {
        return (H) holder;
    }

    @Override
    public void onBindViewHolder(@NonNull H holder, int position, @NonNull List<Object> payloads) {
        // Overriding the payload variant runs attach on every bind, including partial ones from
        // notifyItemChanged, before the subclass binds its item through the super call.
        holder.attach(this, multiSelectMenu != null && multiSelectMenu.isShowing(), selected.contains(position));
        super.onBindViewHolder(holder, position, payloads);
    }

    public void saveInstanceState(Bundle outState) {
        int[] positions = new int[selected.size()];
        int i = 0;
        for (Integer position : selected) {
            positions[i++] = position;
        }
        // An empty selection saves an empty array, which restores to no selection and leaves the
        // menu closed.
        outState.putIntArray("BaseAdapter.selected", positions);
    }

    public void restoreInstanceState(Bundle instanceState) {
        int[] positions = instanceState.getIntArray("BaseAdapter.selected");
        if (positions != null) {
            for (int position : positions) {
                selected.add(position);
            }
        }
        restoredSelection = !selected.isEmpty();
    }
}
