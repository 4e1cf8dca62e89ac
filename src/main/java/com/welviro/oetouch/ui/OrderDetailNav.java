/*
 * Shows one order release as a tabbed page with line items, totals, optional shipping instructions
 * and a signature image, and offers editing, approval, add to cart, add to a product group, email,
 * print and shipment tracking. The host first sets the order and release ids and the order type;
 * on recreation onCreate restores them from the saved bundle. onActivityCreated starts loader 0,
 * and onLoadFinished stores the release that every menu and button action then reads, so actions
 * before a successful load return early. Background work goes through the task manager with ids 1
 * (group save), 2 (cart reprice) and 3 (print), and onTaskFinished sends each result to its
 * handler. Edit and group picking run as activities for result with request codes 1 and 2.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.model.ShipmentTrackingInfo;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.OrderLineAdapter;
import com.welviro.oetouch.ui.dialogs.OrderLineCommentsDialog;
import com.welviro.oetouch.ui.dialogs.PopupMenuDialog;
import com.welviro.oetouch.ui.holders.OrderReleaseHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a {@link com.welviro.oetouch.model.OrderRelease} details.
 */
public class OrderDetailNav extends PageFragment
                implements AdapterView.OnItemClickListener,
                LoaderManager.LoaderCallbacks<OrderRelease>,
                TaskManager.TaskManagerCallbacks,
                View.OnClickListener,
                OrderLineAdapter.OnLineClickListener,
                PopupMenuDialog.ItemSelectedListener
{
    /**
     * Bundle keys used only by onSaveInstanceState and onCreate to carry the page arguments across
     * recreation.
     */
    private static final String ORDER_TYPE_KEY = "order_type";

    private static final String ID_ARG = "order_id";
    private static final String RELEASE_ID_ARG = "release_id";
    private static final String IS_CONF_ARG = "is_confirmation";

    @UIOutlet(R.id.oid_view)
    private TextView oidView;

    @UIOutlet(R.id.cust_po_view)
    private TextView custPoView;

    @UIOutlet(R.id.ship_date_view)
    private TextView shipDateView;

    @UIOutlet(R.id.list_view)
    private ListView listView;

    @UIOutlet(R.id.track_button)
    private Button trackButton;

    @UIOutlet(android.R.id.tabhost)
    private TabHost tabHost;

    @UIOutlet(android.R.id.tabs)
    private TabWidget tabWidget;

    @UIOutlet(R.id.ord_instrs_view)
    private TextView instructionsView;

    @UIOutlet(R.id.ord_sig_view)
    private ImageView signatureView;

    @UIOutlet(R.id.approve_btn)
    private FloatingActionButton approveButton;

    @UIOutlet(R.id.ship_date_label)
    private TextView shipDateLabel;

    @UIOutlet(R.id.oid_label)
    private TextView oidLabel;

    @UIOutlet(R.id.expired_label)
    private TextView expiredLabel;

    /**
     * Adapter for the order lines; it is also the content source of the content host, so loading,
     * error and empty states are shown against it.
     */
    private OrderLineAdapter lineAdapter;
    private OrderReleaseHolder orderSummary;

    /**
     * Decides between bid and order behaviour: labels and dates on load, and whether editing,
     * printing or approval are offered; onCreate defaults it to Bids when nothing was set or
     * restored.
     */
    private OrderManager.OrderType orderType;
    /**
     * Set only from a successful load and cleared on load error or loader reset; every action
     * checks it first.
     */
    private OrderRelease orderRelease;
    private String orderId;
    private String releaseId;
    private boolean isConfirmation;

    /**
     * Kept as fields because onLoadFinished and onLoaderReset clear all tabs and must add the same
     * specs back.
     */
    private TabHost.TabSpec detailsTab, totalsTab, instructionsTab, signatureTab;

    /**
     * Single-choice list of shipments, shown when an order has more than one; picking one opens
     * that shipment's tracking URL through the detail page.
     */
    public static class ShipmentPickerDialog extends DialogFragment
    {
        /**
         * Supplied by setShipments before the dialog is shown and written to the saved state so a
         * recreated dialog still has it.
         */
        private ArrayList<ShipmentTrackingInfo> shipments;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // On recreation the list comes back from the bundle; with neither source, the dialog
            // shows an empty list.
            if(savedInstanceState != null) {
                shipments = savedInstanceState.getParcelableArrayList("tracking");
            }

            List<String> names = new ArrayList<String>();
            if(shipments != null) {
                for(ShipmentTrackingInfo t : shipments) {
                    names.add(t.getDescription());
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_single_choice, names);

            // The checked index -1 means no row starts selected; each tap calls onShipmentPicked
            // with the row index, which matches the shipments index because names were built in
            // the same order.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_select_track)
                    .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int position)
                        {
                            onShipmentPicked(position);
                        }
                    })
                    .create();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState)
        {
            super.onSaveInstanceState(outState);
            if(shipments != null) {
                outState.putParcelableArrayList("tracking", shipments);
            }
        }

        /**
         * Holds no reference to the detail fragment; it looks up the navigator's current page and
         * does nothing unless the activity is a MainActivity and that page is an OrderDetailNav.
         */
        private void onShipmentPicked(int position)
        {
            ShipmentTrackingInfo selected = shipments.get(position);
            if(getActivity() instanceof MainActivity)
            {
                NavigationActivity act = (MainActivity) getActivity();
                if(act != null)
                {
                    PageFragment frag = act.getNavigator().getCurrentPage();
                    if(frag instanceof OrderDetailNav)
                    {
                        ((OrderDetailNav) frag).openTrackingUrl(selected);
                    }
                }
            }
        }

        public void setShipments(List<ShipmentTrackingInfo> shipments)
        {
            // Copies into an ArrayList so the list can be put into the bundle as a parcelable
            // array list.
            this.shipments = new ArrayList<ShipmentTrackingInfo>(shipments);
        }
    }

    /**
     * A shipment with a null or empty URL is ignored; otherwise the URL goes to a view intent.
     */
    private void openTrackingUrl(ShipmentTrackingInfo shipment)
    {
        if(StringUtils.isNullOrEmpty(shipment.getUrl())) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shipment.getUrl()));
        startActivity(intent);
    }

    /**
     * Routes by shipment count: for example no shipments does nothing, one opens its URL directly,
     * and three show the picker so the user chooses.
     */
    private void trackShipment()
    {
        if(orderRelease == null) {
            return;
        }

        List<ShipmentTrackingInfo> tracking = orderRelease.getOrder().getShipments();
        int numTracking = CollectionUtils.itemCount(tracking);
        if(numTracking == 0) {
            return;
        }

        if(numTracking == 1) {
            openTrackingUrl(tracking.get(0));
        }
        else {
            ShipmentPickerDialog dialog = new ShipmentPickerDialog();
            dialog.setShipments(tracking);
            dialog.show(getFragmentManager(), "PICK_SHIPMENT");
        }
    }

    /**
     * Shows the progress indicator before starting task 3; onPrintFinished stops it and reports
     * success or the error.
     */
    private void printOrder()
    {
        if(orderRelease != null && orderRelease.getOrder() != null)
        {
            String id = orderRelease.getOrder().getOrderReleaseId();
            getContentHost().startLoading(); //show progress indicator
            getTaskManager().startTask(OrderManager.printOrder(getContext(), id), 3);
        }
    }

    private void pickGroup()
    {
        // Request code 2 makes onActivityResult read the chosen group and copy this order's lines
        // into it.
        Intent intent = CommunicationIntents.buildBasicModalIntent(getContext(), ProductGroupPickerFragment.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the email page on the navigator with the release id; does nothing before a release is
     * loaded.
     */
    private void emailOrder()
    {
        if(orderRelease == null) {
            return;
        }

        EmailOrderFragment dialog = new EmailOrderFragment();
        dialog.setOrderId(orderRelease.getOrder().getOrderReleaseId());
        getNavigator().pushPage(dialog);
    }

    /**
     * The approve button shows only when all hold: the order can't be edited here, a release is
     * loaded, the type is Bids, the order allows quote approval, the session is a customer, and
     * that user does not use order approval. A salesperson never sees it, since customer sessions
     * are required.
     */
    private void updateApproveButton()
    {
        boolean visible = false;
        if(!canEditOrder())
        {
            if(orderRelease != null)
            {
                if(orderType == OrderManager.OrderType.Bids)
                {
                    Order order = orderRelease.getOrder();
                    if(order.isAllowQuoteApproval() && SessionManager.isCustomer())
                    {
                        User user = SessionManager.getUser();
                        visible = !user.getUseOrderApproval();
                    }
                }
            }
        }

        // FloatingActionButton show and hide are used instead of visibility, so the button
        // animates in and out.
        if(visible) {
            approveButton.show();
        }
        else {
            approveButton.hide();
        }

    }

    /**
     * Tracking is offered only when the first shipment has a description; later shipments are not
     * checked here.
     */
    private void updateTrackButton()
    {
        boolean visible = false;
        if(orderRelease != null)
        {
            Order order = orderRelease.getOrder();
            if(CollectionUtils.hasItems(order.getShipments()))
            {
                ShipmentTrackingInfo tracking = order.getShipments().get(0);
                visible = !StringUtils.isNullOrEmpty(tracking.getDescription());
            }
        }
        trackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Print failures stop the loader and show an error dialog, so the order stays on screen,
     * unlike the cart and group failures that mark the content as failed.
     */
    private void onPrintFinished(NovoTaskResult result)
    {
        getContentHost().stopLoading();
        if(result.succeeded()) {
            showToast(R.string.msg_print_success);
        }
        else {
            OptionDialog.showErrorMessage(
                    getFragmentManager(),
                    OptionDialog.NO_TEXT,
                    result.getError());
        }
    }

    /**
     * Reprices the loaded release as task 2; the outcome arrives in onAddToCartFinished.
     */
    private void addToCart()
    {
        if(orderRelease == null) {
            return;
        }

        getContentHost().startLoading();
        getTaskManager().startTask(CartManager.repriceOrder(orderRelease), 2);
    }

    /**
     * Result of getSendOption, used both by sendOrder to act and by onPrepareOptionsMenu to pick
     * the send item's icon and title.
     */
    private enum SendOption
    {
        None,
        Email,
        Print,
        EmailOrPrint
    }

    /**
     * Editing needs every gate to pass, checked in order: a loaded release, Bids type, a bid not
     * expired, editing allowed on the order, editing not disabled in salesperson settings, a
     * non-customer session, a user with order views, and price change permission. Any failed gate
     * returns false, which hides the edit menu item and allows the approve button.
     */
    private boolean canEditOrder()
    {
        if(orderRelease == null) {
            return false;
        }

        if(orderType != OrderManager.OrderType.Bids) {
            return false;
        }

        if(orderRelease.getOrder().isExpiredBid()) {
            return false;
        }

        if(orderRelease.getOrder().isEditNotAllowed()) {
            return false;
        }

        SalespersonSettings settings = SettingsManager.loadSettings(getContext());
        if(settings.isEditingDisabled()) {
            return false;
        }

        if(SessionManager.isCustomer()) {
            return false;
        }

        User user = SessionManager.getUser();
        if(CollectionUtils.isEmpty(user.getOrderViews())) {
            return false;
        }

        if(!user.getPriceChangeAllowed()) {
            return false;
        }

        return true;
    }

    /**
     * Email and Print act at once; EmailOrPrint asks the user through a popup whose item ids 1 and
     * 2 come back to onItemSelected, while the cancel item 0 matches no case there and so does
     * nothing.
     */
    private void sendOrder()
    {
        SendOption option = getSendOption();

        switch(option)
        {
            case Email:
                emailOrder();
                break;
            case Print:
                printOrder();
                break;
            case EmailOrPrint:
                PopupMenuDialog dialog = new PopupMenuDialog();
                dialog.setListener(this);
                dialog.addItem(1).withIcon(R.drawable.ic_email, R.color.app_primary).withText(R.string.button_email);
                dialog.addItem(2).withIcon(R.drawable.ic_print, R.color.app_primary).withText(R.string.button_print);
                dialog.addItem(0).withTextAndColor(R.string.cancel, R.color.red_text);
                dialog.show(getFragmentManager(), "SEND_ORDER");
                break;
            case None:
                break;
        }
    }

    /**
     * Email depends only on the user's email flag; printing only on bids, for non-customer
     * sessions, with a printer location set in the salesperson settings. For example, a
     * salesperson with email allowed and a printer set gets EmailOrPrint, while a customer with
     * email allowed gets Email.
     */
    private SendOption getSendOption()
    {
        if(orderRelease == null) {
            return SendOption.None;
        }

        boolean canEmail = false;
        boolean canPrint = false;

        User user = SessionManager.getUser();
        if(user != null) {
            canEmail = user.getEmailAllowed();
        }
        if(orderType == OrderManager.OrderType.Bids) {
            SalespersonSettings settings = SettingsManager.loadSettings(getContext());
            canPrint = !SessionManager.isCustomer() && !StringUtils.isNullOrEmpty(settings.getPrinterLocationId());
        }

        if(canEmail && canPrint) {
            return SendOption.EmailOrPrint;
        }

        if(canEmail) {
            return SendOption.Email;
        }

        if(canPrint) {
            return SendOption.Print;
        }

        return SendOption.None;
    }

    /**
     * Receives the popup choice from sendOrder, using the same ids the popup items were given
     * there.
     */
    @Override
    public void onItemSelected(int id)
    {
        switch (id)
        {
            case 1:
                emailOrder();
                break;
            case 2:
                printOrder();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 runs onCreateLoader, which depends on the ids set before this point; the task
        // manager callbacks are attached so finished tasks reach onTaskFinished.
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        switch (request)
        {
            // Request 1 comes back from the edit activity; the release is reloaded whatever the
            // result code, so edits or approvals show up.
            case 1:
                getLoaderManager().restartLoader(0, null, this);
                break;
            // Request 2 comes back from the group picker; only an OK result with a group under
            // "selected_group" copies the lines.
            case 2:
                if(result == Activity.RESULT_OK)
                {
                    ProductGroup group = data.getParcelableExtra("selected_group");
                    if(group != null)
                    {
                        addLinesToGroup(group);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            // The track button opens tracking; the approve button opens the edit activity in quote
            // approval mode.
            case R.id.track_button:
                trackShipment();
                break;
            case R.id.approve_btn:
                editOrder(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A saved bundle takes priority over arguments set before recreation; an empty or missing
        // type string leaves orderType as it was.
        if(savedInstanceState != null)
        {
            orderId = savedInstanceState.getString(ID_ARG);
            releaseId = savedInstanceState.getString(RELEASE_ID_ARG);

            String type = savedInstanceState.getString(ORDER_TYPE_KEY);
            if(!StringUtils.isNullOrEmpty(type)) {
                orderType = OrderManager.OrderType.valueOf(type);
            }

            isConfirmation = savedInstanceState.getBoolean(IS_CONF_ARG, false);
        }

        if(orderType == null) {
            orderType = OrderManager.OrderType.Bids;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The outlet fields are used right after inflatePage, so that call must bind them before
        // the setup below.
        View view = inflatePage(inflater, container, R.layout.page_order_detail, R.id.content_host);

        lineAdapter = new OrderLineAdapter(getActivity(), getImageLoader(), this);
        listView.setAdapter(lineAdapter);
        listView.setOnItemClickListener(this);
        trackButton.setOnClickListener(this);
        orderSummary = new OrderReleaseHolder(view);
        approveButton.hide();
        approveButton.setOnClickListener(this);

        // Lets the content host show loading and error states over the line list.
        getContentHost().setContentSource(lineAdapter);

        Context context = getContext();

        // TabHost.setup must run before tabs are added when the host is not inside a TabActivity.
        tabHost.setup();

        detailsTab = tabHost.newTabSpec("details");
        detailsTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_detail));
        detailsTab.setContent(R.id.list_view);
        totalsTab = tabHost.newTabSpec("totals");
        totalsTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_totals));
        totalsTab.setContent(R.id.ord_totals_content);
        instructionsTab = tabHost.newTabSpec("instructions");
        instructionsTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_instrs));
        instructionsTab.setContent(R.id.ord_instrs_view);
        signatureTab = tabHost.newTabSpec("signature");
        signatureTab.setIndicator(TabViewFactory.newTabView(context, R.string.title_order_sig));
        signatureTab.setContent(R.id.ord_sig_view);

        // Only details and totals start as tabs; instructions and signature are added in
        // onLoadFinished when the order has them, so their views start hidden.
        tabHost.addTab(detailsTab);
        tabHost.addTab(totalsTab);

        instructionsView.setVisibility(View.GONE);
        signatureView.setVisibility(View.GONE);

        return view;
    }

    @Override
    protected void configureActionBar(ActionBarConfig config)
    {
        // A confirmation page gets its own title; otherwise it is the normal detail title.
        config.setTitleRes(isConfirmation ? R.string.title_order_conf : R.string.title_order_detail);
        config.setMenuRes(R.menu.order_detail);
        config.setMode(SearchController.SearchType.Orders);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_edit:
                editOrder(false);
                return true;
            case R.id.menu_add_to_cart:
                addToCart();
                return true;
            case R.id.menu_send:
                sendOrder();
                return true;
            case R.id.menu_add_to_group:
                pickGroup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs again after refreshOptionsMenu in onLoadFinished, so the items reflect the loaded
     * release; before a load, edit and send are hidden because both checks need a release.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem editMenu = menu.findItem(R.id.menu_edit);
        if(editMenu != null)
        {
            editMenu.setVisible(canEditOrder());
        }

        MenuItem menuItem = menu.findItem(R.id.menu_send);
        if(menuItem != null)
        {
            SendOption option = getSendOption();
            switch (option)
            {
                case Email:
                    menuItem.setVisible(true);
                    menuItem.setIcon(R.drawable.ic_email);
                    menuItem.setTitle(R.string.button_email);
                    break;
                case Print:
                    menuItem.setVisible(true);
                    menuItem.setIcon(R.drawable.ic_print);
                    menuItem.setTitle(R.string.button_print);
                    break;
                case EmailOrPrint:
                    menuItem.setVisible(true);
                    menuItem.setIcon(R.drawable.ic_launch);
                    menuItem.setTitle(R.string.button_send);
                    break;
                case None:
                    menuItem.setVisible(false);
                    break;
            }
            // Tints whatever icon was just chosen; the tint also applies when the item is hidden.
            UIUtils.tintIcon(getContext(), menuItem, R.color.app_primary);
        }

        MenuItem groupItem = menu.findItem(R.id.menu_add_to_group);
        if(groupItem != null)
        {
            // Adding to a group is hidden when the current group status is ViewOnly.
            groupItem.setVisible(ProductGroupManager.getCurrentViewOnlyStatus() != GroupViewOnlyStatus.ViewOnly);
        }

    }

    /**
     * Tapping a row opens its product page, except for job management, order comment and subtotal
     * lines, which have no product to show.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        OrderLine selectedLine = (OrderLine) listView.getItemAtPosition(position);
        if(selectedLine != null &&
                !selectedLine.isJobManagementLine() &&
                !selectedLine.isOrderCommentLine() &&
                !selectedLine.isSubtotalLine())
        {
            ProductDetailPage detailPage = new ProductDetailPage();
            detailPage.setProductInfo(selectedLine.getProductId(), null, null);
            detailPage.setOrigin(ProductDetailPage.Origin.Order);
            getNavigator().pushPage(detailPage);
        }
    }

    /**
     * Adapter callback for a tap on part of a line row; it shows that line's comments in a dialog.
     */
    @Override
    public void onLineClick(int position)
    {
        OrderLine line = (OrderLine) lineAdapter.getItem(position);
        if(line != null) {
            OrderLineCommentsDialog.show(getFragmentManager(), line);
        }
    }

    // region Loader Implementation

    @NonNull
    @Override
    public Loader<OrderRelease> onCreateLoader(int id, Bundle bundle)
    {
        // Without both ids, a null loader is returned so loading doesn't start and the progress
        // indicator is not shown.
        if(StringUtils.isNullOrEmpty(orderId) || StringUtils.isNullOrEmpty(releaseId)) {
            return NovoLoader.nullLoader(getContext());
        }
        getContentHost().startLoading();
        return OrderManager.loadOrderRelease(getActivity(), orderId, releaseId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<OrderRelease> loader, OrderRelease orderRelease)
    {
        // The loader reports failures through NovoLoader rather than the result alone, so both the
        // error and a null release send the page to the error state.
        Exception ex = NovoLoader.getError(loader);

        // Rebuilding the tabs from the two fixed ones on each load stops the optional instruction
        // and signature tabs from piling up over reloads.
        tabHost.clearAllTabs();
        tabHost.addTab(detailsTab);
        tabHost.addTab(totalsTab);
        tabWidget.setCurrentTab(0);

        // On failure the stored release and bound views are cleared, so menu actions and the
        // approve button see no order.
        if(ex != null || orderRelease == null) {
            this.orderRelease = null;
            lineAdapter.setOrderRelease(null);
            orderSummary.bind(null);
            updateApproveButton();
            getContentHost().showError();
        }
        else {
            getContentHost().stopLoading();
            this.orderRelease = orderRelease;
            lineAdapter.setOrderRelease(orderRelease);
            orderSummary.bind(orderRelease);
            Resources r = getResources();
            oidView.setText(orderRelease.getOrder().getOrderId());
            custPoView.setText(orderRelease.getOrder().getCustomerPo());

            String shipDateStr = "";
            int oidLabelRes;
            int textColorRes;
            int shipLabel;

            // Bids show the bid id label and order date; other types show the order id label and
            // ship date. An expired bid turns the date and its label red and shows the expired
            // label.
            boolean isBid = orderType == OrderManager.OrderType.Bids;

            //also handle potential bid expiration here
            boolean showExpired = false;
            if(isBid) {
                oidLabelRes = R.string.bid_id_label;
                shipDateStr = DateFormatter.format(orderRelease.getOrder().getOrderDate());
                textColorRes = android.R.color.black;
                if(orderRelease.getOrder().isExpiredBid()) {
                    textColorRes = R.color.red_text;
                    showExpired = true;
                }
                shipLabel = R.string.bid_date_label;
            }
            else {
                oidLabelRes = R.string.order_id_label;
                shipDateStr = DateFormatter.format(orderRelease.getOrder().getShipDate());
                textColorRes = android.R.color.black;
                shipLabel = R.string.ship_date_label;
            }

            expiredLabel.setVisibility(showExpired ? View.VISIBLE : View.GONE);
            oidLabel.setText(oidLabelRes);
            int textColor = UIUtils.getColor(getActivity(), textColorRes);
            shipDateLabel.setTextColor(textColor);
            shipDateLabel.setText(r.getString(shipLabel, ""));
            shipDateView.setTextColor(textColor);
            shipDateView.setText(shipDateStr);

            updateTrackButton();
            updateApproveButton();

            // The instructions tab is added only for non-empty instructions; the view otherwise
            // stays hidden.
            String instructions = orderRelease.getOrder().getShippingInstructions();
            if(StringUtils.isNullOrEmpty(instructions)) {
                instructionsView.setVisibility(View.GONE);
            }
            else
            {
                tabHost.addTab(instructionsTab);
                instructionsView.setText(instructions);
            }

            // The signature arrives as Base64 text; it is decoded to bytes and then to a bitmap
            // for the signature tab.
            String sig = orderRelease.getOrder().getSignature();
            if(StringUtils.isNullOrEmpty(sig)) {
                signatureView.setVisibility(View.GONE);
            }
            else {
                tabHost.addTab(signatureTab);
                byte[] sigMap = Base64.decode(sig, Base64.DEFAULT);
                Bitmap bmap = BitmapFactory.decodeByteArray(sigMap, 0, sigMap.length);
                signatureView.setImageBitmap(bmap);
            }

            // Makes onPrepareOptionsMenu run again now that edit and send options depend on the
            // loaded release.
            refreshOptionsMenu();
        }

    }

    /**
     * Clears the release and resets tabs to the two fixed ones, matching the state before any
     * load.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<OrderRelease> loader)
    {
        getContentHost().stopLoading();
        orderRelease = null;
        lineAdapter.setOrderRelease(null);
        orderSummary.bind(null);

        tabHost.clearAllTabs();
        tabHost.addTab(detailsTab);
        tabHost.addTab(totalsTab);
        tabWidget.setCurrentTab(0);
    }
    // endregion

    // region TaskManager.TaskManagerCallbacks implementation

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result)
    {
        switch (taskId)
        {
            case 1:
                onAddToGroupFinished(result);
                break;
            case 2:
                onAddToCartFinished(result);
                break;
            case 3:
                onPrintFinished(result);
                break;
        }
    }

    /**
     * Success clears the progress and shows a toast; failure replaces the content with a group
     * error message.
     */
    private void onAddToGroupFinished(NovoTaskResult result)
    {
        if(result.succeeded()) {
            getContentHost().stopLoading();
            showToast(R.string.toast_ord_added_to_grp);
        }
        else {
            getContentHost().setContentLoadingFailed(R.string.title_ord_to_group_err);
        }
    }

    private void onAddToCartFinished(NovoTaskResult result)
    {
        if(result.succeeded()) {
            getContentHost().stopLoading();
            showToast(R.string.toast_ord_added_to_cart);
        }
        else {
            getContentHost().setContentLoadingFailed(R.string.title_ord_to_cart_err);
        }
    }

    /**
     * Does nothing with no release or no lines; otherwise builds one group item per line and saves
     * them as task 1.
     */
    private void addLinesToGroup(ProductGroup group)
    {
        if(orderRelease == null || !CollectionUtils.hasItems(orderRelease.getOrderLines())) {
            return;
        }

        getContentHost().startLoading();
        List<ProductGroupItem> products = new ArrayList<ProductGroupItem>();

        for(OrderLine line : orderRelease.getOrderLines())
        {
            // Lines whose product id is exactly "C" are left out of the group.
            if("C".equals(line.getProductId())) {
                continue;
            }

            ProductGroupItem product = new ProductGroupItem();
            product.setId(line.getProductId());
            product.setDescription(line.getProductDescription());
            // The ship quantity becomes the group item quantity through an int cast.
            product.setQuantity((int) line.getShipQuantity());
            product.setImageUrl(line.getThumbnailURL());
            product.setSellPackQty(line.getSellPackQty());
            product.setDefaultUom(line.getDefaultUom());
            products.add(product);
        }

        getTaskManager().startTask(ProductGroupManager.saveGroupItemsTask(products, group), 1);
    }

    // endregion


    public void setOrder(String orderId, String releaseId, OrderManager.OrderType type)
    {
        setOrderArgs(orderId, releaseId, type, false);
    }

    /**
     * Must be called before the fragment is created, so onCreate and the loader see the ids; later
     * calls do not reload on their own.
     */
    public void setOrderArgs(String orderId, String releaseId, OrderManager.OrderType type,
                             boolean isConfirmation)
    {
        this.orderId = orderId;
        this.releaseId = releaseId;
        orderType = type;
        this.isConfirmation = isConfirmation;
    }

    /**
     * Null ids are skipped so onCreate reads them back as null and the loader returns a null
     * loader.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(orderId != null) {
            outState.putString(ID_ARG, orderId);
        }

        if(releaseId != null) {
            outState.putString(RELEASE_ID_ARG, releaseId);
        }

        // The type is stored as a string so onCreate can restore it with valueOf.
        outState.putString(ORDER_TYPE_KEY, orderType.toString());
        outState.putBoolean(IS_CONF_ARG, isConfirmation);
    }

    /**
     * Passes the whole release to the edit activity; makeQuote is true only from the approve
     * button. Request code 1 makes onActivityResult reload the release afterwards.
     */
    private void editOrder(boolean makeQuote)
    {
        if(orderRelease != null) {
            Intent intent = new Intent(getContext(), OrderEditActivity.class);
            intent.putExtra("order_to_edit", orderRelease);
            intent.putExtra("bid_approval", makeQuote);
            startActivityForResult(intent, 1);
        }
    }
}
