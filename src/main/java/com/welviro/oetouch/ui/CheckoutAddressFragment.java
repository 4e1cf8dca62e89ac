/*
 * Shows and edits the shipping address of the order being checked out. A loader started in
 * onActivityCreated delivers the OrderSubmittal, and onLoadFinished stores it and fills the
 * inputs. From then on, each edit in the five address inputs is copied straight into that object's
 * shipping address by the text watcher. The populating flag keeps programmatic setText calls from
 * echoing back into the order. The session user's ship-to edit restriction decides whether the
 * inputs are enabled and required, and leaving the page validates the required inputs before the
 * order is saved through the navigation request.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.RequiredFieldManager;
import com.welviro.sdk.util.UIOutlet;

import java.util.List;

/**
 * The address page of the checkout.
 */
public class CheckoutAddressFragment extends PageFragment
        implements TextWatcher, View.OnClickListener, LoaderManager.LoaderCallbacks<OrderSubmittal> {

    // ===========================================================
    // Fields
    // ===========================================================

    @UIOutlet(R.id.comp_name_view)
    private EditText nameInput;

    @UIOutlet(R.id.addr_line1_input)
    private EditText addressLine1Input;

    @UIOutlet(R.id.addr_line2_input)
    private EditText addressLine2Input;

    @UIOutlet(R.id.city_input)
    private EditText cityInput;

    @UIOutlet(R.id.state_input)
    private EditText stateInput;

    @UIOutlet(R.id.zip_input)
    private EditText zipInput;

    @UIOutlet(R.id.bottom_separator)
    private View bottomSeparator;

    @UIOutlet(R.id.bottom_bar)
    private View bottomBar;

    @UIOutlet(R.id.change_addr_btn)
    private Button changeAddressButton;

    /**
     * The loaded order, shared by the text watcher, which writes address edits into it, and by
     * handleNavigation, which saves it. It is null until the loader delivers and again after a
     * reset, and while null saveAddressToOrder does nothing.
     */
    private OrderSubmittal orderSubmittal;

    /**
     * Flag indicating whether or not the fields are being populated.
     */
    private boolean populating;

    /**
     * Built in onCreateView. When ship-to editing is restricted it holds no inputs at all, so
     * validation then always passes.
     */
    private RequiredFieldManager requiredFields;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Results arrive in onLoadFinished, which stores the order and fills the inputs.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.change_addr_btn) {
            showShipToPicker();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {

        View view = inflatePage(inflater, container, R.layout.page_checkout_address);

        // Add change listeners (for persisting changes to the order object)
        addressLine1Input.addTextChangedListener(this);
        // The name input gets no watcher, so only the five address inputs feed saveAddressToOrder.
        addressLine2Input.addTextChangedListener(this);
        cityInput.addTextChangedListener(this);
        stateInput.addTextChangedListener(this);
        zipInput.addTextChangedListener(this);

        changeAddressButton.setOnClickListener(this);

        InputUtils.configureInputs(getContext(), addressLine1Input, addressLine2Input, cityInput, stateInput);

        // Only enable fields if editing is allowed
        setFieldsEnabled();

        // Manage required fields
        setupRequiredFields();

        return view;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Save the value if the user has made the change (we're not populating the fields)
        if (!populating) {
            // Each keystroke rewrites all five address values in the order, not just the one that
            // changed.
            saveAddressToOrder();
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Configures the action bar for this screen.
     *
     * @param actionBarConfig The object containing the configuration for the action bar.
     */
    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {
        actionBarConfig.setTitleRes(R.string.title_checkout);
    }

    /**
     * Returns false when any registered input is empty, after showing an error dialog and moving
     * focus to the first empty input. With ship-to editing restricted no inputs are registered, so
     * this returns true.
     */
    public boolean validateRequiredFields() {

        if (requiredFields.areEmptyFields()) {

            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_req_info);

            EditText firstEdit = requiredFields.getFirstEmptyField();

            if (firstEdit != null) {
                firstEdit.requestFocus();
            }

            return false;
        }

        return true;
    }

    @Override
    public void handleNavigation(NavigationRequest navReq) {

        if (validateRequiredFields()) {

            // The order already holds the edits copied in by the text watcher, so saving it is the
            // only step left; the save runs as a task of the navigation request.
            navReq.runTask(OrderManager.saveOrder(orderSubmittal), false, -1, R.string.msg_addl_upd_error);

        } else {

            // Invalid input keeps the user on this page.
            navReq.cancelNavigation();
        }
    }

    private void setupRequiredFields() {

        requiredFields = new RequiredFieldManager(getActivity(), R.string.msg_req_field);

        if (isShipToEditable()) {

            requiredFields.add(addressLine1Input, R.string.ship_addr_addr1);
            requiredFields.add(cityInput, R.string.ship_addr_city);
            requiredFields.add(stateInput, R.string.ship_addr_st);
            requiredFields.add(zipInput, R.string.ship_addr_zip);
        }
    }

    private void populateFields() {

        // Guard
        if (nameInput == null) {
            return;
        }

        // Set before clearing and filling so that the watcher's onTextChanged calls do not write
        // cleared or loaded values back into the order.
        populating = true;

        // Clear the display
        clearFields();

        // Guard
        if (orderSubmittal == null) {
            return;
        }

        // Ship to name
        Customer shipTo = SessionManager.getShipTo();

        if (shipTo != null) {
            nameInput.setText(shipTo.getName());
        }

        // Addresses
        Address subAddress = orderSubmittal.getShippingAddress();

        // With no shipping address the inputs stay blank.
        if (subAddress != null) {
            addressLine1Input.setText(subAddress.getAddressLine1());
            addressLine2Input.setText(subAddress.getAddressLine2());
            cityInput.setText(subAddress.getLocality());
            stateInput.setText(subAddress.getRegion());
            zipInput.setText(subAddress.getPostalCode());
        }

        populating = false;

        // Enable the shipto picker if there are >= 2 ship-tos (user can choose)
        User user = SessionManager.getUser();
        List<Customer> shipTos = user.getShipTos();
        // The change bar needs more than one ship-to: 2 ship-tos show it, while 1 or none hide it.
        boolean canChooseShipTo = (shipTos != null && shipTos.size() > 1);

        bottomSeparator.setVisibility(((canChooseShipTo) ? View.VISIBLE : View.GONE));
        bottomBar.setVisibility(((canChooseShipTo) ? View.VISIBLE : View.GONE));
    }

    private void setFieldsEnabled() {

        // A missing user or a restricted flag disables all five address inputs. The name input is
        // not touched here.
        boolean fieldsEnabled = isShipToEditable();

        EditText[] fields = {
                addressLine1Input, addressLine2Input, cityInput, stateInput, zipInput
        };

        for (EditText field : fields) {
            field.setEnabled(fieldsEnabled);
        }
    }

    private void saveAddressToOrder() {

        // Guard
        if (orderSubmittal == null) {
            return;
        }

        // Save ship-to address
        Address address = orderSubmittal.getShippingAddress();

        // Creates and attaches an address on the first edit when the order has none.
        if (address == null) {
            address = new Address();
            orderSubmittal.setShippingAddress(address);
        }

        address.setAddressLine1(addressLine1Input.getText().toString());
        address.setAddressLine2(addressLine2Input.getText().toString());
        address.setLocality(cityInput.getText().toString());
        address.setRegion(stateInput.getText().toString());
        address.setPostalCode(zipInput.getText().toString());
    }

    private boolean isShipToEditable() {

        User user = SessionManager.getUser();
        // A null restriction flag counts as unrestricted. A user with the flag null or false gives
        // true; the flag true, or no user at all, gives false.
        return (user != null && (user.getEditShipToRestricted() == null || !user.getEditShipToRestricted()));
    }

    private void showShipToPicker() {

        User user = SessionManager.getUser();
        List<Customer> shipTos = user.getShipTos();

        // There is nothing to pick with no order or with at most one ship-to, which matches the
        // bar being hidden in populateFields.
        if (orderSubmittal == null || CollectionUtils.itemCount(shipTos) <= 1) {
            return;
        }

        String shipToId = orderSubmittal.getCustomerId();
        Customer currentShipTo = null;

        // Find the current ship-to
        for (Customer c : shipTos) {

            // If no ship-to matches the order's customer id, currentShipTo stays null and the
            // picker opens with no current selection.
            if (c.getCustomerId().equals(shipToId)) {
                currentShipTo = c;
                break;
            }
        }

        // Open the picker
        getMainActivity().showShipToPicker(shipTos, currentShipTo);
    }

    private void clearFields() {

        // This is called with populating true from populateFields, and after orderSubmittal is
        // nulled in onLoaderReset, so the resulting watcher calls never store blanks in an order.
        nameInput.setText(null);
        addressLine1Input.setText(null);
        addressLine2Input.setText(null);
        cityInput.setText(null);
        stateInput.setText(null);
        zipInput.setText(null);
    }

    // ===========================================================
    // Loader callbacks
    // ===========================================================

    @NonNull
    @Override
    public Loader<OrderSubmittal> onCreateLoader(int id, Bundle args) {
        return OrderManager.loadOrderSubmittal(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<OrderSubmittal> loader, OrderSubmittal data) {

        orderSubmittal = data;

        populateFields();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<OrderSubmittal> loader) {

        // Nulled before clearFields, so the watcher's saves hit the null guard instead of blanking
        // the order.
        orderSubmittal = null;

        clearFields();
    }
}
