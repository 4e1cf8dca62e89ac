/*
 * Shows the cart as an order for the user to review before it is sent, with a ship-to section and
 * an order-lines section, and supports deleting, editing and commenting on lines. On start it runs
 * a cart update task, and only when that succeeds does it start a loader that delivers the
 * OrderSubmittal. Each delivery rebuilds the adapter's rows. Task results come back through
 * onTaskFinished, keyed by the TASK_ constants. A successful order or approval request then starts
 * a cart-clear task, whose result leads to the order confirmation page or to home. The page and
 * its adapter share the submittal and the sorted flag, and sorted is kept across recreation
 * through the saved state.
 */
package com.welviro.oetouch.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welviro.oetouch.R;
import com.welviro.oetouch.analytics.AnalyticsHelper;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.model.ApprovalRequestSubmittal;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderConfirmation;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.dialogs.FollowupDialog;
import com.welviro.oetouch.ui.holders.CustomerViewHolder;
import com.welviro.oetouch.ui.holders.OrderLineHolder;
import com.welviro.oetouch.ui.holders.ProductLineHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ExtraDataUtils;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Presents a summary of the order before submission.
 */
public class CheckoutReviewPage extends PageFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<OrderSubmittal>, TaskManager.TaskManagerCallbacks,
        OptionDialog.OnOptionSelectedListener, CheckableActionListView.OnCheckableActionListener,
        FollowupDialog.FollowupListener {

    /**
     * Ids passed to startTask and matched again in onTaskFinished to route each result, so each
     * must be distinct.
     */
    private static final int TASK_SUBMIT = 1;
    private static final int TASK_CLEAR_CART = 2;
    private static final int TASK_DELETE = 3;
    private static final int TASK_SUBMIT_APP = 4;
    private static final int TASK_UPDATE_CART = 5;

    private static final String KEY_SORT = "sorted";
    /**
     * Key under which the cart IDs pending deletion are stored in the confirm dialog's extra data
     * and read back in onOptionSelected.
     */
    private static final String EXTRA_DELETE_ALL = "to_delete";
    /**
     * Tag the confirm-all-deletes dialog is shown with; onOptionSelected checks it before acting.
     */
    private static final String TAG_DELETE = "delete_all";

    /**
     * Filled by the loader, and null before the first load and after a reset; most methods that
     * use it test for null first.
     */
    private OrderSubmittal submittal;
    /**
     * Thumbnail edge in pixels, set in onCreateView and handed to each ReviewItemHolder.
     */
    private int thumbnailSize;

    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;

    @UIOutlet(R.id.submit_btn)
    private FloatingActionButton submitButton;
    private ReviewAdapter adapter;
    /**
     * When true, rebuildRows orders the lines by availability instead of cart order.
     */
    private boolean sorted;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this page for task results before the first task is started.
        getTaskManager().initManagerCallbacks(this);
        showProgress();

        // The loader is not started until this task succeeds (see handleCartUpdateResult), so the
        // list shows no lines while it runs.
        NovoTask task = CartManager.setExpanded(true);
        getTaskManager().startTask(task, TASK_UPDATE_CART);
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuItemId, List<Integer> checkedPositions) {
        // Only the delete action is handled; any other menu id returns false.
        switch (menuItemId) {
            case R.id.menu_delete:
                deleteCartItems(checkedPositions);
                return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareCheckableAction(Menu contextMenu, List<Integer> checkedPositions) {
        return false;
    }

    @Override
    public void onCheckableActionsDismissed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                // Approval is checked first, so with approval on, a bid is sent for approval
                // without the follow-up dialog. The dialog opens with the submittal's stored date
                // and notes, and its callbacks both end in submitOrder.
                if (usesOrderApproval()) {
                    submitForApproval();
                } else if (promptsForFollowup()) {
                    FollowupDialog.show(getFragmentManager(), submittal.getBidFollowupDate(),
                            submittal.getBidFollowupNotes(), this);
                } else {
                    submitOrder();
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflatePage(inflater, container, R.layout.page_checkout_review);
        // Defaults to unsorted, and is restored from the saved state so a sorted list stays sorted
        // after recreation.
        sorted = false;
        if (savedInstanceState != null) {
            sorted = savedInstanceState.getBoolean(KEY_SORT);
        }
        // 64 dp converted to pixels, e.g. 128 px on a screen with density 2.
        thumbnailSize = UIUtils.dpToPixels(64, getContext());

        // The adapter builds its rows now from whatever submittal is set, which is usually none
        // yet; setSubmittal refreshes it once the loader delivers.
        adapter = new ReviewAdapter(inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long-press selection shows the delete_item_context menu and reports picks to
        // onCheckableActionClick.
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        submitButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the id from ReviewAdapter.getItemIdAt: -1 for headers, 1 for the ship-to
        // row, 2 for stock product lines and 3 for comment lines. Nonstock lines get -2, which
        // matches no case, so tapping them does nothing.
        switch ((int) id) {
            case -1:
                SectionedAdapter.PositionInfo info = adapter.getPositionInfo(position);
                // Tapping the order-lines header sorts only when some line has availType above 1.
                // hasLinesNotInStock only checks this. The rows are re-sorted by notifyDataSetChanged
                // because sorted is now true.
                if (info.section == 1) {
                    if (adapter.hasLinesNotInStock()) {
                        sorted = true;
                        adapter.notifyDataSetChanged();
                        OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_review_items);
                    }
                }
                break;

            case 1:
                // The ship-to row leads to the address page.
                openNextPage();
                break;

            case 2:
                // getItem may give null, so the cast result is checked before editing.
                OrderLine line = (OrderLine) adapter.getItem(position);
                if (line != null) {
                    editCartItem(line);
                }
                break;

            case 3:
                line = (OrderLine) adapter.getItem(position);
                if (line != null) {
                    editLineComment(line);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the sort choice for onCreateView to restore.
        outState.putBoolean(KEY_SORT, sorted);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch (taskId) {
            case TASK_SUBMIT:
                handleSubmitResult(result);
                break;

            case TASK_DELETE:
                handleDeleteResult(result);
                break;

            case TASK_SUBMIT_APP:
                handleApprovalResult(result);
                break;

            case TASK_UPDATE_CART:
                handleCartUpdateResult(result);
                break;

            case TASK_CLEAR_CART:

                // submitted order has been cleared
                handleOrderSubmitted(result);
                break;
        }
    }

    /**
     * usesOrderApproval is read again here, after the cart is cleared, so it picks the branch from
     * the current user setting. Only the order branch uses the extra data, which
     * handleSubmitResult attached as the OrderConfirmation.
     */
    private void handleOrderSubmitted(NovoTaskResult result) {
        if (usesOrderApproval()) {
            getNavigator().navigateToPageId(PageId.Home);
            Toast.makeText(getActivity(), R.string.msg_approval_success, Toast.LENGTH_LONG).show();
        } else {
            OrderConfirmation confirm = (OrderConfirmation) result.getExtraData();
            openOrderConfirmation(confirm);
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_review_order);
        config.setMenuRes(R.menu.checkout_review);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_ship_info) {
            getNavigator().pushPage(new ShipInfoNotesFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSchedule(Date followupDate, String notes) {
        // The follow-up values go on the page's submittal itself, not the copy sent, so they are
        // still there if the submit fails and the dialog opens again.
        submittal.setBidFollowupDate(followupDate);
        submittal.setBidFollowupNotes(notes);
        submitOrder();
    }

    @Override
    public void onDontSchedule() {
        // Clearing them on the stored submittal also makes the next follow-up dialog start blank.
        submittal.setBidFollowupDate(null);
        submittal.setBidFollowupNotes(null);
        submitOrder();
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option selection) {
        // Only a YES on the delete-all dialog deletes; the IDs come from the dialog's extra data,
        // where deleteCartItems put them.
        if (TAG_DELETE.equals(tag) && selection == OptionDialog.Option.YES) {
            deleteCartLines(ExtraDataUtils.getValue(EXTRA_DELETE_ALL, dialog.getExtraData()));
        }
    }

    private void deleteCartItems(List<Integer> checkedPositions) {
        // With nothing checked there is nothing to convert or confirm.
        if (checkedPositions.size() == 0) return;

        // convert view positions to cart IDs.
        List<Long> cartIds = new ArrayList<>();
        // Checked header and ship-to rows add no ID, so cartIds can be shorter than checkedPositions.
        for (Integer pos : checkedPositions) {
            Object item = adapter.getItem(pos);
            if (item instanceof OrderLine) {
                cartIds.add(((OrderLine) item).getCartId());
            }
        }

        // if all lines will be deleted, ask for confirmation first.
        if (cartIds.size() == adapter.getSectionItemCount(1)) {
            OptionDialog dialog = OptionDialog.showConfirmDialog(getFragmentManager(), OptionDialog.NO_TEXT,
                    R.string.msg_checkout_rem_all, TAG_DELETE);
            dialog.setOnOptionSelectedListener(this);
            ExtraDataUtils.putValue(EXTRA_DELETE_ALL, cartIds, dialog.getExtraData());
            return;
        }

        // delete the chosen line items.
        deleteCartLines(cartIds);
    }

    private void deleteCartLines(List<Long> cartIds) {
        // A null or empty list starts no task.
        if (CollectionUtils.isEmpty(cartIds)) return;

        NovoTask task = CartManager.removeItems(cartIds);
        getTaskManager().startTask(task, TASK_DELETE);
    }

    private void handleDeleteResult(NovoTaskResult result) {
        if (result.succeeded()) {

            // if all items deleted, navigate to home screen
            if (CartManager.getCartCount() == 0) {
                getNavigator().navigateToPageId(PageId.Home);
            }
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_cart_upd_error, result.getError());
        }
    }

    private void submitForApproval() {
        // With no submittal loaded the tap does nothing. The button is hidden so it can't be
        // tapped again, and is shown again only if the request fails.
        if (submittal != null) {
            showProgress(R.string.msg_submitting);
            submitButton.hide();

            // The approval request is built from the page's submittal directly, follow-up fields
            // included.
            ApprovalRequestSubmittal appSubmit = ApprovalRequestSubmittal.fromOrder(submittal);
            NovoTask task = OrderManager.submitApprovalRequest(appSubmit);
            getTaskManager().startTask(task, TASK_SUBMIT_APP);
        }
    }

    private void handleApprovalResult(NovoTaskResult result) {
        hideProgress();
        if (result.succeeded()) {
            // The result value is the ApprovalRequest; its approval id is only used for analytics
            // in showOrderDocument.
            ApprovalRequest request = (ApprovalRequest) result.getValue();
            showOrderDocument(request.getApprovalId());
            // On success the cart is cleared next, and handleOrderSubmitted then goes home with a
            // success toast.
            NovoTask task = CartManager.clearCart();
            getTaskManager().startTask(task, TASK_CLEAR_CART);
        } else {
            // On failure the button comes back so the user can try again.
            submitButton.show();
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_approval_fail);
        }
    }

    private void submitOrder() {
        if (submittal == null) return;
        // Works on a copy, so clearing the bid fields below leaves the follow-up values on the
        // page's submittal.
        OrderSubmittal orderToSubmit = submittal.copy();

        // With no lines an error is shown, no task starts and the button stays visible.
        if (CollectionUtils.hasItems(orderToSubmit.getOrderLines())) {
            showProgress(R.string.msg_submitting);

            // Clear "bid" related info if user did not intend to create a bid.
            if (!orderToSubmit.isBid()) {
                orderToSubmit.setBidFollowupDate(null);
                orderToSubmit.setBidFollowupNotes(null);
            }

            submitButton.hide();
            NovoTask task = OrderManager.submitOrder(orderToSubmit);
            getTaskManager().startTask(task, TASK_SUBMIT);
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_no_items);
        }
    }

    /**
     * A bid asks for a follow-up date when the "prompt for follow-up" setting is on.
     */
    private boolean promptsForFollowup() {
        // The settings are loaded only for a bid, since && stops at the first false test.
        return submittal != null && submittal.isBid()
                && SettingsManager.loadSettings(getContext()).isPromptForFollowup();
    }

    private boolean usesOrderApproval() {
        User user = SessionManager.getUser();
        // A null user or a flag that is not Boolean.TRUE means no approval.
        return (user != null && user.getUseOrderApproval() == Boolean.TRUE);
    }

    private void handleCartUpdateResult(NovoTaskResult result) {
        // Progress is hidden either way; on failure the loader is never started, so no lines are
        // shown.
        hideProgress();

        if (result.succeeded()) {
            // initLoader with id 0 reuses an existing loader with that id instead of creating a
            // new one.
            getLoaderManager().initLoader(0, null, this);
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_cart_upd_error, result.getError());
        }
    }

    private void handleSubmitResult(NovoTaskResult result) {
        hideProgress();

        if (result.succeeded()) {
            OrderConfirmation confirm = (OrderConfirmation) result.getValue();

            String orderId = confirm.getOrderReleaseId();
            // Analytics gets the page's submittal, not the copy that was sent.
            AnalyticsHelper.trackOrder(orderId, submittal, getContext());

            NovoTask task = CartManager.clearCart();
            // The confirmation rides on the clear-cart task as extra data so handleOrderSubmitted
            // can open it once the cart is cleared.
            task.setExtraData(confirm);
            getTaskManager().startTask(task, TASK_CLEAR_CART);
        } else {
            // The button is shown again so the order can be resubmitted after the error.
            submitButton.show();
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_submit_error, result.getError());
        }
    }

    private void showOrderDocument(String docId) {
        // Only records the approval request in analytics with the order's ship branch; nothing is
        // shown on screen.
        String branch = submittal.getShipBranch();
        AnalyticsHelper.trackOrderWithBranch(docId, submittal, branch, getContext());
    }

    @Override
    @NonNull
    public Loader<OrderSubmittal> onCreateLoader(int id, @Nullable Bundle args) {
        return OrderManager.loadOrderSubmittal(getActivity());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<OrderSubmittal> loader) {
        // Dropping the submittal also empties the adapter's rows through setSubmittal.
        setSubmittal(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<OrderSubmittal> loader, OrderSubmittal data) {
        setSubmittal(data);
    }

    private void setSubmittal(OrderSubmittal value) {
        submittal = value;
        // The adapter is null before onCreateView; in that case its constructor builds rows from
        // this submittal later.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openOrderConfirmation(OrderConfirmation confirm) {
        // With no confirmation, e.g. a clear-cart task that carried no extra data, the page just
        // goes back.
        if (confirm == null) {
            getNavigator().navigateBack();
        } else {
            OrderManager.OrderType type = OrderManager.OrderType.Open;
            String orderType = confirm.getOrderType();
            // An order type starting with 'B' opens under Bids, e.g. "B" gives Bids; null, empty
            // or any other first letter keeps Open.
            if (!StringUtils.isNullOrEmpty(orderType) && orderType.charAt(0) == 'B') {
                type = OrderManager.OrderType.Bids;
            }

            OrderDetailNav nextPage = new OrderDetailNav();
            nextPage.setOrderArgs(confirm.getOrderId(), confirm.getOrderReleaseId(), type, true);
            // The detail page is pushed from home rather than on top of the checkout pages.
            getNavigator().pushPageFromHome(nextPage);
        }
    }

    private void openNextPage() {
        CheckoutAddressFragment addrPage = new CheckoutAddressFragment();
        getNavigator().pushPage(addrPage);
    }

    private void editCartItem(OrderLine line) {
        ProductDetailPage.CartItemInfo editInfo = new ProductDetailPage.CartItemInfo();
        editInfo.cartId = line.getCartId();
        editInfo.quantity = (int) line.getOrderQuantity();
        editInfo.uom = line.getOrderUom();
        // Lines with a parent line item are locked; the same test makes ReviewItemHolder colour
        // them as required and hide their check box.
        editInfo.locked = line.getParentLineItemId() != null;

        ProductDetailPage nextPage = new ProductDetailPage();
        nextPage.setProductInfo(line.getProductId(), null, editInfo);
        nextPage.setOrigin(ProductDetailPage.Origin.Checkout);

        getNavigator().pushPage(nextPage);
    }

    private void editLineComment(OrderLine line) {
        String itemName = line.getProductDescription();
        String itemComment = line.getProductComment();
        long cartId = line.getCartId();

        CommentEditFragment editPage = new CommentEditFragment();
        // An order comment line opens without its current text, while a product line passes its
        // existing comment for editing.
        if (line.isOrderCommentLine()) {
            editPage.startOrderComment(cartId, itemName);
        } else {
            editPage.startItemComment(cartId, itemName, itemComment);
        }

        getNavigator().pushPage(editPage);
    }

    /**
     * Pairs a line with its original index so sorting by availability keeps cart order among lines
     * with the same type.
     */
    private static class SortableLine implements Comparable<SortableLine> {

        public final int position;
        public final int availType;
        public final OrderLine line;

        public SortableLine(int position, OrderLine line) {
            this.position = position;
            this.availType = line.getAvailType();
            this.line = line;
        }

        @Override
        public int compareTo(@NonNull SortableLine another) {

            // sort descending by availability type.  Items with less availability occur near
            // the top of the list.
            int order = compareInts(another.availType, availType);
            if (order == 0) {

                // if availability is equal, maintain previous order
                order = compareInts(position, another.position);
            }
            return order;
        }

        /**
         * Returns only -1, 0 or 1, from comparison rather than subtraction.
         */
        private int compareInts(int one, int two) {
            if (one > two) return 1;
            if (two > one) return -1;
            return 0;
        }
    }

    /**
     * Section 0 holds one ship-to row and section 1 one row per order line. The lines come from
     * the rows list, which is rebuilt from the page's submittal on each notifyDataSetChanged.
     */
    private class ReviewAdapter extends SectionedAdapter {

        /**
         * Values returned by getItemViewTypeAt; they must stay below the count from
         * getItemViewTypeCount.
         */
        private static final int V_SHIP_TO = 0;
        private static final int V_ITEM = 1;
        private static final int V_CMT_ITEM = 2;

        private List<SortableLine> rows;
        private int maxAvailType;

        private LayoutInflater inflater;

        public ReviewAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.rows = new ArrayList<>();

            rebuildRows();
        }

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getItemViewTypeCount() {
            // The three item view types match V_SHIP_TO, V_ITEM and V_CMT_ITEM.
            return 3;
        }

        @Override
        public int getItemViewTypeAt(PositionInfo position) {
            if (position.section == 0) {
                return V_SHIP_TO;
            }
            OrderLine line = (OrderLine) getItemObject(position);
            // Comment lines get their own type so their recycled views are never handed to
            // getReviewItemView, which expects a ReviewItemHolder tag.
            return (line != null && line.isOrderCommentLine()) ? V_CMT_ITEM : V_ITEM;
        }

        @Override
        public Object getSectionHeader(int section) {
            Resources res = CheckoutReviewPage.this.getResources();

            String header = null;
            switch (section) {
                case 0:
                    header = res.getString(R.string.section_ship_addr);
                    break;

                case 1:
                    // With pricing hidden the total is replaced by a label; otherwise a missing
                    // submittal shows a total of 0.
                    if (SettingsManager.loadSettings(CheckoutReviewPage.this.getContext()).isHidePricing()) {
                        header = res.getString(R.string.hidden_price_label);
                    } else {
                        double orderTotal = (submittal != null) ? submittal.getOrderTotal() : 0;
                        String formattedAmt = DateFormatter.formatCurrency(orderTotal);
                        header = res.getString(R.string.section_order_total, formattedAmt);
                    }
                    break;
            }
            return header;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            String header = (String) getSectionHeader(section);
            TextIconHolder iconHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_section_header, parent, false);
                iconHolder = new TextIconHolder(convertView);
                convertView.setTag(iconHolder);
            } else {
                iconHolder = (TextIconHolder) convertView.getTag();
            }

            iconHolder.titleView.setText(header);

            // Colour comes from the highest availability type among the lines. 1 is green with no
            // icon, 2 and 3 are orange with a warning icon, 4 is red with the icon, and 0 or any
            // other value keeps the primary colour without an icon. The ship-to header always
            // keeps the primary colour without an icon.
            boolean setIcon = true;
            int backColor = R.color.app_primary;
            if (section != 0) {
                switch (maxAvailType) {
                    case 1:
                        backColor = R.color.green_text;
                        setIcon = false;
                        break;

                    case 2:
                    case 3:
                        backColor = R.color.orange_text;
                        break;

                    case 4:
                        backColor = R.color.red_text;
                        break;

                    default:
                        setIcon = false;
                        break;
                }
            } else {
                setIcon = false;
            }

            int color = UIUtils.getColor(CheckoutReviewPage.this.getContext(), backColor);
            iconHolder.titleView.setBackgroundColor(color);

            iconHolder.iconView.setVisibility((setIcon) ? View.VISIBLE : View.GONE);
            // The warning image is set even when the icon is hidden.
            iconHolder.iconView.setImageResource(R.drawable.ic_warning);

            return convertView;
        }

        @Override
        public long getItemIdAt(PositionInfo position) {

            // Headers have itemIndex -1 and keep id -1, which onItemClick treats as a header tap.
            long id = -1;

            if (position.itemIndex != -1) {
                if (position.section == 0 && position.itemIndex == 0) {
                    id = 1;
                } else if (position.section == 1) {
                    OrderLine line = (OrderLine) getItemObject(position);
                    if (line.isOrderCommentLine()) {
                        id = 3;
                    } else {
                        // Nonstock lines get -2 so taps on them are ignored.
                        id = (line.isNonstockLine()) ? -2 : 2;
                    }
                } else {
                    id = -2;
                }
            }
            return id;
        }

        @Override
        public int getSectionItemCount(int section) {
            switch (section) {
                case 1:
                    // One row per order line, so an empty rows list leaves the lines section with
                    // only its header.
                    return rows.size();

                case 0:
                    return 1;

                default:
                    return 0;
            }
        }

        @Override
        public Object getItemObject(PositionInfo position) {
            Object model = null;

            switch (position.section) {
                case 0:
                    // A fresh Customer is built on each call.
                    model = buildShipToCustomer();
                    break;

                case 1:
                    // Reads through rows, so the row order follows the sort when sorted is set.
                    model = rows.get(position.itemIndex).line;
                    break;
            }
            return model;
        }

        @Override
        public View getItemView(PositionInfo position, View convertView, ViewGroup parent) {
            View itemView = null;
            switch (position.section) {
                case 0:
                    itemView = getCustomerView(position, convertView, parent);
                    break;

                case 1:
                    OrderLine line = (OrderLine) getItemObject(position);
                    if (line != null && line.isOrderCommentLine()) {
                        itemView = getCommentView(line.getProductDescription(), convertView, parent);
                    } else {
                        itemView = getReviewItemView(position, convertView, parent);
                    }
                    break;
            }
            return itemView;
        }

        private View getReviewItemView(PositionInfo position, View convertView, ViewGroup parent) {
            ReviewItemHolder holder;

            // Recycled views keep their holder in the tag, so the holder is made only once per
            // inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_review_item, parent, false);
                holder = new ReviewItemHolder(convertView, getImageLoader(), thumbnailSize,
                        ProductLineHolder.PriceMode.ExtendedPrice);
                convertView.setTag(holder);
            } else {
                holder = (ReviewItemHolder) convertView.getTag();
            }

            OrderLine line = (OrderLine) getItemObject(position);
            holder.bindLine(line);

            return convertView;
        }

        private View getCustomerView(PositionInfo position, View convertView, ViewGroup parent) {
            CustomerViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_customer, parent, false);
            }

            // The ship-to holder is taken from the view on every bind instead of being kept in a
            // field here.
            holder = CustomerViewHolder.fromView(convertView);
            holder.applyStyle(CustomerViewHolder.Style.Plain, false, false, true);

            Customer cust = (Customer) getItemObject(position);
            holder.bind(cust);

            return convertView;
        }

        private View getCommentView(String comment, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_cart_ord_cmt, parent, false);
            }

            TextView cmtView = (TextView) convertView.findViewById(R.id.cmt_desc_view);
            // The comment text is set only if the layout has the expected view.
            if (cmtView != null) cmtView.setText(comment);

            return convertView;
        }

        private Customer buildShipToCustomer() {
            Customer shipTo = SessionManager.getShipTo();
            // Copies only the id and name into a new Customer so replacing the address below
            // leaves the session's ship-to unchanged.
            Customer working = new Customer();
            working.setCustomerId(shipTo.getCustomerId());
            working.setName(shipTo.getName());

            if (submittal != null) {
                // The submittal's shipping address wins; the session address is used only until
                // the submittal loads.
                working.setAddress(submittal.getShippingAddress());
            } else {
                working.setAddress(shipTo.getAddress());
            }

            return working;
        }

        /**
         * Header rows take no taps, except the lines' header, which sorts the lines.
         */
        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position) || getPositionInfo(position).section == 1;
        }

        public boolean hasLinesNotInStock() {
            return (maxAvailType > 1);
        }

        @Override
        public void notifyDataSetChanged() {

            // Rows are rebuilt before the base call so the list reads the new rows and sort order
            // when it redraws.
            rebuildRows();

            super.notifyDataSetChanged();
        }

        private void rebuildRows() {

            int pos = 0;
            // With no submittal or no lines, rows stay empty and maxAvailType stays 0. In that
            // case hasLinesNotInStock returns false and the header keeps the primary colour.
            maxAvailType = 0;
            this.rows.clear();

            if (submittal != null && CollectionUtils.hasItems(submittal.getOrderLines())) {
                for (OrderLine line : submittal.getOrderLines()) {
                    // Keeps the highest type seen, e.g. lines with types 1, 3, 1 give 3, which
                    // drives the header colour and hasLinesNotInStock.
                    maxAvailType = Math.max(maxAvailType, line.getAvailType());
                    this.rows.add(new SortableLine(pos++, line));
                }
            }

            if (sorted) {
                // Sorting uses SortableLine.compareTo, so equal types keep cart order.
                Collections.sort(this.rows);
            }
        }
    }

    private class ReviewItemHolder extends OrderLineHolder {

        @UIOutlet(R.id.checked_indicator)
        private View checkedIndicator;

        private View rowView;

        @Override
        public void bindLine(OrderLine line) {
            super.bindLine(line);

            // show line item availability below text.
            int drawable = 0;
            int color = android.R.color.black;
            boolean visible = true;

            int availType = line.getAvailType();

            switch (availType) {
                default:
                    // Any type other than 1 to 4, e.g. 0, hides the availability line.
                    visible = false;
                    break;

                case 1:
                    drawable = R.drawable.ic_instock;
                    color = R.color.green_text;
                    break;

                case 2:
                case 3:
                    drawable = R.drawable.ic_partialstock;
                    color = R.color.orange_text;
                    break;

                case 4:
                    drawable = R.drawable.ic_outofstock;
                    color = R.color.red_text;
                    break;
            }

            String availText = line.getAvailComment();
            // Missing text hides the line even for a known type.
            if (StringUtils.isNullOrEmpty(availText)) {
                visible = false;
            }

            int visibility = (visible) ? View.VISIBLE : View.GONE;
            availView.setVisibility(visibility);
            // A drawable of 0 clears any icon left from a recycled row.
            availView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            availView.setTextColor(UIUtils.getColor(CheckoutReviewPage.this.getContext(), color));
            availView.setText(availText);
            availView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            // row color and checking
            if (line.getParentLineItemId() != null) {
                rowView.setBackgroundColor(UIUtils.getColor(CheckoutReviewPage.this.getContext(), R.color.required_prod));

                if (checkedIndicator != null) {

                    checkedIndicator.setEnabled(false);
                    checkedIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                rowView.setBackgroundColor(UIUtils.getColor(CheckoutReviewPage.this.getContext(), android.R.color.white));

                if (checkedIndicator != null) {

                    checkedIndicator.setEnabled(true);
                    checkedIndicator.setVisibility(View.VISIBLE);
                }
            }

            // A new listener per bind makes the note button edit the line now bound, not the one
            // the recycled view showed before.
            setNoteClickListener(new LineClickListener(line));
        }

        private ReviewItemHolder(View itemView,
                                 ImageLoader imageLoader,
                                 int thumbnailSize,
                                 ProductLineHolder.PriceMode priceMode) {
            super(itemView, imageLoader, thumbnailSize, priceMode);

            this.rowView = itemView;
            // The note button is always shown on review rows.
            setNoteVisible(true);
        }
    }

    private class LineClickListener implements View.OnClickListener {

        private final OrderLine line;

        @Override
        public void onClick(View view) {

            // undo the toggle's own change of its checked state
            ToggleButton toggle = (ToggleButton) view;
            toggle.setChecked(!toggle.isChecked());

            editLineComment(line);
        }

        private LineClickListener(OrderLine line) {
            this.line = line;
        }
    }
}
