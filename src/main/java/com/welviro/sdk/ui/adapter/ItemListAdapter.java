/*
 * Keeps a full item list and a filtered visible list, and renders the visible list through a
 * caller-supplied ViewBinder. Every notifyDataSetChanged call, whether from setItems,
 * setViewBinder, setFilter or the filter's own change callback, first rebuilds the visible list
 * and then tells the attached views, so the position-based methods read a list that matches the
 * current filter. With no filter the visible list is the same list object as items. Rows are
 * inflated from layoutResource, or from dropDownResource for drop-down rows when one is set.
 */
package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A BaseAdapter implementation that can automatically delegate to an ItemFilter to filter items
 * on the underlying list.
 */
public class ItemListAdapter<T> extends BaseAdapter implements ItemFilter.ChangeListener {

    public static interface ViewBinder<D> {
        void bindView(View view, D data, boolean dropDown);
    }

    protected Context context;
    private int layoutResource;
    /**
     * Null until setDropDownResource is called; while null, drop-down rows fall back to
     * BaseAdapter's getDropDownView. Setting it does not refresh rows already shown.
     */
    private Integer dropDownResource;
    protected List<T> items;
    /**
     * Either the same list as items (no filter) or a new list holding only the items the filter
     * matches, in their original order.
     */
    private List<T> visibleItems;
    private ViewBinder<T> viewBinder;
    private ItemFilter<T> filter;

    public ItemListAdapter(Context context, int layoutResource, ViewBinder<T> viewBinder) {
        this(context, layoutResource, null, viewBinder);
    }

    public ItemListAdapter(Context context, int layoutResource, List<T> items, ViewBinder<T> viewBinder) {
        this.context = context;
        this.layoutResource = layoutResource;
        this.items = items;
        // With no filter yet, the visible list is simply the given list; it is rebuilt on the next
        // notifyDataSetChanged.
        this.visibleItems = this.items;
        this.viewBinder = viewBinder;
    }

    public void setViewBinder(ViewBinder<T> viewBinder) {
        this.viewBinder = viewBinder;
        notifyDataSetChanged();
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setDropDownResource(int dropDownResource) {
        this.dropDownResource = dropDownResource;
    }

    public List<T> getVisibleItems() {
        // Returns a copy, so callers can change it without touching the adapter's lists; a null
        // list becomes an empty one.
        return this.visibleItems == null ? new ArrayList<T>() : new ArrayList<T>(this.visibleItems);
    }

    public List<T> getItems() {
        return this.items == null ? new ArrayList<T>() : new ArrayList<T>(this.items);
    }

    public int indexOf(T item) {
        if (item != null && this.visibleItems != null) {
            for (int i = 0, l = this.visibleItems.size(); i < l; i++) {
                // Compares by identity, not equals, and searches only the visible list, so the
                // result is a visible position: for items [a, b, c] with b filtered out,
                // indexOf(c) is 1.
                if (this.visibleItems.get(i) == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setFilter(ItemFilter<T> filter) {
        // Detaches from the previous filter so its later changes no longer refresh this adapter.
        if (this.filter != null) {
            this.filter.setChangeListener(null);
        }
        this.filter = filter;
        if (this.filter != null) {
            this.filter.setChangeListener(this);
        }
        notifyDataSetChanged();
    }

    private void refreshVisibleItems() {
        // Example: items [x, y, z] where the filter matches only y give a visible list [y]; a null
        // items list leaves visibleItems null.
        if (this.filter != null && this.items != null) {
            List<T> resultItems = new ArrayList<T>();
            for (T item : this.items) {
                if (this.filter.matches(item)) {
                    resultItems.add(item);
                }
            }
            this.visibleItems = resultItems;
        } else {
            this.visibleItems = this.items;
        }
    }

    protected LayoutInflater createInflater() {
        return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The visible list must be rebuilt before the observers are told, since they read getCount
        // and getView right away.
        refreshVisibleItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType (int position) {
        return 0; // default behavior, frequently overridden by derived classes
    }

    @Override
    public int getViewTypeCount() {
        return 1; // default behavior, frequently overridden by derived classes
    }

    @Override
    public int getCount() {
        return CollectionUtils.itemCount(this.visibleItems);
    }

    @Override
    public Object getItem(int position) {
        return CollectionUtils.hasItems(this.visibleItems) ?
                this.visibleItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the filter hides items
        // before it.
        return CollectionUtils.hasItems(this.visibleItems) ?
                position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (viewBinder == null) {
            throw new IllegalStateException("ViewBinder cannot be null!");
        }
        // The position indexes the visible list, not items.
        T item = this.visibleItems.get(position);
        if (convertView == null) {
            convertView = createInflater().inflate(layoutResource, parent, false);
        }
        // false tells the binder this is a normal row, not a drop-down row.
        viewBinder.bindView(convertView, item, false);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (dropDownResource == null) {
            view = super.getDropDownView(position, convertView, parent);
        } else {
            if (viewBinder == null) {
                throw new IllegalStateException("ViewBinder cannot be null!");
            }
            T item = this.visibleItems.get(position);
            if (convertView == null) {
                convertView = createInflater().inflate(dropDownResource, parent, false);
            }
            viewBinder.bindView(convertView, item, true);
            view = convertView;
        }
        return view;
    }

}
