/*
 * Supplies the drawer menu resource and page options. DrawerNavigator inflates getMenuRes, then
 * calls configureMenu, and looks up options by page id or menu item id.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;

import java.util.List;

public interface PageRegistry {

    @MenuRes int getMenuRes();
    @NonNull List<PageOptions> getPageOptions();
    @Nullable PageOptions findOptions(PageId pageId);
    @Nullable PageOptions findOptionsByViewId(@IdRes int viewId);
    void configureMenu(Menu menu);

}
