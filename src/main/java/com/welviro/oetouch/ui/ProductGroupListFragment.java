/*
 * Lists product groups with a search filter and a show-all toggle, and supports creating, renaming
 * and deleting groups. Loader 0 fetches groups through ProductGroupManager using the showAll flag.
 * onLoadFinished sorts them by name into an ItemListAdapter, whose ProductGroupNameFilter narrows
 * the rows by the search text. Edits go through text-input dialogs tagged "new_group" or
 * "ren_group". onTextEntered rejects names with reserved characters and otherwise starts a
 * TaskManager task with id 1, 2 or 3, which onTaskFinished routes to the matching result handler.
 * When the current view-only status is ViewOnly, the add button and the row checkboxes are hidden.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.FabSpacerView;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.adapter.TextFilter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductGroupListFragment extends PageFragment
        implements LoaderManager.LoaderCallbacks<List<ProductGroup>>,
        AdapterView.OnItemClickListener,
        CheckableActionListView.OnCheckableActionListener,
        ItemListAdapter.ViewBinder<ProductGroup>,
        View.OnClickListener,
        TextInputDialog.TextInputListener,
        OptionDialog.OnOptionSelectedListener,
        TaskManager.TaskManagerCallbacks {

    @UIOutlet(R.id.add_grp_btn) private FloatingActionButton addButton;
    @UIOutlet(R.id.list_view) private CheckableActionListView listView;
    @UIOutlet(R.id.search_count_label) private TextView countLabel;
    @UIOutlet(R.id.search_text_input) private EditText searchInput;

    private ItemListAdapter<ProductGroup> adapter;
    /**
     * Passed to the groups loader; it is flipped by the toggle menu item and kept across
     * recreation under the "show_all" key.
     */
    private boolean showAll;

    private static class ProductGroupNameFilter extends TextFilter<ProductGroup> {

        public ProductGroupNameFilter(EditText editText) {
            super(editText);
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected boolean matchesText(String query, ProductGroup product) {
            // Upper-cases the group name and tests whether it contains the query as given; for
            // example, "Pumps" becomes "PUMPS", which contains "UMP".
            return product.getName().toUpperCase().contains(query);
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig actionBar) {

        actionBar.setTitleRes(R.string.title_groups);
        actionBar.setMenuRes(R.menu.prod_group_list);
        actionBar.setMode(SearchController.SearchType.Products);
    }

    /**
     * Reached through task id 1; on failure the content host shows the add-error title, otherwise
     * a toast confirms the new group.
     */
    private void handleAddResult(NovoTaskResult result) {
        if (result.failed()) {
            getContentHost().setContentLoadingFailed(R.string.title_group_add_error);
        }
        else {
            showToast(R.string.toast_group_created);
        }
    }

    /**
     * Reached through task id 2; reports a failure through the content host, or confirms the
     * delete with a toast.
     */
    private void handleDeleteResult(NovoTaskResult result) {
        if (result.failed()) {
            getContentHost().setContentLoadingFailed(R.string.title_group_delete_error);
        }
        else {
            showToast(R.string.toast_groups_deleted);
        }
    }

    /**
     * Reached through task id 3; reports a failure through the content host, or confirms the
     * rename with a toast.
     */
    private void handleRenameResult(NovoTaskResult result) {
        if (result.failed()) {
            getContentHost().setContentLoadingFailed(R.string.title_group_rename_error);
        }
        else {
            showToast(R.string.toast_group_renamed);
        }
    }

    @Override
    public void bindView(View itemView, ProductGroup element, boolean dropDown) {

        // The holder is cached in the row's tag, so the outlet lookup happens once per recycled
        // row view.
        ProductGroupViewHolder holder = (ProductGroupViewHolder)itemView.getTag();
        if (holder == null) {
            holder = new ProductGroupViewHolder(itemView);
            itemView.setTag(holder);
        }

        final Integer count = element.getProductCount();
        holder.nameView.setText(element.getName());
        holder.countView.setText(
                UIUtils.getQuantityString(getResources(), R.plurals.products_in_grp, R.string.no_products_in_grp, count, count));
        // The alternate customer name line is removed from the layout when that name is null or
        // empty.
        if (StringUtils.isNullOrEmpty(element.getAlternateCustomerName())) {
            holder.custNameView.setVisibility(View.GONE);
        }
        else {
            holder.custNameView.setVisibility(View.VISIBLE);
            holder.custNameView.setText(element.getAlternateCustomerName());
        }

        // The current user may not update view-only groups, so don't allow the checkbox
        // to be checked for view-only groups
        if (ProductGroupManager.getCurrentViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly) {
            holder.checkedIndicator.setVisibility(View.GONE);
        }
        else {
            holder.checkedIndicator.setVisibility(View.VISIBLE);
            // The checkbox stays visible but is disabled for each group that is itself flagged
            // view-only.
            holder.checkedIndicator.setEnabled(!element.isViewOnly());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
        // Registers this fragment so tasks started with ids 1 to 3 report back through
        // onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuItem, List<Integer> checkedPositions) {

        if (menuItem == R.id.menu_delete) {
            deleteGroups(checkedPositions);
            return true;
        }
        else if (menuItem == R.id.menu_edit) {
            if (checkedPositions.size() > 0) {
                showRenameDialog(checkedPositions.get(0));
            }
            return true;
        }
        else {
            return false;
        }
    }


    @Override
    public void onCheckableActionsDismissed() {

    }

    @Override
    public void onClick(View view) {

        // Registered only on addButton, so any click here opens the new-group dialog, after
        // clearing the search field's focus.
        UIUtils.clearFocus(searchInput, getActivity());
        showAddGroupDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflatePage(inflater, container, R.layout.page_group_list, R.id.content_host);

        if (savedInstanceState != null) {
            // Restored here, before onActivityCreated creates the loader, so the first load uses
            // the saved toggle value.
            showAll = savedInstanceState.getBoolean("show_all");
        }
        final TextFilter<ProductGroup> filter = new ProductGroupNameFilter(searchInput);
        adapter = new ItemListAdapter<>(getActivity(), R.layout.list_item_prd_group, this);
        adapter.setFilter(filter);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.configureCheckableActions(R.menu.group_list_context, this);
        listView.addFooterView(new FabSpacerView(getContext()));
        addButton.setOnClickListener(this);

        // Hide the Add button if the current user may not create groups
        if (ProductGroupManager.getCurrentViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly) {
            addButton.hide();
        }

        getContentHost().setContentSource(adapter);
        InputUtils.showKeyboard(getContext(), searchInput);
        // The label starts at zero groups until the first load finishes.
        updateCountLabel(0);

        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UIUtils.clearFocus(searchInput, getActivity());
        // The footer spacer row has no data item and yields null here, so tapping it opens
        // nothing.
        ProductGroup group = (ProductGroup) parent.getItemAtPosition(position);
        if (group != null) {
            ProductGroupDetailFragment detailFrag = new ProductGroupDetailFragment();
            detailFrag.setProductGroup(group);
            getNavigator().pushPage(detailFrag);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.menu_toggle) {
            showAll = !showAll;
            reload();
            // restartLoader discards the old loader, so onCreateLoader builds a new one with the
            // flipped showAll value; initLoader would keep the existing one.
            getLoaderManager().restartLoader(0, null, this);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> checkedPositions) {

        MenuItem editItem = menu.findItem(R.id.menu_edit);
        if (editItem == null) {
            return false;
        }
        // Edit is shown only when zero or one rows are checked, which keeps rename to a single
        // group.
        editItem.setVisible(checkedPositions.size() < 2);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        super.onPrepareOptionsMenu(menu);
        MenuItem toggleItem = menu.findItem(R.id.menu_toggle);
        if (toggleItem != null) {
            // An open lock marks show-all mode and a closed lock the default; both are tinted with
            // the app's primary colour.
            if (showAll) {
                toggleItem.setIcon(R.drawable.ic_lock_open);
            }
            else {
                toggleItem.setIcon(R.drawable.ic_lock_closed);
            }
            UIUtils.tintIcon(getContext(), toggleItem, R.color.app_primary);
        }

        MenuItem addItem = menu.findItem(R.id.menu_add_group);
        if (addItem != null) {
            // This menu entry is always hidden here; new groups are added through the floating
            // button.
            addItem.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean("show_all", showAll);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {

        // Task ids must match the startTask calls: 1 is create, 2 is delete, 3 is rename. Any
        // other id is ignored.
        switch (taskId) {

            case 1:
                handleAddResult(result);
                break;

            case 2:
                handleDeleteResult(result);
                break;

            case 3:
                handleRenameResult(result);
                break;
        }
    }

    public void showAddGroupDialog() {
        showNewGroupDialog(null);
    }


    private static class ProductGroupViewHolder extends BaseRowHolder {

        @UIOutlet(R.id.checked_indicator)public CheckedTextView checkedIndicator;
        @UIOutlet(R.id.count_view) public TextView countView;
        @UIOutlet(R.id.name_view) public TextView nameView;
        @UIOutlet(R.id.cust_name_view) public TextView custNameView;

        public ProductGroupViewHolder(View view) {
            super(view);
        }
    }
    private void showBadGroupNameDialog(String groupName) {

        OptionDialog dialog = OptionDialog.showOptionDialog(getFragmentManager(),
                R.string.title_bad_group_name, R.string.msg_bad_group_name,
                OptionDialog.Option.OK, OptionDialog.Option.NO_OPTION, "bad_group");
        dialog.setOnOptionSelectedListener(this);
        // The rejected name is kept in the dialog's extra data under "bad_group", so
        // onOptionSelected can offer it again.
        dialog.getExtraData().putString("bad_group", groupName);
    }

    private void showNewGroupDialog(String initialValue) {

        TextInputDialog.showTextInput(getFragmentManager(), R.string.title_new_group,
                TextInputDialog.InputMode.SINGLE_LINE,
                initialValue, "new_group", this);
    }
    /**
     * An empty name is ignored; otherwise the loading state is shown and the create task runs as
     * id 1.
     */
    private void createGroup(String groupName) {
        if (StringUtils.isNullOrEmpty(groupName)) {
            return;
        }
        getContentHost().startLoading();
        getTaskManager().startTask(ProductGroupManager.createProductGroupTask(groupName), 1);
    }
    private void deleteGroups(List<Integer> checkedPositions) {

        // Collects the ids of the checked rows, skipping positions with no item. If nothing is
        // collected, no task is started.
        List<String> groupIds = new ArrayList<>();
        for (Integer position : checkedPositions) {
            ProductGroup group = (ProductGroup) adapter.getItem(position);
            if (group != null) {
               groupIds.add(group.getId());
            }
        }
        if (CollectionUtils.hasItems(groupIds)) {
            getContentHost().startLoading();
            getTaskManager().startTask(ProductGroupManager.deleteProductGroupsTask(groupIds), 2);
        }
    }

    private void renameGroup(String groupId, String groupName) {
        // Returns without starting a task when the utility reports the id or name null or empty;
        // otherwise runs the rename as task 3.
        if (StringUtils.isNullOrEmpty(groupId, groupName)) {
            return;
        }
        getContentHost().startLoading();
        getTaskManager().startTask(ProductGroupManager.renameProductGroupTask(groupId, groupName), 3);
    }

    @Override
    public void onTextEntered(TextInputDialog dlg, String tag, String text) {

        // Empty input is ignored. The reserved-character check comes before the tag dispatch, so
        // neither create nor rename runs with such a name.
        if (StringUtils.isNullOrEmpty(text)) {
            return;
        }
        if (ProductGroupManager.containsReservedChar(text)) {
            showBadGroupNameDialog(text);
        }
        else if (tag.equals("new_group")) {
            createGroup(text);
        }
        else if (tag.equals("ren_group")) {
            renameGroup(dlg.getExtraData().getString("group_id"), text);
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dlg, String tag, OptionDialog.Option option) {

        // After the bad-name notice, the new-group input reopens prefilled with the rejected text
        // so it can be corrected.
        if ("bad_group".equals(tag)) {
            showNewGroupDialog(dlg.getExtraData().getString("bad_group"));
        }
    }

    private void showRenameDialog(int position) {

        // The group id is stored in the dialog's extra data under "group_id", so onTextEntered can
        // tell which group to rename when the text comes back.
        ProductGroup group = (ProductGroup) adapter.getItem(position);
        TextInputDialog dialog = TextInputDialog.showTextInput(getFragmentManager(), R.string.title_rename_group,
                TextInputDialog.InputMode.SINGLE_LINE, group.getName(), "ren_group", this);
        dialog.getExtraData().putString("group_id", group.getId());
    }

    @Override
    @NonNull
    public Loader<List<ProductGroup>> onCreateLoader(int id, Bundle bundle) {

        getContentHost().startLoading();
        return ProductGroupManager.productGroupsLoader(getActivity(), showAll, false, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<ProductGroup>> loader, List<ProductGroup> productGroups) {

        if (NovoLoader.loadSucceeded(loader)) {
            // Groups are sorted by name before the adapter receives them.
            Collections.sort(productGroups, new ProductGroup.NameComparator());
            adapter.setItems(productGroups);
            getContentHost().stopLoading();
        }
        else {
            getContentHost().showError();
        }
        // Runs on both branches; after a failure it shows the count of whatever the adapter
        // already holds.
        updateCountLabel(adapter.getCount());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<ProductGroup>> loader) {
        getContentHost().stopLoading();
        // Drops the adapter's items and resets the count label when the loader's data is
        // discarded.
        adapter.setItems(null);
        updateCountLabel(0);
    }

    private void updateCountLabel(int count) {
        // The count picks the plural form and also fills the format argument; for example, 3 gives
        // the plural message showing 3.
        String label = UIUtils.getQuantityString(getResources(), R.plurals.groups_found, R.string.no_groups_found, count, count);
        countLabel.setText(label);
    }
}
