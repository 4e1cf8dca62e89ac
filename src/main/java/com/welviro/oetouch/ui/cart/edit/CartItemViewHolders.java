/*
 * Provides the common holder base and the factory methods that the cart edit adapter uses to
 * create a holder for each view type. Each product-row factory takes an editing flag and returns
 * the full input holder when it is true and the compact holder when it is false. The section
 * header and comment factories take no flag. ItemViewHolder inflates the layout, connects its
 * outlet fields and declares bind, which every holder implements to fill its views from one
 * CartRow.
 */
package com.welviro.oetouch.ui.cart.edit;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.UIUtils;

public abstract class CartItemViewHolders
{
    /**
     * Base of every cart holder; subclasses pass their layout to the constructor and may use the
     * drawable helpers to mark headings.
     */
    public static abstract class ItemViewHolder
            extends BaseViewHolder
    {
        protected Context context;

        public ItemViewHolder(Context context, @LayoutRes int layoutResId, ViewGroup parent)
        {
            // attachToRoot is false because the list attaches the item view itself; the parent
            // only supplies layout parameters.
            super(LayoutInflater.from(context).inflate(layoutResId, parent, false));
            this.context = context;
            // Connects any @UIOutlet fields in this holder to the views of the inflated layout.
            UIUtils.connectUIOutlets(itemView, this);
        }

        /**
         * Called on every binding, including for recycled holders, so an implementation has to set
         * every view state it changes.
         */
        public abstract void bind(CartRow item, SalespersonSettings settings);

        /**
         * Removes all four compound drawables, undoing setStarIcon.
         */
        protected void clearDrawables(TextView element)
        {
            element.setCompoundDrawables(null, null, null, null);
        }

        /**
         * Puts the star in the right-hand slot at its intrinsic size and tints it red; the 0 ids
         * leave the other slots empty.
         */
        protected void setStarIcon(TextView element)
        {
            element.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
            UIUtils.tintCompoundDrawables(context, element, R.color.red_text);
        }
    }

    public static ItemViewHolder createSectionHeaderHolder(Context context, ViewGroup parent)
    {
        return new SectionHeaderHolder(context, parent);
    }

    public static ItemViewHolder createNotFoundItem(Context context, ImageLoader imageLoader,
            ViewGroup parent,
            boolean editing)
    {
        return editing ? new NotFoundHolder(context, imageLoader, parent)
                : new NotFoundCompactHolder(context, imageLoader, parent);
    }

    public static ItemViewHolder createPriceItem(Context context, ImageLoader imageLoader,
            ViewGroup parent,
            boolean editing)
    {
        // false selects the commission cost and GP figures; createPriceDetailItem passes true for
        // COGS.
        return editing ? new CogsCostHolder(context, imageLoader, parent, false)
                : new CogsCostCompactHolder(context, imageLoader, parent, false);
    }

    public static ItemViewHolder createHiddenPriceItem(Context context, ImageLoader imageLoader,
            ViewGroup parent,
            boolean editing)
    {
        return editing ? new HiddenPriceHolder(context, imageLoader, parent)
                : new HiddenPriceCompactHolder(context, imageLoader, parent);
    }

    public static ItemViewHolder createFormulaItem(Context context, ImageLoader imageLoader,
            ViewGroup parent,
            boolean editing)
    {
        return editing ? new FormulaHolder(context, imageLoader, parent)
                : new FormulaCompactHolder(context, imageLoader, parent);
    }

    public static ItemViewHolder createPriceDetailItem(Context context, ImageLoader imageLoader,
            ViewGroup parent,
            boolean editing)
    {
        return editing ? new CogsCostHolder(context, imageLoader, parent, true)
                : new CogsCostCompactHolder(context, imageLoader, parent, true);
    }

    public static ItemViewHolder createCommentHolder(Context context, ViewGroup parent)
    {
        return new OrderCommentHolder(context, parent);
    }
}
