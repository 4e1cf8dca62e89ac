package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.push.PushNotifier;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.navigation.DefaultDrawerMenu;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.push.PushNotificationService;
import com.welviro.sdk.push.PushPayload;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

/**
 * The launcher: hosts the pages under the drawer, carries out the MainActivityIntents commands,
 * and starts the customer and ship-to pickers whose choice starts the session's next step.
 */
public class MainActivity extends NavigationActivity implements OptionDialog.OnOptionSelectedListener {
    private static final int REQ_CUSTOMER = 1;
    private static final int REQ_SHIP_TO = 2;
    private static final int TASK_ADD_COMMENT = 2;

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getNavigator().setContainerId(R.id.content_frame);
        getNavigator().setPageRegistry(new DefaultDrawerMenu());

        if (savedInstanceState == null) {
            getNavigator().showRootPage(new HomePage());
        }

        // This activity shows the notifications that pushes bring.
        PushNotificationService.register(new PushNotifier(), this);

        if (savedInstanceState == null) {
            handleCommand(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCommand(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getNavigator().syncDrawerToggle();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getNavigator().onConfigurationChanged(newConfig);
    }

    private void handleCommand(Intent intent) {
        if (intent == null || !MainActivityIntents.isMainCommand(intent)) {
            return;
        }
        switch (MainActivityIntents.getCommand(intent)) {
            case SelectCustomer:
                showCustomerPicker(false);
                break;
            case SelectShipTo:
                showShipToPicker(MainActivityIntents.getShipToList(intent), SessionManager.getShipTo());
                break;
            case AutoLogOut:
                SessionManager.logout(this, getString(R.string.msg_session_timeout));
                break;
            case PromptForLogout:
                logOut();
                break;
            case RelogUser:
                showLogin();
                break;
            case SearchForProducts:
                searchForProducts(MainActivityIntents.<ProductSearchPage.SearchInfo>getSearchInfo(intent));
                break;
            case SearchForOrders:
                searchForOrders(MainActivityIntents.<OrderManager.OrderSearchInfo>getSearchInfo(intent));
                break;
            case SearchForOrdersAdv:
                AdvancedOrderSearchFragment advancedSearch = new AdvancedOrderSearchFragment();
                advancedSearch.setSearchInfo(MainActivityIntents.<OrderManager.OrderSearchInfo>getSearchInfo(intent));
                getNavigator().pushPage(advancedSearch);
                break;
            case AddOrderComment:
                // The search text joins the cart as a comment line (product "C"), which the cart
                // shows and edits as the order's comment.
                getTaskManager().startTask(CartManager.addCustomItem(intent.getStringExtra(Intent.EXTRA_TEXT)),
                        TASK_ADD_COMMENT);
                break;
            case HandlePushNotification:
                handlePushNotification(MainActivityIntents.getPushNotification(intent));
                break;
            default:
                break;
        }
    }

    /**
     * An open product search takes the new search; otherwise a new one opens.
     */
    private void searchForProducts(ProductSearchPage.SearchInfo info) {
        PageFragment page = getNavigator().getCurrentPage();
        if (page instanceof ProductSearchPage) {
            ((ProductSearchPage) page).setSearchInfo(info);
        } else {
            ProductSearchPage searchPage = new ProductSearchPage();
            searchPage.setSearchInfo(info);
            getNavigator().pushPage(searchPage);
        }
    }

    /**
     * An order search on top takes the new search; otherwise a new one opens.
     */
    private void searchForOrders(OrderManager.OrderSearchInfo searchInfo) {
        PageFragment page = getNavigator().getCurrentPage();
        if (page instanceof OrderSearchFragment) {
            ((OrderSearchFragment) page).setSearchInfo(searchInfo);
        } else {
            OrderSearchFragment search = new OrderSearchFragment();
            search.setSearchInfo(searchInfo);
            getNavigator().pushPage(search);
        }
    }

    /**
     * A tapped notification opens what it tells of. An order's push names its release id (the
     * order id with its release suffix, as "S100091.001"), of any order type.
     */
    private void handlePushNotification(PushPayload payload) {
        if (payload == null) {
            return;
        }
        switch (payload.getType()) {
            case Order:
                String releaseId = payload.getOrderId();
                if (releaseId != null) {
                    int suffix = releaseId.indexOf('.');
                    OrderDetailNav detail = new OrderDetailNav();
                    detail.setOrder(suffix > 0 ? releaseId.substring(0, suffix) : releaseId, releaseId,
                            OrderManager.OrderType.All);
                    getNavigator().pushPage(detail);
                }
                break;
            case Campaign:
                getNavigator().navigateToPageId(PageId.Promos);
                break;
            default:
                break;
        }
    }

    /**
     * Asks, then closes the session; the login screen follows.
     */
    public void logOut() {
        OptionDialog.showConfirmDialog(getSupportFragmentManager(), R.string.nav_logout,
                R.string.msg_confirm_logout, "confirm-logout").setOnOptionSelectedListener(this);
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option option) {
        if ("confirm-logout".equals(tag) && option == OptionDialog.Option.YES) {
            SessionManager.logout(this, null);
        }
    }

    /**
     * Ends the session without asking, so the user can log in.
     */
    public void showLogin() {
        SessionManager.logout(this, null);
    }

    public void showCustomerPicker(boolean backAllowed) {
        Intent intent = new Intent(this, CustomerSearchActivity.class);
        intent.putExtra("cust_search.backAllowed", backAllowed);
        startActivityForResult(intent, REQ_CUSTOMER);
    }

    /**
     * Picks among the user's own ship-tos.
     */
    public void showShipToPicker() {
        User user = SessionManager.getUser();
        if (user != null) {
            showShipToPicker(user.getShipTos(), SessionManager.getShipTo());
        }
    }

    /**
     * With a current ship-to the user may go back and keep it.
     */
    public void showShipToPicker(List<Customer> shipTos, Customer current) {
        Intent intent = new Intent(this, CustomerSearchActivity.class);
        intent.putParcelableArrayListExtra("cust_search.ship_addrs", CollectionUtils.asArrayList(shipTos));
        if (current != null) {
            intent.putExtra("cust_search.sel_ship_addr", current.getCustomerId());
        }
        intent.putExtra("cust_search.backAllowed", current != null);
        startActivityForResult(intent, REQ_SHIP_TO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // No id means the choice stays as it was.
        String custId = data.getStringExtra("cust_search.custId");
        if (custId == null) {
            return;
        }
        if (requestCode == REQ_CUSTOMER) {
            SessionManager.startNewLogin(this, custId);
        } else if (requestCode == REQ_SHIP_TO) {
            SessionManager.startShipToChange(this, custId, !data.getBooleanExtra("cust_search.had_prev", false));
        }
    }

    @Override
    public void handleSessionAction(SessionManager.SessionAction action) {
        // The drawer rows follow the user's flags and login state.
        getNavigator().rebuildDrawer();
        if (action == SessionManager.SessionAction.NewLogin) {
            getNavigator().navigateBackToHome();
        }
        PageFragment page = getNavigator().getCurrentPage();
        if (page instanceof HomePage) {
            ((HomePage) page).refresh();
        }
    }
}
