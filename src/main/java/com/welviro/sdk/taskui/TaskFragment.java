/*
 * Base fragment that owns a lazily created TaskManager under a per-instance tag. The tag is a
 * class name plus a random UUID, kept in the saved state so the recreated fragment reaches the
 * same manager. It forwards pause and resume to that manager and clears its callbacks on destroy.
 * It keeps at most one cached toast, cancelling it before each new one and on pause, and ignores
 * dialog calls after destroy.
 */
package com.welviro.sdk.taskui;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.LoadingDialog;

import java.util.UUID;

public class TaskFragment extends Fragment implements TaskManager.TaskManagerTagSource {
	private boolean destroyed;
	private TaskManager taskManager;
	private String taskManagerTag;
	private Toast toast;

	/**
	 * Any earlier cached toast is always cancelled; with cache false the new toast is shown but
	 * not kept, so neither a later call nor onPause can cancel it.
	 */
	protected void showToast(@StringRes int resource, boolean cache) {
		if (this.toast != null) {
			this.toast.cancel();
			this.toast = null;
		}

		Toast toast = Toast.makeText(this.getActivity(), resource, Toast.LENGTH_SHORT);

		if (cache) {
			this.toast = toast;
		}

		toast.show();
	}

	protected void showToast(String message, boolean cache) {
		if (this.toast != null) {
			this.toast.cancel();
			this.toast = null;
		}

		Toast toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT);

		if (cache) {
			this.toast = toast;
		}

		toast.show();
	}

	/**
	 * Displays a progress dialog with the message from the supplied
	 * message resource.
	 *
	 * @param resId The ID of the message from which to build the message.
	 */
	protected void showMessageDialog(int resId) {
		if (!destroyed) {
			LoadingDialog.showLoading(getFragmentManager(), resId);
		}
	}

	protected void showToastResource(@StringRes int resource) { this.showToast(resource, true); }

	@Override
	public String getTaskManagerTag() {
		if (taskManagerTag == null) {
			// For a subclass named ProfileFragment this gives "ProfileFragment-TaskManager:" plus
			// a random UUID, so two instances of one class get separate managers.
			taskManagerTag = String.format("%s-TaskManager:%s",
				this.getClass().getSimpleName(), UUID.randomUUID().toString());
		}

		return taskManagerTag;
	}

	protected void hideProgressDialog() {
		if (!destroyed) {
			LoadingDialog.hideLoading(getFragmentManager());
		}
	}

	protected void showToast(String text) { this.showToast(text, true); }

	protected TaskManager getTaskManager() {
		// Passes this fragment as the TaskManagerTagSource, and its getTaskManagerTag supplies the
		// lookup tag.
		if (taskManager == null)
			taskManager = TaskManager.findOrCreate(getTaskManagerTag(), this);

		return taskManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores the tag before any getTaskManager call, so a recreated fragment uses its
			// old tag and does not generate a fresh UUID.
			taskManagerTag = savedInstanceState.getString("tm_tag");
		}

		destroyed = false;
	}

	@Override
	public void onDestroy() {
		destroyed = true;

		if (taskManager != null) {
			taskManager.clearManagerCallbacks();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (taskManager != null) {
			taskManager.pauseTasks();
		}

		// A cached toast does not outlive the fragment's visible state, and an uncached one is
		// left to finish.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (taskManager != null) {
			taskManager.resumeTasks();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a tag that was actually generated is saved, so a fragment that never used a manager
		// stores nothing.
		if (taskManagerTag != null) {
			outState.putString("tm_tag", taskManagerTag);
		}
	}
}
