/*
 * Keeps one OrderManager.OrderSearchInfo in step with a form of spinners, text inputs and date
 * buttons, then hands it to an OrderSearchFragment page to run the search. onCreate restores the
 * info from saved state or builds a new one with defaults, and onCreateView binds the views and
 * fills them. From then on, data moves both ways: spinner picks, typed text and picked dates are
 * written into searchInfo, and updateSearchViews copies searchInfo back into every view. When the
 * product search type is the product id, the product input can't be typed into. Tapping it opens a
 * product search page instead, and applyProduct stores the chosen product.
 */
package com.welviro.oetouch.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.LabelSpinnerAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A page fragment used to create advanced order search queries.
 *
 * Intents: none
 */

public class AdvancedOrderSearchFragment extends PageFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, DatePickerFragment.DateSelectionListener {

    /**
     * Outlet fields are bound by UIUtils.connectUIOutlets in onCreateView and stay null before
     * that, which is why updateSearchViews checks orderTypePicker before touching any view.
     */
    @UIOutlet(R.id.ord_type_picker)
    private Spinner orderTypePicker;

    @UIOutlet(R.id.ord_search_type_picker)
    private Spinner ordSearchTypePicker;

    @UIOutlet(R.id.ord_search_input)
    private EditText ordSearchInput;

    @UIOutlet(R.id.prd_search_type_picker)
    private Spinner prdSearchTypePicker;

    @UIOutlet(R.id.prd_search_input)
    private EditText prdSearchInput;

    @UIOutlet(R.id.st_dt_btn)
    private Button startDateButton;

    @UIOutlet(R.id.end_dt_btn)
    private Button endDateButton;

    @UIOutlet(R.id.st_picker)
    private Spinner shipToPicker;

    @UIOutlet(R.id.start_search_btn)
    private FloatingActionButton startSearchButton;

    /**
     * The single search state shared by every handler here, saved under "search_info". Spinner
     * positions are mapped to enum values in the set* methods and back again in updateSearchViews,
     * so the two mappings must use the same order.
     */
    private OrderManager.OrderSearchInfo searchInfo;
    /**
     * Built by setupShipToSpinner: index 0 is a placeholder customer with id "-1" meaning all
     * ship-tos, followed by the user's ship-tos in the order the session returns them.
     */
    private List<Customer> customers;

    /**
     * The tag "st_dt" picks the start date and any other tag the end date; the picker returns the
     * tag through onDatePicked, where updateDateRange applies the same test. If the chosen date is
     * null no picker is shown, but onCreate always fills both dates.
     */
    private void showDatePicker(String tag) {
        Date date = tag.equals("st_dt") ? searchInfo.startDate : searchInfo.endDate;

        if (date != null) {
            DatePickerFragment.showForDate(getFragmentManager(), date, tag, this);
        }
    }

    /**
     * Positions outside 0 to 2 leave orderType unchanged.
     */
    private void setOrderType(int position) {
        if (searchInfo == null) {
            return;
        }

        switch (position) {
            case 0:
                searchInfo.orderType = OrderManager.OrderType.Open;
                break;
            case 1:
                searchInfo.orderType = OrderManager.OrderType.Bids;
                break;
            case 2:
                searchInfo.orderType = OrderManager.OrderType.Invoices;
                break;
        }
    }

    private void setProductSearchType(int position) {
        if (searchInfo == null) {
            return;
        }

        // Taken before the switch so the check below can tell whether the choice crossed into or
        // out of product id mode.
        boolean wasProdId = (searchInfo.itemType == OrderManager.ProductSearchType.ProdId);

        switch (position) {
            case 0:
                searchInfo.itemType = OrderManager.ProductSearchType.ProdId;
                break;
            case 1:
                searchInfo.itemType = OrderManager.ProductSearchType.Keyword;
                break;
            case 2:
                searchInfo.itemType = OrderManager.ProductSearchType.CatNum;
                break;
            case 3:
                searchInfo.itemType = OrderManager.ProductSearchType.CustPN;
                break;
        }

        // If we changed between a product id type and anything else, the prod search input needs changed.
        // Clear the info and update the ui.
        if (wasProdId != (searchInfo.itemType == OrderManager.ProductSearchType.ProdId)) {
            // In product id mode itemText holds a product id and searchProduct its description,
            // while in other modes both hold the typed text, so neither value is kept across the
            // switch. Changing between two text modes, such as Keyword to CatNum, keeps the text.
            searchInfo.itemText = searchInfo.searchProduct = null;
            updateSearchViews();
        }
    }

