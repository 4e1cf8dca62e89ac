/*
 * Edits the user's app settings: six switches, plus two spinners in which the printer list depends
 * on the chosen printer location. The settings object is loaded in onCreateView and saved through
 * SettingsManager after every switch or spinner change. The fingerprint switch writes its own
 * value through FingerprintHelper rather than into that object. Locations load in background task
 * 1 once the activity exists. Their result selects the saved location and then loads that
 * location's printers in task 2, whose result selects the saved printer. Item-selected listeners
 * are attached only after each spinner is filled, and saved ids that are no longer listed get
 * cleared.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.PrinterManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.PrinterLocation;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.model.SystemPrinter;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.LabelSpinnerAdapter;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PageFragment implements TaskManager.TaskManagerCallbacks,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Labels a location by its name, falling back to its id when the name is null or empty.
     * PrinterNameFormatter below does the same for printers.
     */
    private static class LocationNameFormatter implements LabelSpinnerAdapter.TextFormatter<PrinterLocation> {
        @Override
        public String format(PrinterLocation location) {
            String name = location.getName();
            if (StringUtils.isNullOrEmpty(name)) {
                return location.getId();
            }
            return name;
        }
    }

    private static class PrinterNameFormatter implements LabelSpinnerAdapter.TextFormatter<SystemPrinter> {
        @Override
        public String format(SystemPrinter printer) {
            String name = printer.getName();
            if (StringUtils.isNullOrEmpty(name)) {
                return printer.getId();
            }
            return name;
        }
    }

    @UIOutlet(R.id.price_switch)
    private SwitchCompat priceSwitch;
    @UIOutlet(R.id.scan_switch)
    private SwitchCompat scanSwitch;
    @UIOutlet(R.id.followup_switch)
    private SwitchCompat followupSwitch;
    @UIOutlet(R.id.disp_cmts_switch)
    private SwitchCompat dispCmtsSwitch;
    @UIOutlet(R.id.caps_switch)
    private SwitchCompat capsSwitch;
    @UIOutlet(R.id.fingerprint_switch)
    private SwitchCompat fingerprintSwitch;
    @UIOutlet(R.id.loc_picker)
    private Spinner locationSpinner;
    @UIOutlet(R.id.printer_picker)
    private Spinner printerSpinner;

    /**
     * Every listener changes this one instance and then saves it as a whole.
     */
    private SalespersonSettings settings;
    private LabelSpinnerAdapter<PrinterLocation> locationAdapter;
    private LabelSpinnerAdapter<SystemPrinter> printerAdapter;
    /**
     * Copied from the loaded printer list's isEclipseForms. It disables the printer spinner and
     * picks the forms hint as the placeholder label.
     */
    private boolean eclipseForms;

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.nav_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Callbacks are registered before the first task starts so that its result reaches
        // onTaskFinished. onCreateView has already run by this point, so the adapters and spinners
        // that the result fills exist.
        getTaskManager().initManagerCallbacks(this);
        loadPrinterLocations();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.caps_switch:
                this.settings.setAllCapsText(isChecked);
                break;

            case R.id.disp_cmts_switch:
                this.settings.setDisplayItemComments(isChecked);
                break;

            case R.id.fingerprint_switch:
                FingerprintHelper.setFingerprintLoginEnabled(getContext(), isChecked);
                break;

            case R.id.followup_switch:
                this.settings.setPromptForFollowup(isChecked);
                break;

            case R.id.price_switch:
                this.settings.setHidePricing(isChecked);
                break;

            case R.id.scan_switch:
                this.settings.setScanAsDescription(isChecked);
                break;
        }

        // Runs for every switch, including the fingerprint one. That case leaves the settings
        // object unchanged, so the save rewrites the same values.
        SettingsManager.saveSettings(getContext(), this.settings);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflatePage(inflater, container, R.layout.page_settings, R.id.content_host);
        this.settings = SettingsManager.loadSettings(getContext());
        bindSwitch(this.priceSwitch, this.settings.isHidePricing());
        bindSwitch(this.scanSwitch, this.settings.isScanAsDescription());
        bindSwitch(this.followupSwitch, this.settings.isPromptForFollowup());
        bindSwitch(this.dispCmtsSwitch, this.settings.isDisplayItemComments());
        bindSwitch(this.capsSwitch, this.settings.isAllCapsText());
        boolean fpEnabled = FingerprintHelper.isFingerprintLoginEnabled(getContext());
        bindSwitch(this.fingerprintSwitch, fpEnabled);
        // Without fingerprint hardware the switch still shows the stored value but cannot be
        // toggled.
        this.fingerprintSwitch.setEnabled(FingerprintHelper.isFingerprintHardwareDetected(getContext()));
        setupSpinners();
        // Customer sessions hide the pricing, scan, follow-up, caps and printer controls, while
        // the comments and fingerprint switches stay visible. Locations are still loaded into the
        // hidden spinners.
        if (SessionManager.isCustomer()) {
            this.priceSwitch.setVisibility(View.GONE);
            this.scanSwitch.setVisibility(View.GONE);
            this.followupSwitch.setVisibility(View.GONE);
            this.capsSwitch.setVisibility(View.GONE);
            this.locationSpinner.setVisibility(View.GONE);
            this.printerSpinner.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.loc_picker:
                PrinterLocation loc = this.locationAdapter.getItem(position);
                // Choosing the placeholder stores its empty id, which loadPrinters treats as no
                // location.
                this.settings.setPrinterLocationId(loc.getId());
                // The stored printer id is kept until onPrintersLoaded finds it missing from the
                // new list and clears it.
                loadPrinters();
                break;

            case R.id.printer_picker:
                SystemPrinter printer = this.printerAdapter.getItem(position);
                this.settings.setPrinterId(printer.getId());
                break;
        }

        SettingsManager.saveSettings(getContext(), this.settings);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Loading stops for either task and also on failure. Each startTask call is preceded by
        // startLoading.
        getContentHost().stopLoading();
        if (!result.succeeded()) {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, result.getError());
        } else {
            // These ids match those passed to startTask: 1 for locations and 2 for printers. Each
            // case casts the result value to that task's list type.
            switch (taskId) {
                case 1:
                    PrinterLocation.PrinterLocationList locations = (PrinterLocation.PrinterLocationList) result.getValue();
                    onLocationsLoaded(locations);
                    break;

                case 2:
                    SystemPrinter.SystemPrinterList printers = (SystemPrinter.SystemPrinterList) result.getValue();
                    onPrintersLoaded(printers);
                    break;
            }
        }
    }

    /**
     * Placeholders sit at index 0 with an empty id. loading=true labels them for the first fetch;
     * false labels them as a prompt.
     */
    private PrinterLocation placeholderLocation(boolean loading) {
        return new PrinterLocation("", getResources().getString(loading ? R.string.loading : R.string.hint_select));
    }

    /**
     * Must run after eclipseForms is set for the current list, since the non-loading label depends
     * on it.
     */
    private SystemPrinter placeholderPrinter(boolean loading) {
        int resId;
        if (loading) {
            resId = R.string.loading;
        } else if (this.eclipseForms) {
            resId = R.string.hint_ecl_forms;
        } else {
            resId = R.string.hint_select;
        }
        return new SystemPrinter("", getResources().getString(resId));
    }

    /**
     * The state is set before the listener is attached, so binding the initial values does not
     * trigger onCheckedChanged and a save.
     */
    private void bindSwitch(SwitchCompat sw, boolean checked) {
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener(this);
    }

    private void loadPrinterLocations() {
        getContentHost().startLoading();
        getTaskManager().startTask(PrinterManager.getPrinterLocationsTask(), 1);
    }

    private void loadPrinters() {
        String locationId = settings.getPrinterLocationId();
        // With no location chosen, no task runs. The printer spinner gets only the placeholder and
        // is disabled.
        if (StringUtils.isNullOrEmpty(locationId)) {
            onPrintersLoaded(null);
        } else {
            getContentHost().startLoading();
            getTaskManager().startTask(PrinterManager.getPrintersTask(locationId), 2);
        }
    }

    /**
     * Example: saved location "B" with loaded [A, B] gives [placeholder, A, B] and selects index
     * 2. If "B" is not in the list, index 0 stays selected and the saved id is cleared. The list
     * is copied before the placeholder is inserted.
     */
    private void onLocationsLoaded(PrinterLocation.PrinterLocationList locations) {
        List<PrinterLocation> list = new ArrayList<>(locations.getPrinterLocations());
        list.add(0, placeholderLocation(false));
        String settingsLocId = settings.getPrinterLocationId();

        int iDefault = 0;
        int iCount = list.size();
        for (int i = 0; i < iCount; ++i) {
            PrinterLocation loc = list.get(i);
            if (loc.getId().equals(settingsLocId)) {
                iDefault = i;
                break;
            }
        }

        // The listener is detached while the spinner is refilled and reselected. Otherwise this
        // programmatic selection would run onItemSelected, saving and starting its own printer
        // load. loadPrinters is instead called once below.
        this.locationSpinner.setOnItemSelectedListener(null);
        this.locationAdapter.clear();
        this.locationAdapter.addAll(list);
        this.locationSpinner.setSelection(iDefault, false);
        this.locationSpinner.setOnItemSelectedListener(this);

        // The saved id is cleared only when it was non-empty and not found; an empty saved id
        // needs no save.
        if (iDefault == 0 && !StringUtils.isNullOrEmpty(settingsLocId)) {
            this.settings.setPrinterLocationId("");
            SettingsManager.saveSettings(getContext(), this.settings);
        }

        loadPrinters();
    }

    /**
     * printers is null when no location is set, and the list then holds only the placeholder.
     */
    private void onPrintersLoaded(@Nullable SystemPrinter.SystemPrinterList printers) {
        List<SystemPrinter> list;

        String settingsPrinterId = this.settings.getPrinterId();
        if (printers == null) {
            eclipseForms = false;
            list = CollectionUtils.listOf(placeholderPrinter(false));
        } else {
            // Assigned before placeholderPrinter is built so that the placeholder's label reflects
            // this list.
            eclipseForms = printers.isEclipseForms();
            list = new ArrayList<>(printers.getPrinters());
            list.add(0, placeholderPrinter(false));
        }

        int iDefault = 0;
        int iCount = list.size();
        for (int i = 0; i < iCount; ++i) {
            SystemPrinter printer = list.get(i);
            if (printer.getId().equals(settingsPrinterId)) {
                iDefault = i;
                break;
            }
        }

        this.printerSpinner.setOnItemSelectedListener(null);
        this.printerAdapter.clear();
        this.printerAdapter.addAll(list);
        this.printerSpinner.setSelection(iDefault, false);
        this.printerSpinner.setOnItemSelectedListener(this);
        // Disabled when no location is set, or when the list reports isEclipseForms. In that case
        // the placeholder shows the forms hint and no printer can be picked.
        this.printerSpinner.setEnabled(!this.eclipseForms && printers != null);

        if (iDefault == 0 && !StringUtils.isNullOrEmpty(settingsPrinterId)) {
            this.settings.setPrinterId("");
            SettingsManager.saveSettings(getContext(), this.settings);
        }
    }

    /**
     * Both spinners start with a single loading placeholder and no item-selected listener, so the
     * selections made here cause no saves. onLocationsLoaded and onPrintersLoaded replace the
     * contents and attach the listener.
     */
    private void setupSpinners() {
        int titleColor = UIUtils.getColor(getContext(), android.R.color.black);
        this.locationAdapter = new LabelSpinnerAdapter<>(getContext(), R.string.title_printer_loc,
                CollectionUtils.listOf(placeholderLocation(true)));
        this.locationAdapter.setFormatter(new LocationNameFormatter());
        this.locationAdapter.setTitleColor(titleColor);

        this.locationSpinner.setAdapter(this.locationAdapter);
        this.locationSpinner.setSelection(0, false);

        this.printerAdapter = new LabelSpinnerAdapter<>(getContext(), R.string.title_printer,
                CollectionUtils.listOf(placeholderPrinter(true)));
        this.printerAdapter.setFormatter(new PrinterNameFormatter());
        this.printerAdapter.setTitleColor(titleColor);

        this.printerSpinner.setAdapter(this.printerAdapter);
        this.printerSpinner.setSelection(0, false);
    }
}
