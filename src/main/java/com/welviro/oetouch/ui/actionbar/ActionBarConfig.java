package com.welviro.oetouch.ui.actionbar;

import android.support.annotation.Nullable;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.search.AppDataProvider;
import com.welviro.oetouch.ui.search.SearchController;

/**
 * Mutable holder of action bar settings. Defaults show the up, search and title, hide back, use
 * the app name as the title, and set no menu or right icon.
 */
public class ActionBarConfig {
    private int titleRes = R.string.app_name;
    private String title;
    /**
     * Kept as a nullable Integer so that "no menu set" can be told apart from any resource id.
     */
    private Integer menuRes = null;
    private SearchController.SearchType mode = SearchController.SearchType.None;
    private AppDataProvider menuTarget;
    private boolean showBack = false;
    private boolean showUp = true;
    private boolean showSearch = true;
    private boolean showTitle = true;
    private Integer rightIconRes = null;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleRes(int resId) {
        this.titleRes = resId;
    }

    public void setShowUp(boolean val) {
        this.showUp = val;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public String getTitle() {
        return this.title;
    }

    @Nullable
    public Integer getRightIconRes() {
        return this.rightIconRes;
    }

    public boolean hasMenu() {
        return this.menuRes != null;
    }

    public boolean isShowTitle() {
        return this.showTitle;
    }

    public boolean isShowBack() {
        return this.showBack;
    }

    public boolean isShowUp() {
        return this.showUp;
    }

    public boolean isShowSearch() {
        return this.showSearch;
    }

    public void setMenuRes(int resId) {
        this.menuRes = Integer.valueOf(resId);
    }

    public void setShowBack(boolean val) {
        this.showBack = val;
    }

    public void setRightIconRes(int resId) {
        this.rightIconRes = Integer.valueOf(resId);
    }

    public void setShowSearch(boolean val) {
        this.showSearch = val;
    }

    public int getMenuRes() {
        // Gives 0 when no menu is set, so callers that need to tell "unset" from a value
        // should check hasMenu first.
        return this.menuRes == null ? 0 : this.menuRes.intValue();
    }

    public AppDataProvider getMenuTarget() {
        return this.menuTarget;
    }

    public SearchController.SearchType getMode() {
        return this.mode;
    }

    public void setShowTitle(boolean val) {
        this.showTitle = val;
    }

    public void setMode(SearchController.SearchType mode) {
        // Clears any menu target. Use setModeAndTarget to keep one.
        setModeAndTarget(mode, null);
    }

    public void setModeAndTarget(SearchController.SearchType mode, AppDataProvider target) {
        this.mode = mode;
        this.menuTarget = target;
    }
}
