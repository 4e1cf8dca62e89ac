/*
 * Turns each row of the navigation menu into a PageOptions record and keeps those records as the
 * registry that navigation code queries. configureMenu walks the menu in order, asks
 * createItemForId for a record for each row id, stores the record and sets the row's visibility.
 * findOptions, findOptionsByViewId and getPageOptions read only that stored list. Several
 * factories read SessionManager when they are called, so the stored records reflect the login and
 * user state at the last configureMenu call and stay fixed until it runs again.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.AccountMenuFragment;
import com.welviro.oetouch.ui.ApprovalListFragment;
import com.welviro.oetouch.ui.BranchListPage;
import com.welviro.oetouch.ui.CartFragment;
import com.welviro.oetouch.ui.CategoryPage;
import com.welviro.oetouch.ui.HelpFragment;
import com.welviro.oetouch.ui.PhotoHistoryPage;
import com.welviro.oetouch.ui.ProductGroupListFragment;
import com.welviro.oetouch.ui.PromoListPage;
import com.welviro.oetouch.ui.QuickPadFragment;
import com.welviro.oetouch.ui.ReorderPadFragment;
import com.welviro.oetouch.ui.SettingsFragment;
import com.welviro.oetouch.ui.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the drawer pages from the menu returned by getMenuRes, one factory per menu id.
 * Subclasses can override the protected factories. Here isShownInDrawer decides whether a menu row is
 * shown, and isListedOnHome decides whether a page is listed by getPageOptions.
 */
public class DefaultDrawerMenu implements PageRegistry {
    /**
     * Filled only by configureMenu, in menu order. Until that runs, both lookups return null and
     * getPageOptions is empty.
     */
    private List<PageOptions> items = new ArrayList<>();

    /**
     * A row whose factory hides it is still registered. Only rows with unmapped ids are left out
     * of items, so visibility and registration are separate questions.
     */
    @Override
    public void configureMenu(Menu menu) {
        // Clearing lets configureMenu be run again to rebuild the registry. Without it, each run
        // would append another copy of every record, and the first-match lookups would keep
        // returning the oldest ones.
        items.clear();
        int count = menu.size();
        for (int i = 0; i < count; ++i) {
            MenuItem item = menu.getItem(i);
            // A fresh record is built for each row on every run, so the SessionManager-dependent
            // factories are evaluated again each time.
            PageOptions pageOptions = createItemForId(item.getItemId());
            if (pageOptions != null) {
                items.add(pageOptions);
                // Row visibility follows isShownInDrawer. For example, Login shows only while
                // SessionManager.needsLogin() is true, and Logout only while it is false.
                item.setVisible(pageOptions.isShownInDrawer());
            } else {
                // Besides being hidden, an unmapped row is never added to items, so neither lookup
                // can find it by page id or view id.
                item.setVisible(false);
            }
        }
    }

    @Override
    @NonNull
    public List<PageOptions> getPageOptions() {
        // A new list on each call, so callers can change it without touching items. Login and
        // Logout set listedOnHome false and are never returned. Home is returned even though its
        // row is hidden.
        List<PageOptions> result = new ArrayList<>();
        // The filter keeps menu order, so the home listing follows the order of rows in the menu
        // resource.
        for (PageOptions pageOptions : items) {
            if (pageOptions.isListedOnHome()) {
                result.add(pageOptions);
            }
        }
        return result;
    }