    private void setOrderSearchType(int position) {
        if (searchInfo == null) {
            return;
        }

        switch (position) {
            case 0:
                searchInfo.searchType = OrderManager.OrderSearchField.OrderId;
                break;
            case 1:
                searchInfo.searchType = OrderManager.OrderSearchField.CustPO;
                break;
            case 2:
                searchInfo.searchType = OrderManager.OrderSearchField.RelNum;
                break;
        }
    }

    private void setShipToFilter(int position) {
        if (searchInfo == null) {
            return;
        }

        // The all-ship-tos placeholder at position 0 is stored as a null custId rather than its
        // "-1" id; updateSearchViews maps null back to position 0.
        if (position == 0) {
            searchInfo.custId = null;
        } else {
            Customer customer = (Customer)shipToPicker.getItemAtPosition(position);
            searchInfo.custId = customer.getCustomerId();
        }
    }

    private void updateDateRange(String tag, Date date) {
        if (searchInfo == null) {
            return;
        }

        // Keeps start no later than end by moving the other date along. For example, with an end
        // date of the 10th, picking a start date of the 15th sets both to the 15th. This relies on
        // the other date being non-null, which onCreate provides.
        if (tag.equals("st_dt")) {
            searchInfo.startDate = date;
            if (date.getTime() > searchInfo.endDate.getTime()) {
                searchInfo.endDate = date;
            }
        } else {
            searchInfo.endDate = date;
            if (date.getTime() < searchInfo.startDate.getTime()) {
                searchInfo.startDate = date;
            }
        }

        updateSearchViews();
    }

    /**
     * The fragment is the listener for every spinner, and onItemSelected tells them apart by view
     * id.
     */
    private void setupSpinner(Spinner spinner, @StringRes int label, @ArrayRes int options) {
        spinner.setAdapter(LabelSpinnerAdapter.createFromResource(getActivity(), label, options));
        spinner.setOnItemSelectedListener(this);
    }

    private void setupShipToSpinner() {
        // Placeholder entry shown first so the user can turn off the ship-to filter.
        Customer allStpClient = new Customer();
        allStpClient.setCustomerId("-1");
        allStpClient.setName(getResources().getString(R.string.adv_include_all_st));

        customers = new ArrayList<>();
        customers.add(allStpClient);
        customers.addAll(SessionManager.getUser().getShipTos());


        LabelSpinnerAdapter<Customer> stpAdapter = new LabelSpinnerAdapter<>(getActivity(), R.string.adv_shipto_label, customers);
        stpAdapter.setFormatter(new LabelSpinnerAdapter.TextFormatter<Customer>() {
            @Override
            public String format(Customer customer) {
                // Shows each customer by name, and an empty string for a null entry.
                return customer != null ? customer.getName() : "";
            }
        });

        shipToPicker.setAdapter(stpAdapter);
        shipToPicker.setOnItemSelectedListener(this);
    }

