/*
 * Lets the user pick an existing product group or type a new group name. The choice goes back to
 * the hosting activity as the "selected_group" extra with RESULT_OK, or RESULT_CANCELED when the
 * page is dismissed. The loader fetches groups filtered by a show-all flag that the toggle menu
 * item flips; each flip refreshes the menu icon and restarts the loader. A typed name with a
 * reserved character opens an error dialog, and dismissing it re-opens the input prefilled with
 * that name, carried through the dialog's extra data. Loaded groups are sorted by name before
 * display.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Collections;
import java.util.List;

public class ProductGroupPickerFragment extends PageFragment
		implements LoaderManager.LoaderCallbacks<List<ProductGroup>>, ItemListAdapter.ViewBinder<ProductGroup>,
					AdapterView.OnItemClickListener, TextInputDialog.TextInputListener,
					OptionDialog.OnOptionSelectedListener {

	@UIOutlet(R.id.list_view)
	private ListView listView;
	
	private ItemListAdapter<ProductGroup> adapter;
	/**
	 * Saved under "show_all"; selects the lock icon and is passed to the loader as its filter.
	 */
	private boolean showAllGroups;
	
	/**
	 * A null prevName opens a blank input; a non-null one lets the user correct a rejected name.
	 */
	private void showNewGroupDialog(String prevName) {
		TextInputDialog.showTextInput(getFragmentManager(), 
				R.string.title_new_group, TextInputDialog.InputMode.SINGLE_LINE,
				prevName, "new_group", this);
	}
	
	/**
	 * The rejected name is stored in the dialog's extra data under "bad_group" so onOptionSelected
	 * can read it back once the dialog is answered.
	 */
	private void showBadGroupNameDialog(String groupName) {
		OptionDialog dialog =
			OptionDialog.showOptionDialog(getFragmentManager(),
					R.string.title_bad_group_name, R.string.msg_bad_group_name,
					OptionDialog.Option.OK, OptionDialog.Option.NO_OPTION, "bad_group");
		dialog.setOnOptionSelectedListener(this);
		dialog.getExtraData().putString("bad_group", groupName);
	}
	
	/**
	 * Does nothing if the fragment is no longer attached to an activity.
	 */
	private void finishWithoutSelection() {
		Activity parentActivity = getActivity();
		if(parentActivity != null) {
			parentActivity.setResult(Activity.RESULT_CANCELED);
			parentActivity.finish();
		}
	}
	
	private void toggleShowAll() {
		showAllGroups = !showAllGroups;
		// The menu is refreshed before the loader restarts so the icon already matches the new
		// mode.
		refreshOptionsMenu();
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
		View rv = super.inflatePage(inflater, parent, R.layout.simple_list, R.id.content_host);
		
		// Restored here, before onActivityCreated calls initLoader, so the first load already uses
		// the saved flag.
		if(savedInstanceState != null) {
			showAllGroups = savedInstanceState.getBoolean("show_all");
		}
		
		adapter = new ItemListAdapter<ProductGroup>(
				getContext(), R.layout.list_item_select_group, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		ContentHost contentHost = getContentHost();
		contentHost.setEmptyCaption(R.string.no_groups_found);
		contentHost.setEmptyImage(R.drawable.ic_search_empty);
		contentHost.setContentSource(adapter);
		
		return rv;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position with no item cancels the picker instead of returning a group.
		ProductGroup selGroup = (ProductGroup) adapter.getItem(position);
		if(selGroup != null) {
			returnSelectedGroup(selGroup);
		}
		else {
			finishWithoutSelection();
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.menu_add_group:
				showNewGroupDialog(null);
				break;
				
			case R.id.menu_toggle:
				toggleShowAll();
				break;
				
			// The up button is treated as a cancel.
			case android.R.id.home:
				finishWithoutSelection();
				break;
				
				default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem toggleAllMenuItem = menu.findItem(R.id.menu_toggle);
		// Guarded because the item is found by id in the prepared menu and may be absent.
		if(toggleAllMenuItem != null) {
			if(showAllGroups) {
				toggleAllMenuItem.setIcon(R.drawable.ic_lock_open);
			}
			else {
				toggleAllMenuItem.setIcon(R.drawable.ic_lock_closed);
			}
			
			// Tinted after setIcon, since each setIcon call replaces the drawable.
			UIUtils.tintIcon(getContext(), toggleAllMenuItem, R.color.app_primary);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("show_all", showAllGroups);
	}
	
	@Override
	protected void configureActionBar(ActionBarConfig config) {
		config.setTitleRes(R.string.title_select_group);
		config.setShowSearch(true);
		config.setRightIconRes(R.drawable.ic_close);
		config.setMenuRes(R.menu.prod_group_list);
	}

	@Override
	public void onTextEntered(TextInputDialog dialog, String tag, String text) {
		// The user entered a group name, return it to the caller
		if(!StringUtils.isNullOrEmpty(text)) {
			if(!ProductGroupManager.containsReservedChar(text)) {
				// A new group carries only its name.
				ProductGroup group = new ProductGroup();
				group.setName(text);
				returnSelectedGroup(group);
			}
			else {
				showBadGroupNameDialog(text);  // try again
			}
		}
	}

	@Override
	public void bindView(View view, ProductGroup group, boolean dropDown) {
		TextIconHolder holder = TextIconHolder.fromView(view);
		holder.titleView.setText(group.getName());
		
		String sharedList = group.getAlternateCustomerName();
		if(StringUtils.isNullOrEmpty(sharedList)) {
			holder.subtitleView.setVisibility(View.GONE);
		}
		else {
			holder.subtitleView.setVisibility(View.VISIBLE);
			holder.subtitleView.setText(sharedList);
		}
	}

	@Override
	public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option selected) {
		// Whichever option is chosen, the input dialog is re-opened with the rejected name.
		if("bad_group".equals(tag)) {
			showNewGroupDialog(dialog.getExtraData().getString("bad_group"));
		}
	}

	@NonNull
	@Override
	public android.support.v4.content.Loader<List<ProductGroup>> onCreateLoader(int id, @Nullable Bundle args) {
		getContentHost().startLoading();
		// New groups are editable only when the current status is CanCreateNew.
		boolean newGroupsEditable = 
			(ProductGroupManager.getCurrentViewOnlyStatus() == GroupViewOnlyStatus.CanCreateNew);
		
		return ProductGroupManager.productGroupsLoader(
				getActivity(), showAllGroups, newGroupsEditable, true);
	}

	@Override
	public void onLoadFinished(@NonNull android.support.v4.content.Loader<List<ProductGroup>> loader, List<ProductGroup> productGroups) {
		if(NovoLoader.loadFailed(loader)) {
			getContentHost().showError();
		}
		else {
			getContentHost().stopLoading();
			
			// Sorts the loaded list in place, so the loader must deliver a modifiable list.
			Collections.sort(productGroups, new ProductGroup.NameComparator());
			adapter.setItems(productGroups);
		}
	}

	@Override
	public void onLoaderReset(@NonNull android.support.v4.content.Loader<List<ProductGroup>> loader) {
		getContentHost().stopLoading();
		adapter.setItems(null);
	}

	/**
	 * Does nothing if the fragment is detached; otherwise the activity is finished right after its
	 * result is set.
	 */
	private void returnSelectedGroup(ProductGroup group) {
		Activity parentActivity = getActivity();
		if(parentActivity != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("selected_group", group);
			parentActivity.setResult(Activity.RESULT_OK, resultIntent);
			parentActivity.finish();
		}
	}
	
}
