/*
 * Shows the items of one product group in a filterable, checkable list. From that list the user
 * can change quantities with quantity pickers, add the checked or visible items to the cart,
 * delete checked items, change the sort, and copy a view-only group under a new name. Items come
 * from loader 0, which is built from productGroup and sortOrder. Changing a quantity sets
 * dirtyQtys. Every action routed through setCallback first saves all items as task 1, and runs
 * only after that save succeeds; leaving the page also saves them. Background tasks use ids 1 to 4
 * and are dispatched in onTaskFinished, where copying runs a name check (3) and then the copy (4).
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.dialogs.TextInputDialog;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.FabSpacerView;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoObjectListLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.adapter.TextFilter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for showing a details of a product group.
 */
public class ProductGroupDetailFragment extends PageFragment implements
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<ProductGroupItem>>,
        TaskManager.TaskManagerCallbacks,
        QtyPickerDialog.QtyPickerCallbacksProvider,
        SingleChoiceDialog.OptionSelectedListener,
        View.OnClickListener,
        CheckableActionListView.OnCheckableActionListener,
        TextInputDialog.TextInputListener,
        OptionDialog.OnOptionSelectedListener {

    /**
     * May be null. It is set through setProductGroup and rebuilt from saved state with only its id
     * and name. It is replaced by the new group after a successful copy.
     */
    private ProductGroup productGroup;

    @UIOutlet(R.id.search_text_input) private EditText searchInput;
    @UIOutlet(R.id.group_name_view) private TextView groupNameView;
    @UIOutlet(R.id.list_view) private CheckableActionListView listView;
    @UIOutlet(R.id.add_to_cart_button) private FloatingActionButton addToCartButton;

    private ItemListAdapter<ProductGroupItem> groupAdapter;
    /**
     * Set whenever a quantity picker changes an item. Cleared after a successful save or a loader
     * reset. It survives recreation through the saved state.
     */
    private boolean dirtyQtys;
    /**
     * Created in onCreateView and shared by every row's picker. It is also handed to
     * QtyPickerDialog through getQtyPickerCallbacks.
     */
    private QtyPickerView.QtyPickerViewCallbacks qtyPickerCallbacks;
    /**
     * Never null once onCreate has run. It picks the loader's order and the preselected entry of
     * the sort dialog.
     */
    private ProductGroupManager.ProductGroupSort sortOrder;

    /**
     * Only the CanCreateNew status allows a copy, so under any other status the copy dialog never
     * opens.
     */
    private boolean canCreateGroup() {
        return ProductGroupManager.getCurrentViewOnlyStatus() == GroupViewOnlyStatus.CanCreateNew;
    }

    /**
     * A missing group counts as editable, and a group flagged view-only is never editable.
     * Otherwise the global status decides. For example, a group that is not view-only under
     * CanCreateNew is editable, but the same group under ViewOnly is not.
     */
    private boolean isEditable() {
        if (productGroup == null) {
            return true;
        }

        if (productGroup.isViewOnly()) {
            return false;
        }

        return ProductGroupManager.getCurrentViewOnlyStatus() !=
                GroupViewOnlyStatus.ViewOnly;
    }

    /**
     * The current sortOrder id is preselected. The choice comes back through
     * onOptionSelected(String, int).
     */
    private void showSortDialog() {

        SingleChoiceDialog.showWithArrayRes(
                getFragmentManager(),
                R.string.action_sortby,
                R.array.group_det_sortbys,
                sortOrder.getId(),
                "sort-by",
                this);
    }

    /**
     * Guarded because the outlet is only bound once the view exists, while onGroupCopied can call
     * this at any time. A null group clears the text.
     */
    private void bindGroupName() {

        if (groupNameView != null) {
            String value = productGroup != null
                    ? productGroup.getName()
                    : null;

            groupNameView.setText(value);
        }
    }

    @Override
    public QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks() {
        return qtyPickerCallbacks;
    }

    /**
     * Registering the callbacks routes task results to onTaskFinished. initLoader reuses an
     * existing loader 0, or else builds one through onCreateLoader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getTaskManager().initManagerCallbacks(this);

        // Make sure the loader is initialized.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Both actions go through setCallback, so unsaved quantities are saved before the action runs.
     * An empty selection is still consumed but does nothing. Any other menu id returns false.
     */
    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId, List<Integer> checkedPositions) {

        switch (menuId) {

            case R.id.menu_add_to_cart:

                if (checkedPositions.size() > 0) {
                    setCallback(new AddToCartAction(checkedPositions));
                }

                return true;

            case R.id.menu_delete:

                if (checkedPositions.size() > 0) {
                    setCallback(new DeleteItemsAction(checkedPositions));
                }

                return true;
        }

        return false;
    }

    /**
     * Brings back the button that onPrepareCheckableAction hid while checkable mode was showing.
     */
    @Override
    public void onCheckableActionsDismissed() {
        addToCartButton.show();
    }

    /**
     * Only addToCartButton registers this listener. It adds every visible item to the cart, after
     * any pending quantity save.
     */
    @Override
    public void onClick(View v) {
        setCallback(new SaveAllQtysAction());
    }

    /**
     * sortOrder is reset first so the Default fallback always applies when the state has no sort.
     * The restored group has only an id and a name. valueOf throws IllegalArgumentException if the
     * saved name matches no constant.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortOrder = null;

        if (savedInstanceState != null) {
            productGroup = new ProductGroup();
            productGroup.setId(savedInstanceState.getString("group_details.group_id"));
            productGroup.setName(savedInstanceState.getString("group_details.group_name"));
            dirtyQtys = savedInstanceState.getBoolean("group_details.dirty_qtys");

            String sortName = savedInstanceState.getString("group_details.sort");
            if (sortName != null) {
                sortOrder = ProductGroupManager.ProductGroupSort.valueOf(sortName);
            }
        }

        if (sortOrder == null) {
            sortOrder = ProductGroupManager.ProductGroupSort.Default;
        }
    }

    /**
     * The adapter's filter reads searchInput, so typing narrows the visible items. The spacer
     * footer is added after the adapter. The picker callbacks exist before any row binds, because
     * ItemBinder attaches them to each row.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflatePage(inflater, container, R.layout.page_group_details, R.id.content_host);
        int size = UIUtils.dpToPixels(48, getActivity());

        getImageLoader().setImageSize(size);
        groupAdapter = new ItemListAdapter<>(getActivity(), R.layout.list_item_group_detail, new ItemBinder());
        groupAdapter.setFilter(new DescriptionFilter(searchInput));
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(this);
        listView.configureCheckableActions(R.menu.group_det_context, this);
        listView.addFooterView(new FabSpacerView(getActivity()));
        qtyPickerCallbacks = new QtyPickerCallbacks();

        getContentHost().setContentSource(groupAdapter);
        addToCartButton.setOnClickListener(this);

        InputUtils.configureInputs(getContext(), searchInput);
        bindGroupName();
        return view;
    }

    /**
     * The footer spacer was added without data, so its position yields null here and is ignored.
     * Items with a blank product id are also skipped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ProductGroupItem groupItem = (ProductGroupItem) parent.getItemAtPosition(position);
        if (groupItem == null) {
            return;
        }

        String productId = groupItem.getId();
        if (StringUtils.isNullOrEmpty(productId)) {
            return;
        }

        ProductDetailPage productPage = new ProductDetailPage();
        productPage.setProductInfo(productId, null, null);
        productPage.setOrigin(ProductDetailPage.Origin.Group);
        getNavigator().pushPage(productPage);
    }

    /**
     * Copy opens the name dialog empty. showCopyDialog itself refuses when there is no group or
     * copying is not allowed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_copy:
                showCopyDialog(null);
                return true;

            case R.id.menu_sort:
                showSortDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the add button while checkable mode is up. For a group that is not editable, the
     * delete entry is hidden and true is returned to report that the menu changed. Otherwise the
     * menu is left alone and false is returned.
     */
    @Override
    public boolean onPrepareCheckableAction(Menu actionMenu, List<Integer> checkedPositions) {

        addToCartButton.hide();
        if (!isEditable()) {
            MenuItem deleteMenu = actionMenu.findItem(R.id.menu_delete);
            if (deleteMenu != null) {
                deleteMenu.setVisible(false);
                return true;
            }
        }
        return false;
    }

    /**
     * The copy entry appears only for groups that are not editable. Its title is shown in red
     * along its whole length. When copying is not allowed, it shows the view-only title, and
     * choosing it opens nothing because showCopyDialog checks canCreateGroup.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem copyGroup = menu.findItem(R.id.menu_copy);
        if (isEditable()) {
            copyGroup.setVisible(false);
        } else {
            SpannableString title;
            if (canCreateGroup()) {
                title = new SpannableString(getResources().getString(R.string.copy_group));
            } else {
                title = new SpannableString(getResources().getString(R.string.title_view_only));
            }
            int color = UIUtils.getColor(getContext(), R.color.red_text);
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
            copyGroup.setTitle(title);
        }
    }

    /**
     * The keys must match the ones read in onCreate. The sort is stored with toString and read
     * back with valueOf, so the two must agree.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (productGroup != null) {
            outState.putString("group_details.group_id", productGroup.getId());
            outState.putString("group_details.group_name", productGroup.getName());
        }

        outState.putBoolean("group_details.dirty_qtys", dirtyQtys);
        outState.putString("group_details.sort", sortOrder.toString());
    }

    /**
     * Task ids match the startTask calls: 1 saves quantities, 2 adds to cart, 3 checks the name
     * and 4 copies. Any other id is ignored.
     */
    @Override
    public void onTaskFinished(int taskId, NovoTaskResult taskResult) {

        switch (taskId) {

            case 4:
                onGroupCopied(taskResult);
                break;

            case 3:
                onNameChecked(taskResult);
                break;

            case 2:
                onAddedToCart(taskResult);
                break;

            case 1:
                onQtysSaved(taskResult);
                break;
        }
    }

    /**
     * On success the copy becomes the group this page shows, so its name is rebound and the loader
     * restarts to load its items. On failure the error text is shown in a dialog.
     */
    private void onGroupCopied(NovoTaskResult taskResult) {

        getContentHost().stopLoading();

        if (taskResult.succeeded()) {
            productGroup = (ProductGroup) taskResult.getValue();
            bindGroupName();
            getLoaderManager().restartLoader(0, null, this);
            showToast(R.string.toast_group_copied);

        } else {
            showCopyError(taskResult.getError());
        }
    }

    /**
     * The pending action travels in the task's extra data. On success the dirty flag is cleared,
     * the saved list replaces the loader's items, and then the action runs. On failure the
     * action's errorResId is used, or the quantity error title when there is no action.
     */
    private void onQtysSaved(NovoTaskResult taskResult) {

        PendingAction action = (PendingAction) taskResult.getExtraData();

        if (taskResult.succeeded()) {
            dirtyQtys = false;
            showItems((ProductGroupItem.ProductGroupItemList) taskResult.getValue());
            getContentHost().stopLoading();

            if (action != null) {
                action.execute(this);
            }
        } else {

            int errorResId = action != null
                    ? action.errorResId
                    : R.string.title_qtys_upd_error;

            getContentHost().setContentLoadingFailed(errorResId);
        }
    }

    /**
     * The new name travels in the extra data, and the result is the list of all groups. A
     * duplicate name stops the spinner and shows an error. Otherwise the copy starts as task 4,
     * and the spinner keeps running until onGroupCopied stops it.
     */
    private void onNameChecked(NovoTaskResult taskResult) {

        if (taskResult.succeeded()) {
            String newName = (String) taskResult.getExtraData();
            ProductGroup.ProductGroupList groups = (ProductGroup.ProductGroupList) taskResult.getValue();

            if (groups.containsName(newName)) {
                getContentHost().stopLoading();
                OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_group_exists);
            } else {
                // CopyGroup
                NovoTask task = ProductGroupManager.copyProductGroupTask(productGroup.getId(), newName);
                getTaskManager().startTask(task, 4);
            }

        } else {
            getContentHost().stopLoading();
            showCopyError(taskResult.getError());
        }
    }

    /**
     * Starts the spinner that onNameChecked or onGroupCopied later stops. The result arrives as
     * task 3.
     */
    private void checkGroupName(String name) {

        NovoTask task = ProductGroupManager.newProductGroupsTask(false, false, false);
        task.setExtraData(name);
        getContentHost().startLoading();
        getTaskManager().startTask(task, 3);
    }

    /**
     * The search mode is set to product search. This list is filtered separately through
     * searchInput.
     */
    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {

        actionBarConfig.setTitleRes(R.string.title_groups);
        actionBarConfig.setMenuRes(R.menu.group_detail);
        actionBarConfig.setMode(SearchController.SearchType.Products);
    }

    /**
     * initialValue pre-fills the input. It is null for a fresh copy, and it is the rejected name
     * when reopened from the bad-name dialog. The entered text comes back through onTextEntered.
     */
    private void showCopyDialog(String initialValue) {
        if (productGroup == null || !canCreateGroup()) {
            return;
        }

        TextInputDialog.showTextInput(
                getFragmentManager(),
                R.string.title_copy_group,
                TextInputDialog.InputMode.SINGLE_LINE,
                initialValue,
                "copy_group",
                this);
    }

    /**
     * With unsaved quantities, the full item list is written to the group before navigation goes
     * on, with the quantity error title on failure. Otherwise navigation continues at once.
     */
    @Override
    public void handleNavigation(NavigationRequest navigationRequest) {

        UIUtils.clearFocus(searchInput, getActivity());

        if (dirtyQtys) {
            NovoTask task = ProductGroupManager.replaceGroupItemsTask(groupAdapter.getItems(), productGroup.getId());
            navigationRequest.runTask(task, true, -1, R.string.title_qtys_upd_error);
        } else {
            navigationRequest.continueNavigation();
        }
    }

    private void showBadNameDialog(String targetString) {

        // Only an OK option is offered, so any answer reopens the copy dialog.
        OptionDialog optionDialog = OptionDialog.showOptionDialog(
                getFragmentManager(),
                R.string.title_bad_group_name,
                R.string.msg_bad_group_name,
                OptionDialog.Option.OK,
                OptionDialog.Option.NO_OPTION,
                "bad_grp_name");

        // The rejected name is kept in the dialog's extra data under the same key that
        // onOptionSelected reads.
        optionDialog.setOnOptionSelectedListener(this);
        optionDialog.getExtraData().putString("bad_grp_name", targetString);
    }

    /**
     * The loader reads this group when it is created, so the group must be set before
     * onActivityCreated. Setting it later does not reload the list.
     */
    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    /**
     * Only the sort dialog is shown with this listener. An id that matches no sort is ignored.
     */
    @Override
    public void onOptionSelected(String requestTag, int selectedId) {

        for (ProductGroupManager.ProductGroupSort val : ProductGroupManager.ProductGroupSort.values()) {
            if (val.getId() == selectedId) {
                sortOrder = val;
                // We need to re-load the data in the sorted order.
                getLoaderManager().restartLoader(0, null, this);
                return;
            }
        }
    }

    /*//////////////////////////////////////////////////////////////////////////////////////////////
                                Loader callbacks
     *//////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public Loader<List<ProductGroupItem>> onCreateLoader(int id, Bundle args) {

        // Without a group an empty-list loader is returned and no spinner starts. restartLoader
        // calls from sorting and copying also come through here.
        if (productGroup == null) {
            return NovoLoader.emptyListLoader(getContext());
        }

        getContentHost().startLoading();
        return ProductGroupManager.productGroupItemsLoader(getActivity(), productGroup.getId(), sortOrder);
    }

    /**
     * On success the adapter takes the data, and its filter applies to it. On failure the content
     * host shows its error state.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<List<ProductGroupItem>> loader, List<ProductGroupItem> data) {

        if (NovoLoader.loadSucceeded(loader)) {
            groupAdapter.setItems(data);
            getContentHost().stopLoading();

        } else {
            getContentHost().showError();
        }
    }

    /**
     * Clearing the dirty flag here drops any unsaved quantity edits together with the items.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<List<ProductGroupItem>> loader) {
        // Fires when released from memory
        getContentHost().stopLoading();
        groupAdapter.setItems(null);
        dirtyQtys = false;
    }

    /**
     * The value is the number of items added, treated as 0 when null. For example, a value of 3
     * selects the plural form for 3 and formats 3 into it.
     */
    private void onAddedToCart(NovoTaskResult taskResult) {

        if (taskResult.succeeded()) {
            getContentHost().stopLoading();
            Integer value = (Integer) taskResult.getValue();
            int count = value != null ? value : 0;
            showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, count, count));
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_add_to_cart_error);
        }
    }

    /**
     * Null or empty text is ignored. A name with a reserved character opens the bad-name dialog,
     * and any other name goes to the duplicate check.
     */
    @Override
    public void onTextEntered(TextInputDialog dialog, String requestTag, String text) {

        if (!StringUtils.isNullOrEmpty(text)) {
            if (ProductGroupManager.containsReservedChar(text)) {
                showBadNameDialog(text);
            } else {
                checkGroupName(text);
            }
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String requestTag, OptionDialog.Option option) {
        // Re-open the copy dialog with the rejected name so the user can correct it.
        showCopyDialog(dialog.getExtraData().getString("bad_grp_name"));
    }

    /*//////////////////////////////////////////////////////////////////////////////////////////////
                                Private Classes
     *//////////////////////////////////////////////////////////////////////////////////////////////

    private static class ItemViewHolder extends BaseRowHolder {
        /**
         * ItemBinder creates the holder once per row view and stores it in the view's tag, so
         * recycled rows reuse it.
         */
        @UIOutlet(R.id.prod_img_view)
        public ImageView imageView;

        @UIOutlet(R.id.desc_view)
        public TextView descView;

        @UIOutlet(R.id.qty_picker)
        public QtyPickerView qtyPicker;

        @UIOutlet(R.id.cpn_view)
        public TextView cpnView;

        public ItemViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Each bind rebuilds the picker item, so the view-only state follows isEditable at bind time.
     */
    private class ItemBinder implements ItemListAdapter.ViewBinder<ProductGroupItem> {

        @Override
        public void bindView(View v, ProductGroupItem item, boolean dropDown) {

            ItemViewHolder holder = (ItemViewHolder) v.getTag();
            if (holder == null) {
                holder = new ItemViewHolder(v);
                v.setTag(holder);
            }

            // Starts empty so a recycled row without a part number does not keep the previous
            // row's text.
            String cpnText = "";
            if (!StringUtils.isNullOrEmpty(item.getCustomerPartNumber())) {
                cpnText = getResources().getString(R.string.your_pn, item.getCustomerPartNumber());
            }

            getImageLoader().loadImage(item.getImageUrl(), holder.imageView);
            holder.descView.setText(item.getDescription());
            holder.cpnView.setText(cpnText);
            holder.qtyPicker.setItem(toPickerItem(item));
            holder.qtyPicker.setCallbacks(qtyPickerCallbacks);
        }
    }

    /**
     * Only the description is upper-cased, using the default locale, and then tested for
     * containing searchText as given. For example, "Blue Pen" becomes "BLUE PEN", which matches
     * "PEN" but not "pen". A null description never matches.
     */
    private static class DescriptionFilter extends TextFilter<ProductGroupItem> {

        public DescriptionFilter(EditText editText) {
            super(editText);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected boolean matchesText(String searchText, ProductGroupItem item) {

            String desc = item.getDescription();
            return desc != null && desc.toUpperCase().contains(searchText);
        }
    }

    /**
     * The action already holds its positions, so clearing the checked rows first is harmless. With
     * unsaved quantities, every item is saved first and the action runs only after that save
     * succeeds, with its errorResId set to the quantity error. Otherwise it runs at once.
     */
    void setCallback(PendingAction callback) {
        UIUtils.clearFocus(searchInput, getActivity());
        listView.clearChoices();

        if (dirtyQtys) {
            List<ProductGroupItem> items = groupAdapter.getItems();
            callback.errorResId = R.string.title_qtys_upd_error;
            startQtysUpdate(items, callback);

        } else if (callback != null) {
            callback.execute(this);
        }
    }

    /**
     * Replaces the group's whole contents on the server with the given list. The callback rides
     * along as extra data and is read back in onQtysSaved. Delete reuses this with the items to
     * keep.
     */
    private void startQtysUpdate(List<ProductGroupItem> items, PendingAction callback) {
        getContentHost().startLoading();
        NovoTask task = ProductGroupManager.replaceGroupItemsTask(items, productGroup.getId());
        task.setExtraData(callback);
        getTaskManager().startTask(task, 1);
    }

    /**
     * Puts the saved list into loader 0, which this cast treats as a NovoObjectListLoader.
     */
    private void showItems(ProductGroupItem.ProductGroupItemList result) {
        NovoObjectListLoader loader = (NovoObjectListLoader) getLoaderManager().getLoader(0);
        loader.replaceItems(result.getItems(), null);
    }

    /**
     * itemTag keeps the source item so the picker callbacks can map back to it.
     */
    private QtyPickerView.QtyPickerItem toPickerItem(ProductGroupItem item) {

        QtyPickerView.QtyPickerItem pickerItem = new QtyPickerView.QtyPickerItem();
        pickerItem.itemTag = item;
        pickerItem.imageUrl = item.getImageUrl();
        pickerItem.description = item.getDescription();
        pickerItem.quantity = item.getQuantity();
        pickerItem.isViewOnly = !isEditable();
        return pickerItem;
    }

    /**
     * The error's message is formatted into the copy error text, so error must not be null.
     */
    private void showCopyError(Throwable error) {
        String message = getResources().getString(R.string.err_copy_group, error.getMessage());
        OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, message);
    }

    /**
     * A worked example: with 5 items, the next item after index 4 would be index 5, which is not
     * below 5, so null is returned. The item before index 0 would be -1, which also gives null.
     */
    private class QtyPickerCallbacks implements QtyPickerView.QtyPickerViewCallbacks {

        @Override
        public QtyPickerView.QtyPickerItem getNextitem(QtyPickerView.QtyPickerItem pickerItem) {

            ProductGroupItem thisItem = (ProductGroupItem) pickerItem.itemTag;
            int position = groupAdapter.indexOf(thisItem) + 1;

            if (position < groupAdapter.getCount()) {
                ProductGroupItem groupItem = (ProductGroupItem) groupAdapter.getItem(position);
                return toPickerItem(groupItem);
            } else {
                return null;
            }
        }

        @Override
        public QtyPickerView.QtyPickerItem getPreviousItem(QtyPickerView.QtyPickerItem pickerItem) {

            ProductGroupItem thisItem = (ProductGroupItem) pickerItem.itemTag;
            int position = groupAdapter.indexOf(thisItem) - 1;

            if (position >= 0) {
                ProductGroupItem groupItem = (ProductGroupItem) groupAdapter.getItem(position);
                return toPickerItem(groupItem);
            } else {
                return null;
            }
        }

        /**
         * Updates the item in place and redraws the rows. Nothing is sent until a pending action
         * or navigation saves the list. alwaysCommit is not read.
         */
        @Override
        public void onQtyChanged(QtyPickerView.QtyPickerItem pickerItem, boolean alwaysCommit) {
            ProductGroupItem groupItem = (ProductGroupItem) pickerItem.itemTag;
            groupItem.setQuantity(pickerItem.quantity);
            groupAdapter.notifyDataSetChanged();
            dirtyQtys = true;

        }

        /**
         * Passes this fragment as the provider, so the dialog obtains qtyPickerCallbacks through
         * getQtyPickerCallbacks.
         */
        @Override
        public void showQtyPickerDialog(QtyPickerView.QtyPickerItem pickerItem) {
            QtyPickerDialog.showDialog(
                    getFragmentManager(),
                    pickerItem,
                    "qty_picker_dlg",
                    ProductGroupDetailFragment.this);
        }
    }

    /**
     * Works on the visible, filtered items. Its task runs under id 2, so onAddedToCart reports the
     * result as an added-to-cart count.
     */
    private static class SaveAllQtysAction extends PendingAction {

        @Override
        public void execute(ProductGroupDetailFragment fragment) {

            fragment.getContentHost().startLoading();
            List<ProductGroupItem> items = fragment.groupAdapter.getVisibleItems();
            NovoTask task = ProductGroupManager.refreshGroupItemsTask(items);
            fragment.getTaskManager().startTask(task, 2);
        }
    }

    /**
     * Positions index the visible list, and any position at or past its end is dropped. For
     * example, positions 0 and 7 with 5 visible items keep only item 0.
     */
    private static class AddToCartAction extends PendingAction {

        private final List<Integer> positions;

        public AddToCartAction(List<Integer> positions) {
            this.positions = positions;
        }

        @Override
        public void execute(ProductGroupDetailFragment fragment) {

            List<ProductGroupItem> visibleItems = fragment.groupAdapter.getVisibleItems();
            List<ProductGroupItem> items = new ArrayList<>();

            for (Integer position : positions) {
                if (position < visibleItems.size()) {
                    items.add(visibleItems.get(position));
                }
            }

            fragment.getContentHost().startLoading();
            NovoTask task = ProductGroupManager.refreshGroupItemsTask(items);
            fragment.getTaskManager().startTask(task, 2);
        }
    }

    /**
     * Positions are mapped to visible items. The list to keep is then every item, filtered or not,
     * except those, compared with contains. For example, with items A to D, a filter showing B and
     * D, and position 1, D is removed and A, B and C are written back. Success shows a toast, and
     * failure shows the delete error.
     */
    private static class DeleteItemsAction extends PendingAction {

        private final List<Integer> positions;

        public DeleteItemsAction(List<Integer> positions) {
            this.positions = positions;
        }

        @Override
        public void execute(ProductGroupDetailFragment fragment) {
            List<ProductGroupItem> visibleItems = fragment.groupAdapter.getVisibleItems();
            List<ProductGroupItem> deletedItems = new ArrayList<>();
            for (Integer position : positions) {
                if (position < visibleItems.size()) {
                    deletedItems.add(visibleItems.get(position));
                }
            }

            // We have the list of items to be deleted.
            // Find items to be retained
            List<ProductGroupItem> itemsToRetain = new ArrayList<>();
            for (ProductGroupItem item : fragment.groupAdapter.getItems()) {
                if (!deletedItems.contains(item)) {
                    itemsToRetain.add(item);
                }
            }

            // And replace contents
            PendingAction callback = new PendingAction() {
                @Override
                public void execute(ProductGroupDetailFragment fragment) {
                    fragment.showToast(R.string.toast_grpItem_deleted);
                }
            };
            callback.errorResId = R.string.msg_group_delete_error;
            fragment.startQtysUpdate(itemsToRetain, callback);
        }
    }

    /**
     * Work deferred until unsaved quantities are saved. errorResId defaults to 0, and setCallback
     * and DeleteItemsAction set it before a save starts.
     */
    abstract static class PendingAction {

        public int errorResId = 0;

        public abstract void execute(ProductGroupDetailFragment fragment);
    }
}
