/*
 * Base activity that lazily finds or creates a TaskManager keyed by the concrete class name. It
 * forwards pause and resume both to ActivityAwareApplication and to that manager. It clears the
 * manager's callbacks on destroy, and it skips loading-dialog calls once destroyed.
 */
package com.welviro.sdk.taskui;

import android.os.Bundle;

import com.welviro.sdk.ActivityAwareApplication;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.LoadingDialog;

public abstract class TaskActivity extends android.support.v7.app.AppCompatActivity {
    private boolean destroyed;
    private TaskManager taskManager;

    private String buildTaskManagerTag() {
        // For a subclass named MainActivity this yields "MainActivity-TaskManager", so every
        // instance of one activity class looks up the same tag.
        return String.format("%s-TaskManager", this.getClass().getSimpleName());
    }

    /**
     * Displays a progress dialog with the message from the supplied message resource.
     *
     * @param resId The ID of the message from which to build the message.
     */
    public void showMessageDialog(int resId) {
        // After onDestroy the fragment manager must not be touched, so dialog requests are ignored
        // once destroyed is set.
        if (!destroyed) {
            LoadingDialog.showLoading(getSupportFragmentManager(), resId);
        }
    }

    public void hideProgressDialog() {
        if (!destroyed) {
            LoadingDialog.hideLoading(getSupportFragmentManager());
        }
    }

    protected TaskManager getTaskManager() {
        // Created only on first use, so the pause, resume and destroy hooks below act only when a
        // subclass has called this.
        if (taskManager == null) {
            taskManager = TaskManager.findOrCreate(buildTaskManagerTag(), this);
        }

        return taskManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;

        ActivityAwareApplication.get(this).onActivityReady(this);
    }

    @Override
    protected void onDestroy() {
        // Set before the callbacks are cleared, so any dialog call made during teardown is
        // skipped.
        destroyed = true;

        if (taskManager != null) {
            taskManager.clearManagerCallbacks();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityAwareApplication.get(this).onActivityPaused(this);

        if (taskManager != null) {
            taskManager.pauseTasks();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityAwareApplication.get(this).onActivityResumed(this);

        if (taskManager != null) {
            taskManager.resumeTasks();
        }
    }
}