    /**
     * Of the factories here, only Account, Groups, Login and ReorderPad call
     * setClearsBackStack(true). The rest never call it and keep whatever PageOptions defaults to.
     */
    protected PageOptions createAccountItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_account);
        pageOptions.setPageId(PageId.Account);
        pageOptions.setTitleRes(R.string.nav_account);
        pageOptions.setSubtitleRes(R.string.nav_account_desc);
        pageOptions.setIconRes(R.drawable.ic_account);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setClearsBackStack(true);
        pageOptions.setPageClass(AccountMenuFragment.class);
        return pageOptions;
    }

    protected PageOptions createApprovalItem() {
        // With no user, or approval off, the row is hidden and the page is left out of
        // getPageOptions. It is still registered, so both lookups still find it.
        com.welviro.oetouch.model.User user = SessionManager.getUser();
        // The short-circuit calls getUseOrderApproval only when a user exists, so a missing
        // session gives false instead of a null dereference.
        boolean visible = user != null && user.getUseOrderApproval();
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_approval);
        pageOptions.setPageId(PageId.Approval);
        pageOptions.setTitleRes(R.string.nav_approval);
        pageOptions.setSubtitleRes(R.string.nav_approval_desc);
        pageOptions.setIconRes(R.drawable.ic_order_approvals);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(visible);
        pageOptions.setShownInDrawer(visible);
        pageOptions.setPageClass(ApprovalListFragment.class);
        return pageOptions;
    }

    protected PageOptions createBranchesItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_branches);
        pageOptions.setPageId(PageId.Branches);
        pageOptions.setTitleRes(R.string.nav_branches);
        pageOptions.setSubtitleRes(R.string.nav_branches_desc);
        pageOptions.setIconRes(R.drawable.ic_place);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(BranchListPage.class);
        return pageOptions;
    }

    protected PageOptions createCartItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_cart);
        pageOptions.setPageId(PageId.Cart);
        pageOptions.setTitleRes(R.string.nav_cart);
        pageOptions.setSubtitleRes(R.string.nav_cart_desc);
        pageOptions.setIconRes(R.drawable.ic_shopping_cart);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(CartFragment.class);
        return pageOptions;
    }

    protected PageOptions createGroupsItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_groups);
        pageOptions.setPageId(PageId.Groups);
        pageOptions.setTitleRes(R.string.nav_groups);
        pageOptions.setSubtitleRes(R.string.nav_groups_desc);
        pageOptions.setIconRes(R.drawable.ic_groups);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setClearsBackStack(true);
        pageOptions.setPageClass(ProductGroupListFragment.class);
        return pageOptions;
    }

    protected PageOptions createHelpItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_help);
        pageOptions.setPageId(PageId.Help);
        pageOptions.setTitleRes(R.string.nav_help);
        pageOptions.setSubtitleRes(R.string.nav_help_desc);
        pageOptions.setIconRes(R.drawable.ic_info);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(HelpFragment.class);
        return pageOptions;
    }

    /**
     * Home has no subtitle and no page class, and its row is always hidden. It is still listed by
     * getPageOptions.
     */
    protected PageOptions createHomeItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_home);
        pageOptions.setPageId(PageId.Home);
        pageOptions.setTitleRes(R.string.nav_home);
        pageOptions.setIconRes(R.drawable.ic_home);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        // Unlike Login and Logout, Home's row is hidden regardless of session state, yet Home
        // stays findable through both lookups.
        pageOptions.setShownInDrawer(false);
        return pageOptions;
    }

    protected PageOptions createLoginItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_login);
        // Shares PageId.Account with the Account item; findOptions returns whichever of the two
        // comes first in the menu.
        pageOptions.setPageId(PageId.Account);
        pageOptions.setTitleRes(R.string.nav_login);
        pageOptions.setSubtitleRes(R.string.nav_login_desc);
        pageOptions.setIconRes(R.drawable.ic_account);
        pageOptions.setColorRes(R.color.app_primary);
        // Login is never listed on home, whichever session state it is built in.
        pageOptions.setListedOnHome(false);
        pageOptions.setShownInDrawer(SessionManager.needsLogin());
        pageOptions.setClearsBackStack(true);
        pageOptions.setPageClass(AccountMenuFragment.class);
        return pageOptions;
    }

    /**
     * Logout has its own PageId.Logout, sets no page class and never calls setClearsBackStack,
     * unlike Login, which opens AccountMenuFragment.
     */
    protected PageOptions createLogoutItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_logout);
        pageOptions.setPageId(PageId.Logout);
        pageOptions.setTitleRes(R.string.nav_logout);
        pageOptions.setSubtitleRes(R.string.nav_logout_des);
        pageOptions.setIconRes(R.drawable.ic_lock);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(false);
        pageOptions.setShownInDrawer(!SessionManager.needsLogin());
        return pageOptions;
    }

    protected PageOptions createPhotosItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_photos);
        pageOptions.setPageId(PageId.Photos);
        pageOptions.setTitleRes(R.string.nav_photos);
        pageOptions.setSubtitleRes(R.string.nav_photos_desc);
        pageOptions.setIconRes(R.drawable.ic_photo_camera);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(PhotoHistoryPage.class);
        return pageOptions;
    }

    protected PageOptions createPromosItem() {
        com.welviro.oetouch.model.User user = SessionManager.getUser();
        // This follows the same rule as approval but is driven by getShowPromos. With no user or
        // promos off, the row is hidden and Promos is dropped from getPageOptions, while both
        // lookups still return the record.
        boolean visible = user != null && user.getShowPromos();
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_promos);
        pageOptions.setPageId(PageId.Promos);
        pageOptions.setTitleRes(R.string.nav_promos);
        pageOptions.setSubtitleRes(R.string.nav_promos_desc);
        pageOptions.setIconRes(R.drawable.ic_promos);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(visible);
        pageOptions.setShownInDrawer(visible);
        pageOptions.setPageClass(PromoListPage.class);
        return pageOptions;
    }

    protected PageOptions createQuickPadItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_quickpad);
        pageOptions.setPageId(PageId.QuickPad);
        pageOptions.setTitleRes(R.string.nav_quickpad);
        pageOptions.setSubtitleRes(R.string.nav_quickpad_desc);
        pageOptions.setIconRes(R.drawable.ic_quickpad);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(QuickPadFragment.class);
        return pageOptions;
    }

    protected PageOptions createReorderPadItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_reorderpad);
        pageOptions.setPageId(PageId.ReorderPad);
        pageOptions.setTitleRes(R.string.nav_reorderpad);
        pageOptions.setSubtitleRes(R.string.nav_reorderpad_desc);
        pageOptions.setIconRes(R.drawable.ic_note);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setClearsBackStack(true);
        pageOptions.setPageClass(ReorderPadFragment.class);
        return pageOptions;
    }

    protected PageOptions createSettingsItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_settings);
        pageOptions.setPageId(PageId.Settings);
        pageOptions.setTitleRes(R.string.nav_settings);
        pageOptions.setSubtitleRes(R.string.nav_settings_desc);
        pageOptions.setIconRes(R.drawable.ic_settings);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(SettingsFragment.class);
        return pageOptions;
    }

    protected PageOptions createShopItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_shop);
        pageOptions.setPageId(PageId.Shop);
        pageOptions.setTitleRes(R.string.nav_shop);
        pageOptions.setSubtitleRes(R.string.nav_shop_desc);
        pageOptions.setIconRes(R.drawable.ic_shopping_bag);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(CategoryPage.class);
        return pageOptions;
    }

    protected PageOptions createVideosItem() {
        PageOptions pageOptions = new PageOptions();
        pageOptions.setViewId(R.id.drawer_videos);
        pageOptions.setPageId(PageId.Videos);
        pageOptions.setTitleRes(R.string.nav_videos);
        pageOptions.setSubtitleRes(R.string.nav_videos_desc);
        pageOptions.setIconRes(R.drawable.ic_videos);
        pageOptions.setColorRes(R.color.app_primary);
        pageOptions.setListedOnHome(true);
        pageOptions.setShownInDrawer(true);
        pageOptions.setPageClass(VideoListFragment.class);
        return pageOptions;
    }

    /**
     * Returns null for unmapped ids; configureMenu then hides that row.
     */
    @Nullable
    protected PageOptions createItemForId(int id) {
        // Every case calls a protected factory, so a subclass can change one page by overriding
        // its factory, or add ids by overriding this method. The switch relies on the R.id values
        // being compile-time constants.
        switch (id) {
            case R.id.drawer_account:
                return createAccountItem();
            case R.id.drawer_approval:
                return createApprovalItem();
            case R.id.drawer_branches:
                return createBranchesItem();
            case R.id.drawer_cart:
                return createCartItem();
            case R.id.drawer_groups:
                return createGroupsItem();
            case R.id.drawer_help:
                return createHelpItem();
            case R.id.drawer_home:
                return createHomeItem();
            case R.id.drawer_login:
                return createLoginItem();
            case R.id.drawer_logout:
                return createLogoutItem();
            case R.id.drawer_photos:
                return createPhotosItem();
            case R.id.drawer_promos:
                return createPromosItem();
            case R.id.drawer_quickpad:
                return createQuickPadItem();
            case R.id.drawer_reorderpad:
                return createReorderPadItem();
            case R.id.drawer_settings:
                return createSettingsItem();
            case R.id.drawer_shop:
                return createShopItem();
            case R.id.drawer_videos:
                return createVideosItem();
            default:
                return null;
        }
    }

    /**
     * This is a linear scan in menu order. Enum constants compare by identity, so == is exact
     * here. A record whose row is hidden still matches, because only unmapped rows are kept out of
     * items.
     */
    @Override
    @Nullable
    public PageOptions findOptions(PageId pageId) {
        for (PageOptions pageOptions : items) {
            if (pageOptions.getPageId() == pageId) {
                return pageOptions;
            }
        }
        return null;
    }

    /**
     * Each factory sets the same view id it is mapped under in createItemForId, so a row's own id
     * finds its record. For example, R.id.drawer_login returns the Login record even though that
     * record shares PageId.Account with Account.
     */
    @Override
    @Nullable
    public PageOptions findOptionsByViewId(@IdRes int id) {
        for (PageOptions pageOptions : items) {
            if (pageOptions.getViewId() == id) {
                return pageOptions;
            }
        }
        return null;
    }

    /**
     * A subclass that returns a different menu here needs createItemForId to know any new row ids;
     * otherwise configureMenu hides those rows and registers nothing for them.
     */
    @Override
    @MenuRes
    public int getMenuRes() {
        return R.menu.main_navigation;
    }
}
