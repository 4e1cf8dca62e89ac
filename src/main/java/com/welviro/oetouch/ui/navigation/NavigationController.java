package com.welviro.oetouch.ui.navigation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.NavigationActivity;
import com.welviro.oetouch.ui.PageFragment;
import com.welviro.oetouch.ui.intents.MainActivityIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * Every page change first asks the current page, through handleNavigation on a
 * NavigationRequest, to continue, cancel, or run a task first. applyRequest later performs a
 * stored request's direction.
 */
public class NavigationController implements DrawerNavigator.PageSelectionListener {

    private NavigationActivity activity;
    private FragmentManager fragmentManager;
    /**
     * Created on the first addPendingCallback; null until then.
     */
    private List<NavigationCallback> pendingCallbacks;
    private PageFragment currentPage;
    private PageRegistry pageRegistry;
    /**
     * Defaults to the activity content view until setContainerId is called.
     */
    @IdRes private int containerId;
    private DrawerNavigator drawer;

    public NavigationController(NavigationActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.containerId = android.R.id.content;
    }

    private void invokeCallbacks() {

        if (pendingCallbacks != null) {
            // Walking from the end lets a callback remove itself through removePendingCallback
            // without skipping earlier ones. Callbacks stay registered after being invoked.
            for (int i = pendingCallbacks.size() - 1; i >= 0; --i) {
                NavigationCallback callback = pendingCallbacks.get(i);
                callback.onNavigatedAway();
            }
        }

    }

    public void setContainerId(@IdRes int containerId) {
        this.containerId = containerId;
    }

    public void setCurrentPage(PageFragment currentPage) {

        // keep current page.
        this.currentPage = currentPage;

        if (drawer != null) {
            // A null page checks Other, which unchecks every entry unless the registry has options
            // for Other.
            drawer.setCheckedPage(this.currentPage != null ? this.currentPage.getPageId() : PageId.Other);
        }

    }

    public PageFragment getCurrentPage() {
        return currentPage;
    }

