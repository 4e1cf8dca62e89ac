/*
 * Shows one branch's name, phone, address and weekday and weekend hours, and turns taps on the
 * phone card, the address and two direction buttons into outgoing intents. The branch comes in
 * through setBranch, is written to the instance-state bundle under "branch" and is read back in
 * onCreate, so bindBranchDetails in onCreateView still has it after the fragment is recreated.
 * Each tap handler does nothing while branch is null, and starts an activity only when the
 * CommunicationIntents builder returns a non-null intent.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

public class BranchDetailFragment extends PageFragment implements View.OnClickListener
{
    @UIOutlet(R.id.name_view)
    private TextView nameView;
    @UIOutlet(R.id.phone_view)
    private TextView phoneView;
    @UIOutlet(R.id.phone_card)
    private CardView phoneCard;
    @UIOutlet(R.id.addr_view)
    private TextView addressView;
    @UIOutlet(R.id.weekday_hrs_view)
    private TextView weekdayHoursView;
    @UIOutlet(R.id.weekend_hrs_view)
    private TextView weekendHoursView;
    @UIOutlet(R.id.dirs_to_btn)
    private Button dirsToButton;
    @UIOutlet(R.id.dirs_from_btn)
    private Button dirsFromButton;

    private Branch branch;

    /**
     * True puts the branch address in the destination slot and leaves the source null; false makes
     * it the source with a null destination, and buildDirectionsIntent decides what the empty end
     * means.
     */
    private void launchDirections(boolean isDestination) {
        if(branch == null) return;
        Address src = null;
        Address dest = null;
        if(isDestination) {
            dest = branch.getAddress();
        }
        else {
            src = branch.getAddress();
        }
        Intent intent = CommunicationIntents.buildDirectionsIntent(src, dest);
        if(intent != null) {
            startActivity(intent);
        }
    }

    private void dialPhone() {
        // A null branch or a null or empty phone number ends the call without dialing.
        String phone = branch != null ? branch.getPhone() : null;
        if(StringUtils.isNullOrEmpty(phone)) return;
        Intent intent = CommunicationIntents.buildDialIntent(getActivity(), phone);
        if(intent != null) {
            startActivity(intent);
        }
    }

    private void bindBranchDetails() {
        // With no branch the views keep their layout defaults.
        if(branch == null) return;
        nameView.setText(branch.getName());
        phoneView.setText(branch.getPhone());
        Address addr = branch.getAddress();
        StringBuilder addrBuilder = new StringBuilder();
        if(addr != null) {
            addrBuilder.append(addr.getAddressLine1());
            if(!StringUtils.isNullOrEmpty(addr.getAddressLine2())) {
                addrBuilder.append('\n');
                addrBuilder.append(addr.getAddressLine2());
            }
            addrBuilder.append('\n');
            addrBuilder.append(getResources().getString(R.string.city_st_zip_label,
                    addr.getLocality(), addr.getRegion(), addr.getPostalCode()));
        }
        addressView.setText(addrBuilder.toString());
        // Null or empty hours fall back to the call_for_hours text, checked separately for weekday
        // and weekend.
        String hours = branch.getWeekdayHours();
        if(StringUtils.isNullOrEmpty(hours))
            hours = getResources().getString(R.string.call_for_hours);
        weekdayHoursView.setText(hours);
        hours = branch.getWeekendHours();
        if(StringUtils.isNullOrEmpty(hours))
            hours = getResources().getString(R.string.call_for_hours);
        weekendHoursView.setText(hours);
    }

    private void openAddressInMap() {
        if(branch == null) return;
        Intent intent = CommunicationIntents.buildMapIntent(branch.getAddress());
        if(intent != null) startActivity(intent);
    }

    /**
     * Only stores the branch; views are bound in onCreateView, so a branch set after that is not
     * shown until the view is rebuilt.
     */
    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    @Override
    public void onClick(View v) {
        // Tapping dirs_from uses the branch as the start of the route, and tapping dirs_to uses it
        // as the end.
        switch(v.getId()) {
            case R.id.phone_card:
                dialPhone();
                break;
            case R.id.addr_view:
                openAddressInMap();
                break;
            case R.id.dirs_from_btn:
                launchDirections(false);
                break;
            case R.id.dirs_to_btn:
                launchDirections(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a saved bundle, whatever setBranch stored is kept.
        if(savedInstanceState != null)
            branch = savedInstanceState.getParcelable("branch");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View pageView = inflatePage(inflater, container, R.layout.page_branch_detail);
        // These calls need the outlet fields to be filled during inflatePage, since they are used
        // right after it.
        phoneCard.setOnClickListener(this);
        addressView.setOnClickListener(this);
        dirsToButton.setOnClickListener(this);
        dirsFromButton.setOnClickListener(this);
        bindBranchDetails();
        return pageView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for a null branch.
        if(branch != null) outState.putParcelable("branch", branch);
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_br_details);
    }
}
