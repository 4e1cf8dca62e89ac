/*
 * Shows the lines of one order release in a list and lets the user edit each line's quantity,
 * price, GP values, basis and formula, delete lines, and save the release. Each per-line edit is
 * sent at once as a PriceOverride through OrderManager.changePrice, and the server's answer is
 * written back into that line's overrides. Order and line edits build up in the release held by
 * the OrderEditController, which comes from the hosting OrderEditActivity. On save or close,
 * buildReleaseDraft copies the order and every line, keeps only the override fields that differ
 * from the stored values, and adds removed lines as deletions. It returns null when nothing
 * differs, which also serves as the dirty check before the discard prompt. Three background tasks
 * share the TaskManager and are told apart by task id in onTaskFinished, and a 409 on save leads
 * to a refetch of the release.
 */
package com.welviro.oetouch.ui.orderedit;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderLineOverrides;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.CommentEditFragment;
import com.welviro.oetouch.ui.PageFragment;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.OrderViewSelectionDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.orderedit.holders.OrderLineHolder;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.oetouch.ui.views.recyclers.ItemViewEvent;
import com.welviro.oetouch.ui.views.recyclers.MultiSelectMenu;
import com.welviro.oetouch.ui.views.recyclers.OnItemViewEventListener;
import com.welviro.oetouch.ui.views.recyclers.Recyclers;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderEditPage extends PageFragment
        implements MultiSelectMenu.Callback,
        View.OnClickListener, OrderViewSelectionDialog.OrderViewListener,
        TaskManager.TaskManagerCallbacks, OnItemViewEventListener<OrderLineHolder>,
        SingleChoiceDialog.OptionSelectedListener, OptionDialog.OnOptionSelectedListener,
        BaseAdapter.OnItemClickListener<OrderLineHolder> {

    /**
     * Task ids passed to startTask and matched in onTaskFinished; each id maps to exactly one
     * result handler, so a new kind of task needs its own id and its own case there.
     */
    private static final int UPDATE_PENDING_CHANGES_TASK_ID = 1;
    private static final int CHANGE_PRICE_TASK_ID = 2;
    private static final int FETCH_ORDER_RELEASE_TASK_ID = 3;
    @UIOutlet(R.id.oid_view)
    private TextView orderIdView;
    @UIOutlet(R.id.change_view_btn)
    private Button changeViewButton;
    @UIOutlet(R.id.recycler_view)
    private RecyclerView recyclerView;
    @UIOutlet(R.id.add_item_btn)
    private FloatingActionButton addItemButton;
    /**
     * Created in onCreateView and given the release's line list; its adapter positions are how
     * submitOverride, the multi-select menu and the basis dialog find a line again.
     */
    private OrderLineAdapter adapter;
    /**
     * Stays null until setupViewSelector finds order views on the user; once set, index 0 is the
     * default view and the user's own views follow it.
     */
    private List<OrderView> orderViews;

    /**
     * Taken from the hosting activity's presenter in onActivityCreated; it holds the release, the
     * pending and focus lines, and the removed lines that refreshOrderLines and buildReleaseDraft
     * read.
     */
    private OrderEditController orderEditModel;

    /**
     * Restored from saved state under "sel_view" in onCreateView before the adapter is built, so
     * after recreation the list comes back in the same view type.
     */
    private OrderView selectedView = null;

    // region dirty controlling methods

    private void refreshOrderLines() {
        // add any pending line to current order release items
        OrderLine pendingLine = orderEditModel.getPendingLine();
        boolean pendingItemAdded = false;
        // The pending line is appended to the release's own line list, so it shows as the last row
        // and the later draft finds it among the release lines rather than as an extra line.
        if (pendingLine != null) {
            OrderRelease release = orderEditModel.getOrderRelease();
            List<OrderLine> lines = release.getOrderLines();
            lines.add(pendingLine);
            pendingItemAdded = true;
        }
        orderIdView.setText(orderEditModel.getOrder().getOrderId());
        adapter.setLines(orderEditModel.getOrderRelease().getOrderLines());
        // After setLines the pending line is the last item: four existing lines plus the pending
        // one give a count of 5 and a scroll to position 4.
        if (pendingItemAdded) {
            int itemPosition = adapter.getItemCount() - 1;
            Recyclers.scrollToListPosition(recyclerView, itemPosition);
        }

        // submit the line waiting to be added (if any)
        OrderLine focusUpdatedLine = orderEditModel.getFocusLine();
        // A focus line from the controller is saved straight away; passing it to submitRelease
        // marks the save as an add-item save, so handleSaveResult keeps the screen open
        // afterwards.
        if (focusUpdatedLine != null) {
            submitRelease(focusUpdatedLine);
        }
    }

    // endregion

    private void showViewPicker() {
        // The dialog reports the user's choice back through onOrderViewSelected on this page.
        OrderViewSelectionDialog.show(getFragmentManager(), orderViews, selectedView, this);
    }

    private void handleSaveResult(NovoTaskResult result) {
        // Result of the UPDATE_PENDING_CHANGES task; its extra data is the addItem flag that
        // submitRelease attached.
        if (result.succeeded()) {
            getContentHost().stopLoading();
            Boolean addItem = (Boolean) result.getExtraData();
            // On an add-item save, the release returned by the server replaces the local one and
            // the list scrolls to its end, where the new line sits. A plain save closes with
            // force, because the changes are now stored.
            if (addItem != null && addItem) {
                orderEditModel.setOrderRelease((OrderRelease) result.getValue());
                adapter.setLines(orderEditModel.getOrderRelease().getOrderLines());
                Recyclers.scrollToListPosition(recyclerView, adapter.getItemCount() - 1);
            } else {
                closeScreen(true);
            }
        } else {
            OrderEditController viewModel = orderEditModel;
            OrderRelease viewModelRelease = viewModel != null ? viewModel.getOrderRelease() : null;
            boolean handledAsFatalError = true;
            if (result.getError() instanceof ResourceErrorException) {
                ResourceErrorException error = (ResourceErrorException) result.getError();
                int statusCode = error.getError().getStatusCode();
                // A 409 with a known release is not shown as an error: the release is refetched,
                // and the server's message travels as extra data so handleReleaseUpdate can show
                // it as a warning. Any other failure, or a 409 with no release, shows the host's
                // error state.
                if (statusCode == 409 && viewModelRelease != null) {
                    handledAsFatalError = false;
                    // on a conflict, fetch the current version of the order release
                    String orderId = viewModelRelease.getOrder().getOrderId();
                    String orderReleaseId = viewModelRelease.getOrder().getOrderReleaseId();
                    getContentHost().startLoading();
                    NovoTask task = OrderManager.fetchOrderRelease(getContext(), orderId, orderReleaseId);
                    task.setExtraData(result.getError().getMessage());
                    getTaskManager().startTask(task, FETCH_ORDER_RELEASE_TASK_ID);
                }
            }
            if (handledAsFatalError) {
                getContentHost().showError();
            }
        }
    }

    private void handlePriceChange(ItemViewEvent<OrderLineHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        OrderLineOverrides overrides = line.getLineOverrides();
        int adapterPosition = event.getAdapterPosition();
        String sourceViewValue = event.getSourceViewValue();
        boolean bClearPriceRequest = false;
        // An emptied price field means "clear the override" only when the line already has a price
        // override. If it has none, the row is redrawn to put back its text and nothing is sent.
        if (StringUtils.isNullOrEmpty(sourceViewValue)) {
            if (line.getPriceOverride()) {
                bClearPriceRequest = true;
            } else {
                adapter.notifyItemChanged(adapterPosition);
                return;
            }
        }

        double price = StringUtils.toDouble(sourceViewValue);
        // For a clear request the parsed value is never used, because the || stops before
        // isPriceChanged. Otherwise a price equal to the current override price, such as 12.5
        // against 12.5, sends nothing.
        if (bClearPriceRequest || isPriceChanged(price, overrides.getPrice())) {
            PriceOverride priceOverride = createPriceOverride(line);
            priceOverride.setQuantity(overrides.getQuantity());
            priceOverride.setCost(line.getCogsCost());
            priceOverride.setCogsCost(line.getCogsCost());
            priceOverride.setCommCost(line.getCommCost());
            // A clear request carries the line item id and the release id but no new price; an
            // ordinary edit carries only the new price on top of the common quantity and cost
            // fields.
            if (bClearPriceRequest) {
                priceOverride.setLineItemId(line.getLineOverrides().getLineItemId());
                priceOverride.setReleaseId(orderEditModel.getOrderRelease().getOrder().getOrderReleaseId());
            } else {
                priceOverride.setPriceOverride(price);
            }
            submitOverride(priceOverride, adapterPosition);
        }
    }

    private void handleQuantityChange(ItemViewEvent<OrderLineHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        int adapterPosition = event.getAdapterPosition();
        int prevQuantity = line.getLineOverrides().getQuantity();
        int newQuantity = StringUtils.toInt(event.getSourceViewValue());
        char code = getSellPackRuleCode();

        // An unchanged quantity sends nothing to the server.
        if (newQuantity == prevQuantity) {
            return;
        }

        // The quantity is checked against the line's sell pack only when the user's rule code is
        // 'F'.
        if (code == 'F') {
            // friendly warning, if the sell pack quantity does not match the sell pack rule
            // just don't set the value for the quantity override
            int itemSellPack = Math.max(1, line.getSellPackQty());
            if (newQuantity % itemSellPack != 0) {
                adapter.notifyItemChanged(event.getAdapterPosition());
                String msg = getResources().getString(R.string.msg_bad_ovrd_qty,
                        itemSellPack);
                OptionDialog.showErrorMessage(getFragmentManager(), -1, msg);
                return;
            }
        }

        // Unlike price and GP edits, a quantity change always carries the release id and the line
        // item id, and the new quantity replaces the one createPriceOverride seeded.
        PriceOverride priceOverride = createPriceOverride(line);
        priceOverride.setReleaseId(orderEditModel.getOrderRelease().getOrder().getOrderReleaseId());
        priceOverride.setLineItemId(line.getLineOverrides().getLineItemId());
        priceOverride.setQuantity(newQuantity);
        priceOverride.setCost(line.getCogsCost());
        priceOverride.setCogsCost(line.getCogsCost());
        priceOverride.setCommCost(line.getCommCost());
        submitOverride(priceOverride, adapterPosition);
    }

    private void setupViewSelector() {
        User user = SessionManager.getUser();
        // When the user has no order views, the button is hidden and orderViews stays null, so the
        // picker cannot be opened.
        if (!CollectionUtils.hasItems(user.getOrderViews())) {
            changeViewButton.setVisibility(View.GONE);
            return;
        }

        orderViews = new ArrayList<>(user.getOrderViews());
        // The default view goes in at index 0. A selectedView restored from state is kept;
        // otherwise the default view becomes the selection.
        orderViews.add(0, OrderView.defaultView());
        if (selectedView == null) {
            selectedView = orderViews.get(0);
        }
        changeViewButton.setVisibility(View.VISIBLE);
        changeViewButton.setText(selectedView.getViewName());
        changeViewButton.setOnClickListener(this);
    }

    private void openAddItemScreen() {
        ProductSearchPage page = new ProductSearchPage();
        getNavigator().pushPage(page);
    }

    private OrderEditActivity getOrderEditActivity() {
        return (OrderEditActivity) getActivity();
    }

    private char getSellPackRuleCode() {
        User user = SessionManager.getUser();
        String sellPackRule = user != null ? user.getSellPackRule() : null;
        // Returns 'N' when there is no user or the rule is null or empty, and otherwise the rule's
        // first character; only 'F' changes behaviour, in handleQuantityChange.
        return StringUtils.isNullOrEmpty(sellPackRule) ? 'N' : sellPackRule.charAt(0);
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_order_detail);
        config.setShowSearch(true);
        config.setRightIconRes(R.drawable.ic_close);
        config.setMenuRes(R.menu.order_edit_items);
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        // The add button follows the page's visibility, shown only while the page is visible to
        // the user.
        if (isVisibleToUser) {
            addItemButton.show();
        } else {
            addItemButton.hide();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller must be fetched before refreshOrderLines, which reads it. The adapter and
        // the outlet views it touches already exist, because onCreateView runs earlier in the
        // fragment lifecycle.
        orderEditModel = getOrderEditActivity().getPresenter();
        refreshOrderLines();
        // Registers this page to receive onTaskFinished for the three task ids.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_view_btn:
                showViewPicker();
                break;

            case R.id.add_item_btn:
                openAddItemScreen();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_order_edit_items, R.id.content_host);
        if (savedInstanceState != null) {
            selectedView = savedInstanceState.getParcelable("sel_view");
        }
        // When no view was restored, the adapter starts in the ExtPrc view type.
        OrderView.ViewType viewType = selectedView == null ? OrderView.ViewType.ExtPrc : selectedView.getViewType();
        // The adapter gets the saved bundle so it can restore the state it wrote in
        // onSaveInstanceState.
        adapter = new OrderLineAdapter(getContext(), viewType, savedInstanceState);
        adapter.setMultiSelectMenu(R.menu.delete_item_context, this);
        adapter.setOnItemViewEventListener(this);
        adapter.setOnItemClickListener(this);
        Recyclers.styleAsList(getContext(), recyclerView);
        recyclerView.setAdapter(adapter);

        setupViewSelector();
        addItemButton.setOnClickListener(this);

        // The content host uses the adapter as its content source; the loading and error states
        // around each task are shown through getContentHost.
        getContentHost().setContentSource(adapter);

        return view;
    }

    @Override
    public void onItemViewEvent(ItemViewEvent<OrderLineHolder> event) {
        // Event ids come from the row holders. Ids 3 and 4 both go to handleGpChange and differ
        // only in the isCogs flag, which is true for 3; any other id is ignored.
        switch (event.getEventId()) {
            case 0:
                handleQuantityChange(event);
                break;
            case 1:
                openLineDetail(event);
                break;
            case 2:
                handlePriceChange(event);
                break;
            case 3:
                handleGpChange(event, true);
                break;
            case 4:
                handleGpChange(event, false);
                break;
            case 5:
                handleFormulaEdit(event);
                break;
            case 6:
                pickBasis(event);
                break;
        }
    }

    @Override
    public boolean onMutliSelectMenuItemSelected(@IdRes int menuItemId, List<Integer> itemsPositions) {
        // Only the delete item is handled, and its selected positions are passed on to
        // deleteLines; any other item returns false so it is not consumed.
        switch (menuItemId) {
            case R.id.menu_delete:
                deleteLines(itemsPositions);
                return true;
        }
        return false;
    }

    @Override
    public void onMultiSelectMenuDismissed() {

    }

    @Override
    public void onMultiSelectMenuUpdate(MultiSelectMenu.Updates updates, List<Integer> itemsPositions) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home calls closeScreen without force, so unsaved changes raise the discard prompt.
            // Done saves with no pending item, and submitRelease closes the screen when nothing
            // changed.
            case android.R.id.home:
                closeScreen(false);
                return true;
            case R.id.menu_edit:
                getNavigator().pushPage(new ShipInfoFragment());
                return true;
            case R.id.menu_done:
                submitRelease(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedView != null) {
            // "sel_view" must match the key read back in onCreateView; the adapter then writes its
            // own state into the same bundle.
            outState.putParcelable("sel_view", selectedView);
        }
        if (adapter != null) {
            adapter.saveInstanceState(outState);
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Ids other than the three task constants are ignored.
        switch (taskId) {
            case UPDATE_PENDING_CHANGES_TASK_ID:
                handleSaveResult(result);
                break;

            case CHANGE_PRICE_TASK_ID:
                handleOverrideResult(result);
                break;

            case FETCH_ORDER_RELEASE_TASK_ID:
                handleReleaseUpdate(result);
                break;
        }
    }

    private void handleOverrideResult(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().stopLoading();
            PriceOverride override = (PriceOverride) result.getValue();
            // A refused change shows the server's message and leaves the line's overrides
            // untouched.
            if (!override.isChangeAllowed()) {
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_cannot_change, override.getMessage());
            } else {
                // The position is the one submitOverride attached. The server's quantity, basis
                // and formula are written into that line's overrides before the row is redrawn.
                Integer adapterPosition = (Integer) result.getExtraData();
                if (adapterPosition != null) {
                    OrderLine line = adapter.getLine(adapterPosition);
                    OrderLineOverrides overrides = line.getLineOverrides();
                    overrides.setQuantity(override.getQuantity());
                    overrides.setBasisName(override.getBasis());
                    overrides.setFormula(override.getFormula());

                    Double updatedPrice = override.getUpdatedPrice();
                    // A returned price becomes the override price, and the line's flag is set by
                    // whether it differs from the unit price: 9.5 against a unit price of 10.0
                    // sets the flag, while 10.0 clears it.
                    if (updatedPrice != null) {
                        overrides.setPrice(updatedPrice);
                        line.setPriceOverride(isPriceChanged(updatedPrice, line.getUnitPrice()));
                    }
                    // When the server returns no GP figure, the line's own value is stored
                    // instead, so every successful response rewrites both GP overrides.
                    Double updatedGPCogsCost = override.getUpdatedGPCogsCost();
                    overrides.setGpCogs(updatedGPCogsCost == null ? line.getGpCogs() : updatedGPCogsCost);
                    Double updatedGPCommCost = override.getUpdatedGPCommCost();
                    overrides.setGpComm(updatedGPCommCost == null ? line.getGpComm() : updatedGPCommCost);
                    adapter.notifyItemChanged(adapterPosition);
                }
            }
        } else {
            getContentHost().showError();
        }
    }

    @Override
    public void handleNavigation(NavigationRequest request) {
        // A dismiss request is cancelled and routed through closeScreen, so leaving this way also
        // raises the discard prompt when changes are pending. Other directions pass through
        // untouched.
        if (request.getDirection() == NavigationRequest.NavigationDirection.DismissCurrent) {
            closeScreen(false);
            request.cancelNavigation();
        }
    }

    @Override
    public void onOrderViewSelected(OrderView view) {
        // The picked view is shown on the button and also applied to the adapter's view type.
        selectedView = view;
        changeViewButton.setText(selectedView != null ? selectedView.getViewName() : null);
        adapter.setViewType(selectedView.getViewType());
    }

    @Override
    public void onOptionSelected(String tag, int index) {
        // Basis picks come back with the tag "sel_basis:<position>" built in pickBasis; for
        // example, "sel_basis:3" splits into two parts and the chosen index is applied to row 3.
        // Other tags, or tags that do not split into exactly two parts, are ignored.
        if (tag.startsWith("sel_basis")) {
            String[] parts = tag.split(":");
            if (parts.length == 2) {
                int adapterPosition = StringUtils.toInt(parts[1]);
                applyBasis(adapterPosition, index);
            }
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option option) {
        // Only DISCARD_CHANGES acts, closing with force; any other answer leaves the screen open
        // with its edits.
        if (option == OptionDialog.Option.DISCARD_CHANGES) {
            closeScreen(true);
        }
    }

    private void handleFormulaEdit(ItemViewEvent<OrderLineHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        OrderLineOverrides overrides = line.getLineOverrides();
        int adapterPosition = event.getAdapterPosition();
        String editedFormulaText = event.getSourceViewValue();
        // Formula text that is unchanged sends nothing.
        if (editedFormulaText.equals(overrides.getFormula())) {
            return;
        }

        PriceOverride override = createPriceOverride(line);
        String basisName = overrides.getBasisName();
        // The basis falls back to the line's own basis when the override has none.
        if (StringUtils.isNullOrEmpty(basisName)) {
            basisName = line.getBasisName();
        }
        // A cost is set only for the "Order COGS" and "Order Comm" bases, and any other basis
        // leaves it as PriceOverride starts it. Both COGS and Comm costs are sent in every case.
        if ("Order COGS".equals(basisName)) {
            override.setCost(line.getCogsCost());
        } else if ("Order Comm".equals(basisName)) {
            override.setCost(line.getCommCost());
        }
        override.setCogsCost(line.getCogsCost());
        override.setCommCost(line.getCommCost());
        override.setBasis(basisName);
        override.setFormula(editedFormulaText);
        submitOverride(override, adapterPosition);
    }

    @Override
    public void onItemClick(OrderLineHolder holder) {
        OrderLine line = holder.getLine();
        if (line == null) {
            return;
        }

        // Tapping a row opens the comment editor only for order comment lines, and other rows
        // ignore the tap. The editor receives the row position together with the line.
        if (line.isOrderCommentLine()) {
            CommentEditFragment commentPage = new CommentEditFragment();
            commentPage.startLineComment(holder.getAdapterPosition(), line);
            getNavigator().pushPage(commentPage);
        }
    }

    private void submitRelease(OrderLine pendingItem) {
        // A non-null item makes this an add-item save. The flag travels as extra data, so
        // handleSaveResult knows whether to stay on the screen or close it.
        boolean addItem = pendingItem != null;
        OrderRelease pendingChanges = buildReleaseDraft(pendingItem);
        if (pendingChanges != null) {
            NovoTask task = OrderManager.updateOrderLines(pendingChanges);
            task.setExtraData(addItem);
            getContentHost().startLoading();
            getTaskManager().startTask(task, UPDATE_PENDING_CHANGES_TASK_ID);
        } else if (!addItem) {
            // no changes have been made and no item to add, close screen
            closeScreen(true);
        }
    }

    private void handleReleaseUpdate(NovoTaskResult result) {
        // Result of the refetch started after a 409: the fetched release replaces the controller's
        // and the list is reset from it. The server message passed along as extra data is then
        // shown in a plain alert with an OK button.
        if (result.succeeded()) {
            getContentHost().stopLoading();
            if (orderEditModel != null) {
                OrderRelease updatedRelease = (OrderRelease) result.getValue();
                orderEditModel.setOrderRelease(updatedRelease);
                adapter.setLines(orderEditModel.getOrderRelease().getOrderLines());
            }
            String warning = (String) result.getExtraData();
            if (!StringUtils.isNullOrEmpty(warning)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(warning);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog warningDlg = builder.create();
                warningDlg.show();
            }
        } else {
            getContentHost().showError();
        }
    }

    private void pickBasis(ItemViewEvent<OrderLineHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        List<String> basisNames = line.getBasisNames();
        String currentBasis = line.getLineOverrides().getBasisName();
        // The index stays -1 when the override's current basis is not in the line's list, and the
        // dialog is given that -1.
        int currentBasisIndex = -1;
        for (int i = 0, n = basisNames.size(); i < n; i++) {
            String basisName = basisNames.get(i);
            if (basisName.equals(currentBasis)) {
                currentBasisIndex = i;
                break;
            }
        }

        // The row position is packed into the tag because the answer comes back through
        // onOptionSelected, which has no access to the event.
        String tag = String.format("%s:%d", "sel_basis", event.getAdapterPosition());
        SingleChoiceDialog.showWithOptions(getFragmentManager(), R.string.title_select_basis, basisNames, currentBasisIndex, tag, this);
    }

    private boolean isSameDay(Date one, Date two) {
        // Compares calendar year, month and day in the default time zone and ignores the time of
        // day: 09:00 and 23:00 on one date match, but 23:59 and 00:01 the next day do not.
        Calendar firstDay = Calendar.getInstance();
        firstDay.setTime(one);
        Calendar secondDay = Calendar.getInstance();
        secondDay.setTime(two);
        return firstDay.get(Calendar.YEAR) == secondDay.get(Calendar.YEAR) &&
                firstDay.get(Calendar.MONTH) == secondDay.get(Calendar.MONTH) &&
                firstDay.get(Calendar.DAY_OF_MONTH) == secondDay.get(Calendar.DAY_OF_MONTH);
    }

    private void openLineDetail(ItemViewEvent<OrderLineHolder> event) {
        OrderLine line = event.getItemHolder().getLine();
        // Unlike onItemClick, this opens the comment editor for a line of any type.
        CommentEditFragment commentPage = new CommentEditFragment();
        commentPage.startLineComment(event.getAdapterPosition(), line);
        getNavigator().pushPage(commentPage);
    }

    private OrderRelease buildReleaseDraft(OrderLine pendingItem) {
        // Returns null when there is no release or nothing differs. Otherwise it returns a new
        // release holding the copied order, a copy of every current line whose overrides contain
        // only changed fields, any pending item, and the removed lines.
        OrderRelease release = orderEditModel.getOrderRelease();
        if (release == null) {
            return null;
        }
        OrderRelease releaseDraft = new OrderRelease();
        Pair<Boolean, Order> orderCopy = copyOrderWithOverrides(release.getOrder());
        boolean hasChanges = CartUtils.isTrue(orderCopy.first);
        releaseDraft.setOrder(orderCopy.second);
        List<OrderLine> lineChanges = new ArrayList<>();
        // check current release lines for any changes
        for (OrderLine line : release.getOrderLines()) {
            Pair<Boolean, OrderLine> lineCopy = copyLineWithOverrides(line);
            hasChanges = hasChanges || CartUtils.isTrue(lineCopy.first);
            lineChanges.add(lineCopy.second);
        }
        // check to see if we have any pending item to add; one that refreshOrderLines already put
        // among the release lines is sent as copied above
        if (pendingItem != null) {
            if (!release.getOrderLines().contains(pendingItem)) {
                lineChanges.add(pendingItem);
            }
            // A pending item always counts as a change, even when refreshOrderLines already put it
            // in the list.
            hasChanges = true;
        }

        // check to see if we have lines marked for deletion
        for (OrderLine line : orderEditModel.getRemovedLines()) {
            // Removed lines whose line item id is "N" are left out entirely. The rest have their
            // overrides reset and flagged for deletion in place on the controller's line objects,
            // so every call does this, including closeScreen's dirty check.
            if (!"N".equals(line.getLineItemId())) {
                OrderLineOverrides overrides = line.getLineOverrides();
                overrides.setPrice(null);
                overrides.setLineItemId(null);
                overrides.setProductComment(null);
                overrides.setQuantity(0);
                overrides.setBasisName(null);
                overrides.setFormula(null);
                overrides.setClearPrice(false);
                overrides.setDeleteProduct(true);
                lineChanges.add(line);
                hasChanges = true;
            }
        }

        releaseDraft.setOrderLines(lineChanges);
        return hasChanges ? releaseDraft : null;
    }

    private void handleGpChange(ItemViewEvent<OrderLineHolder> event, boolean isCogs) {
        OrderLine line = event.getItemHolder().getLine();
        int adapterPosition = event.getAdapterPosition();
        // isCogs selects which GP value the entry is compared against and which cost goes into
        // setCost, and it is also sent as the cost type.
        double gpValue = StringUtils.toDouble(event.getSourceViewValue());
        // The comparison is made on the formatted percent text, so an entry that formats the same
        // as the current value sends nothing.
        if (!DateFormatter.formatPercent(gpValue).equals(
                DateFormatter.formatPercent(isCogs ? line.getGpCogs() : line.getGpComm()))) {
            PriceOverride priceOverride = createPriceOverride(line);
            priceOverride.setGpOverride(gpValue);
            priceOverride.setCost(isCogs ? line.getCogsCost() : line.getCommCost());
            priceOverride.setCogsCost(line.getCogsCost());
            priceOverride.setCommCost(line.getCommCost());
            priceOverride.setCostTypeIsCOGS(isCogs);
            submitOverride(priceOverride, adapterPosition);
        }
    }

    private PriceOverride createPriceOverride(OrderLine line) {
        // Builds the common base for every override: the ship-to customer, the user's home branch
        // (an empty string when there is no user), the product and the current override quantity.
        // Callers then add the costs and the field being changed.
        String customerId = SessionManager.getShipToId();
        User user = SessionManager.getUser();
        String branchId = user != null ? user.getHomeBranch() : "";

        OrderLineOverrides overrides = line.getLineOverrides();

        PriceOverride priceOverride = new PriceOverride();
        priceOverride.setCustomerId(customerId);
        priceOverride.setBranchId(branchId);
        priceOverride.setProductId(line.getProductId());
        priceOverride.setQuantity(overrides.getQuantity());
        return priceOverride;
    }

    private void applyBasis(int adapterPosition, int pickedIndex) {
        OrderLine line = adapter.getLine(adapterPosition);
        OrderLineOverrides overrides = line.getLineOverrides();
        List<String> basisNames = line.getBasisNames();
        // An index outside the basis list, or a basis equal to the one already in the override,
        // sends nothing.
        String selectedBasis = (pickedIndex < 0 || pickedIndex >= basisNames.size()) ? null :
                basisNames.get(pickedIndex);
        if (selectedBasis == null || selectedBasis.equals(overrides.getBasisName())) {
            return;
        }

        PriceOverride override = createPriceOverride(line);
        String formula = overrides.getFormula();
        // The formula falls back to the line's own formula when the override has none, so the new
        // basis is sent together with the formula currently in effect.
        if (StringUtils.isNullOrEmpty(formula)) {
            formula = line.getFormula();
        }
        if ("Order COGS".equals(selectedBasis)) {
            override.setCost(line.getCogsCost());
        } else if ("Order Comm".equals(selectedBasis)) {
            override.setCost(line.getCommCost());
        }
        override.setCogsCost(line.getCogsCost());
        override.setCommCost(line.getCommCost());
        override.setBasis(selectedBasis);
        override.setFormula(formula);
        submitOverride(override, adapterPosition);
    }

    /**
     * force skips the change check. Otherwise, any pending draft raises the discard dialog, and
     * its DISCARD_CHANGES answer returns to onOptionSelected, which calls this with force.
     */
    private void closeScreen(boolean force) {
        boolean hasChanges = false;
        if (!force) {
            // The dirty check builds a whole draft only to see whether it is null; as a side
            // effect, the removed lines get marked as deletions.
            hasChanges = buildReleaseDraft(null) != null;
        }

        if (hasChanges) {
            OptionDialog dlg = OptionDialog.showConfirmDiscardChangesDialog(getFragmentManager(), "DISCARD");
            dlg.setOnOptionSelectedListener(this);
        } else {
            getOrderEditActivity().finishWithResult();
        }
    }

    private void submitOverride(PriceOverride priceOverride, int adapterPosition) {
        // Each override runs as its own CHANGE_PRICE task, and the adapter position travels as
        // extra data so handleOverrideResult can find the row again.
        NovoTask changePriceTask = OrderManager.changePrice(priceOverride);
        changePriceTask.setExtraData(adapterPosition);
        getContentHost().startLoading();
        getTaskManager().startTask(changePriceTask, CHANGE_PRICE_TASK_ID);
    }

    private void deleteLines(List<Integer> itemsPositions) {
        if (CollectionUtils.isEmpty(itemsPositions)) {
            // nothing to delete
            return;
        }

        // Lines leave the release list and are recorded through removeLine, and buildReleaseDraft
        // later reads them back through getRemovedLines to send them as deletions. The backward
        // walk expects positions in ascending order: [1, 3] removes 3 first, then 1.
        List<OrderLine> orderLines = orderEditModel.getOrderRelease().getOrderLines();
        OrderLine line;
        // iterate backwards on positions so when deleting items from the list, we don't have to worry
        // about changing position index for the current item being deleted
        for (int i = itemsPositions.size() - 1; i >= 0; i--) {
            int itemPosition = itemsPositions.get(i);
            line = orderLines.remove(itemPosition);
            orderEditModel.removeLine(line);
        }
        adapter.notifyDataSetChanged();
    }

    // region order/line dirty state checks

    @NonNull
    private Pair<Boolean, Order> copyOrderWithOverrides(Order order) {
        // Copies every order field, then fills the overrides only with fields whose override value
        // differs from the order's; the returned boolean says whether any field did.
        boolean hasChanges = false;
        Order clonedOrder = new Order();
        clonedOrder.setOrderReleaseId(order.getOrderReleaseId());
        clonedOrder.setOrderId(order.getOrderId());
        clonedOrder.setBillToCustomerId(order.getBillToCustomerId());
        clonedOrder.setBillToCustomerName(order.getBillToCustomerName());
        clonedOrder.setShipToCustomerId(order.getShipToCustomerId());
        clonedOrder.setShipToCustomerName(order.getShipToCustomerName());
        clonedOrder.setShipBranch(order.getShipBranch());
        clonedOrder.setSalesBranch(order.getSalesBranch());
        clonedOrder.setOrderDate(order.getOrderDate());
        clonedOrder.setRequestedDate(order.getRequestedDate());
        clonedOrder.setShipDate(order.getShipDate());
        clonedOrder.setWriter(order.getWriter());
        clonedOrder.setOrderedBy(order.getOrderedBy());
        clonedOrder.setShipVia(order.getShipVia());
        clonedOrder.setCustomerPo(order.getCustomerPo());
        clonedOrder.setTotal(order.getTotal());
        clonedOrder.setTaxAmount(order.getTaxAmount());
        clonedOrder.setFreightAmount(order.getFreightAmount());
        clonedOrder.setHandlingAmount(order.getHandlingAmount());
        clonedOrder.setSubtotalAmount(order.getSubtotalAmount());
        clonedOrder.setShippingInstructions(order.getShippingInstructions());
        clonedOrder.setInternalNotes(order.getInternalNotes());
        clonedOrder.setOrderStatus(order.getOrderStatus());
        clonedOrder.setBalance(order.getBalance());
        clonedOrder.setDiscountAmount(order.getDiscountAmount());
        clonedOrder.setDiscountTerms(order.getDiscountTerms());
        clonedOrder.setArAge(order.getArAge());
        clonedOrder.setShipments(order.getShipments());
        clonedOrder.setExpiredBid(order.isExpiredBid());
        clonedOrder.setSignature(order.getSignature());
        clonedOrder.setUpdateOrderCompare(order.getUpdateOrderCompare());
        clonedOrder.setReleaseNumber(order.getReleaseNumber());

        OrderOverrides srcOverrides = order.getOrderOverrides();
        OrderOverrides overrides = new OrderOverrides();
        if (srcOverrides != null) {
            // Example: an override PO of "PO-2" against an order PO of "PO-1" counts as a change,
            // while matching text does not.
            if (isTextChanged(srcOverrides.getCustomerPo(), order.getCustomerPo())) {
                overrides.setCustomerPo(srcOverrides.getCustomerPo());
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getReleaseNumber(), order.getReleaseNumber())) {
                overrides.setReleaseNumber(srcOverrides.getReleaseNumber());
                hasChanges = true;
            }
            // The required date is compared by calendar day only, through isSameDay.
            if (isDateChanged(srcOverrides.getRequiredDate(), order.getRequestedDate())) {
                overrides.setRequiredDate(srcOverrides.getRequiredDate());
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getShipVia(), order.getShipVia())) {
                overrides.setShipVia(srcOverrides.getShipVia());
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getOrderStatus(), order.getOrderStatus())) {
                overrides.setOrderStatus(srcOverrides.getOrderStatus());
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getShippingInstructions(), order.getShippingInstructions())) {
                overrides.setShippingInstructions(srcOverrides.getShippingInstructions());
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getInternalNotes(), order.getInternalNotes())) {
                overrides.setInternalNotes(srcOverrides.getInternalNotes());
                hasChanges = true;
            }
        }
        // if there is no override, keep the order's values
        if (overrides.getCustomerPo() == null) {
            overrides.setCustomerPo(order.getCustomerPo());
        }
        if (overrides.getReleaseNumber() == null) {
            overrides.setReleaseNumber(order.getReleaseNumber());
        }
        clonedOrder.setOrderOverrides(overrides);
        return new Pair<>(hasChanges, clonedOrder);
    }

    private Pair<Boolean, OrderLine> copyLineWithOverrides(OrderLine line) {
        OrderLine clonedLine = new OrderLine();
        clonedLine.setProductId(line.getProductId());
        clonedLine.setLineItemId(line.getLineItemId());
        clonedLine.setProductDescription(line.getProductDescription());
        clonedLine.setProductComment(line.getProductComment());
        clonedLine.setOrderQuantity(line.getOrderQuantity());
        clonedLine.setOrderUom(line.getOrderUom());
        clonedLine.setUnitPrice(line.getUnitPrice());
        clonedLine.setExtendedPrice(line.getExtendedPrice());
        clonedLine.setCogsCost(line.getCogsCost());
        clonedLine.setCommCost(line.getCommCost());
        clonedLine.setCogsBasis(line.getCogsBasis());
        clonedLine.setCommBasis(line.getCommBasis());
        clonedLine.setGpCogs(line.getGpCogs());
        clonedLine.setGpComm(line.getGpComm());
        clonedLine.setAvailQuantity(line.getAvailQuantity());
        clonedLine.setAvailUom(line.getAvailUom());
        clonedLine.setAvailDate(line.getAvailDate());
        clonedLine.setAvailCustomMessage(line.getAvailCustomMessage());
        clonedLine.setStockStatus(line.getStockStatus());
        clonedLine.setCustomerPartNumber(line.getCustomerPartNumber());
        clonedLine.setShipQuantity(line.getShipQuantity());
        clonedLine.setThumbnailURL(line.getThumbnailURL());
        clonedLine.setPriceUom(line.getPriceUom());
        clonedLine.setSellPackQty(line.getSellPackQty());
        clonedLine.setDefaultUom(line.getDefaultUom());
        clonedLine.setPriceOverride(line.getPriceOverride());
        clonedLine.setBasisName(line.getBasisName());
        clonedLine.setFormula(line.getFormula());
        clonedLine.setBasisNames(line.getBasisNames());

        // Applies the same pattern to a line. A line whose line item id is "N" counts as changed
        // even with no override fields.
        boolean hasChanges = "N".equals(clonedLine.getLineItemId());
        OrderLineOverrides srcOverrides = line.getLineOverrides();
        OrderLineOverrides lineOverrides = new OrderLineOverrides();
        if (srcOverrides != null) {
            if (isPriceChanged(srcOverrides.getPrice(), line.getUnitPrice())) {
                lineOverrides.setPrice(srcOverrides.getPrice());
                hasChanges = true;
            }
            // The override quantity is compared against the ordered quantity, so any difference is
            // sent.
            if (srcOverrides.getQuantity() != line.getOrderQuantity()) {
                lineOverrides.setQuantity(srcOverrides.getQuantity());
                hasChanges = true;
            }
            // The copied overrides always carry a line item id, either the override's own or the
            // line's.
            if (isTextChanged(srcOverrides.getLineItemId(), line.getLineItemId())) {
                lineOverrides.setLineItemId(srcOverrides.getLineItemId());
                hasChanges = true;
            } else {
                lineOverrides.setLineItemId(line.getLineItemId());
            }
            if (srcOverrides.getClearPrice()) {
                lineOverrides.setClearPrice(true);
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getBasisName(), line.getBasisName())) {
                lineOverrides.setBasisName(srcOverrides.getBasisName());
                hasChanges = true;
            }
            if (isTextChanged(srcOverrides.getFormula(), line.getFormula())) {
                lineOverrides.setFormula(srcOverrides.getFormula());
                hasChanges = true;
            }
            // comment lines hold their text in the product description
            if (line.isOrderCommentLine()) {
                if (isTextChanged(srcOverrides.getProductComment(), line.getProductDescription())) {
                    // For a comment line whose id is "N", the edited text replaces the copied
                    // description; for other comment lines it goes into the override's product
                    // comment.
                    if ("N".equals(line.getLineItemId())) {
                        clonedLine.setProductDescription(srcOverrides.getProductComment());
                    } else {
                        lineOverrides.setProductComment(srcOverrides.getProductComment());
                    }
                    hasChanges = true;
                }
            } else if (isTextChanged(srcOverrides.getProductComment(), line.getProductComment())) {
                lineOverrides.setProductComment(srcOverrides.getProductComment());
                hasChanges = true;
            }

            if (srcOverrides.getDeleteProduct()) {
                lineOverrides.setDeleteProduct(true);
                hasChanges = true;
            }
        }
        clonedLine.setLineOverrides(lineOverrides);
        return new Pair<>(hasChanges, clonedLine);
    }

    private boolean isDateChanged(Date value, Date original) {
        // Two nulls are unchanged, and exactly one null is a change. Otherwise two dates count as
        // changed only when they fall on different calendar days.
        if (value == null && original == null) {
            return false;
        }
        if (original == null) {
            return true;
        }
        if (value == null) {
            return true;
        }
        return !isSameDay(value, original);
    }

    private boolean isTextChanged(String value, String original) {
        // Examples: ("A", null) and (null, "A") are both changes, the second because
        // "A".equals(null) is false, while ("A", "A") is not a change.
        if (value == null && original == null) {
            return false;
        }
        if (original == null) {
            return true;
        }
        return !original.equals(value);
    }

    private boolean isPriceChanged(Double value, Double original) {
        // Uses Double.equals, so only an exact match counts as unchanged: 12.5 against 12.5 is
        // unchanged, but 12.5 against 12.50001 is a change.
        if (value == null && original == null) {
            return false;
        }
        if (original == null) {
            return true;
        }
        return !original.equals(value);
    }

    // endregion
}
