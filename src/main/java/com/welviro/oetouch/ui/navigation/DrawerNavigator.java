/*
 * Wraps the activity's drawer layout and navigation view. The constructor finds both views,
 * listens for item taps, attaches an action-bar toggle, registers for cart count changes and
 * builds the menu from the PageRegistry. A tapped item is resolved to its PageOptions by menu item
 * id and passed to the PageSelectionListener. The cart count is stored so the badge can be redrawn
 * after every menu rebuild.
 */
package com.welviro.oetouch.ui.navigation;

import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.OETActivity;

import java.util.Locale;

/**
 * Handles navigation drawer state.
 *
 */
public class DrawerNavigator implements CartManager.CartListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Receives the options of tapped items; while it is null, onNavigationItemSelected returns
     * false and a tap does nothing.
     */
    private PageSelectionListener itemListener;

    public interface PageSelectionListener {
        void onPageSelected(PageOptions options);
    }

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private PageRegistry pageRegistry;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Last value from cartCountChanged, kept so updateCartBadge can reapply it to the freshly
     * inflated menu after rebuildMenu.
     */
    private int cartCount = 0;

    public DrawerNavigator(OETActivity activity, PageRegistry pageRegistry) {

        this.drawerLayout = activity.findViewById(R.id.drawer_layout);
        this.navigationView = activity.findViewById(R.id.nav_view);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // Must be assigned before rebuildMenu below, which returns early without a registry.
        this.pageRegistry = pageRegistry;

        CartManager.registerListener(this, activity);
        rebuildMenu();

    }

    /**
     * Follows cart item, then action view, then count_view; if any link is missing the badge is
     * skipped. A count of 3 shows "3", while 0 or less hides the text with INVISIBLE, which keeps
     * its space.
     */
    private void updateCartBadge() {

        if (navigationView == null) { return; }

        MenuItem cartItem = navigationView.getMenu().findItem(R.id.drawer_cart);

        if (cartItem != null) {
            View badgeView = cartItem.getActionView();
            if (badgeView != null) {
                TextView countText = badgeView.findViewById(R.id.count_view);
                if (countText != null) {
                    if (cartCount > 0) {
                        countText.setVisibility(View.VISIBLE);
                        countText.setText(String.format(Locale.getDefault(),"%d", cartCount));
                    } else {
                        countText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(navigationView);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(navigationView);
    }

    @Override
    public void cartCountChanged(int count) {
        cartCount = count;
        updateCartBadge();
    }

    public void rebuildMenu() {

        if (navigationView == null) { return; }
        if (pageRegistry == null) { return; }

        // inflateMenu adds to the existing menu, so clearing first keeps repeated rebuilds from
        // duplicating items.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(pageRegistry.getMenuRes());
        pageRegistry.configureMenu(navigationView.getMenu());

        // The new menu starts with nothing checked, so Home is checked and the badge redrawn on
        // the new action view.
        setCheckedPage(PageId.Home);
        updateCartBadge();

    }

    public void syncDrawerToggle() {
        drawerToggle.syncState();
    }

    public void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(navigationView);
    }

    /**
     * Locked closed keeps the user from swiping the drawer open.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(
                enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        );
    }

    public void setCheckedPage(PageId type) {

        if (navigationView == null) { return; }
        if (pageRegistry == null) { return; }

        PageOptions options = pageRegistry.findOptions(type);


        // An id the registry does not know, such as Other, unchecks every item so no stale
        // selection stays highlighted.
        if (options != null) {

            navigationView.setCheckedItem(options.getViewId());

        } else {

            Menu menu = navigationView.getMenu();
            int size = menu.size();

            for (int i = 0; i < size; i++) {
                menu.getItem(i).setChecked(false);
            }

        }

    }

    public void setItemListener(PageSelectionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        if (navigationView == null) { return false; }
        if (pageRegistry == null) { return false; }

        PageOptions options = pageRegistry.findOptionsByViewId(menuItem.getItemId());

        // Returning false tells NavigationView not to show the item as selected.
        if (options == null || itemListener == null) { return false; }

        itemListener.onPageSelected(options);

        return true;

    }

}