    public PageRegistry getPageRegistry() {
        return pageRegistry;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //region NAVIGATION (DRAWER) ////////

    public boolean canLeaveCurrentPage() {

        // With no current page there is nothing to ask, so leaving is always allowed.
        if (currentPage == null) { return true; }

        // An open drawer consumes the back action: it is closed and the page stays.
        if ((drawer != null) && drawer.isDrawerOpen()) {

            drawer.closeDrawer();
            return false;

        }

        NavigationRequest request = NavigationRequest.dismissCurrent(currentPage);
        currentPage.handleNavigation(request);

        switch(request.getAction()) {

            // current view will handle navigation itself.
            case CancelNavigation:
                return false;

            // current view sets up a task
            // to run prior to navigation.
            case RunTaskBeforeContinuing:
                // Returns false because the task, not the caller, carries the navigation on.
                activity.runNavigationTask(request);
                return false;

            case ContinueNavigation:
            default:
                return true;

        }

    }

    public void rebuildDrawer() {

        if (drawer != null) {

            drawer.rebuildMenu();
            // Pending callbacks hear onNavigatedAway on every rebuild. Without a drawer, nothing
            // runs.
            invokeCallbacks();

        }

    }

    public void syncDrawerToggle() {

        if (drawer != null) {
            drawer.syncDrawerToggle();
        }

    }

    public void showRootPage(PageFragment page) {

        // The root page appears without a transition.
        PageFragment.transition = (PageFragment.TransitionType.None);

        page.setPageId(PageId.Home);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without addToBackStack, so popping the whole stack leaves this page showing.
        transaction.add(containerId, page, "TAG_ROOT");
        transaction.commit();

    }

    public void clearCurrentPage(PageFragment page) {

        // Only a page that is still current is cleared, so a late call from an already replaced
        // page has no effect.
        if (currentPage == page) {

            // only clear if it's the one being replaced.
            currentPage = null;

        }

    }

    public void pushPage(PageFragment page) {

        if (page == null) { return; }

        // With no current page the push happens without asking anyone.
        if (currentPage == null) {

            showPage(PageId.Other, page, PageFragment.TransitionType.PushFromCurrent);

        } else {

            // request navigation configuration.
            NavigationRequest request = NavigationRequest.pushFromCurrent(currentPage, page);
            currentPage.handleNavigation(request);

            switch(request.getAction()) {

                // page will handle the navigation itself.
                case CancelNavigation:
                    break;

                // perform the navigation!
                case ContinueNavigation:
                    showPage(PageId.Other, page, PageFragment.TransitionType.PushFromCurrent);
                    break;

                // current view sets up a task
                // to run prior to navigation.
                case RunTaskBeforeContinuing:
                    activity.runNavigationTask(request);
                    break;

            }

        }

    }

    public void pushPageFromHome(PageFragment page) {

        if (page == null) { return; }

        // if no current page, show the given page
        if (currentPage == null) {

            this.showPage(PageId.Other, page, PageFragment.TransitionType.PushFromHome);

        } else {

            // request navigation configuration.
            NavigationRequest request = NavigationRequest.pushFromHomePage(currentPage, page);
            currentPage.handleNavigation(request);

            switch(request.getAction()) {

                // page will handle the navigation itself.
                case CancelNavigation:
                    break;

                // perform the navigation!
                case ContinueNavigation:
                    showPage(PageId.Other, page, PageFragment.TransitionType.PushFromHome);
                    break;

                // current view sets up a task
                // to run prior to navigation.
                case RunTaskBeforeContinuing:
                    activity.runNavigationTask(request);
                    break;

            }

        }

    }

    /**
     * We must push the given view via FragmentManager.
     */
    private void openFromOptions(PageOptions options) {

        // Home is never instantiated. It is the root page, reached by popping the back stack.
        if (options.getPageId() != PageId.Home) {

            PageFragment fragment = null;

            // instantiate the fragment.
            try {
                // A null page class also throws inside the try and is wrapped the same way.
                fragment = options.getPageClass().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating View Application Page Class: " + options.getPageClass(), e);
            }

            // initialize if instantiated.
            if (fragment != null) {

                this.showPage(options.getPageId(), fragment, PageFragment.TransitionType.PushFromHome);

            }

        } else {

            // show home screen, popping any backstack
            PageFragment.transition = (PageFragment.TransitionType.PopToHome);
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

    }

    /**
     * Restarts the main activity, either prompting for logout
     * or asking the user to log in again.
     */
    private void relaunchLogin(boolean confirm) {

        // finish if not the main activity.
        if (!(activity instanceof MainActivity)) {
            // A non-main activity finishes before the command intent starts the main activity.
            activity.finish();
        }

        // login / logout options.
        MainActivityIntents.MainActivityCommand command = confirm ?
                MainActivityIntents.MainActivityCommand.PromptForLogout :
                MainActivityIntents.MainActivityCommand.RelogUser;

        Intent intent = MainActivityIntents.buildCommandIntent(command, activity);
        activity.startActivity(intent);

    }

    public void navigateTo(PageOptions options) {

        PageId pageId = options.getPageId();

        // Other has no registered page to open, so it is rejected outright.
        if (pageId == PageId.Other) {
            throw new IllegalArgumentException("Cannot navigate directly to a PageId.Other view");
        } else if (pageId == PageId.Logout) {

            // Logout is checked first, so it always prompts even when a login is also needed.
            relaunchLogin(true);

            // the page clears the back stack and a login is needed.
        } else if (options.isClearsBackStack() && SessionManager.needsLogin()) {

            // Login is forced only for back-stack-clearing pages, and only while SessionManager
            // reports one is needed.
            relaunchLogin(false);

        } else if (currentPage == null || currentPage.getPageId() != pageId) {

            // Selecting the page already shown does nothing. The current page's id is the one
            // showPage set on it.
            if (currentPage == null) {

                openFromOptions(options);

            } else {

                // request navigation configuration.
                NavigationRequest request = NavigationRequest.pushFromHomeOptions(currentPage, options);
                currentPage.handleNavigation(request);

                switch(request.getAction()) {

                    // page will handle the navigation itself.
                    case CancelNavigation:
                        break;

                    // perform the navigation!
                    case ContinueNavigation:
                    // Any action not listed proceeds as ContinueNavigation.
                    default:
                        openFromOptions(options);
                        break;

                    // current view sets up a task
                    // to run prior to navigation.
                    case RunTaskBeforeContinuing:
                        activity.runNavigationTask(request);
                        break;

                }

            }

        }

    }

    public void navigateToPageId(PageId pageId) {

        if (pageRegistry == null) { return; }

        PageOptions options = pageRegistry.findOptions(pageId);

        if (options != null) {
            navigateTo(options);
        }

    }

    /**
     * Dismiss back to the home view.
     */
    public void navigateBackToHome() {

        // Starts true so that, with no current page, the pop happens without asking.
        boolean canProceed = true;

        if (currentPage != null) {

            // request navigation configuration.
            NavigationRequest request = NavigationRequest.dismissToHome(currentPage);
            currentPage.handleNavigation(request);

            switch(request.getAction()) {

                // page will handle the navigation itself.
                case CancelNavigation:
                    canProceed = false;
                    break;

                // perform the navigation!
                case ContinueNavigation:
                default:
                    canProceed = true;
                    break;

                // current view sets up a task
                // to run prior to navigation.
                case RunTaskBeforeContinuing:
                    canProceed = false;
                    activity.runNavigationTask(request);
                    break;

            }

        }

        if (canProceed) {

            PageFragment.transition = (PageFragment.TransitionType.Back);
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

    }

    /**
     * Dismiss the current view, returning to the previous view.
     */
    public void navigateBack() {

        boolean canProceed = true;

        if (currentPage != null) {

            // request navigation configuration.
            NavigationRequest request = NavigationRequest.dismissCurrent(currentPage);
            currentPage.handleNavigation(request);

            switch(request.getAction()) {

                // page will handle the navigation itself.
                case CancelNavigation:
                    canProceed = false;
                    break;

                // perform the navigation!
                case ContinueNavigation:
                default:
                    canProceed = true;
                    break;

                // current view sets up a task
                // to run prior to navigation.
                case RunTaskBeforeContinuing:
                    canProceed = false;
                    activity.runNavigationTask(request);
                    break;

            }

        }

        if (canProceed) {
            PageFragment.transition = (PageFragment.TransitionType.Back);
            // Pops only the top entry, unlike navigateBackToHome.
            fragmentManager.popBackStack();
        }

    }

    public void addPendingCallback(NavigationCallback callback) {

        if (pendingCallbacks == null) {
            pendingCallbacks = new ArrayList<>();
        }

        pendingCallbacks.add(callback);

    }

    public void removePendingCallback(NavigationCallback callback) {

        if (pendingCallbacks != null) {
            // Removing a callback that was never added does nothing.
            pendingCallbacks.remove(callback);
        }

    }

    public interface NavigationCallback {
        void onNavigatedAway();
    }

    @SuppressLint("DefaultLocale")
    private String tagFor(PageId pageType) {
        // Uppercases with the default locale; ReorderPad gives "TAG_REORDERPAD". Every Other page
        // shares "TAG_OTHER".
        return String.format("TAG_%s", pageType.toString().toUpperCase());
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////

    public void setDrawerEnabled(boolean enabled) {
        if (drawer != null) {
            this.drawer.setDrawerEnabled(enabled);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //region DRAWER CALLBACKS ////////

    @Override
    public void onPageSelected(PageOptions options) {
        // drawer is non-null here because only the drawer built in setPageRegistry registers this
        // listener.
        drawer.closeDrawer();
        navigateTo(options);
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Apply the given request navigation change.
     */
    public void applyRequest(NavigationRequest request) {

        // Performs the direction directly; handleNavigation is not called again.
        switch(request.getDirection()) {

            case DismissToHome:
                PageFragment.transition = (PageFragment.TransitionType.Back);
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case DismissCurrent:
                PageFragment.transition = (PageFragment.TransitionType.Back);
                fragmentManager.popBackStack();
                break;
            case PushFromCurrent:
                showPage(PageId.Other, request.getPage(), PageFragment.TransitionType.PushFromCurrent);
                break;
            case PushFromHome:
                // Options take precedence. pushFromHomePage requests carry only a page.
                if (request.getOptions() != null) {
                    openFromOptions(request.getOptions());
                } else {
                    showPage(PageId.Other, request.getPage(), PageFragment.TransitionType.PushFromHome);
                }
                break;

        }

    }

    private void showPage(PageId pageId, PageFragment page, PageFragment.TransitionType transition) {

        if (currentPage != null) {
            // The outgoing page loses focus before it is replaced.
            this.currentPage.clearFocus();
        }

        String tag = tagFor(pageId);
        // navigateTo compares this page id to skip reselecting the shown page, and
        // setCurrentPage uses it for the drawer check.
        page.setPageId(pageId);

        // One static value shared by all pages, set before any pop or commit for this change.
        PageFragment.transition = (transition);

        if (transition == PageFragment.TransitionType.PushFromHome) {
            // A push from Home first pops the stack, so the new page sits directly above the root
            // rather than above the previous page.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(containerId, page, tag);
        // The tag also names the back stack entry.
        transaction.addToBackStack(tag);
        transaction.commit();

    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (drawer != null) {
            drawer.onConfigurationChanged(newConfig);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //region ACTION BAR ///////////

    /**
     * @return true if action bar button has been handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button toggles the drawer. Without a drawer it is left unhandled.
        if (item != null && item.getItemId() == android.R.id.home) {

            if (drawer != null) {
                drawer.toggleDrawer();
                return true;
            }

        }

        return false;

    }

    //endregion
    ////////////////////////////////////////////////////////////////////////////////

    public void setPageRegistry(PageRegistry registry) {

        this.pageRegistry = registry;

        // Only the first registry builds the drawer. Later calls replace this controller's
        // registry, but the drawer keeps the one it was built with.
        if (drawer == null) {
            drawer = new DrawerNavigator(activity, registry);
            drawer.setItemListener(this);
        }

    }

}
