/*
 * Runs an order search described by an OrderSearchInfo and lists the results, sorted by a field
 * the user picks. The search info arrives through setSearchInfo or saved state. reloadOrders then
 * either starts a barcode scan, when includeReleased is set, or starts loader 0, whose result goes
 * into orders and is sorted and shown by refreshList. A scanned barcode becomes the search text
 * and forces a new load. The sort menu opens SortDialog, which writes the chosen field into the
 * current page and re-sorts without loading again.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.OrderHolder;
import com.welviro.oetouch.ui.search.AppDataProvider;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.oetouch.util.OrderComparator;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Collections;
import java.util.List;

public class OrderSearchFragment extends PageFragment implements ListView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Order>> {

    @UIOutlet(R.id.search_text_label)
    private TextView searchTextLabel;

    @UIOutlet(R.id.search_count_label)
    private TextView searchCountLabel;

    @UIOutlet(R.id.list_view)
    private ListView listView;

    // data
    private OrderManager.OrderSearchInfo searchInfo;
    /**
     * The last loaded result, sorted in place by refreshList. It is null until a load succeeds and
     * again after a reset.
     */
    private List<Order> orders;
    /**
     * The current sort field. It is saved by its string name across recreation and also gives the
     * dialog its first checked item.
     */
    private OrderComparator.SortField sortBy = OrderComparator.SortField.OrderNumber;

    // views
    private ItemListAdapter<Order> adapter;

    /**
     * When closed orders are included, configureActionBar puts the order type in the action bar
     * title, so this label is hidden. Otherwise the label shows the search text or, when there is
     * none, the type's name; for example, Bids with no text shows order_type_bids.
     */
    private void updateTitle() {
        if(searchInfo.includeClosed) {
            searchTextLabel.setVisibility(View.GONE);
        } else {
            searchTextLabel.setVisibility(View.VISIBLE);
            if(!StringUtils.isNullOrEmpty(searchInfo.searchText)) {
                searchTextLabel.setText(searchInfo.searchText);
            } else {
                int restitle;
                switch(searchInfo.orderType) {
                    case Bids:
                        restitle = R.string.order_type_bids;
                        break;
                    case Invoices:
                        restitle = R.string.order_type_inv;
                        break;
                    case Open:
                        restitle = R.string.order_type_open;
                        break;
                    default:
                        restitle = R.string.title_order_search;
                        break;
                }
                searchTextLabel.setText(restitle);
            }
        }
    }

    /**
     * Every load goes through here. forceReload uses restartLoader so a changed searchInfo is
     * searched again, while false lets initLoader reuse a loader kept across configuration
     * changes.
     */
    private void reloadOrders(boolean forceReload) {
        if(searchInfo == null) {
            return;
        }

        if(searchInfo.includeReleased) {
            // clear the flag so the scan is only started once
            searchInfo.includeReleased = false;

            // In this case the scan takes the place of the load, which happens later in
            // onActivityResult once a barcode comes back.
            startBarcodeScan();
            return;
        }

        LoaderManager loaderManager = getLoaderManager();
        if (forceReload) {
            loaderManager.restartLoader(0, null, this);
        } else {
            loaderManager.initLoader(0, null, this);
        }
        // The title is refreshed on each load request, since the search text or type may have
        // changed.
        updateTitle();
    }

    /**
     * The wording follows the order type: Bids and Invoices have their own strings, and every
     * other type uses the generic order strings. The label is hidden only at exactly zero.
     */
    private void updateResultCount(int numOrders) {
        int normalResid, zeroResid;
        switch(searchInfo.orderType) {
            case Bids:
                normalResid = R.plurals.bids_found;
                zeroResid = R.string.no_bids_found;
                break;
            case Invoices:
                normalResid = R.plurals.inv_found;
                zeroResid = R.string.no_inv_found;
                break;
            default:
                normalResid = R.plurals.orders_found;
                zeroResid = R.string.no_orders_found;
        }
        String orderText = UIUtils.getQuantityString(getResources(), normalResid, zeroResid, numOrders, numOrders);
        searchCountLabel.setText(orderText);
        searchCountLabel.setVisibility(numOrders == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The binder reads searchInfo.orderType at bind time, so rows drawn after setSearchInfo use
     * the new type. Holders are cached in each row view's tag.
     */
    private ItemListAdapter<Order> createAdapter() {
        final int resid = R.layout.list_item_order_result;
        ItemListAdapter.ViewBinder<Order> viewBinder = new ItemListAdapter.ViewBinder<Order>() {
            @Override
            public void bindView(View itemView, Order order, boolean dropDown) {
                OrderHolder holder = (OrderHolder) itemView.getTag();
                if (holder == null) {
                    holder = new OrderHolder(itemView);
                    itemView.setTag(holder);
                }
                holder.bind(order, OrderSearchFragment.this.searchInfo.orderType);
            }
        };
        return new ItemListAdapter<>(getActivity(), resid, viewBinder);
    }

    private void startBarcodeScan() {
        Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load uses initLoader, so a fragment recreated after a rotation reconnects to
        // its existing loader. If includeReleased is set, the scan starts instead.
        reloadOrders(false);
    }

    /**
     * A cancelled scan, a missing result or an empty barcode leaves the current search unchanged.
     * A barcode becomes the search text and forces a fresh load.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        BarcodeResult result = BarcodeResult.fromIntent(data);
        if(result == null) {
            return;
        }
        String barcodeStr = result.getBarcode();
        if (!StringUtils.isNullOrEmpty(barcodeStr)) {
            searchInfo.includeReleased = false;
            searchInfo.searchText = barcodeStr;
            reloadOrders(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sort_by holds a SortField name as written by onSaveInstanceState. search_info restores
        // the whole search, including the includeReleased flag.
        if(savedInstanceState != null) {
            String orderBy = savedInstanceState.getString("sort_by");
            if(!StringUtils.isNullOrEmpty(orderBy)) {
                sortBy = OrderComparator.SortField.valueOf(orderBy);
            }

            searchInfo = savedInstanceState.getParcelable("search_info");
        }
        // Falls back to a new OrderSearchInfo when neither saved state nor an earlier
        // setSearchInfo supplied one.
        if(searchInfo == null) {
            searchInfo = new OrderManager.OrderSearchInfo();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(layoutInflater, container, R.layout.page_search, R.id.content_host);

        adapter = createAdapter();
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // Chosen once, when the view is created, from the order type at that moment.
        int emptyResid;
        switch(searchInfo.orderType) {
            case Bids:
                emptyResid = R.string.no_bids_found;
                break;
            case Invoices:
                emptyResid = R.string.no_inv_found;
                break;
            default:
                emptyResid = R.string.no_orders_found;
        }
        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(emptyResid);
        contentHost.setErrorCaption(R.string.msg_order_search_error);
        contentHost.setContentSource(adapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative ids are ignored. The tapped order opens in a detail page with the same order
        // type as the search.
        if(id < 0) return;

        Order order = (Order) listView.getItemAtPosition(position);
        if(order != null) {
            OrderDetailNav orderNav = new OrderDetailNav();
            orderNav.setOrder(order.getOrderId(), order.getOrderReleaseId(), searchInfo.orderType);
            getNavigator().pushPage(orderNav);
        }
    }

    /**
     * Only the sort item is handled here, and it consumes the event; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_sort:
                showSortDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // sortBy starts set and is only assigned SortField values, so its name is always saved.
        outState.putString("sort_by", sortBy.toString());
        if(searchInfo != null) {
            outState.putParcelable("search_info", searchInfo);
        }
    }

    /**
     * The dialog is given the current field as its checked item. It reports back through its own
     * onClick, so nothing here keeps a reference to it.
     */
    private void showSortDialog() {
        SortDialog sortDialog = new SortDialog();
        sortDialog.setSortBy(sortBy);
        sortDialog.show(getFragmentManager(), "SEL_SORTBY");
    }

    /**
     * The loaded list is sorted in place before it goes to the adapter. With a null or empty list
     * nothing is sorted and the count is 0, which hides the count label.
     */
    private void refreshList() {
        int numOrder = 0;
        if(CollectionUtils.hasItems(orders)) {
            Collections.sort(this.orders, new OrderComparator(sortBy));
            numOrder = orders.size();
        }
        adapter.setItems(orders);
        updateResultCount(numOrder);
    }

    /**
     * Before the views exist, onActivityCreated's reloadOrders picks up the new value.
     */
    public void setSearchInfo(OrderManager.OrderSearchInfo value) {
        searchInfo = value;

        // only reload once the views exist
        if(listView != null) {
            reloadOrders(true);
        }
    }

    /**
     * The title names the order type only when closed orders are included and the type is Open,
     * Bids or Invoices. Otherwise it stays the generic search title, and updateTitle's label
     * carries the type or the search text.
     */
    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {
        int titleResid = R.string.title_order_search;
        if(searchInfo != null && searchInfo.includeClosed) {
            switch(searchInfo.orderType) {
                case Open:
                    titleResid = R.string.order_type_open;
                    break;
                case Bids:
                    titleResid = R.string.order_type_bids;
                    break;
                case Invoices:
                    titleResid = R.string.order_type_inv;
                    break;
                default:
                    break;
            }
        }
        actionBarConfig.setTitleRes(titleResid);
        actionBarConfig.setMenuRes(R.menu.search_sort);

        // getAppData reads the searchInfo field when it is called, so the search controller gets
        // the search as it is at that moment.
        actionBarConfig.setModeAndTarget(SearchController.SearchType.Orders, new AppDataProvider() {
            @Override
            public Bundle getAppData() {
                Bundle appData = new Bundle();
                appData.putParcelable("order_search_info", searchInfo);
                return appData;
            }
        });
    }

    /**
     * Starts the loading indicator and hands the current searchInfo to OrderManager. restartLoader
     * calls this again, so each forced reload searches with the newest value.
     */
    @Override @NonNull public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        ContentHost contentHost = getContentHost();
        contentHost.startLoading();

        return OrderManager.loadOrders(getActivity(), searchInfo);
    }

    /**
     * On failure only the error state is shown, and the previous orders stay in orders and in the
     * adapter.
     */
    @Override public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> data) {
        if(NovoLoader.loadSucceeded(loader)) {
            orders = data;
            refreshList();
            getContentHost().stopLoading();
        } else {
            ContentHost contentHost = getContentHost();
            contentHost.showError();
        }
    }

    /**
     * Drops the result and refreshes, so the adapter shows nothing and the count label is hidden.
     */
    @Override public void onLoaderReset(@NonNull Loader<List<Order>> loader) {
        getContentHost().stopLoading();
        orders = null;
        refreshList();
    }

    //region SortDialog

    public static class SortDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Initial checked item when setSortBy is not called; showSortDialog always calls it.
         */
        private OrderComparator.SortField sortBy = OrderComparator.SortField.CustPO;

        public SortDialog() { }

        public void setSortBy(OrderComparator.SortField value) {
            this.sortBy = value;
        }

        /**
         * which is the tapped position in ord_search_sortbys and is matched against each
         * SortField's getIndex, so the array's order must follow those indexes; if none matches,
         * the sort stays as it was. The target is looked up as MainActivity's current page, so a
         * recreated dialog still reaches the live search page, and nothing happens if another page
         * is on top.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            FragmentActivity activity = getActivity();
            if(activity instanceof MainActivity) {
                PageFragment fragment = ((MainActivity) activity).getNavigator().getCurrentPage();
                if(fragment instanceof OrderSearchFragment) {
                    OrderSearchFragment ordSearchFrag = (OrderSearchFragment) fragment;
                    for(OrderComparator.SortField testValue : OrderComparator.SortField.values()) {
                        if(testValue.getIndex() == which) {
                            ordSearchFrag.sortBy = testValue;
                            ordSearchFrag.refreshList();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * A recreated dialog takes its checked item from the value saved by onSaveInstanceState
         * below, instead of the default.
         */
        @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            if(savedInstanceState != null) {
                sortBy = OrderComparator.SortField.valueOf(savedInstanceState.getString("sort_by"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_sortby)
                    .setSingleChoiceItems(R.array.ord_search_sortbys, sortBy.getIndex(), this);
            return builder.create();
        }

        @Override public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putString("sort_by", sortBy.toString());
        }
    }
    //endregion
}
