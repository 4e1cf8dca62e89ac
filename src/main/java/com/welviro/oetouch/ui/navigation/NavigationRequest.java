package com.welviro.oetouch.ui.navigation;

import com.welviro.oetouch.ui.PageFragment;
import com.welviro.sdk.tasks.NovoTask;

/**
 * Class attached as callback with a Navigation Event.
 * When a nav event goes off, it may be cancelled.
 * Otherwise, it's possible a Task must be run before
 * continuing.
 */
public class NavigationRequest {

    /**
     * Starts as ContinueNavigation; the current page's configureActionBar may change it, and
     * whichever setter it calls last wins.
     */
    private NavigationAction action;
    private NavigationDirection direction;

    /**
     * For PushFromHome exactly one of options and page is set, and both are null for the dismiss
     * directions. applyRequest checks options first.
     */
    private PageOptions options;
    private PageFragment page;

    // Only set when a task must run before continuing.
    private NovoTask task;
    /**
     * These matter only after runTask. Before that, priority and errorRes hold 0, not -1.
     */
    private boolean blocking;
    private int taskPriority, errorRes;

    public NavigationAction getAction() {
        return this.action;
    }

    public PageOptions getOptions() {
        return this.options;
    }

    public PageFragment getPage() {
        return this.page;
    }

    public NavigationDirection getDirection() {
        return this.direction;
    }

    public int getErrorRes() {
        return errorRes;
    }

    public int getTaskPriority() {
        return taskPriority;
    }

    public NovoTask getTask() {
        return this.task;
    }

    public boolean isBlocking() {
        return this.blocking;
    }

    /**
     * Private; the static factories below fix the direction for each kind of navigation.
     */
    private NavigationRequest(
            PageFragment currentPage,
            NavigationDirection direction,
            PageOptions options,
            PageFragment page
    ) {

        this.direction = direction;
        this.options = options;
        this.page = page;

        action = NavigationAction.ContinueNavigation;
        task = null;

    }

    public enum NavigationAction {
        ContinueNavigation,
        CancelNavigation,
        RunTaskBeforeContinuing
    }

    public enum NavigationDirection {
        PushFromHome,
        PushFromCurrent,
        DismissCurrent,
        DismissToHome
    }

    /**
     * Push the view described by the given options,
     * populated from Home View.
     */
    public static NavigationRequest pushFromHomeOptions(PageFragment currentPage, PageOptions options) {
        return new NavigationRequest(currentPage, NavigationDirection.PushFromHome, options, null);
    }

    /**
     * Push the given view from the home view.
     */
    public static NavigationRequest pushFromHomePage(PageFragment currentPage, PageFragment page) {
        return new NavigationRequest(currentPage, NavigationDirection.PushFromHome, null, page);
    }

    /**
     * Push the given view from the current view.
     */
    public static NavigationRequest pushFromCurrent(PageFragment currentPage, PageFragment page) {
        return new NavigationRequest(currentPage, NavigationDirection.PushFromCurrent, null, page);
    }

    /**
     * Return to the home view.
     */
    public static NavigationRequest dismissToHome(PageFragment currentPage) {
        return new NavigationRequest(currentPage, NavigationDirection.DismissToHome, null, null);
    }

    /**
     * Dismiss the current view.
     */
    public static NavigationRequest dismissCurrent(PageFragment currentPage) {
        return new NavigationRequest(currentPage, NavigationDirection.DismissCurrent, null, null);
    }

    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Default option.  Allow navigation to continue.
     */
    public void continueNavigation() {
        this.action = NavigationAction.ContinueNavigation;
    }

    /**
     * Cancel the current navigation action.
     */
    public void cancelNavigation() {
        this.action = NavigationAction.CancelNavigation;
    }

    /**
     * Run the given Task and follow its completion
     * with the current navigation directive.
     * @param task task to run
     * @param blocking should the ui be cancelled?
     */
    public void runTask(NovoTask task, boolean blocking) {
        // -1 for priority or error message means none was given.
        runTask(task, blocking, -1, -1);
    }

    /**
     * Run the given Task and follow its completion
     * with the current navigation directive.
     * @param task task to run
     * @param blocking should the ui be cancelled?
     * @param taskPriority Priority of task or -1
     */
    public void runTask(NovoTask task, boolean blocking, int taskPriority) {
        runTask(task, blocking, taskPriority, -1);
    }

    /**
     * Run the given Task and follow its completion
     * with the current navigation directive.
     * @param task task to run
     * @param blocking should the ui be cancelled?
     * @param taskPriority Priority of task or -1
     * @param errorRes Title of the error shown when the task fails, or -1
     */
    public void runTask(NovoTask task, boolean blocking, int taskPriority, int errorRes) {
        // The task fields stay set if continueNavigation or cancelNavigation is called later. The
        // controller decides by the action alone.
        this.action = NavigationAction.RunTaskBeforeContinuing;
        this.task = task;
        this.blocking = blocking;
        this.taskPriority = taskPriority;
        this.errorRes = errorRes;
    }
}
