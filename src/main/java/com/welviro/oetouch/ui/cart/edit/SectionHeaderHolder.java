/*
 * Binds the footer row that the adapter adds after a parent with children, using the parent row
 * itself. The text and arrow icon follow the parent's expanded flag: expanded shows the collapse
 * text and the less arrow, collapsed shows the expand text and the more arrow. The child rows
 * listed above it change only when the adapter's rebuildRows runs.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.cart.edit.CartItemViewHolders.ItemViewHolder;
import com.welviro.sdk.util.UIOutlet;

class SectionHeaderHolder
        extends ItemViewHolder
{
    @UIOutlet(android.R.id.text1)
    private TextView title;

    @UIOutlet(android.R.id.icon1)
    private ImageView icon;

    public SectionHeaderHolder(Context context, ViewGroup parent)
    {
        super(context, R.layout.list_item_section_header, parent);
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        // Set on every bind, so the icon is visible whatever state the recycled view had.
        icon.setVisibility(View.VISIBLE);
        if (item.expanded)
        {
            title.setText(R.string.collapse_required);
            icon.setImageResource(R.drawable.ic_expand_less);
        }
        else
        {
            title.setText(R.string.expand_required);
            icon.setImageResource(R.drawable.ic_expand_more);
        }
    }
}
