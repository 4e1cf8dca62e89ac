/*
 * Sets up the order-editing screen: the shared main layout with its toolbar, the navigator's
 * content frame, and one OrderEditController that pages reach through getPresenter. A fresh start
 * picks the root page from the intent and gives the controller the parcelled order release. After
 * recreation the controller is rebuilt from the saved bundle, which onSaveInstanceState fills.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.ui.NavigationActivity;
import com.welviro.oetouch.ui.PageFragment;

/**
 * Hosts the order editing flow.
 */
public class OrderEditActivity extends NavigationActivity {
    private OrderEditController presenter;

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getNavigator().setContainerId(R.id.content_frame);

        presenter = new OrderEditController();
        if (savedInstanceState == null) {
            PageFragment page;
            // A bid approval opens directly on ShipInfoFragment, flagged by the approving_bid
            // argument; any other launch starts on OrderEditPage.
            if (getIntent().getBooleanExtra("bid_approval", false)) {
                page = new ShipInfoFragment();
                Bundle arguments = new Bundle();
                arguments.putBoolean("approving_bid", true);
                page.setArguments(arguments);
            } else {
                page = new OrderEditPage();
            }
            getNavigator().showRootPage(page);

            // The release is read for both root pages, so both flows edit the same order; it is
            // null if the extra is absent.
            OrderRelease release = getIntent().getParcelableExtra("order_to_edit");
            presenter.setOrderRelease(release);
        } else {
            presenter.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    public OrderEditController getPresenter() {
        return presenter;
    }

    /**
     * Reports RESULT_OK with no data intent to the launching activity, then closes.
     */
    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
