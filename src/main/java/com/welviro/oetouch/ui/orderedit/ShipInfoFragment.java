/*
 * Shows and edits the shipping header of an order release: customer PO, release number, required
 * date, order status and ship via. Edits go into an OrderOverrides object obtained from the host
 * activity's presenter, and updateFieldColors paints each field red when its effective value
 * differs from the order's base value. In approve mode the ship-via list gets a placeholder entry
 * that must be replaced, and submit sends the header update as a background task. A 409 conflict
 * reloads the release, resets the overrides and repopulates the fields. Outside approve mode,
 * submit applies the overrides and navigates back, and leaving with unsaved changes asks whether
 * to discard them.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.PageFragment;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.LabelSpinnerAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.rest.ResourceError;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.RequiredFieldManager;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShipInfoFragment extends PageFragment
        implements View.OnClickListener, DatePickerFragment.DateSelectionListener,
        OptionDialog.OnOptionSelectedListener, TaskManager.TaskManagerCallbacks {

    /**
     * Request codes passed to startTask and matched in onTaskFinished to route each result;
     * TASK_UPDATE is the reload that follows a conflicting approval.
     */
    private static final int TASK_APPROVE = 1;
    private static final int TASK_UPDATE = 2;

    @UIOutlet(R.id.title_view)
    private TextView titleView;

    @UIOutlet(R.id.po_input)
    private EditText poInput;

    @UIOutlet(R.id.rel_input)
    private EditText releaseInput;

    @UIOutlet(R.id.reqdt_btn)
    private Button requiredDateButton;

    @UIOutlet(R.id.order_stat_picker)
    private Spinner orderStatusPicker;

    @UIOutlet(R.id.ship_via_picker)
    private Spinner shipViaPicker;

    @UIOutlet(R.id.ship_br_picker)
    private Spinner shipBranchPicker;

    @UIOutlet(R.id.contact_heading)
    private TextView contactHeading;

    @UIOutlet(R.id.cnt_name_spinner)
    private Spinner contactNameSpinner;

    @UIOutlet(R.id.cnt_name_input)
    private EditText contactNameInput;

    @UIOutlet(R.id.cnt_phone_input)
    private EditText contactPhoneInput;

    @UIOutlet(R.id.cnt_email_input)
    private EditText contactEmailInput;

    @UIOutlet(R.id.next_btn)
    private FloatingActionButton nextButton;

    /**
     * Working copy of this page's edits. It is created fresh from the presenter on first creation
     * and after a conflict reload, and taken back from the presenter after a state restore. The
     * spinner listener writes to it directly, so it must be set before a selection arrives.
     */
    private OrderOverrides overrides;
    private OrderEditController orderState;
    private RequiredFieldManager requiredFieldManager;

    /**
     * Placeholder label used both as a spinner entry and as a marker ship-via id. onCreateView
     * replaces it from a string resource, and while the overrides hold this value in approve mode,
     * submission is refused.
     */
    private String shipViaHint = "Select Ship Via";

    /**
     * When true, leaving with changes shows the discard dialog. It is cleared just before
     * navigating back after a successful submit or a confirmed discard, so the check is skipped
     * then.
     */
    private boolean confirmDiscard = true;
    /**
     * Set while populateFields fills the views, so updateFieldColors returns at once; colors are
     * then computed a single time at the end.
     */
    private boolean populating = false;
    /**
     * Approve mode, read from the fragment arguments or from saved state under "approving_bid". It
     * changes the title, the button, the menu, the ship-via list and the submit path.
     */
    private boolean approvingBid = false;

    private static class ShipViaLabelProvider
            implements LabelSpinnerAdapter.TextFormatter<ShipVia> {
        @Override
        public String format(ShipVia entity) {
            // A ship via is labelled by its description, with its id as the fallback when the
            // description is empty, e.g. the "Use Default" entry or the placeholder, which only
            // have an id set.
            String val = entity.getDescription();

            if (StringUtils.isNullOrEmpty(val)) {
                val = entity.getId();
            }

            return val;
        }
    }

    /**
     * Typed text reaches the overrides only when a field loses focus. Callers that read overrides
     * must clear focus first, as handleNavigation does.
     */
    private class TextFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String content = ((TextView) v).getText().toString();

                updateOverrideField(v.getId(), content);
            }
        }

        private void updateOverrideField(@IdRes int viewId, String content) {
            // Overrides are only assigned in onActivityCreated, after the views and their
            // listeners exist, so a focus change before that is ignored here.
            if (overrides == null) return;

            // Any other view id leaves the overrides untouched, but the colors are still
            // refreshed.
            switch (viewId) {
                case R.id.po_input:
                    overrides.setCustomerPo(content);
                    break;
                case R.id.rel_input:
                    overrides.setReleaseNumber(content);
                    break;
            }

            updateFieldColors();
        }
    }

    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // One listener class serves both spinners, which are told apart by the parent view id.
            switch (parent.getId()) {
                case R.id.ship_via_picker:
                    // The cast relies on the adapter built in setShipViaSpinner holding ShipVia
                    // items. Picking the placeholder stores the hint text as the ship-via id.
                    ShipVia sv = (ShipVia) parent.getItemAtPosition(position);
                    overrides.setShipVia(sv.getId());
                    break;
                case R.id.order_stat_picker:
                    String status = (String) parent.getItemAtPosition(position);

                    if (StringUtils.isNullOrEmpty(status)) {
                        status = "";
                    } else {
                        // Only the first character of the status label is stored, e.g. "B-Bid"
                        // becomes "B"; an empty or null label stores an empty string.
                        status = status.substring(0, 1);
                    }

                    overrides.setOrderStatus(status);
                    break;
            }

            // Selections write straight into the overrides and recolor at once, unlike the text
            // inputs, which wait for focus loss.
            updateFieldColors();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter holds the order release and the overrides for the edit flow; the cast
        // requires the host to be OrderEditActivity.
        orderState = ((OrderEditActivity) getActivity()).getPresenter();

        if (savedInstanceState == null) {
            // Fresh overrides on first creation. In approve mode the ship via is forced to the
            // placeholder, so the user has to pick a real one.
            overrides = orderState.createOverrides();

            if (approvingBid) {
                overrides.setShipVia(shipViaHint);
            }
        } else {
            // After recreation, the presenter's already edited overrides are reused, which keeps
            // unsaved edits.
            overrides = orderState.getEditedOverrides();
        }

        // Must come after the overrides are assigned, since populateFields returns early when they
        // are null.
        populateFields();

        // Registers this fragment to receive onTaskFinished for tasks started through its task
        // manager.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn:
                submitOrder();
                break;
            case R.id.reqdt_btn:
                showRequiredDatePicker();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflatePage(inflater, container, R.layout.page_checkout_ship_info,
                R.id.content_host);

        if (savedInstanceState != null) {
            // Saved state takes precedence over the arguments, so the mode survives recreation.
            approvingBid = savedInstanceState.getBoolean("approving_bid", false);
        } else {
            Bundle bundle = getArguments();

            if (bundle != null) {
                approvingBid = bundle.getBoolean("approving_bid", false);
            }
        }

        // Read here so populateFields and onActivityCreated, which both run later, use the
        // resource text as the placeholder id.
        shipViaHint = getResources().getString(R.string.hint_select_svia);

        // Branch and contact fields are hidden on this page
        shipBranchPicker.setVisibility(View.GONE);
        contactHeading.setVisibility(View.GONE);
        contactNameSpinner.setVisibility(View.GONE);
        contactNameInput.setVisibility(View.GONE);
        contactPhoneInput.setVisibility(View.GONE);
        contactEmailInput.setVisibility(View.GONE);

        // In approve mode the floating button submits and the status picker is hidden. Otherwise
        // the button is hidden and submission goes through the Done menu item, which
        // onPrepareOptionsMenu shows only outside approve mode.
        if (approvingBid) {
            titleView.setText(R.string.title_approve_quote);
            orderStatusPicker.setVisibility(View.GONE);

            nextButton.setImageResource(R.drawable.ic_thumb_up);
            nextButton.setOnClickListener(this);
        } else {
            titleView.setText(R.string.title_upd_header);
            nextButton.hide();
        }

        // A single listener instance serves both text inputs and tells them apart by view id.
        TextFocusListener focusListener = new TextFocusListener();

        poInput.setOnFocusChangeListener(focusListener);
        releaseInput.setOnFocusChangeListener(focusListener);

        requiredDateButton.setOnClickListener(this);
        orderStatusPicker.setOnItemSelectedListener(new SpinnerSelectionListener());
        shipViaPicker.setOnItemSelectedListener(new SpinnerSelectionListener());

        InputUtils.configureInputs(getContext(), poInput, releaseInput, contactNameInput);

        // Runs after the views are bound, because the rules register the PO and release inputs.
        setupRequiredFieldRules();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                submitOrder();
                return true;
            case R.id.menu_edit_note:
                getNavigator().pushPage(new EditNoteFragment());
                return true;
            case android.R.id.home:
                // Re-arms the discard check so the back arrow prompts when there are changes.
                confirmDiscard = true;
                getNavigator().navigateBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem doneItem = menu.findItem(R.id.menu_done);

        if (doneItem != null) {
            doneItem.setVisible(!approvingBid);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Same key as the fragment argument, so onCreateView reads the mode the same way in both
        // cases.
        savedInstanceState.putBoolean("approving_bid", approvingBid);
    }

    @Override
    public void onTaskFinished(int taskCode, NovoTaskResult result) {
        switch (taskCode) {
            case TASK_APPROVE:
                handleApproveResult(result);
                break;
            case TASK_UPDATE:
                handleUpdateResult(result);
                break;
        }
    }

    private void handleApproveResult(NovoTaskResult result) {
        // On success, the whole edit activity finishes with a result instead of going back a page.
        if (result.succeeded()) {
            getContentHost().stopLoading();
            ((OrderEditActivity) getActivity()).finishWithResult();
        } else {
            // A 409 means the release no longer matches the server. Instead of reporting a
            // failure, the release is fetched again under TASK_UPDATE, and the loading state
            // started in submitOrder stays on until that result arrives.
            if (isConflictError(result)) {
                Order order = orderState.getOrderRelease().getOrder();
                NovoTask task = OrderManager.fetchOrderRelease(getContext(),
                        order.getOrderId(), order.getOrderReleaseId());

                getTaskManager().startTask(task, TASK_UPDATE);
            } else {
                getContentHost().setContentLoadingFailed(result.getError().getMessage());
            }
        }
    }

    private void handleUpdateResult(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().stopLoading();

            // The fetched release replaces the presenter's copy, and the new overrides drop the
            // user's edits. Ship via is forced back to the placeholder so it must be chosen again
            // before approving, and the dialog then explains the conflict.
            orderState.setOrderRelease((OrderRelease) result.getValue());
            overrides = orderState.createOverrides();

            overrides.setShipVia(shipViaHint);

            populateFields();

            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_upd_conflict,
                    R.string.msg_upd_conflict);
        } else {
            getContentHost().setContentLoadingFailed(result.getError().getMessage());
        }
    }

    private boolean isConflictError(NovoTaskResult result) {
        Exception e = result.getError();

        if (e instanceof ResourceErrorException) {
            ResourceError error = ((ResourceErrorException) e).getError();

            // Only an HTTP 409 status inside a ResourceErrorException counts. Any other error,
            // including one without a ResourceError, is handled as a plain failure.
            return (error != null && error.getStatusCode() == 409);
        }

        return false;
    }

    @Override
    protected void configureActionBar(ActionBarConfig actionBarConfig) {
        actionBarConfig.setTitleRes(R.string.title_order_detail);
        actionBarConfig.setShowSearch(true);
        actionBarConfig.setRightIconRes(R.drawable.ic_close);
        actionBarConfig.setMenuRes(R.menu.order_edit_header);
    }

    @Override
    public void handleNavigation(NavigationRequest pendingRequest) {
        if (pendingRequest.getDirection() == NavigationRequest.NavigationDirection.DismissCurrent) {
            // Focus is cleared first so that text still in an input reaches the overrides through
            // the focus listener before hasChanges reads them.
            UIUtils.clearFocusIfActive(getContext(), poInput, releaseInput, contactNameInput,
                    contactPhoneInput, contactEmailInput);

            if (confirmDiscard && hasChanges()) {
                showDiscardDialog();
                pendingRequest.cancelNavigation();
            } else {
                // In approve mode, dismissing the page finishes the activity, and the navigator's
                // own back step is cancelled.
                if (approvingBid) {
                    ((OrderEditActivity) getActivity()).finishWithResult();
                    pendingRequest.cancelNavigation();
                } else {
                    pendingRequest.continueNavigation();
                }
            }
        } else {
            pendingRequest.continueNavigation();
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option choice) {
        if (choice == OptionDialog.Option.DISCARD_CHANGES) {
            // The presenter drops the changes and the check is disabled, so the following
            // navigateBack passes through handleNavigation without prompting again.
            orderState.discardChanges();
            confirmDiscard = false;
            getNavigator().navigateBack();
        }
    }

    @Override
    public void onDatePicked(String tag, Calendar date) {
        // The full picked time is stored; the comparisons in this class look only at year, month
        // and day.
        overrides.setRequiredDate(date.getTime());
        requiredDateButton.setText(DateFormatter.format(overrides.getRequiredDate()));

        updateFieldColors();
    }

    private void setOrderStatusSpinner(String currentStatus, List<String> validStatuses) {
        // When no entry equals the current status, position 0 is selected. A null status or an
        // empty list leaves the picker with no adapter.
        if (currentStatus != null && CollectionUtils.hasItems(validStatuses)) {
            int pos = 0;
            int count = validStatuses.size();

            for (int i = 0; i < count; i++) {
                String curr = validStatuses.get(i);

                if (currentStatus.equals(curr)) {
                    pos = i;
                    break;
                }
            }

            LabelSpinnerAdapter<String> adapter = new LabelSpinnerAdapter<>(getActivity(),
                    R.string.ship_info_stat, validStatuses);

            orderStatusPicker.setAdapter(adapter);
            orderStatusPicker.setSelection(pos);
        } else {
            orderStatusPicker.setAdapter(null);
        }
    }

    private void setShipViaSpinner(String currentViaId, List<ShipVia> shipVias) {
        // Matches on id. An unmatched id falls to position 0, which in approve mode is the
        // placeholder entry.
        if (currentViaId != null && CollectionUtils.hasItems(shipVias)) {
            int pos = 0;
            int count = shipVias.size();

            for (int i = 0; i < count; i++) {
                ShipVia curr = shipVias.get(i);

                if (currentViaId.equals(curr.getId())) {
                    pos = i;
                    break;
                }
            }

            LabelSpinnerAdapter<ShipVia> adapter = new LabelSpinnerAdapter<>(getActivity(),
                    R.string.ship_info_method, shipVias);

            adapter.setFormatter(new ShipViaLabelProvider());

            shipViaPicker.setAdapter(adapter);
            shipViaPicker.setSelection(pos);
        } else {
            shipViaPicker.setAdapter(null);
        }
    }

    private void setupRequiredFieldRules() {
        requiredFieldManager = new RequiredFieldManager(getActivity(), R.string.msg_req_field);

        // Only the first character of the user's setting is examined; any other letter adds no
        // required fields.
        String poRelReq = SessionManager.getUser().getPoRelRequired();

        if (!StringUtils.isNullOrEmpty(poRelReq)) {
            switch (poRelReq.charAt(0)) {
                case 'B': // Both
                    requiredFieldManager.add(poInput, R.string.ship_info_po);
                    requiredFieldManager.add(releaseInput, R.string.ship_info_rel);
                    break;
                case 'P': // PO
                    requiredFieldManager.add(poInput, R.string.ship_info_po);
                    break;
                case 'R': // Release
                    requiredFieldManager.add(releaseInput, R.string.ship_info_rel);
                    break;
            }
        }
    }

    private void populateFields() {
        if (overrides == null) return;

        populating = true;

        User user = SessionManager.getUser();

        // Ensure we have reasonable defaults for order status/ship vias
        List<String> statuses = user.getValidStatuses();

        // A missing or empty list gets a single bid status, so the status spinner has at least one
        // entry.
        if (!CollectionUtils.hasItems(statuses)) {
            statuses = new ArrayList<>();
            statuses.add("B-Bid");
        }

        List<ShipVia> shipVias = user.getValidShipVias();

        // The same applies to ship vias: a single entry with id "Use Default" and no description,
        // which is shown by its id.
        if (!CollectionUtils.hasItems(shipVias)) {
            ShipVia shipVia = new ShipVia();
            shipVia.setId("Use Default");
            shipVias = new ArrayList<>();
            shipVias.add(shipVia);
        }

        if (approvingBid) {
            ShipVia shipVia = new ShipVia();
            shipVia.setId(shipViaHint);

            // The user's list is copied before the placeholder is inserted at position 0, so the
            // list returned by getValidShipVias is not changed.
            shipVias = new ArrayList<>(shipVias);
            shipVias.add(0, shipVia);
        }

        poInput.setText(overrides.getCustomerPo());
        releaseInput.setText(overrides.getReleaseNumber());
        requiredDateButton.setText(DateFormatter.format(overrides.getRequiredDate()));
        setOrderStatusSpinner(overrides.getOrderStatus(), statuses);
        setShipViaSpinner(overrides.getShipVia(), shipVias);

        // Cleared before the final color pass, which would otherwise return at once.
        populating = false;

        updateFieldColors();
    }

    private void updateFieldColors() {
        // Also skipped before onActivityCreated has set the presenter and the overrides.
        if (populating || orderState == null || overrides == null) return;

        int red = UIUtils.getColor(getContext(), R.color.red_text);
        int black = UIUtils.getColor(getContext(), android.R.color.black);

        Order order = orderState.getOrder();
        // These are the overrides already stored on the order, or an empty set when there are
        // none.
        OrderOverrides actual = getEffectiveOverrides();

        // Red marks a field whose effective value differs from the order's base value. For
        // example, with pending PO null, stored override "A1" and order PO "A0", the comparison is
        // "A1" against "A0", so the field turns red.
        boolean isPo = isStringChanged(overrides.getCustomerPo(), actual.getCustomerPo(), order.getCustomerPo());
        poInput.setTextColor(isPo ? red : black);

        boolean isRel = isStringChanged(overrides.getReleaseNumber(), actual.getReleaseNumber(), order.getReleaseNumber());
        releaseInput.setTextColor(isRel ? red : black);

        boolean isReq = isDateChanged(overrides.getRequiredDate(), actual.getRequiredDate(), order.getRequestedDate());
        requiredDateButton.setTextColor(isReq ? red : black);

        boolean isStat = isStringChanged(overrides.getOrderStatus(), actual.getOrderStatus(), order.getOrderStatus());
        LabelSpinnerAdapter<String> stAdapter = (LabelSpinnerAdapter<String>) orderStatusPicker.getAdapter();
        stAdapter.setItemColor(isStat ? red : black);

        boolean isSv = isStringChanged(overrides.getShipVia(), actual.getShipVia(), order.getShipVia());
        LabelSpinnerAdapter<ShipVia> svAdapter = (LabelSpinnerAdapter<ShipVia>) shipViaPicker.getAdapter();
        svAdapter.setItemColor(isSv ? red : black);

        if (approvingBid) {
            // In approve mode the placeholder ship via is painted red whatever the comparison
            // above gave.
            if (shipViaHint.equals(overrides.getShipVia())) {
                svAdapter.setItemColor(red);
            }
        }
    }

    /**
     * Used for coloring. The pending value wins, otherwise the stored override is used, and the
     * result is compared with the order's base value. When both pending and stored values are
     * null, the field counts as unchanged.
     */
    private boolean isStringChanged(String value, String stateValue, String origValue) {
        value = value == null ? stateValue : value;

        if (value == null && origValue == null) {
            return false;
        }

        if (value == null) {
            return false; // overrides set to null, then actual is not overridden
        }

        return !value.equals(origValue);
    }

    /**
     * The date version of isStringChanged, except that a set value against a null base counts as
     * changed, and set dates are compared by calendar day only.
     */
    private boolean isDateChanged(Date value, Date stateValue, Date origValue) {
        value = value == null ? stateValue : value;

        if (value == null && origValue == null) {
            return false;
        }

        if (value == null) {
            return false; // overrides set to null, then actual is not overridden
        }

        if (origValue == null) {
            return true; // orig is null, but value set
        }

        return isDifferentDay(value, origValue);
    }

    /**
     * Used by the discard check. The pending value is compared with the stored override, or with
     * the base value when no override is stored. For example, pending "X", stored null and base
     * "X" gives false, while pending null against base "X" gives true, so a cleared value counts
     * as a change.
     */
    private boolean isStringChangedWithFallback(String value, String stateValue, String origValue) {
        stateValue = stateValue == null ? origValue : stateValue;

        if (value == null && stateValue == null) {
            return false;
        }

        if (stateValue == null) {
            return true; // orig is null, but value set
        }

        return !stateValue.equals(value);
    }

    /**
     * The date version: a null pending date against a non-null stored or base date counts as
     * changed, and two set dates differ only when they fall on different calendar days.
     */
    private boolean isDateChangedWithFallback(Date value, Date stateValue, Date origValue) {
        stateValue = stateValue == null ? origValue : stateValue;

        if (value == null && stateValue == null) {
            return false;
        }

        if (stateValue == null) {
            return true; // orig is null, but value set
        }

        if (value == null) {
            return true;
        }

        return isDifferentDay(stateValue, value);
    }

    /**
     * Uses the default calendar and time zone, so two times on the same local day compare as
     * equal.
     */
    private boolean isDifferentDay(Date one, Date two) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(one);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(two);

        return (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                || cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)
                || cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH));
    }

    private void submitOrder() {
        if (validateInput()) {
            // Runs before the approve task is built, so the update request carries the edited
            // values.
            orderState.applyOverrides(); // Update state order override values

            if (approvingBid) {
                getContentHost().startLoading();

                NovoTask task = OrderManager.updateOrderHeader(orderState.getOrderRelease());

                getTaskManager().startTask(task, TASK_APPROVE);
            } else {
                // Disables the discard prompt, since the edits have just been applied.
                confirmDiscard = false;
                getNavigator().navigateBack();
            }
        }
    }

    /**
     * Never returns null. When the order or its overrides are missing, a fresh empty object is
     * returned, whose fields are all unset.
     */
    private OrderOverrides getEffectiveOverrides() {
        Order order = orderState.getOrder();
        OrderOverrides actual = order != null ? order.getOrderOverrides() : null;

        if (actual == null) {
            actual = new OrderOverrides();
        }

        return actual;
    }

    /**
     * Returns true when any of the seven fields differs under the fallback comparison, including
     * shipping instructions and internal notes, which have no inputs on this page.
     */
    private boolean hasChanges() {
        Order order = orderState.getOrder();

        if (order == null) return false;

        OrderOverrides actual = getEffectiveOverrides();

        boolean result = false;

        // The |= operator on booleans evaluates every comparison without short-circuiting; the
        // result is the same as joining them with ||.
        result |= isStringChangedWithFallback(overrides.getCustomerPo(), actual.getCustomerPo(), order.getCustomerPo());
        result |= isStringChangedWithFallback(overrides.getReleaseNumber(), actual.getReleaseNumber(), order.getReleaseNumber());
        result |= isDateChangedWithFallback(overrides.getRequiredDate(), actual.getRequiredDate(), order.getRequestedDate());
        result |= isStringChangedWithFallback(overrides.getOrderStatus(), actual.getOrderStatus(), order.getOrderStatus());
        result |= isStringChangedWithFallback(overrides.getShipVia(), actual.getShipVia(), order.getShipVia());
        result |= isStringChangedWithFallback(overrides.getShippingInstructions(), actual.getShippingInstructions(), order.getShippingInstructions());
        result |= isStringChangedWithFallback(overrides.getInternalNotes(), actual.getInternalNotes(), order.getInternalNotes());

        return result;
    }

    private boolean validateInput() {
        // Empty required PO or release fields block the submit, and focus moves to the first empty
        // one.
        if (requiredFieldManager.areEmptyFields()) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_req_info);

            EditText firstEmpty = requiredFieldManager.getFirstEmptyField();

            if (firstEmpty != null) {
                firstEmpty.requestFocus();
            }

            return false;
        } else if (approvingBid && shipViaHint.equals(overrides.getShipVia())) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_req_info);

            return false;
        }

        return true;
    }

    private void showDiscardDialog() {
        // The "DISCARD" tag is not checked in onOptionSelected; any DISCARD_CHANGES choice
        // triggers the discard.
        OptionDialog.showConfirmDiscardChangesDialog(getFragmentManager(), "DISCARD")
                .setOnOptionSelectedListener(this);
    }

    private void showRequiredDatePicker() {
        if (overrides == null) return;

        // With no required date set, the picker opens on the current date.
        Date date = overrides.getRequiredDate();

        if (date == null) {
            date = new Date();
        }

        DatePickerFragment.showForDate(getFragmentManager(), date, "REQ_DATE", this);
    }
}
