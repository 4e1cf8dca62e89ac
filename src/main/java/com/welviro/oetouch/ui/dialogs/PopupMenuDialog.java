/*
 * Shows a list of caller-built menu entries, each with an optional icon, tint, text and text
 * colour, and reports the chosen entry's own index to an ItemSelectedListener. Callers create the
 * fragment, add entries through addItem and the Item builder methods, set a listener and show it.
 * onCreateDialog feeds the items to an ItemListAdapter with this fragment as binder, and bindView
 * draws each row. Items are parcelable through JsonParcelable, so the whole list is saved under
 * "popup_items" and restored before the list is built.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;

public class PopupMenuDialog extends ListenerDialogFragment
        implements ItemListAdapter.ViewBinder<PopupMenuDialog.Item>,
        ListView.OnItemClickListener {

    private ArrayList<Item> items = new ArrayList<>();
    @UIOutlet(R.id.list_view)
    private ListView listView;
    private ItemSelectedListener listener;

    /**
     * The caller chooses the index, and it is independent of list position. Items must be added
     * before the dialog is created, because onCreateDialog hands this list to the adapter.
     */
    public Item addItem(int index) {
        Item item = new Item(index);
        this.items.add(item);
        return item;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.listener = getListener(ItemSelectedListener.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.items = savedInstanceState.getParcelableArrayList("popup_items");
        }

        Context ctx = getContext();
        View contentsView =
                LayoutInflater.from(ctx).inflate(R.layout.simple_list, null);
        UIUtils.connectUIOutlets(contentsView, this);

        ItemListAdapter<Item> adapter =
                new ItemListAdapter<Item>(ctx, R.layout.simple_popup_item, items, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
        dlgBuilder.setView(contentsView);
        return dlgBuilder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (this.listener != null) {
            // position is the row in items, while the listener receives the index stored on that
            // Item; for example, items added with 7 and then 3 report 3 for the second row.
            Item item = items.get(position);
            this.listener.onItemSelected(item.index);
        }
        // The dialog closes on any tap, whether or not a listener was found.
        dismiss();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("popup_items", this.items);
    }

    /**
     * Narrows the inherited setListener so that only an ItemSelectedListener can be passed in.
     */
    public void setListener(ItemSelectedListener listener) {
        super.setListener(listener);
    }

    @Override
    public void bindView(View view, Item item, boolean forMeasureOnly) {
        Context ctx = getContext();
        TextIconHolder holder = TextIconHolder.fromView(view);
        // Each property has an else branch that resets it, so a row's look depends only on the
        // item being bound, not on what the view showed before.
        if (item.iconRes != null) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(item.iconRes);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so texts line up whether or not a
            // row has an icon.
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        if (item.iconTint != null) {
            UIUtils.tintIcon(ctx, holder.iconView, item.iconTint);
        } else {
            UIUtils.clearTint(holder.iconView);
        }

        if (item.textRes != null) {
            holder.titleView.setText(item.textRes);
        } else {
            holder.titleView.setText("");
        }

        if (item.textColor != null) {
            holder.titleView.setTextColor(UIUtils.getColor(ctx, item.textColor));
        } else {
            // An item without a colour, such as one built with withText, gets black text.
            holder.titleView.setTextColor(UIUtils.getColor(ctx, android.R.color.black));
        }
    }

    public interface ItemSelectedListener {
        void onItemSelected(int index);
    }

    public static class Item extends JsonParcelable {
        /**
         * Built by JsonParcelable.creatorFor; getParcelableArrayList relies on this CREATOR to
         * rebuild the items.
         */
        public static Parcelable.Creator<Item> CREATOR =
                JsonParcelable.creatorFor(Item.class);

        private int index;
        /**
         * Boxed Integers so that null can mean "not set"; bindView tests each one for null.
         */
        private Integer iconRes;
        private Integer iconTint;
        private Integer textRes;
        private Integer textColor;

        public Item(int index) {
            this.index = index;
            this.iconRes = null;
            this.textRes = null;
            iconTint = null;
            textColor = null;
        }

        public Item withIcon(@DrawableRes int resId,
                             @ColorRes int tint) {
            // Icon and tint are always set together here, so an item given an icon through
            // withIcon also has a tint.
            this.iconRes = resId;
            this.iconTint = tint;
            return this;
        }

        public Item withTextAndColor(@StringRes int text, @ColorRes int color) {
            this.textRes = text;
            this.textColor = color;
            return this;
        }

        public Item withText(@StringRes int text) {
            this.textRes = text;
            // Clears any colour from an earlier withTextAndColor, so bindView falls back to black.
            this.textColor = null;
            return this;
        }
    }
}
