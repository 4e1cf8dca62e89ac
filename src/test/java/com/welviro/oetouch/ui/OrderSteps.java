/*
 * Shared steps for order tests. submitOrderSearch imitates a submitted search: it builds the
 * intent, runs it through OrderSearchActivity and hands the intent that activity starts to main as
 * a new intent. openOrder builds on it, requires a single hit and taps it. awaitDetail waits for
 * the detail's lines, and pick and ids are plain widget helpers. The @Config replaces the tab
 * shadows with empty ones.
 */
package com.welviro.oetouch.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Order;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Steps the order tests share, on the harness's program. The order detail's tabs run on the
 * framework's own TabHost: Robolectric's stand-in for it keeps the tab views in the host, so a
 * page that clears and adds its tabs again (as the detail does on each load) can't run on it.
 */
@Config(shadows = {OrderSteps.FrameworkTabHost.class, OrderSteps.FrameworkTabSpec.class})
abstract class OrderSteps extends AppHarness {

    // An empty @Implements shadow shadows no methods, so TabHost runs its own code; it extends
    // ShadowViewGroup because TabHost is a ViewGroup.
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    // TabSpec likewise gets no shadowed methods.
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /** Does what the search view and the system do with a submitted order search. */
    void submitOrderSearch(String action, String query) throws Exception {
        submitOrderSearch(action, query, null);
    }

    /** appData: the search info of the order list the search starts from. */
    void submitOrderSearch(String action, String query, OrderManager.OrderSearchInfo appData) throws Exception {
        Intent intent = new Intent(action);
        // The query is added only when one is given; scan and advanced searches pass null and send
        // only the action.
        if (query != null) {
            intent.putExtra(SearchManager.QUERY, query);
        }
        if (appData != null) {
            // appData goes into a Bundle under "order_search_info", placed in
            // SearchManager.APP_DATA, the extra the search framework uses for app data.
            Bundle bundle = new Bundle();
            bundle.putParcelable("order_search_info", appData);
            intent.putExtra(SearchManager.APP_DATA, bundle);
        }
        // The relay activity is only created. The intent it starts is taken from its shadow and
        // given to main through pause, newIntent and resume, as a running activity gets a new
        // intent.
        Activity relay = Robolectric.buildActivity(OrderSearchActivity.class, intent).create().get();
        main.pause().newIntent(shadowOf(relay).getNextStartedActivity()).resume();
        settle();
    }

    /** Searches and taps the only result. */
    OrderDetailNav openOrder(String query) throws Exception {
        return openOrder(query, null);
    }

    OrderDetailNav openOrder(String query, OrderManager.OrderType listType) throws Exception {
        OrderManager.OrderSearchInfo from = null;
        if (listType != null) {
            // With a list type the search starts from that type's list, closed orders included;
            // without one, from stays null and no app data is sent.
            from = new OrderManager.OrderSearchInfo();
            from.orderType = listType;
            from.includeClosed = true;
        }
        submitOrderSearch(Intent.ACTION_SEARCH, query, from);
        OrderSearchFragment search = currentPage();
        ListView list = search.getView().findViewById(R.id.list_view);
        // Exactly one result must appear before row 0 is tapped.
        await(() -> list.getCount() == 1);
        tap(list, 0);
        return awaitDetail();
    }

    OrderDetailNav awaitDetail() throws Exception {
        // settle runs first so the tapped row's page is current before it is read as an
        // OrderDetailNav.
        settle();
        OrderDetailNav detail = currentPage();
        ListView lines = detail.getView().findViewById(R.id.list_view);
        await(() -> lines.getCount() > 0);
        return detail;
    }

    /** Picks a spinner entry as a tap does: the selection and its listener. */
    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly after setSelection, with a null view and the position
        // also passed as the id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    static String ids(ListView list) {
        StringBuilder out = new StringBuilder();
        // Orders S1 and S2 give "S1 S2 ", which is trimmed to "S1 S2"; an empty list gives "".
        for (int i = 0; i < list.getCount(); i++) {
            out.append(((Order) list.getItemAtPosition(i)).getOrderId()).append(' ');
        }
        return out.toString().trim();
    }
}
