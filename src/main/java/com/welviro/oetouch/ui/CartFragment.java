package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.analytics.AnalyticsHelper;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.ManagerException;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.cart.edit.CartEditAdapter;
import com.welviro.oetouch.ui.cart.edit.CartItemViewHolders;
import com.welviro.oetouch.ui.dialogs.OrderTotalsDialog;
import com.welviro.oetouch.ui.dialogs.OrderViewSelectionDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.oetouch.ui.views.recyclers.ItemViewEvent;
import com.welviro.oetouch.ui.views.recyclers.MultiSelectMenu;
import com.welviro.oetouch.ui.views.recyclers.OnItemViewEventListener;
import com.welviro.oetouch.ui.views.recyclers.Recyclers;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class CartFragment extends PageFragment
        implements LoaderManager.LoaderCallbacks<List<CartRow>>,
        TaskManager.TaskManagerCallbacks,
        BaseAdapter.OnItemClickListener<CartItemViewHolders.ItemViewHolder>,
        MultiSelectMenu.Callback,
        View.OnClickListener,
        OptionDialog.OnOptionSelectedListener,
        OnItemViewEventListener<CartItemViewHolders.ItemViewHolder>,
        OrderViewSelectionDialog.OrderViewListener,
        SingleChoiceDialog.OptionSelectedListener {

    // UI elements
    @UIOutlet(R.id.hdg_with_views)
    private View withViewsHeader;
    @UIOutlet(R.id.hdg_without_views)
    private View withoutViewsHeader;
    @UIOutlet(R.id.cart_total_view)
    private TextView cartTotalView;
    @UIOutlet(R.id.cart_total_btn)
    private Button cartTotalButton;
    @UIOutlet(R.id.change_view_btn)
    private Button changeViewButton;
    @UIOutlet(R.id.recycler_view)
    private RecyclerView recyclerView;
    @UIOutlet(R.id.checkout_btn)
    private FloatingActionButton checkoutButton;

    // member vars
    private CartEditAdapter adapter;
    private boolean hasCartItems;
    private List<OrderView> orderViews;
    private OrderView selectedView = null;
    private double totalValue = 0;
    private double totalCogs = 0;
    private double totalComm = 0;
    private boolean firstLoad = false;

    //----------------------------------
    // Fragment overrides
    //----------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // remember whether this is the first time we're loading this page. See the
        // onLoadFinished function for how it is used
        firstLoad = (savedInstanceState == null);

        // pad the bottom of the list so the checkout button does not cover it
        int paddingPixels = UIUtils.dpToPixels(64, getActivity());
        getLayoutSettings().setBottomPadding(paddingPixels);

        // start loading the data
        getLoaderManager().initLoader(0, null, this);

        // set up the bg task manager elements
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is not checked. selectProductGroup's request 0 is the only one started
        // here.
        if (resultCode == Activity.RESULT_OK) {
            ProductGroup selectedGrp = (ProductGroup) data.getParcelableExtra("selected_group");
            if (selectedGrp != null) {
                saveCartIntoGroup(selectedGrp);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.change_view_btn:
                showOrderViewDialog();
                break;
            case R.id.checkout_btn:
                doCheckout(false);
                break;
            case R.id.cart_total_btn:
                showOrderTotals();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate the view, then hook the views
        View view = inflatePage(inflater, container, R.layout.page_cart, R.id.content_host);

        // re-create state if we need to
        if (savedInstanceState != null) {
            // Restored before the adapter is created so it starts in the saved view type. Without
            // saved state the type falls back to ExtPrc.
            selectedView = (OrderView) savedInstanceState.getParcelable("sel_view");
        }

        // create the adapter
        OrderView.ViewType viewType = selectedView == null
                ? OrderView.ViewType.ExtPrc
                : selectedView.getViewType();
        adapter = new CartEditAdapter(getContext(), viewType, getImageLoader(), savedInstanceState);

        // set up the contextual action menu
        adapter.setMultiSelectMenu(R.menu.delete_item_context, this);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemViewEventListener(this);

        Recyclers.styleAsList(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);

        // button handlers
        checkoutButton.setOnClickListener(this);

        // set up the header depending on the order views of the user
        setupForAuthenticatedUser();

        // set the fragment to use the adapter to know when to show
        getContentHost().setContentSource(adapter);
        return view;
    }

    @Override
    public void handleNavigation(NavigationRequest navigationRequest) {

        // clear any selected items
        if (adapter != null) {
            adapter.clearSelectedItems();
        }
        navigationRequest.continueNavigation();
    }

    @Override
    public void onOptionSelected(String tag, int option) {
        // The tag has the form "sel_basis:<adapter position>" and is built in changePricingBasis.
        // Tags that do not split into exactly two parts are ignored.
        if (tag.startsWith("sel_basis")) {
            String[] parts = tag.split(":");
            if (parts.length == 2) {
                int position = StringUtils.toInt(parts[1]);
                // The position was captured when the dialog opened. applyPricingBasis looks the
                // row up again and returns if it is gone.
                applyPricingBasis(position, option);
            }
        }
    }

    @Override
    public void onItemViewEvent(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event) {

        switch (event.getEventId()) {
            case 3:
                applyQuantityChange(event);
                break;
            case 6:
                applyUnitPriceChange(event);
                break;
            case 11:
                editComment(event);
                break;
            case 17:
                applyGpChange(event, true);
                break;
            case 18:
                applyGpChange(event, false);
                break;
            case 19:
                changePricingBasis(event);
                break;
            case 20:
                applyPricingFormula(event);
                break;
            default:
                break;
        }
    }

    //----------------------------------
    // TaskManager support
    //----------------------------------

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {

        // Ids match the startTask calls: 1 from setExpanded, 2 from deleteCartItems, 4 from
        // quantity and price overrides, 3 from saveCartIntoGroup. Task 5 (row expanded) has no
        // case, so its result causes no reload.
        switch (taskId) {
            case 1:
                processCartSetExpanded(result);
                break;
            case 2:
            case 4:
                processSaveResult(result);
                break;
            case 3:
                processAddItemsToCart(result);
                break;
            default:
                break;
        }
    }

    //----------------------------------
    // BaseAdapter.OnItemClickListener overrides
    //----------------------------------

    @Override
    public void onItemClick(CartItemViewHolders.ItemViewHolder holder) {

        // get the adapter position, then use it to find the row (adapter position not the same as
        // the underlying data position if showing header rows)
        int position = holder.getAdapterPosition();

        // get the cart row
        final CartRow cartRow = adapter.getItemAt(position);

        // do some sanity checks (cart data was cleared, etc.)
        if(cartRow == null) return;

        // check to see if we are showing the parent or view secondary content
        boolean showingSecondarCntnt = adapter
                .isFooterRow(position);
        // Toggling the expanded flag updates the list at once and persists it in the background.
        // No reload follows, because task 5 is not handled in onTaskFinished.
        if(showingSecondarCntnt) {

            // expanding the item - invert the flag
            cartRow.expanded = !cartRow.expanded;

            // alert the adapter of this change
            adapter.rebuildRows();

            // submit task to update
            NovoTask task = CartManager.updateRowExpanded(cartRow);
            getTaskManager().startTask(task, 5);
            return;
        }

        // check for comment elements
        if ("C".equals(cartRow.productId)) {
            CommentEditFragment fragment = new CommentEditFragment();
            fragment.startOrderComment(cartRow.id, cartRow.comment);
            getNavigator().pushPage(fragment);
            return;
        }

        // check to see if we tried to add this item
        if ("***ProductNotFound***".equals(cartRow.productId)) {
            return;
        }

        // set up our info that we'll pass along
        ProductDetailPage.CartItemInfo info = new ProductDetailPage.CartItemInfo();
        info.cartId = cartRow.id;
        info.quantity = cartRow.quantity;
        info.uom = cartRow.uom;
        info.locked = cartRow.parentId != null ;

        // set up the fragment
        ProductDetailPage fragment = new ProductDetailPage();
        fragment.setProductInfo(cartRow.productId, null, info);
        fragment.setOrigin(ProductDetailPage.Origin.Cart);

        // navigate
        getNavigator().pushPage(fragment);
    }

    //----------------------------------
    // MultiSelectMenu.Callback overrides and supporting methods
    //----------------------------------

    @Override
    public void onMultiSelectMenuDismissed() {
        exitEditMode();
    }

    @Override
    public void onMultiSelectMenuUpdate(MultiSelectMenu.Updates changes, List<Integer> selected) {

        // in edit mode the selection list does not have to be populated with items
        if (adapter.isEditing() && selected.size() == 0) {

            // we are going to prevent the menu from auto-closing if the list is empty
            changes.setDismissMenu(false);
            changes.setMenuTitle(R.string.done);

            // disable the delete button
            changes.setMenuItemEnabled(R.id.menu_delete, false);
        } else {
            // make sure the option is enabled
            changes.setMenuItemEnabled(R.id.menu_delete, true);
        }
    }

    @Override
    public boolean onMutliSelectMenuItemSelected(@IdRes int itemId, List<Integer> selected) {

        // check to see if the select item is what we care about
        if (itemId != R.id.menu_delete) {
            return false;
        }

        // create a list of all the cart ids that we want to remove...
        List<Long> cartIds = new ArrayList<>();

        // process...
        for (Integer position : selected) {
            // Selected values are adapter positions. Positions without a row are skipped, and an
            // empty id list makes deleteCartItems start nothing.
            CartRow row = adapter.getItemAt(position.intValue());
            if (row != null) {
                cartIds.add(row.id);
            }
        }

        // submit
        deleteCartItems(cartIds);
        return true;
    }

    //----------------------------------
    // options menu support
    //----------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_clear_cart:
                clearCart();
                return true;
            case R.id.menu_edit:
                enterEditMode();
                return true;
            case R.id.menu_add_to_group:
                selectProductGroup();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_add_to_group);
        if (item != null) {
            // Adding to a group is hidden while product groups are view-only.
            boolean isViewOnly = ProductGroupManager.getCurrentViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly;
            item.setVisible(!isViewOnly);
        }
    }

    //----------------------------------
    // OnOrderViewListener support
    //----------------------------------

    @Override
    public void onOrderViewSelected(OrderView orderView) {

        selectedView = orderView;
        String title = orderView != null ? orderView.getViewName() : null;
        changeViewButton.setText(title);

        // switch the adapter to the new view type
        OrderView.ViewType viewType = selectedView.getViewType();
        adapter.setViewType(viewType);
    }

    //----------------------------------
    // Implementation
    //----------------------------------

    /**
     * Sets up the action bar title and menu of the cart page
     *
     * @param actionBarConfig The current actionbar configuration
     */
    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {
        actionBarConfig.setTitleRes(R.string.title_my_cart);
        actionBarConfig.setMenuRes(R.menu.cart);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the selected order view
        if (selectedView != null) {
            outState.putParcelable("sel_view", selectedView);
        }

        // save the adapter state
        if (adapter != null) {
            adapter.saveInstanceState(outState);
        }
    }

    @NonNull
    @Override
    public Loader<List<CartRow>> onCreateLoader(int id, @Nullable Bundle args) {
        return CartManager.createLoader(getContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<CartRow>> loader,
                               List<CartRow> data) {

        // update the view with the data we loaded
        cartDataLoaded(data);

        // only the first load goes on
        if (!firstLoad) return;

        // clear the flag
        firstLoad = false;

        // start the cart task once after the first load
        setExpanded(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<CartRow>> loader) {
        cartDataLoaded(null);
    }

    private void clearCart() {

        // nothing to ask about if we have no items in the cart
        if (!hasCartItems) return;

        OptionDialog dlg = OptionDialog.showConfirmDialog(getFragmentManager(),
                OptionDialog.NO_TEXT, R.string.msg_clear_cart, "conf_clear");
        dlg.setOnOptionSelectedListener(this);
    }

    private void selectProductGroup() {

        // make sure this option is available
        if (!hasCartItems) return;

        // start the product group picker
        Intent intent = CommunicationIntents.buildBasicModalIntent(getContext(),
                ProductGroupPickerFragment.class);

        startActivityForResult(intent, 0);
    }

    private void editComment(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event) {
        CartRow row = adapter.getItemAt(event.getAdapterPosition());
        if (row == null) return;

        CommentEditFragment fragment = new CommentEditFragment();
        fragment.startItemComment(row.id, row.productDesc, row.comment);
        getNavigator().pushPage(fragment);
    }

    private boolean showOrderViews() {
        // False in kiosk mode, when the user has no order views, or when prices are hidden. The
        // total then goes to cartTotalView instead of the button.
        return !SessionManager.isCustomer() && CollectionUtils.hasItems(orderViews)
                && !SettingsManager.loadSettings(getActivity()).isHidePricing();
    }

    /**
     * Returns true when checkout may go on, and false when a row breaks its sell pack and a dialog
     * has been shown instead.
     */
    private boolean hasBrokenPackaged() {

        // check for null user or broken rule
        char rule = getSellPackRuleCode();

        // no need to perform this test - shortcut us out
        if (rule == 'N') return true;

        // get the rows
        List<CartRow> rows = adapter.getFlatItems();

        // look for the first row whose quantity is not a multiple of its sell pack
        CartRow brokenRow = null;
        if (CollectionUtils.hasItems(rows)) {
            for (CartRow row : rows) {
                // check the modulus
                if (row.quantity * row.uomQty % row.sellPackQty != 0) {
                    brokenRow = row;
                    break;
                }
            }
        }

        // check to see if we found a broken item
        if (brokenRow != null) {

            // highlight the item
            highlightItem(brokenRow);

            // determine the right message
            if (rule == 'F') {
                OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_broken_pkqty_force);

            } else {
                OptionDialog dialog = OptionDialog.showContinueDialog(getFragmentManager(),
                        OptionDialog.NO_TEXT, R.string.msg_broken_pkqty_warn, "cont_co");
                dialog.setOnOptionSelectedListener(this);
            }
            return false;
        }

        // got here we were ok
        return true;
    }

    private char getSellPackRuleCode() {
        User user = SessionManager.getUser();
        String rule = user != null ? user.getSellPackRule() : null;
        // Only the first character of the rule is used.
        return StringUtils.isNullOrEmpty(rule) ? 'N' : rule.charAt(0);
    }

    private void doCheckout(boolean passesPkgValidation) {

        User user = SessionManager.getUser();
        if (user != null && user.getDisableOrderSubmit() == Boolean.TRUE) {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_disable_orders);
            return;
        }

        // if we did not run the validation check, then at least make sure that there
        // aren't any broken packaged items in the cart
        if (passesPkgValidation || hasBrokenPackaged()) {
            goCheckout();
        }
    }

    private void goCheckout() {
        // When login is required, the login screen is shown and the cart task is not started.
        if (SessionManager.needsLogin()) {
            MainActivity activity = getMainActivity();
            if (activity != null) {
                activity.showLogin();
            }
            return;
        }
        setExpanded(true);
    }

    private void setExpanded(boolean fromActivityResult) {
        getContentHost().startLoading();

        NovoTask task = CartManager.setExpanded(fromActivityResult);
        // The flag travels with the task so processCartSetExpanded can read it back and pass it to
        // CartUtils.isTrue. The first load passes false and checkout passes true.
        task.setExtraData(fromActivityResult);
        getTaskManager().startTask(task, 1);
    }

    private void processCartSetExpanded(NovoTaskResult result) {

        if (result.succeeded()) {
            getContentHost().stopLoading();
            Boolean check = (Boolean) result.getExtraData();
            // On success the loading state is hidden, then either the reprice page is pushed or
            // the cart rows are reloaded.
            if (CartUtils.isTrue(check)) {
                RepriceConfirmPage fragment = new RepriceConfirmPage();
                fragment.setPreviousRows(adapter.getFlatItems());
                getNavigator().pushPage(fragment);
            } else {
                // reload the adapter/cursor
                getLoaderManager().restartLoader(0, null, this);
            }
        } else {
            // On failure the content area shows the reprice error instead of the list.
            getContentHost().setContentLoadingFailed(R.string.title_reprice_error);
        }
    }

    private void processSaveResult(NovoTaskResult result) {
        getContentHost().stopLoading();

        // these aren't complex tasks, so we can reload when they're done rather than bothering
        // with partial
        getLoaderManager().restartLoader(0, null, this);

        if (!result.succeeded() && result.getError() instanceof ManagerException) {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_cannot_change, result.getError().getMessage());
        }
    }

    private void processAddItemsToCart(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().stopLoading();
            showToast(R.string.toast_cart_added_to_grp);
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_ord_to_group_err);
        }
    }

    private void highlightItem(CartRow row) {

        // A row not found in the adapter gives a negative index, and nothing is scrolled.
        int index = adapter.indexOf(row);
        if (index >= 0) {
            LinearLayoutManager mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (mgr != null) {
                mgr.scrollToPosition(index);
            }
        }
    }

    /**
     * data is null after onLoaderReset. That leaves no items and all totals at 0.
     */
    private void cartDataLoaded(List<CartRow> data) {

        adapter.setItems(data);
        // Required children are priced lines too, so the totals count them as the order does.
        List<CartRow> rows = adapter.getFlatItems();
        hasCartItems = CollectionUtils.hasItems(rows);

        // calculate totals
        double total = 0.0;
        double cogs = 0.0;
        double comm = 0.0;

        if (hasCartItems) {
            for (CartRow row : rows) {
                total += getExtendedTotal(row);
                cogs += getCogsTotal(row);
                comm += getCommTotal(row);
            }
        }

        // display
        updateTotals(total, cogs, comm);

        // if we are in editing mode, don't enable check out
        if (hasCartItems && !adapter.isEditing()) {
            checkoutButton.show();
        } else {
            checkoutButton.hide();
        }
    }

    private void setupForAuthenticatedUser() {

        // load the order views of the user
        if (!SessionManager.isCustomer()) {
            User user = SessionManager.getUser();
            if (user != null && CollectionUtils.hasItems(user.getOrderViews())) {
                // Copies the user's views so that putting the default view at index 0 does not
                // change the user's own list.
                orderViews = new ArrayList<>(user.getOrderViews());
                orderViews.add(0, OrderView.defaultView());
                if (selectedView == null) {
                    selectedView = orderViews.get(0);
                }
            }
        }

        // showOrderViews needs orderViews to have items. That only happens in the block above, which
        // also guarantees selectedView is set before its name is shown.
        if (showOrderViews()) {
            // show order views
            withViewsHeader.setVisibility(View.VISIBLE);
            withoutViewsHeader.setVisibility(View.GONE);
            changeViewButton.setText(selectedView.getViewName());
            changeViewButton.setOnClickListener(this);
            cartTotalButton.setOnClickListener(this);
        } else {
            // hide order views
            withViewsHeader.setVisibility(View.GONE);
            withoutViewsHeader.setVisibility(View.VISIBLE);
        }
    }

    private void enterEditMode() {

        // set the flag, then show the menu
        adapter.setEditing(true);
        adapter.getMultiSelectMenu().show();
        checkoutButton.hide();
    }

    private void exitEditMode() {
        UIUtils.hideKeyboard(this);
        adapter.setEditing(false);
        if (hasCartItems) {
            checkoutButton.show();
        }
    }

    private double getExtendedTotal(CartRow row) {
        double val = (row.quantity * row.uomQty) * row.unitPrice;
        // Each row is rounded to cents before it is added to the totals, so totals are sums of
        // rounded rows. For example, 2 × 6 × 1.234 = 14.808, which becomes 1480.8 after × 100,
        // rounds to 1481 and gives 14.81.
        return Math.round(val * 100.0) / 100.0;
    }

    private double getCommTotal(CartRow row) {
        double val = (row.quantity * row.uomQty) * row.unitCommCost;
        return Math.round(val * 100.0) / 100.0;
    }

    private double getCogsTotal(CartRow row) {
        double val = (row.quantity * row.uomQty) * row.unitCogsCost;
        return Math.round(val * 100.0) / 100.0;
    }

    private void showOrderViewDialog() {
        OrderViewSelectionDialog.show(getFragmentManager(), orderViews, selectedView, this);
    }

    private void showOrderTotals() {

        // test
        if (selectedView == null || selectedView.getViewType() == OrderView.ViewType.ExtPrc) {
            return;
        }

        if (totalValue == 0) {
            return;
        }

        // determine which items we should be showing
        boolean showCogs = false;
        boolean showComm = false;

        // loop over the views, and set the fields appropriately
        for (OrderView view : orderViews) {
            switch (view.getViewType()) {
                case PrcCogsGp:
                    showCogs = true;
                    break;
                case PrcCommGp:
                    showComm = true;
                    break;
                default:
                    break;
            }
        }

        // bail if we don't have anything to display
        if (!(showCogs || showComm)) return;

        OrderTotalsDialog.show(getFragmentManager(), totalValue, showCogs, totalCogs, showComm, totalComm);
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option option) {

        if (tag.equals("conf_clear") && option == OptionDialog.Option.YES) {

            // Analytics are recorded in kiosk mode only, using the item count and total from the
            // last load, before the delete task runs.
            if (SessionManager.isCustomer()) {
                AnalyticsHelper.trackDeleteCart(adapter.getItemCount(), totalValue, getContext());
            }
            deleteCartItems(null);   //Cart clear

            // process click if we are forcing checkout
        } else if (tag.equals("cont_co") && option == OptionDialog.Option.CONTINUE) {
            doCheckout(true);
        }
    }

    private void deleteCartItems(List<Long> cartIds) {
        NovoTask task = null;

        // a null list clears the whole cart
        if (cartIds == null) {
            task = CartManager.clearCart();
        } else if(cartIds.size() > 0) {
            task = CartManager.removeItems(cartIds);
        }

        if (task != null) {
            getTaskManager().startTask(task, 2);
        }
    }

    private void saveCartIntoGroup(ProductGroup group) {

        // iterate over cart adapter, and collect the product items
        List<ProductGroupItem> lineItems = new ArrayList<>();
        List<CartRow> rows = adapter.getItems();
        if (CollectionUtils.hasItems(rows)) {
            for (CartRow row : rows) {
                // skip products that were not found and comment rows
                if (!"***ProductNotFound***".equals(row.productId)
                        && !"C".equals(row.productId)) {
                    ProductGroupItem item = new ProductGroupItem();
                    item.setId(row.productId);
                    item.setDescription(row.productDesc);
                    item.setQuantity(row.quantity);
                    item.setImageUrl(row.thumbnailUrl);
                    item.setSellPackQty(row.sellPackQty);
                    item.setDefaultUom(row.uom);
                    lineItems.add(item);
                }
            }
        }

        // only save if we have items
        if (CollectionUtils.hasItems(lineItems)) {

            if (SessionManager.isCustomer()) {
                AnalyticsHelper.trackSaveToGroup(group.getName(), lineItems.size(), getContext());
            }

            // start the task
            getContentHost().startLoading();

            NovoTask task = ProductGroupManager.saveGroupItemsTask(lineItems, group);
            getTaskManager().startTask(task, 3);
        }
    }

    private void applyGpChange(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event, boolean cogsMode) {
        CartRow row = adapter.getItemAt(event.getAdapterPosition());
        if (row == null) return;

        // check for a valid value
        double val = StringUtils.toDouble(event.getSourceViewValue());
        String valStr = DateFormatter.formatPercent(val);

        // check to see if there is any change
        String rowStr = cogsMode
                ? DateFormatter.formatPercent(row.cogsGp)
                : DateFormatter.formatPercent(row.commGp);

        if (valStr.equals(rowStr)) return;

        // we want to use the existing cost
        double cost = cogsMode
                ? row.cogsCost
                : row.commCost;

        // get a price override
        PriceOverride priceOverride = createPriceOverride(row);
        priceOverride.setGpOverride(val);
        priceOverride.setCost(cost);
        // Both costs are always sent. The cost type flag tells which one the gross profit override
        // applies to.
        priceOverride.setCogsCost(row.cogsCost);
        priceOverride.setCommCost(row.commCost);
        priceOverride.setCostTypeIsCOGS(cogsMode);

        NovoTask task = CartManager.applyPriceOverride(priceOverride);
        getContentHost().startLoading();
        getTaskManager().startTask(task, 4);
    }

    private void applyUnitPriceChange(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event) {

        // an empty value resets the price
        CartRow row = adapter.getItemAt(event.getAdapterPosition());
        if (row == null) return; // this is just not valid - prevents NPEs

        // we will get back an empty string, or a formatted string if this is different
        String val = event.getSourceViewValue();

        // check for strings, or the price
        Double price = StringUtils.isNullOrEmpty(val) ? null : StringUtils.toDouble(val);
        if (price == null || !price.equals(row.price)) {

            // get a price override with the information we need to update the price
            PriceOverride override = createPriceOverride(row);
            override.setPriceOverride(price);
            override.setCost(row.cogsCost);
            override.setCogsCost(row.cogsCost);
            override.setCommCost(row.commCost);

            NovoTask task = CartManager.applyPriceOverride(override);
            getContentHost().startLoading();
            getTaskManager().startTask(task, 4);
        }
    }

    private void applyQuantityChange(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event) {

        // Always submits, even when the quantity is unchanged. The item id comes from the event
        // rather than from a row lookup.
        NovoTask task = CartManager.updateQuantity(event.getItemId(),
                StringUtils.toInt(event.getSourceViewValue()));
        getContentHost().startLoading();
        getTaskManager().startTask(task, 4);
    }

    private void changePricingBasis(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event) {

        // get the row - we are going to show the user a list of available pricing bases so that they
        // can select

        CartRow row = adapter.getItemAt(event.getAdapterPosition());
        if (row == null) return;

        // build the list of basis
        String tag = String.format("%s:%d", "sel_basis", Integer.valueOf(event.getAdapterPosition()));
        // indexOf gives -1 when the current basis is not among the available ones.
        int selectedIndex = row.basisNames.indexOf(row.currentBasis);
        SingleChoiceDialog.showWithOptions(getFragmentManager(),
                R.string.title_select_basis, row.basisNames, selectedIndex, tag, this);
    }

    private void applyPricingBasis(int position, int item) {

        CartRow row = adapter.getItemAt(position);
        if (row == null) return;

        String basis = null;
        // The choice index is range-checked against the row's current bases. An out-of-range index
        // or the same basis is a no-op.
        if (item >= 0 && item < row.basisNames.size()) {
            basis = row.basisNames.get(item);
        }

        // check to see if the basis we've selected is still the one
        if (basis == null || basis.equals(row.currentBasis)) {
            return;
        }

        // get a price override with the information we need to update the price
        PriceOverride override = createPriceOverride(row);
        override.setBasis(basis);
        // The existing formula is carried over unchanged when only the basis changes.
        override.setFormula(row.currentFormula);
        override.setCost(row.cogsCost);
        override.setCogsCost(row.cogsCost);
        override.setCommCost(row.commCost);

        NovoTask task = CartManager.applyPriceOverride(override);
        getContentHost().startLoading();
        getTaskManager().startTask(task, 4);
    }

    private void applyPricingFormula(ItemViewEvent<CartItemViewHolders.ItemViewHolder> event) {

        CartRow row = adapter.getItemAt(event.getAdapterPosition());
        if (row == null) return;

        String srcVal = event.getSourceViewValue();
        // An unchanged formula starts no task.
        if (srcVal.equals(row.currentFormula)) return;

        // get a price override with the information we need to update the price
        PriceOverride override = createPriceOverride(row);
        override.setBasis(row.currentBasis);
        override.setFormula(srcVal);
        override.setCost(row.cogsCost);
        override.setCogsCost(row.cogsCost);
        override.setCommCost(row.commCost);

        NovoTask task = CartManager.applyPriceOverride(override);
        getContentHost().startLoading();
        getTaskManager().startTask(task, 4);
    }

    private PriceOverride createPriceOverride(CartRow row) {

        // get our helper values
        String customerId = SessionManager.getShipToId();
        User user = SessionManager.getUser();
        // Without a user, the branch id is an empty string.
        String branchId = user != null ? user.getHomeBranch() : "";

        // create an override
        PriceOverride override = new PriceOverride();
        override.setCartItemId(row.id);
        override.setProductId(row.productId);
        override.setCustomerId(customerId);
        override.setBranchId(branchId);
        override.setQuantity(row.quantity);

        return override;
    }

    /**
     * The totals are kept for showOrderTotals and the kiosk analytics when the cart is cleared.
     */
    private void updateTotals(double total, double cogs, double comm) {

        totalValue = total;
        totalCogs = cogs;
        totalComm = comm;

        boolean hidePrices = SettingsManager.loadSettings(getContext()).isHidePricing();

        String amount;
        String valStr;
        // When prices are hidden, the label replaces the amount entirely.
        if (hidePrices) {
            valStr = getResources().getString(R.string.hidden_price_label);
        } else {
            amount = DateFormatter.formatCurrency(total);
            valStr = getResources().getString(R.string.section_cart_total, amount);
        }

        if (showOrderViews()) {
            cartTotalButton.setText(valStr);
        } else {
            cartTotalView.setText(valStr);
        }
    }
}
