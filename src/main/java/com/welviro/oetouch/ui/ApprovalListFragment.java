/*
 * Shows the user's approvals in a checkable list, loads them through the loader with id JOB_LOAD,
 * and deletes checked rows through a task with id JOB_DELETE. onCreateView builds the adapter and
 * content host first, and onActivityCreated then starts the loader and connects to the task
 * manager, so every callback finds both ready. A finished load and a successful delete both
 * replace the adapter's items and refresh the count label. A delete result carries the whole
 * updated list, not only the removed rows. Tapping a row opens a detail page, and rows with a deny
 * reason show an icon that opens that reason in a dialog.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

import java.util.ArrayList;
import java.util.List;

public class ApprovalListFragment extends PageFragment 
		implements AdapterView.OnItemClickListener,
                   		CheckableActionListView.OnCheckableActionListener,
                        LoaderManager.LoaderCallbacks<List<Approval>>,
                        ItemListAdapter.ViewBinder<Approval>, TaskManager.TaskManagerCallbacks {

	/**
	 * Task id passed to startTask and matched in onTaskFinished; results for any other task id are
	 * ignored.
	 */
	private static final int JOB_DELETE = 1;
	/**
	 * Loader id used by both initLoader and the refresh menu's restartLoader, so a refresh
	 * replaces this loader instead of adding a second one.
	 */
	private static final int JOB_LOAD = 0;
	
	@UIOutlet(R.id.list_view)
	private CheckableActionListView listView;
	@UIOutlet(value=R.id.title_view)
	private TextView titleView;
	@UIOutlet(value=R.id.count_view)
	private TextView countView;

	/**
	 * Created in onCreateView; the loader, task and count code all dereference it, so they must
	 * run after the view exists.
	 */
	private ItemListAdapter<Approval> adapter;
	
	@Override
	protected void configureActionBar(ActionBarConfig config) {
		config.setTitleRes(R.string.title_approvals);
		config.setMenuRes(R.menu.approval);
	}
	
	/**
	 * Picks the plural string for the current row count and also passes the count as the format
	 * argument, so 3 rows selects the "3" form with 3 filled in; at zero the label is hidden.
	 */
	private void updateCountView() {
		int count = adapter.getCount();
		if(count > 0) {
			countView.setVisibility(View.VISIBLE);
			countView.setText(getResources().getQuantityString(
					R.plurals.approval_ct, count, count));
		}
		else {
			countView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initiate the asynctask loader, if needed
		getLoaderManager().initLoader(JOB_LOAD, null, this);
		
		// Make sure we're connected to the task manager
		getTaskManager().initManagerCallbacks(this);
	}

	@Override
	public boolean onCheckableActionClick(@MenuRes int actionId, List<Integer> positions) {
		boolean handled = true;
		switch(actionId) {
			case R.id.menu_delete:
				deleteSelected(positions);
				break;
				
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onCheckableActionsDismissed() {
		// no-op
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rv = super.inflatePage(inflater, container, 
				R.layout.simple_titled_list_checkable, 
				R.id.content_host);
		
		titleView.setVisibility(View.GONE);
		// The count label starts visible, and updateCountView below hides it again when the
		// adapter is still empty.
		countView.setVisibility(View.VISIBLE);
		
		adapter = new ItemListAdapter<Approval>(getActivity(), R.layout.list_item_approval, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Keeps focusable children such as the deny-reason ImageButton from taking focus, so taps
		// on the row still reach onItemClick.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.configureCheckableActions(R.menu.delete_item_context, this);
		
		ContentHost contentHost = getContentHost();
		contentHost.setEmptyCaption(R.string.msg_approvals_empty);
		contentHost.setEmptyImage(R.drawable.ic_approvals_empty);
		contentHost.setErrorCaption(R.string.msg_approvals_error);
		contentHost.setContentSource(adapter);
		
		updateCountView();
		
		return rv;
	}
	
	@Override
	public boolean onPrepareCheckableAction(Menu actionMenu, List<Integer> checkedPositions) {
		// Returning false reports that the action menu was left unchanged.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Approval approval = (Approval) adapter.getItem(position);
		if(approval != null) {
			ApprovalDetailPage approvalPage = new ApprovalDetailPage();
			// The detail page receives the id, date and time as separate values rather than the
			// Approval object.
			approvalPage.setApproval(approval.getApprovalId(), approval.getDate(), approval.getTime());
			getNavigator().pushPage(approvalPage);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.menu_refresh:
				// This restarts the JOB_LOAD loader started in onActivityCreated.
				getLoaderManager().restartLoader(JOB_LOAD, null, this);
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onTaskFinished(int taskId, NovoTaskResult result) {
		// Route the result to the proper handler
		if(taskId == JOB_DELETE) { handleTaskResult(result); }
	}
	
	/**
	 * On success the progress indicator stops and the adapter takes the updated list from the
	 * task. The deleted count is the old row count minus the new one: 5 rows before and 3 after
	 * gives a toast for 2. On failure the adapter keeps its old rows and the delete error caption
	 * is shown.
	 */
	private void handleTaskResult(NovoTaskResult result) {
		if(result.succeeded()) {
			getContentHost().stopLoading();
			
			// Get the updated list from the result
			List<Approval> approvals = (List<Approval>)result.getValue();
			
			// Reset the adapter's contents
			int deleteCt = adapter.getCount() - CollectionUtils.itemCount(approvals);
			// If the returned list holds more rows than were shown, the difference is negative and
			// is clamped to zero.
			deleteCt = Math.max(0, deleteCt);   // just in case
			adapter.setItems(approvals);

			updateCountView();
			
			showToast(getResources().getQuantityString(
                    R.plurals.toast_approvals_deleted, 
                    deleteCt, deleteCt));
		}
		else {
			getContentHost().setContentLoadingFailed(R.string.title_delete_approval_error);
		}
	}

	@NonNull
	@Override
	public android.support.v4.content.Loader<List<Approval>> onCreateLoader(
			int id, Bundle args) {
		// The progress indicator starts each time the loader is created, including after a refresh
		// restart.
		getContentHost().startLoading();
		return OrderManager.loadApprovals(getActivity());
	}

	@Override
	public void onLoadFinished(@NonNull android.support.v4.content.Loader<List<Approval>> loader,
			List<Approval> approvals) {
		// On failure the adapter keeps its previous items; the count is refreshed in either case.
		if(NovoLoader.loadSucceeded(loader)) {
			adapter.setItems(approvals);
			getContentHost().stopLoading();
		}
		else {
			getContentHost().showError();
		}
		
		updateCountView();
	}

	@Override
	public void onLoaderReset(@NonNull android.support.v4.content.Loader<List<Approval>> loader) {
		// Empties the list, hides the count and stops any progress shown for the loader being
		// reset.
		adapter.setItems(null);
		updateCountView();
		getContentHost().stopLoading();
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void bindView(View view, Approval approval, boolean dropDown) {
		Resources res = getResources();
		TextIconHolder holder = TextIconHolder.fromView(view);
		String approvalDate = DateFormatter.format(approval.getDate());
		
		// Labels are joined by string concatenation, which is why the SetTextI18n lint check is
		// suppressed.
		holder.titleView.setText(res.getString(R.string.label_approval_num) + approval.getApprovalId());
		holder.subtitleView.setText(res.getString(R.string.label_approval_sent) + res.getString(R.string.label_approval_at, 
							approvalDate, approval.getTime()));
		
		// Visibility is set in both branches, so every bind leaves the icon in a defined state.
		if(StringUtils.isNullOrEmpty(approval.getDenyReason())) {
			holder.iconView.setVisibility(View.GONE);
		}
		else {
			// The cast requires the row layout's icon view to be an ImageButton.
			ImageButton denyReasonIcon = (ImageButton)holder.iconView;
			denyReasonIcon.setVisibility(View.VISIBLE);
			denyReasonIcon.setOnClickListener(
					new DenyReasonClickListener(approval.getDenyReason(), 
												getFragmentManager()));
		}
	}
	
	/**
	 * Maps checked positions to adapter items. An empty selection starts no task and shows no
	 * progress.
	 */
	private void deleteSelected(List<Integer> positions) {
		List<Approval> itemsToDelete = new ArrayList<Approval>();
		for(Integer position : positions) {
			itemsToDelete.add((Approval) adapter.getItem(position));
		}
		
		if(itemsToDelete.size() > 0) {
			NovoTask deleteTask = OrderManager.deleteApprovals(itemsToDelete);
			// The indicator stays up until handleTaskResult either stops it or reports the
			// failure.
			getContentHost().startLoading();  // progress indicator
			getTaskManager().startTask(deleteTask, JOB_DELETE);
		}
	}
	
	/**
	 * Static, so the listener holds no implicit reference to the fragment, only the reason and the
	 * FragmentManager captured when the row was bound.
	 */
	private static class DenyReasonClickListener implements View.OnClickListener {

		private final String reason;
		private final FragmentManager fragmentManager;
		
		private DenyReasonClickListener(String reason, FragmentManager fragmentManager) {
			this.reason = reason;
			this.fragmentManager = fragmentManager;
		}
		
		@Override
		public void onClick(View v) {
			if(!StringUtils.isNullOrEmpty(reason)) {
				OptionDialog.showErrorMessage(fragmentManager, R.string.title_deny_reason, reason);
			}
		}
		
	}
}
