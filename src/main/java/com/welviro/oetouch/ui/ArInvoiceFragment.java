/*
 * Lists the AR invoices for one customer type and as-of date, shown with a result count and a
 * content host that handles the loading, empty and error states. The filter comes from setFilter
 * or from saved state, and onCreate fills in ship-to and the current time as defaults.
 * onActivityCreated starts loader 0, and onCreateLoader turns the filter into an OrderSearchInfo
 * for OrderManager. Results reach the adapter in onLoadFinished, and each row is drawn by the
 * nested holder, which also applies aging colors and the salesperson's hide-pricing setting.
 * Tapping a row pushes an order detail page.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ArManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Date;
import java.util.List;

public class ArInvoiceFragment extends PageFragment implements LoaderManager.LoaderCallbacks<List<Order>>,
                                                               ListView.OnItemClickListener {

    @UIOutlet(R.id.search_count_label) private TextView searchCountLabel;
    @UIOutlet(R.id.search_text_label) private TextView searchTextLabel;
    @UIOutlet(R.id.list_view) private ListView listView;

    /**
     * The filter for the search, read only in onCreateLoader, so a change made after the loader
     * exists does not alter the list until the loader is created again.
     */
    ArManager.ArCustomerType custType;
    Date asOfDate;

    private ItemListAdapter<Order> adapter;

    public ArInvoiceFragment() { }

    /**
     * Shows either the zero-result string or the plural string, passing the count both as the
     * plural quantity and as its format argument. The label is hidden when the count is zero or
     * less.
     */
    private void updateResultCount(int numInvoices) {
        int zeroResid = R.string.no_orders_found;
        int normalResid = R.plurals.orders_found;
        String orderText = UIUtils.getQuantityString(getResources(), normalResid, zeroResid, numInvoices, numInvoices);
        searchCountLabel.setText(orderText);
        searchCountLabel.setVisibility(numInvoices<=0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the adapter for list_item_ar_inv rows. Each bind gets the ArInvoiceHolder stored in
     * the row view's tag, so a recycled row reuses its view lookups.
     */
    private ItemListAdapter<Order> createAdapter() {
        final int resid = R.layout.list_item_ar_inv;
        ItemListAdapter.ViewBinder<Order> viewBinder = new ItemListAdapter.ViewBinder<Order>() {
            @Override
            public void bindView(View itemView, Order order, boolean dropDown) {
                ArInvoiceHolder arInvoiceHolder = ArInvoiceHolder.from(itemView);
                arInvoiceHolder.bind(order, ArInvoiceFragment.this.getResources());
            }
        };
        return new ItemListAdapter<>(getActivity(), resid, viewBinder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the only loader here. initLoader reconnects to an existing loader after a
        // configuration change instead of searching again, so the list keeps the filter the loader
        // was created with.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved values replace any that setFilter stored before onCreate. A stored date of 0 or
        // less counts as missing.
        if(savedInstanceState != null) {
            String typeStr = savedInstanceState.getString("cust-type");
            if(!StringUtils.isNullOrEmpty(typeStr)) {
                this.custType = ArManager.ArCustomerType.valueOf(typeStr);
            }
            long dateTicks = savedInstanceState.getLong("asof-date", 0);
            if(dateTicks > 0) {
                this.asOfDate = new Date(dateTicks);
            }
        }
        // Defaults cover both a first creation without setFilter and a restore that lacks a value:
        // ship-to customers, as of now.
        if(this.custType == null) {
            custType = ArManager.ArCustomerType.ShipTo;
        }
        if(this.asOfDate == null) {
            this.asOfDate = new Date();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(layoutInflater, container, R.layout.page_search, R.id.content_host);

        // This page has no search text, so only the count label is shown above the list.
        searchTextLabel.setVisibility(View.GONE);

        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_orders_found);
        contentHost.setErrorCaption(R.string.msg_order_search_error);
        contentHost.setContentSource(adapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative ids are skipped, so only data rows open a page.
        if(id < 0) return;

        Order order = (Order) listView.getItemAtPosition(position);
        if(order != null) {
            // ids starting with "C" are not opened
            if(order.getOrderId().startsWith("C")) return;

            // The detail page opens as an Invoices order, using the order id and release id of the
            // tapped row.
            OrderDetailNav orderNav = new OrderDetailNav();
            orderNav.setOrder(order.getOrderId(), order.getOrderReleaseId(), OrderManager.OrderType.Invoices);
            getNavigator().pushPage(orderNav);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is written only when it is set, so on restore onCreate's defaults fill in
        // whatever is missing.
        String typeStr = null;
        if(custType != null) {
            typeStr = custType.toString();
            outState.putString("cust-type", typeStr);
        }
        if(asOfDate != null) {
            outState.putLong("asof-date", asOfDate.getTime());
        }
    }

    /**
     * Only stores the filter and restarts nothing. It must run before onActivityCreated starts the
     * loader for the list to use it.
     */
    public void setFilter(ArManager.ArCustomerType custType, Date asOfDate) {
        this.custType = custType;
        this.asOfDate = asOfDate;
    }

    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {
        actionBarConfig.setTitleRes(R.string.title_ar_invoices);
    }

    /**
     * Runs when loader 0 is first created. It starts the loading indicator and asks OrderManager
     * for AR invoices over all search fields, filtered by the current custType and asOfDate.
     */
    @Override @NonNull public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        ContentHost contentHost = getContentHost();
        contentHost.startLoading();

        OrderManager.OrderSearchInfo searchInfo = new OrderManager.OrderSearchInfo();
        searchInfo.orderType = OrderManager.OrderType.ARInvoices;
        searchInfo.searchType = OrderManager.OrderSearchField.All;
        searchInfo.arCustType = this.custType;
        searchInfo.arAsOfDate = this.asOfDate;

        return OrderManager.loadOrders(getActivity(), searchInfo);
    }

    /**
     * On success the adapter, the count and the loading state follow the result. On failure the
     * list is emptied, the count label hidden, and the content host shows its error caption.
     */
    @Override public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> items) {
        if(NovoLoader.loadSucceeded(loader)) {
            adapter.setItems(items);
            updateResultCount(CollectionUtils.itemCount(items));
            getContentHost().stopLoading();
        } else {
            adapter.setItems(null);
            updateResultCount(0);
            getContentHost().showError();
        }
    }

    /**
     * When the loader's data is released, the adapter is cleared so it no longer shows the old
     * list, and the count label is hidden.
     */
    @Override public void onLoaderReset(@NonNull Loader<List<Order>> loader) {
        getContentHost().stopLoading();
        adapter.setItems(null);
        updateResultCount(0);
    }

    /**
     * Holds the text views of one invoice row, plus the row's context, which is used to resolve
     * colors and to load settings.
     */
    private static class ArInvoiceHolder extends BaseRowHolder {

        @UIOutlet(R.id.oid_view) private TextView orderIdView;
        @UIOutlet(R.id.ship_date_view) private TextView shipDateView;
        @UIOutlet(R.id.cust_name_view) private TextView custNameView;
        @UIOutlet(R.id.cust_po_view) private TextView custPoView;
        @UIOutlet(R.id.total_label) private TextView totalLabel;
        @UIOutlet(R.id.total_view) private TextView totalView;
        @UIOutlet(R.id.balance_label) private TextView balanceLabel;
        @UIOutlet(R.id.balance_view) private TextView balanceView;
        @UIOutlet(R.id.age_view) private TextView ageView;

        private Context context;

        public ArInvoiceHolder(View view) {
            super(view);

            this.context = view.getContext();
        }

        /**
         * Returns the holder kept in the view's tag, creating and storing one on the first bind of
         * that view. The cast relies on these row views only ever being tagged here.
         */
        public static ArInvoiceHolder from(@NonNull View view) {
            ArInvoiceHolder holder = (ArInvoiceHolder) view.getTag();
            if(holder == null) {
                holder = new ArInvoiceHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        /**
         * A null order binds empty text and zero amounts instead of failing.
         */
        public void bind(Order order, Resources res) {
            String releaseId = null;
            Date shipDate = null;
            String custName = null;
            String custPo = null;
            double total = 0.0, balance = 0.0;
            Order.ArAge arAge = null;
            if(order != null) {
                releaseId = order.getOrderReleaseId();
                shipDate = order.getShipDate();
                custName = order.getShipToCustomerName();
                custPo = order.getCustomerPo();
                total = order.getTotal();
                arAge = order.getArAge();
                balance = order.getBalance();
            }

            orderIdView.setText(releaseId);
            String shipDateStr = DateFormatter.format( shipDate );
            // The formatted date is passed as the argument of the ship_date_label template.
            String mshipDateStr = res.getString( R.string.ship_date_label, shipDateStr );
            shipDateView.setText(mshipDateStr);

            custNameView.setText(custName);
            totalView.setText(DateFormatter.formatCurrency(total));
            bindCustPo(custPo, res);
            bindAge(arAge);
            balanceView.setText(DateFormatter.formatCurrency(balance));

            // loadSettings is called for every row bound. When pricing is hidden, both the labels
            // and the values for total and balance are removed.
            SalespersonSettings settings = SettingsManager.loadSettings(context);
            if(settings.isHidePricing()) {
                totalLabel.setVisibility(View.GONE);
                totalView.setVisibility(View.GONE);
                balanceLabel.setVisibility(View.GONE);
                balanceView.setVisibility(View.GONE);
            }
        }

        /**
         * The PO line appears only when a PO exists, formatted with the cust_po_value template.
         * Otherwise it is set to GONE, so it takes no space in the row.
         */
        private void bindCustPo(String custPo, Resources res) {
            if(!StringUtils.isNullOrEmpty(custPo)) {
                custPoView.setVisibility(View.VISIBLE);
                String custPoStr = res.getString(R.string.cust_po_value, custPo);
                custPoView.setText(custPoStr);
            } else {
                custPoView.setVisibility(View.GONE);
            }

        }

        /**
         * Maps the aging bucket to a short badge label. Future becomes F and is shown disabled,
         * Current becomes C, and the others become 30, 60, 90 and 120. Ninety and OneTwenty switch
         * the text from black to white. A null age, or any bucket not listed, leaves the label
         * null and removes the badge.
         */
        private void bindAge(Order.ArAge arAge) {
            // The 0 default never reaches the tint call, because every case that sets a label also
            // sets a color.
            int bkColor=0;
            int txColor= android.R.color.black;
            String ageStr=null;
            boolean ageEnabled = true;
            if(arAge != null) {
                switch( arAge ) {
                    case Future:
                        ageStr = "F";
                        ageEnabled = false;
                        bkColor = R.color.age_future;
                        break;
                    case Current:
                        ageStr = "C";
                        bkColor = R.color.age_current;
                        break;
                    case Thirty:
                        ageStr = "30";
                        bkColor = R.color.age_thirty;
                        break;
                    case Sixty:
                        ageStr = "60";
                        bkColor = R.color.age_sixty;
                        break;
                    case Ninety:
                        ageStr = "90";
                        bkColor = R.color.age_ninety;
                        txColor = android.R.color.white;
                        break;
                    case OneTwenty:
                        ageStr = "120";
                        bkColor = R.color.age_onetwenty;
                        txColor = android.R.color.white;
                        break;
                }
            }
            if(!StringUtils.isNullOrEmpty(ageStr)) {
                ageView.setVisibility( View.VISIBLE );
                ageView.setText( ageStr );
                ageView.setTextColor( UIUtils.getColor( context, txColor ) );
                ageView.setEnabled(ageEnabled);

                // The tint is applied to the view's current background on every bind, so a
                // recycled row takes the color of its new bucket.
                Drawable drawable = UIUtils.tintDrawable(context, ageView.getBackground(), bkColor);
                ageView.setBackgroundDrawable(drawable);
            } else {
                ageView.setVisibility( View.GONE );
            }
        }
    }
}
