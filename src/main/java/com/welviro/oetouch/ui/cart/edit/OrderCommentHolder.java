/*
 * Shows an order comment row, which the adapter uses for rows whose product id is C. It inflates
 * the comment layout and writes the row's comment text on each bind, with no price, quantity or
 * editing controls.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.cart.edit.CartItemViewHolders.ItemViewHolder;
import com.welviro.sdk.util.UIOutlet;

class OrderCommentHolder
        extends ItemViewHolder
{
    @UIOutlet(R.id.cmt_desc_view)
    private TextView commentText;

    public OrderCommentHolder(Context context, ViewGroup parent)
    {
        super(context, R.layout.list_item_cart_ord_cmt, parent);
    }

    @Override
    public void bind(CartRow item, SalespersonSettings settings)
    {
        commentText.setText(item.comment);
    }
}
