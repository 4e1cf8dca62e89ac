/*
 * Describes one page for a PageRegistry: its id, fragment class, drawer menu item id, display
 * resources and behaviour flags. Each setter returns this so an entry can be built in one chained
 * expression. Unset fields stay null, zero or false. The navigation controller creates the page
 * from its class, and the drawer maps menu items to and from the page through its view id.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;

import com.welviro.oetouch.ui.PageFragment;

public class PageOptions {

    private PageId pageId;
    /**
     * Created with newInstance on navigation, so it needs an accessible no-argument constructor;
     * any failure is rethrown as a RuntimeException.
     */
    private Class<? extends PageFragment> pageClass;
    @ColorRes private int colorRes;
    /**
     * Menu item id: setCheckedPage checks it, and taps are mapped back through
     * findOptionsByViewId.
     */
    @IdRes
    private int viewId;
    private int titleRes;
    private int subtitleRes;
    private int iconRes;
    /**
     * When true and SessionManager says a login is needed, navigateTo restarts login instead of
     * opening the page.
     */
    private boolean clearsBackStack;
    private boolean listedOnHome;
    private boolean shownInDrawer;

    public PageOptions setPageId(PageId pageId) {
        this.pageId = pageId;
        return this;
    }

    @ColorRes
    public int getColorRes() {
        return this.colorRes;
    }

    @IdRes
    public int getViewId() {
        return this.viewId;
    }

    public PageOptions setSubtitleRes(int subtitleRes) {
        this.subtitleRes = subtitleRes;
        return this;
    }

    public PageId getPageId() {
        return this.pageId;
    }

    public int getSubtitleRes() {
        return this.subtitleRes;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public boolean isClearsBackStack() {
        return this.clearsBackStack;
    }

    public boolean isListedOnHome() {
        return this.listedOnHome;
    }

    public boolean isShownInDrawer() {
        return this.shownInDrawer;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public PageOptions setColorRes(@ColorRes int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    public PageOptions setViewId(@IdRes int viewId) {
        this.viewId = viewId;
        return this;
    }

    public Class<? extends PageFragment> getPageClass() {
        return this.pageClass;
    }

    public PageOptions setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public PageOptions setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public PageOptions setListedOnHome(boolean listedOnHome) {
        this.listedOnHome = listedOnHome;
        return this;
    }

    public PageOptions setShownInDrawer(boolean shownInDrawer) {
        this.shownInDrawer = shownInDrawer;
        return this;
    }

    public PageOptions setPageClass(Class<? extends PageFragment> pageClass) {
        this.pageClass = pageClass;
        return this;
    }

    public PageOptions setClearsBackStack(boolean clearsBackStack) {
        this.clearsBackStack = clearsBackStack;
        return this;
    }
}