    /**
     * Pushes every field of searchInfo into the views. Setting selections and text here can fire
     * onItemSelected and the text watchers, which write back values that match searchInfo.
     */
    private void updateSearchViews() {
        if (searchInfo == null || orderTypePicker == null) {
            return;
        }

        // Restore the order type.
        int pick = 2;

        switch (searchInfo.orderType) {
            case Open:
                pick = 0;
                break;
            case Bids:
                pick = 1;
                break;
        }
        orderTypePicker.setSelection(pick);

        // Restore the order search type.
        int hintRes = R.string.adv_oid_hint;
        // OrderId and any type not listed below use position 0 with the order id hint.
        pick = 0;

        switch (searchInfo.searchType) {
            case CustPO:
                pick = 1;
                hintRes = R.string.adv_cust_po_hint;
                break;
            case RelNum:
                pick = 2;
                hintRes = R.string.adv_rel_num_hint;
                break;
        }
        ordSearchTypePicker.setSelection(pick);
        ordSearchInput.setText(searchInfo.searchText);
        ordSearchInput.setHint(hintRes);

        // Restore the product search type.
        hintRes = R.string.adv_product_hint;
        pick = 0;

        switch (searchInfo.itemType) {
            case Keyword:
                pick = 1;
                hintRes = R.string.adv_keyword_hint;
                break;
            case CatNum:
                pick = 2;
                hintRes = R.string.adv_cat_num_hint;
                break;
            case CustPN:
                pick = 3;
                hintRes = R.string.adv_custpn_hint;
                break;
        }
        prdSearchTypePicker.setSelection(pick);
        prdSearchInput.setHint(hintRes);
        // In product id mode this shows the product description held in searchProduct, not the id
        // kept in itemText.
        prdSearchInput.setText(searchInfo.searchProduct);

        // Product id mode turns the input into a tap target: it can't be typed into or focused,
        // and taps go to onClick, which opens the product search page.
        if (searchInfo.itemType == OrderManager.ProductSearchType.ProdId) {
            prdSearchInput.setOnClickListener(this);
            prdSearchInput.setInputType(InputType.TYPE_NULL);
            prdSearchInput.setFocusable(false);
            prdSearchInput.setFocusableInTouchMode(false);
        } else {
            // Changing the input type can replace the typeface, so keep the current one.
            Typeface font = prdSearchInput.getTypeface();

            prdSearchInput.setOnClickListener(null);
            // Plain text input without suggestions; the visible-password variation also keeps many
            // keyboards from autocorrecting product codes.
            prdSearchInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            prdSearchInput.setFocusable(true);
            prdSearchInput.setFocusableInTouchMode(true);

            prdSearchInput.setTypeface(font);
        }

        // Restore the date range.
        startDateButton.setText(DateFormatter.format(searchInfo.startDate));
        endDateButton.setText(DateFormatter.format(searchInfo.endDate));

        // Restore the customer filter.

        pick = 0;
        // Finds the list position whose id matches custId. If the loop ends without a match, pick
        // equals the list size and is reset to 0, the all-ship-tos entry. For example, a custId
        // "C12" that isn't among the user's ship-tos shows as all ship-tos.
        if (searchInfo.custId != null) {
            for (pick = 0; pick < customers.size(); pick++){
                Customer customer = customers.get(pick);
                if (customer.getCustomerId().equals(searchInfo.custId)) {
                    break;
                }
            }
            if (pick >= customers.size()) {
                pick = 0;
            }
        }
        shipToPicker.setSelection(pick);
    }

