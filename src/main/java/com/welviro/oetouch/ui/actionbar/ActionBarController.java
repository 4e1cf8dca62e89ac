/*
 * Applies an ActionBarConfig to the activity's support action bar and prepares the menu items that
 * the activity creates. applyConfig stores the new config, pushes its display flags, title and up
 * icon onto the bar, and reports whether the menu resource changed so the caller can decide to
 * rebuild the menu. prepareMenu later reads that same stored config to tint icons and to hand the
 * search item its mode and target. applyConfig should therefore run before prepareMenu, or the
 * search item is left unattached.
 */
package com.welviro.oetouch.ui.actionbar;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.oetouch.ui.views.AddToCartIcon;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.sdk.util.UIUtils;

public class ActionBarController {
    private final AppCompatActivity activity;
    private ActionBarConfig config;
    private final SearchController searchController;

    public ActionBarController(AppCompatActivity activity) {
        this.activity = activity;
        // One SearchController lives as long as this controller and is reused by every prepareMenu
        // call.
        this.searchController = new SearchController(activity);
    }

    // Returns true when the menu differs between the old and the new config.
    public boolean applyConfig(ActionBarConfig newConfig) {
        // Read before the config is replaced, since the comparison at the end needs the old menu.
        // 0 stands for "no menu", so a null config and a config without a menu compare equal.
        int currentId = 0;
        if (!(this.config == null || !this.config.hasMenu())) {
            currentId = this.config.getMenuRes();
        }
        this.config = newConfig;
        int newId;
        if (this.config != null) {
            // If the activity gives no action bar, nothing is applied to it, but the menu
            // comparison still runs.
            ActionBar bar = this.activity.getSupportActionBar();
            if (bar != null) {
                // The logo is only drawn when the back flag is set, and the home area shows when
                // either back or search is on.
                bar.setLogo(com.welviro.oetouch.R.drawable.ic_logo);
                bar.setDisplayUseLogoEnabled(this.config.isShowBack());
                bar.setDisplayShowHomeEnabled(this.config.isShowBack() || this.config.isShowSearch());
                bar.setDisplayHomeAsUpEnabled(this.config.isShowUp());
                bar.setHomeButtonEnabled(this.config.isShowUp());
                bar.setDisplayShowTitleEnabled(this.config.isShowTitle());
                Integer rightRes = this.config.getRightIconRes();
                if (rightRes != null) {
                    // A right icon replaces the up indicator drawable; when none is set, the
                    // indicator is not touched.
                    bar.setHomeAsUpIndicator(CartUtils.resolveDrawable(this.activity, rightRes));
                }
                String title = this.config.getTitle();
                // An explicit title string wins over the title resource, which defaults to the app
                // name.
                if (title == null) {
                    bar.setTitle(this.config.getTitleRes());
                } else {
                    bar.setTitle(title);
                }
            }
            if (this.config.hasMenu()) {
                newId = this.config.getMenuRes();
            } else {
                newId = 0;
            }
        } else {
            newId = 0;
        }
        // Example: the old config had a menu and the new one has none, so the ids are that menu id
        // and 0, they differ, and true is returned.
        if (currentId != newId) {
            return true;
        }
        return false;
    }

    public void prepareMenu(Menu menu) {
        MenuItem item;
        // Cleared first so that a search item from an earlier menu does not stay bound once the
        // menu is rebuilt.
        this.searchController.reset();
        int len = menu.size();
        for (int i = 0; i < len; i++) {
            item = menu.getItem(i);
            if (isTintable(item)) {
                UIUtils.tintIcon(this.activity, item, R.color.app_primary);
            }
            // The search item is only attached when a config has been applied, since its mode and
            // target come from it.
            if (item.getItemId() == R.id.menu_search && this.config != null) {
                this.searchController.attach(item, this.config.getMode(), this.config.getMenuTarget());
            }
            if (item.getItemId() == R.id.menu_add_to_cart) {
                AddToCartIcon.fixIcon(this.activity, item);
            }
        }
    }

    /**
     * Cart items keep their own icon colours; every other item is tinted with the primary colour.
     */
    private boolean isTintable(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_to_cart:
            case R.id.menu_cart:
                return false;
            default:
                return true;
        }
    }
}
