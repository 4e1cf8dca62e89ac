package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.actionbar.ActionBarController;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;

/**
 * Hosts PageFragments: owns the NavigationController, applies the current page's action bar
 * config and options menu, and runs the tasks a page asks for before navigation goes on.
 */
public class NavigationActivity extends OETActivity implements TaskManager.TaskManagerCallbacks {
    private static final int TASK_NAVIGATION = 1;

    private NavigationController navigator;
    private ActionBarController actionBarController;
    private NavigationRequest pendingRequest;

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);
        navigator = new NavigationController(this);
        actionBarController = new ActionBarController(this);
        getTaskManager().initManagerCallbacks(this);
    }

    public NavigationController getNavigator() {
        return navigator;
    }

    private ActionBarConfig getCurrentConfig() {
        PageFragment page = navigator.getCurrentPage();
        return page != null ? page.getToolbarBuilder() : null;
    }

    /**
     * Applies the current page's config. keepTitle keeps the title now shown.
     */
    public void updateActionBar(boolean keepTitle) {
        ActionBarConfig config = getCurrentConfig();
        if (config == null) {
            return;
        }
        ActionBar bar = getSupportActionBar();
        if (keepTitle && bar != null && bar.getTitle() != null) {
            config.setTitle(bar.getTitle().toString());
        }
        if (actionBarController.applyConfig(config) || keepTitle) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarConfig config = getCurrentConfig();
        if (config != null && config.hasMenu()) {
            getMenuInflater().inflate(config.getMenuRes(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        actionBarController.prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (navigator.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_cart) {
            navigator.navigateToPageId(PageId.Cart);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (navigator.canLeaveCurrentPage()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchQuery(String query) {
        PageFragment page = navigator.getCurrentPage();
        return page != null && page.search(query);
    }

    /**
     * Runs the task a page set on the request; navigation goes on when it succeeds.
     */
    public void runNavigationTask(NavigationRequest request) {
        pendingRequest = request;
        if (request.isBlocking()) {
            showMessageDialog(R.string.loading);
        }
        getTaskManager().startTask(request.getTask(), TASK_NAVIGATION);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        NavigationRequest request = pendingRequest;
        if (taskId != TASK_NAVIGATION || request == null) {
            return;
        }
        pendingRequest = null;
        if (request.isBlocking()) {
            hideProgressDialog();
        }
        if (result.succeeded()) {
            navigator.applyRequest(request);
        } else {
            OptionDialog.showErrorMessage(getSupportFragmentManager(), request.getErrorRes(), result.getError());
        }
    }
}