    /**
     * Shows the search button only while this page is visible.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            startSearchButton.show();
        } else {
            startSearchButton.hide();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.st_dt_btn:
                showDatePicker("st_dt");
                break;
            case R.id.end_dt_btn:
                showDatePicker("end_dt");
                break;
            // The input only gets this fragment as click listener in product id mode, but the type
            // is checked again before opening the search page.
            case R.id.prd_search_input:
                if (searchInfo.itemType == OrderManager.ProductSearchType.ProdId) {
                    openProductSearch();
                }
                break;
            case R.id.start_search_btn:
                startSearch();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State saved by onSaveInstanceState takes priority over any info given earlier through
        // setSearchInfo.
        if (savedInstanceState != null) {
            searchInfo = savedInstanceState.getParcelable("search_info");
        }

        if (searchInfo == null) {
            searchInfo = new OrderManager.OrderSearchInfo();
        }

        // Reset any defaults for the search info since some options aren't shown to the user.
        if (searchInfo.orderType == OrderManager.OrderType.All) {
            searchInfo.orderType = OrderManager.OrderType.Invoices;
        }

        if (searchInfo.searchType == OrderManager.OrderSearchField.All) {
            searchInfo.searchType = OrderManager.OrderSearchField.OrderId;
        }

        // If no dates have been previously given in the search info, default to last month.
        if (searchInfo.startDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            searchInfo.startDate = calendar.getTime();
        }

        if (searchInfo.endDate == null) {
            Calendar calendar = Calendar.getInstance();
            searchInfo.endDate = calendar.getTime();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outlets must be connected first, because the setup calls below use the bound fields.
        View view = inflater.inflate(R.layout.page_order_search_adv, container, false);
        UIUtils.connectUIOutlets(view, this);

        setupSpinner(orderTypePicker, R.string.adv_order_type_label, R.array.adv_order_type_choice);
        setupSpinner(ordSearchTypePicker, R.string.adv_ord_search_title, R.array.adv_ord_search_type_choice);
        setupSpinner(prdSearchTypePicker, R.string.adv_prd_search_title, R.array.adv_prd_search_type_choice);
        setupShipToSpinner();

        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        startSearchButton.setOnClickListener(this);
        ordSearchInput.addTextChangedListener(new SearchTextWatcher(R.id.ord_search_input));
        prdSearchInput.addTextChangedListener(new SearchTextWatcher(R.id.prd_search_input));

        InputUtils.configureInputs(getContext(), ordSearchInput, prdSearchInput);

        // Runs after every adapter is set, so the selections it makes point at existing items.
        updateSearchViews();

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Dispatches by the spinner's view id to the matching setter.
        if (adapterView == null) {
            return;
        }

        switch (adapterView.getId()) {
            case R.id.ord_search_type_picker:
                setOrderSearchType(position);
                break;
            case R.id.ord_type_picker:
                setOrderType(position);
                break;
            case R.id.prd_search_type_picker:
                setProductSearchType(position);
                break;
            case R.id.st_picker:
                setShipToFilter(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Refreshes the form so it reflects changes made to searchInfo while the page was away, for
     * example through applyProduct or setSearchInfo.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateSearchViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the whole search state so onCreate can restore it after the fragment is
        // recreated.
        if (searchInfo != null) {
            outState.putParcelable("search_info", searchInfo);
        }
    }

    void openProductSearch() {
        // The current product description is passed in as the starting search text.
        OrderProductSearchPage productSearchPage = new OrderProductSearchPage();
        productSearchPage.setSearchText(searchInfo.searchProduct);
        getNavigator().pushPage(productSearchPage);
    }

    void startSearch() {
        // The result page gets this fragment's searchInfo through setSearchInfo.
        OrderSearchFragment pg = new OrderSearchFragment();
        pg.setSearchInfo(searchInfo);
        getNavigator().pushPage(pg);
    }

    /**
     * May be called before the views exist. In that case only the field is set, and onCreate keeps
     * this info unless saved state replaces it.
     */
    public void setSearchInfo(OrderManager.OrderSearchInfo searchInfo) {
        this.searchInfo = searchInfo;

        if (orderTypePicker != null) {
            updateSearchViews();
        }
    }

    /**
     * Stores the product id as the search key and the description as the text shown in the product
     * input.
     */
    void applyProduct(Product prod) {
        searchInfo.itemText = prod.getProductId();
        searchInfo.searchProduct = prod.getDescription();
        updateSearchViews();
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_order_search_adv);
    }

    /**
     * The tag is the one given to showDatePicker, so it tells updateDateRange which end of the
     * range changed.
     */
    @Override
    public void onDatePicked(String tag, Calendar calendar) {
        updateDateRange(tag, calendar.getTime());
    }

    /**
     * Copies typed text into searchInfo. One instance is made for each input, and the view id
     * passed in selects the field to update.
     */
    private class SearchTextWatcher implements TextWatcher {
        private int viewId;

        public SearchTextWatcher(int viewID) {
            this.viewId = viewID;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (searchInfo == null) {
                return;
            }

            switch (viewId) {
                case R.id.ord_search_input:
                    searchInfo.searchText = charSequence.toString();
                    break;
                case R.id.prd_search_input:
                    // In product id mode the text is a description set in code, and itemText must
                    // keep the product id, so changes are ignored.
                    if (searchInfo.itemType != OrderManager.ProductSearchType.ProdId) {
                        searchInfo.itemText = charSequence.toString();
                        searchInfo.searchProduct = searchInfo.itemText;
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
