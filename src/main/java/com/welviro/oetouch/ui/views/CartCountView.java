/*
 * A cart badge for the toolbar: it inflates its own layout, shows the cart's item count and serves
 * as a tap target for the cart menu action. It registers with CartManager when attached to a
 * window and receives cartCountChanged updates, hiding the count at zero. A tap finds the hosting
 * OETActivity and calls its onOptionsItemSelected with a CartMenuItem whose only meaningful value
 * is the menu_cart id, so the activity's existing cart menu handling runs.
 */
package com.welviro.oetouch.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.sdk.util.UIUtils;

public class CartCountView extends RelativeLayout
        implements CartManager.CartListener, View.OnClickListener {
    private TextView countView;

    public CartCountView(Context context) {
        this(context, null);
    }

    public CartCountView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater
            = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById on this finds them.
        inflater.inflate(R.layout.action_view_cart, this, true);

        countView = this.findViewById(R.id.count_view);

        // A layout without cart_icon skips the tint. The icon is brought forward here and the
        // count later in cartCountChanged, which leaves the count drawn above the icon.
        ImageView cartIcon = this.findViewById(R.id.cart_icon);
        if (cartIcon != null) {
            cartIcon.bringToFront();
            UIUtils.tintIcon(getContext(), cartIcon, R.color.app_primary);
        }

        // The view is its own click listener, so a tap anywhere on it counts as a cart tap.
        this.setOnClickListener(this);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void cartCountChanged(int count) {
        // Zero hides the count with GONE; any other value, e.g. 12, is shown as "12" and raised
        // above the icon.
        if (count == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setText(Integer.toString(count));
            countView.setVisibility(View.VISIBLE);
            countView.bringToFront();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration happens on each attach, using the view's context.
        CartManager.registerListener(this, getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The callback for the user pressing the item.
     *
     * @param view - the view pressed
     */
    @Override
    public void onClick(View view) {
        Context context = getContext();

        // the view's context may be a themed wrapper around the activity;
        // unwrap it before checking for an OETActivity
        if (context instanceof android.support.v7.view.ContextThemeWrapper) {
            context = ((android.support.v7.view.ContextThemeWrapper) context).getBaseContext();
        }

        // Only one wrapper level is unwrapped; without an OETActivity behind the context, the tap
        // does nothing.
        if (context instanceof OETActivity) {
            ((OETActivity) context).onOptionsItemSelected(new CartMenuItem());
        }
    }

    /**
     * Implements MenuItem just far enough for onOptionsItemSelected to dispatch on the id:
     * getItemId returns R.id.menu_cart, every other getter returns null, 0 or false, and the
     * setters store nothing and return null, so a handler must not chain setters or rely on other
     * fields.
     */
    private static class CartMenuItem implements MenuItem {

        @Override
        public int getItemId() {
            return R.id.menu_cart;
        }

        @Override
        public int getGroupId() {
            return 0;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            return null;
        }

        @Override
        public MenuItem setTitle(int title) {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            return null;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return null;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            return null;
        }

        @Override
        public MenuItem setIcon(int icon) {
            return null;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            return null;
        }

        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            return null;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            return null;
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            return null;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            return null;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            return null;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        /**
         * isVisible reports false, as isEnabled does below; a handler that checks either before
         * acting would skip this item.
         */
        @Override
        public MenuItem setVisible(boolean visible) {
            return null;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        /**
         * getSubMenu is null to match hasSubMenu reporting false.
         */
        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            return null;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        /**
         * The flag is ignored; no display setting is kept.
         */
        @Override
        public void setShowAsAction(int actionEnum) {

        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return null;
        }

        @Override
        public MenuItem setActionView(View view) {
            return null;
        }

        @Override
        public MenuItem setActionView(int resId) {
            return null;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return null;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        /**
         * There is no action view, so expanding and collapsing both report false.
         */
        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return null;
        }
    }
}
