/*
 * Holds the views of one branch row, looked up once through the UIOutlet fields and kept in the
 * row's tag so a recycled row reuses them.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIOutlet;

/**
 * Branch row of the branch locator and of a product's branch availability.
 */
public class BranchViewHolder extends BaseRowHolder {

    @UIOutlet(R.id.name_view)
    public TextView nameView;

    @UIOutlet(R.id.secondary_view)
    public TextView secondaryView;

    @UIOutlet(R.id.address_view)
    public TextView addressView;

    @UIOutlet(R.id.city_view)
    public TextView cityView;

    @UIOutlet(R.id.distance_view)
    public TextView distanceView;

    @UIOutlet(R.id.phone_view)
    public TextView phoneView;

    @UIOutlet(R.id.avail_view)
    public TextView availabilityView;

    @UIOutlet(R.id.detail_view)
    public TextView detailView;

    @UIOutlet(R.id.default_indicator)
    public View defaultIndicator;

    public BranchViewHolder(View view) {
        super(view);
    }

    /**
     * Caches the holder in the view's tag on first use.
     */
    public static BranchViewHolder fromView(View view) {
        // The tag must be empty or hold a BranchViewHolder; any other object in the tag makes the
        // cast fail.
        BranchViewHolder holder = (BranchViewHolder) view.getTag();
        if (holder == null) {
            holder = new BranchViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }
}
