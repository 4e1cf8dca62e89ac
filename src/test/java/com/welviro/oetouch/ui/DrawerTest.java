/*
 * Checks the navigation drawer after a salesperson start from CartFixture: which menu rows are
 * visible, which page class and action-bar title each row opens, and the cart row's count badge.
 * Every test reads the drawer menu from the NavigationView of the shared main activity.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.navigation.PageId;

import org.junit.Test;

/** The drawer: rows by the user's flags, each row opening its page under its title, the cart badge. */
public class DrawerTest extends CartFixture {

    @Test
    public void eachRowOpensItsPageWithItsTitle() throws Exception {
        startAsSalesperson();
        // Each row holds the page id to open, the page class expected and the exact action-bar
        // title, visited in order with no back() between rows.
        Object[][] rows = {
                {PageId.Promos, PromoListPage.class, "Promotions"},
                {PageId.Shop, CategoryPage.class, "Shop"},
                {PageId.Cart, CartFragment.class, "My Cart"},
                {PageId.Branches, BranchListPage.class, "Branches"},
                {PageId.Groups, ProductGroupListFragment.class, "Groups"},
                {PageId.ReorderPad, ReorderPadFragment.class, "ReorderPad"},
                {PageId.QuickPad, QuickPadFragment.class, "QuickPad"},
                {PageId.Account, AccountMenuFragment.class, "Account"},
                {PageId.Photos, PhotoHistoryPage.class, "Photos"},
                {PageId.Videos, VideoListFragment.class, "Videos"},
                {PageId.Help, HelpFragment.class, "Help"},
                {PageId.Settings, SettingsFragment.class, "Settings"},
        };
        for (Object[] row : rows) {
            Fragment page = openFromDrawer((PageId) row[0]);
            assertTrue(row[0] + " opened " + page, ((Class<?>) row[1]).isInstance(page));
            // The title is read only after the page opens, so the page must have set it by then; a
            // null title throws instead of failing the assertion.
            assertEquals(row[2], main.get().getSupportActionBar().getTitle().toString());
        }
        // Every drawer page opens from Home, so Back returns there.
        back();
        // One back() after all twelve rows must reach HomePage, so opening a drawer page does not
        // stack on the drawer page before it.
        assertTrue(currentPage() instanceof HomePage);
    }

    @Test
    public void rowsFollowTheUsersFlags() throws Exception {
        startAsSalesperson();
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.drawer_approval).isVisible());
        assertFalse(menu.findItem(R.id.drawer_login).isVisible());
        assertTrue(menu.findItem(R.id.drawer_logout).isVisible());
        assertTrue(menu.findItem(R.id.drawer_promos).isVisible());
    }

    @Test
    public void cartBadgeCountsTheCart() throws Exception {
        startAsSalesperson();
        addToCart("10011", 2);
        // One item added with quantity 2 must show "1", so the badge counts cart entries, not
        // units; await retries until the badge shows it.
        await(() -> "1".equals(badge().getText().toString()));
    }

    /**
     * Finds the count view inside the cart row's action view, looked up fresh on every call.
     */
    private TextView badge() {
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        return menu.findItem(R.id.drawer_cart).getActionView().findViewById(R.id.count_view);
    }
}
