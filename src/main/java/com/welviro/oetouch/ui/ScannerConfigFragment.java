/*
 * Shows the scanner service status and a two-section list: the scanner devices, then one row with
 * a reset button. updateState reads the ScannerManager state when the page resumes and when it is
 * hidden. On any problem it shows a message and marks the content host as in error. Otherwise it
 * loads devices into the adapter, which is also the fetch completion listener and redraws the list
 * from onDone. onCreateView must run before updateState because it creates the adapter, and both
 * buttons route their clicks to this fragment's onClick.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.scanner.ScannerDevice;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;

import java.util.List;

public class ScannerConfigFragment extends PageFragment implements View.OnClickListener {

    @UIOutlet(R.id.list_view)
    private ListView listView;

    @UIOutlet(R.id.error_msg)
    private TextView errorView;

    @UIOutlet(R.id.play_store_btn)
    private Button playStoreButton;

    private ScannerConfigAdapter adapter;

    /**
     * The checks run in a fixed order, and only the final connected branch clears the error flag
     * and touches the adapter.
     */
    private void updateState() {
        ScannerManager.ScannerState state = getScannerManager().getState();

        // isFailed is tested before getError, so a failed state shows the companion message and
        // install button even when it also carries an error.
        if (state.isFailed()) {
            errorView.setText(R.string.scanner_no_companion);
            playStoreButton.setVisibility(View.VISIBLE);
            getContentHost().setHasError(true);
        } else if (state.getError() != null) {
            errorView.setText(state.getError().getMessage());
            playStoreButton.setVisibility(View.GONE);
            getContentHost().setHasError(true);
        } else if (!state.isConnected()) {
            errorView.setText(R.string.scanner_svc_disconnected);
            playStoreButton.setVisibility(View.GONE);
            getContentHost().setHasError(true);
        } else {
            getContentHost().setHasError(false);
            // The returned list is shown at once; because the adapter is the listener, a later
            // completion calls onDone, which redraws rows from this same list.
            List<ScannerDevice> scanners = getScannerManager().fetchDevices(adapter);
            adapter.setScanners(scanners);
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_socket_scanners);
    }

    @Override
    public void onClick(View view) {
        // Play store clicks come from the button wired in onCreateView; reset clicks come from the
        // manage row, whose adapter was given this fragment as its listener.
        switch (view.getId()) {
            case R.id.play_store_btn:
                getScannerManager().installCompanion();
                break;
            case R.id.reset_scanner_btn:
                ScannerResetPage p = new ScannerResetPage();
                getNavigator().pushPage(p);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflatePage(inflater, container, R.layout.page_scanner_config, R.id.content_host);
        // The adapter has to exist before the first updateState, since the connected branch calls
        // setScanners on it.
        adapter = new ScannerConfigAdapter(getContext(), this);
        listView.setAdapter(adapter);
        // Only this button is wired here; the reset button is wired again each time getManageView
        // binds a row.
        playStoreButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateState();
    }

    @Override
    public void onPageHidden() {
        // Re-reads the state when the page is hidden, as well as on resume.
        updateState();
    }

    /**
     * Section 0 holds one row per scanner, or a single placeholder when there are none; section 1
     * holds one manage row.
     */
    private static class ScannerConfigAdapter extends SectionedAdapter implements ScannerManager.CompletionListener {

        private Context context;
        private List<String> sectionTitles;
        private List<ScannerDevice> scanners;
        private View.OnClickListener clickListener;

        public ScannerConfigAdapter(Context ctx, View.OnClickListener onClick) {
            context = ctx;
            clickListener = onClick;
            Resources r = context.getResources();
            sectionTitles = CollectionUtils.listOf(
                    r.getString(R.string.section_scanners),
                    r.getString(R.string.section_scanner_config)
            );
        }

        public void setScanners(List<ScannerDevice> deviceList) {
            // The list is kept by reference and the views are redrawn from it.
            scanners = deviceList;
            notifyDataSetChanged();
        }

        @Override
        public Object getSectionHeader(int section) {
            return sectionTitles.get(section);
        }

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getItemViewTypeCount() {
            return 3;
        }

        // 0: empty placeholder, 1: scanner row, 2: manage row
        @Override
        public int getItemViewTypeAt(PositionInfo pos) {
            // Each layout gets its own type so recycled views carry the matching holder tag. For
            // example, with 3 scanners every section 0 row is type 1, and with none the single
            // placeholder is type 0.
            switch (pos.section) {
                case 0:
                    return CollectionUtils.isEmpty(scanners) ? 0 : 1;
                case 1:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public long getItemIdAt(PositionInfo pos) {
            // Scanner rows use their index as the id, so 3 scanners give ids 0, 1 and 2; the
            // placeholder gets 0 and the manage row gets -1.
            return pos.section == 0 ? pos.itemIndex : -1;
        }

        @Override
        public Object getItemObject(PositionInfo pos) {
            // Rows are bound from the scanners field directly rather than from this object.
            return "";
        }

        @Override
        public int getSectionItemCount(int section) {
            // Section 0 never drops below one row, so the placeholder has a slot: 0 scanners give
            // 1 row and 3 scanners give 3.
            return section == 0 ? Math.max(1, CollectionUtils.itemCount(scanners)) : 1;
        }

        private View bindScannerItem(PositionInfo pos, View convertView, ViewGroup parent) {
            ScannerViewHolder holder;

            // A convertView passed here is of type 0, so casting its tag to TextIconHolder matches
            // the placeholder layout inflated below.
            if (CollectionUtils.isEmpty(scanners)) {
                TextIconHolder textHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            android.R.layout.simple_list_item_1, parent, false);
                    textHolder = new TextIconHolder(convertView);
                    convertView.setTag(textHolder);
                } else {
                    textHolder = (TextIconHolder)convertView.getTag();
                }
                // Gravity and text are reapplied on every bind, not only when the view is first
                // inflated.
                textHolder.titleView.setGravity(Gravity.CENTER_HORIZONTAL |
                        Gravity.CENTER_VERTICAL);
                textHolder.titleView.setText(R.string.scanner_none);
                return convertView;
            }

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_scanner, parent, false);
                holder = new ScannerViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ScannerViewHolder)convertView.getTag();
            }

            // itemIndex stays within the list because the row count equals the list size whenever
            // the list is non-empty.
            holder.bind(scanners.get(pos.itemIndex));

            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // The cast holds because sectionTitles holds only the two strings built in the
            // constructor.
            String header = (String)getSectionHeader(section);
            TextIconHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_section_header, parent, false);
                holder = new TextIconHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TextIconHolder)convertView.getTag();
            }

            holder.titleView.setText(header);

            return convertView;
        }

        @Override
        public View getItemView(PositionInfo pos, View convertView, ViewGroup parent) {
            switch (pos.section) {
                case 0:
                    return bindScannerItem(pos, convertView, parent);
                case 1:
                    return getManageView(convertView, parent);
                default:
                    // Not reached, since getSectionCount reports only sections 0 and 1.
                    return null;
            }
        }

        private View getManageView(View convertView, ViewGroup parent) {
            ManageViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_scanner_manage, parent, false);
                holder = new ManageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ManageViewHolder)convertView.getTag();
            }

            // The listener is attached on each bind, so a recycled row always routes reset clicks
            // to the fragment's onClick.
            holder.resetButton.setOnClickListener(clickListener);

            return convertView;
        }

        @Override
        public void onDone() {
            // Redraws the list from the current scanners list without replacing it.
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the reset button that getManageView wires to the fragment.
     */
    private static class ManageViewHolder extends BaseRowHolder {

        @UIOutlet(R.id.reset_scanner_btn)
        private Button resetButton;

        public ManageViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Fills one scanner row with its name, firmware version and battery level.
     */
    private static class ScannerViewHolder extends BaseRowHolder {

        @UIOutlet(R.id.model_view)
        private TextView modelView;

        @UIOutlet(R.id.version_view)
        private TextView versionView;

        @UIOutlet(R.id.bat_lvl_view)
        private TextView batteryView;

        public ScannerViewHolder(View v) {
            super(v);
        }

        @SuppressLint("DefaultLocale")
        public void bind(ScannerDevice scanner) {
            // Falls back to the device GUID when the scanner has no name.
            String devName = scanner.getDeviceName();
            if (devName == null) {
                devName = scanner.getDeviceGuid();
            }

            String swVer = scanner.getFirmwareVersion();
            // When the firmware version is missing, the localized unknown text is shown instead.
            if (swVer == null) {
                Resources r = modelView.getResources();
                swVer = r.getString(R.string.scanner_val_unknown);
            }

            modelView.setText(devName);
            versionView.setText(swVer);
            // %% prints a literal percent sign, so a battery level of 85 shows as "85%". The
            // format is called without a Locale, which is why the DefaultLocale lint check is
            // suppressed on this method.
            batteryView.setText(String.format(
                    "%d%%", scanner.getBatteryLevel()));
        }
    }
}
