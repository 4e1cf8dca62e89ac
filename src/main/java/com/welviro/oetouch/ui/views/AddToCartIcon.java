package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIUtils;

public abstract class AddToCartIcon {

    /**
     * Fix the icon for pre-lollipop devices by tinting the drawable.
     *
     * @param context - the context
     * @param item - the menu item.
     */
    public static void fixIcon(Context context, MenuItem item) {
        // On Lollipop and later the item keeps the icon it already has.
        if (!UIUtils.hasLollipop()) {
            Drawable icon = createTintedDrawable(context, true);
            item.setIcon(icon);
        }
    }

    /**
     * Fix the icon for pre-lollipop devices by tinting the drawable.
     *
     * @param context - the context
     * @param image - the image button
     */
    public static void fixIcon(Context context, ImageButton image) {
        // On Lollipop and later the button keeps the drawable it already has.
        if (!UIUtils.hasLollipop()) {
            Drawable icon = createTintedDrawable(context, false);
            image.setImageDrawable(icon);
        }
    }

    /**
     * The menu and button variants use different drawables. The base is tinted app_primary and the
     * badge cart_add_badge. Layers draw in array order, so the badge is drawn over the base.
     */
    private static Drawable createTintedDrawable(Context context, boolean isMenu) {
        int baseResId = isMenu ?
                R.drawable.ic_action_to_cart_base :
                R.drawable.ic_button_to_cart_base;

        int badgeResId = isMenu ?
                R.drawable.ic_action_to_cart_badge :
                R.drawable.ic_button_to_cart_badge;

        Drawable[] layers = new Drawable[] {
                UIUtils.tintDrawable(context,
                        ContextCompat.getDrawable(context, baseResId),
                        R.color.app_primary),
                UIUtils.tintDrawable(context,
                        ContextCompat.getDrawable(context, badgeResId),
                        R.color.cart_add_badge)
        };

        return new LayerDrawable(layers);
    }
}
