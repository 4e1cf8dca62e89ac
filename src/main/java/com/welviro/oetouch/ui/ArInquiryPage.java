/*
 * Shows the ARSummary for ship-to or bill-to customers in two tabs as of a chosen date, and each
 * tab has its own list and sectioned adapter. A single loader with id 0 fetches the summary for
 * whichever tab is current when it is created. Tab changes and date picks restart that loader, and
 * onLoadFinished hands the result to the adapter of the tab current at that moment. The as-of date
 * is restored from and saved to the instance state and defaults to now. It also titles the menu
 * item and is passed both to the loader and to the invoice page opened from the balances row.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.managers.ArManager;
import com.welviro.oetouch.managers.ArManager.ArCustomerType;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.holders.ArRowHolders;
import com.welviro.oetouch.ui.holders.ArRowHolders.ArRowHolder;
import com.welviro.oetouch.ui.animation.SlideAnimationBase;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.util.UIOutlet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ArInquiryPage extends PageFragment implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<ARSummary>, DatePickerFragment.DateSelectionListener {

  /**
   * Animates the two lists when the tab switches and refetches for the new tab. It is created in
   * setupTabs, which runs from onCreateView, so getActivity already returns the attached activity.
   */
  private class ArTabChangeListener extends SlideAnimationBase implements TabHost.OnTabChangeListener {
    public ArTabChangeListener() {
      super(ArInquiryPage.this.getActivity());
    }

    @Override
    public void onTabChanged(String tabId) {
      // Only "ship-to" and "bill-to" tabs are added. Going to bill-to slides the ship-to list out
      // to the left and the bill-to list in from the right, and any other id plays the reverse.
      if ("bill-to".equals(tabId)) {
        stListView.setAnimation(slideOutToLeft());
        btListView.setAnimation(slideInFromRight());
      } else {
        stListView.setAnimation(slideInFromLeft());
        btListView.setAnimation(slideOutToRight());
      }

      // Restart rather than init: initLoader would hand back the existing loader id 0 with the old
      // tab's data, while restart discards it so onCreateLoader reads the newly current tab.
      getLoaderManager().restartLoader(0, null, ArInquiryPage.this);
    }
  }

  /**
   * Three sections (balances, orders, credit) with one row each, and every row is bound to the
   * same summary object. Row layout and holder depend only on the section index.
   */
  private static class ArSummaryAdapter extends SectionedAdapter {
    private ARSummary summary;
    private Activity activity;
    private List<String> sectionTitles;

    public ArSummaryAdapter(Activity activity, boolean shipTo) {
      this.activity = activity;
      Resources res = activity.getResources();

      sectionTitles = new ArrayList<String>();
      sectionTitles.add(res.getString(R.string.section_balances));
      sectionTitles.add(res.getString(R.string.section_orders));
      sectionTitles.add(res.getString(R.string.section_credit));
    }

    /**
     * Replaces the summary shared by all three rows and redraws them. Passing null clears the rows
     * after a load error or reset.
     */
    public void setSummary(ARSummary summary) {
      this.summary = summary;
      notifyDataSetChanged();
    }

    @Override
    public Object getSectionHeader(int section) {
      return sectionTitles.get(section);
    }

    @Override
    public int getItemViewTypeAt(PositionInfo pos) {
      // The view type is the section index, 0 to 2, which matches getItemViewTypeCount of 3, so a
      // recycled convertView always comes from a row of the same layout.
      return pos.section;
    }

    @Override
    public int getSectionCount() {
      return sectionTitles.size();
    }

    @Override
    public long getItemIdAt(PositionInfo pos) {
      // Only the balances row gets id 1, which onItemClick tests to open invoices. Orders and
      // credit rows report INVALID_ROW_ID and do nothing when tapped.
      return pos.section == 0 ? 1 : android.widget.AdapterView.INVALID_ROW_ID;
    }

    /**
     * Reusing convertView as is works only because view types keep each layout's recycled views
     * apart.
     */
    private View getOrInflateView(int layoutId, View convertView, ViewGroup parent) {
      if (convertView != null)
        return convertView;

      return activity.getLayoutInflater().inflate(layoutId, parent, false);
    }

    @Override
    public Object getItemObject(PositionInfo pos) {
      return summary;
    }

    @Override
    public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
      String title = (String) getSectionHeader(sectionIndex);
      return StdListHeadings.cardHeading(activity, convertView, title);
    }

    @Override
    public View getItemView(PositionInfo pos, View convertView, ViewGroup parent) {
      View view = null;
      ArRowHolder holder = null;

      // The section picks both the layout and the matching holder. The default branch cannot be
      // reached while getSectionCount stays at three.
      switch (pos.section) {
      case 0:
        view = getOrInflateView(R.layout.list_item_arbals, convertView, parent);
        holder = ArRowHolders.balancesHolder(view);
        break;
      case 1:
        view = getOrInflateView(R.layout.list_item_arords, convertView, parent);
        holder = ArRowHolders.ordersHolder(view);
        break;
      case 2:
        view = getOrInflateView(R.layout.list_item_arcred, convertView, parent);
        holder = ArRowHolders.creditHolder(view);
        break;
      default:
        throw new IllegalArgumentException("invalid section index");
      }

      holder.bind(summary);
      return view;
    }

    @Override
    public int getSectionItemCount(int section) {
      // Each section holds exactly one row, so the list shows three headers and three rows.
      return 1;
    }

    @Override
    public int getItemViewTypeCount() {
      return 3;
    }
  }

  @UIOutlet(R.id.tab_view)
  private TabHost tabHost;
  @UIOutlet(R.id.st_list_view)
  private ListView stListView;
  @UIOutlet(R.id.bt_list_view)
  private ListView btListView;

  private ArSummaryAdapter shipToAdapter, billToAdapter;
  /**
   * Set in onCreate to the restored time or to the current moment, so it is non-null from then on.
   */
  private Date asOfDate = null;

  /**
   * Ship-to is added first and becomes tab index 0. The rest of the page maps index 0 to ShipTo
   * and the ship-to adapter, so this order must match.
   */
  private void setupTabs() {
    Activity activity = getActivity();

    tabHost.setup();
    TabHost.TabSpec tabSpec = tabHost.newTabSpec("ship-to");
    tabSpec.setIndicator(TabViewFactory.newTabView(activity, R.string.opt_ship_to));
    tabSpec.setContent(R.id.st_list_view);
    tabHost.addTab(tabSpec);

    tabSpec = tabHost.newTabSpec("bill-to");
    tabSpec.setIndicator(TabViewFactory.newTabView(activity, R.string.opt_bill_to));
    tabSpec.setContent(R.id.bt_list_view);
    tabHost.addTab(tabSpec);

    tabHost.setOnTabChangedListener(new ArTabChangeListener());
  }

  private void showAsOfDatePicker() {
    DatePickerFragment.showForDate(getFragmentManager(), asOfDate, "asofdate", this);
  }

  /**
   * Started here, after onCreateView has built the tabs and both adapters, because onCreateLoader
   * reads tabHost and onLoadFinished writes to an adapter.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing or zero saved time counts as no date. For example, a saved 0L leaves asOfDate
    // null, and it then falls back to now below.
    if (savedInstanceState != null) {
      long time = savedInstanceState.getLong("asof_date", 0L);
      if (time > 0)
        asOfDate = new Date(time);
    }
    if (this.asOfDate == null)
      this.asOfDate = new Date();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_arinq, android.R.id.tabcontent);
    setupTabs();

    // ship-to accounts
    shipToAdapter = new ArSummaryAdapter(getActivity(), true);
    configureListView(stListView, shipToAdapter);

    // bill-to accounts
    billToAdapter = new ArSummaryAdapter(getActivity(), false);
    configureListView(btListView, billToAdapter);

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only the balances row carries id 1. Tab index 0 is ship-to, so the invoice page is filtered
    // by the visible tab and the same as-of date the summary used.
    if (id == 1) {
      ArCustomerType customerType = tabHost.getCurrentTab() == 0 ? ArCustomerType.ShipTo
          : ArCustomerType.BillTo;

      ArInvoiceFragment invoiceFrag = new ArInvoiceFragment();
      invoiceFrag.setFilter(customerType, asOfDate);
      getNavigator().pushPage(invoiceFrag);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_asof_date:
      showAsOfDatePicker();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The menu item may be missing from the menu, so its title is only set when found. The title
    // shows the current as-of date.
    MenuItem item = menu.findItem(R.id.menu_asof_date);
    if (item != null)
      item.setTitle(DateFormatter.format(asOfDate));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved as milliseconds, and onCreate accepts any value above zero.
    if (asOfDate != null)
      outState.putLong("asof_date", asOfDate.getTime());
  }

  @Override
  protected void configureActionBar(ActionBarConfig config) {
    config.setTitleRes(R.string.title_arinq);
    config.setMenuRes(R.menu.ar_inquiry);
  }

  @Override
  public void onDatePicked(String tag, Calendar dateTime) {
    // The new date replaces the old one before the restart, so onCreateLoader builds the request
    // with it. Restarting also drops any result loaded for the old date.
    asOfDate = dateTime.getTime();
    reload();

    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  @NonNull
  public Loader<ARSummary> onCreateLoader(int id, Bundle args) {
    // The loading state starts here. onLoadFinished ends it or turns it into the error display,
    // and onLoaderReset ends it.
    getContentHost().startLoading();
    ArCustomerType customerType = tabHost.getCurrentTab() == 0 ? ArCustomerType.ShipTo
        : ArCustomerType.BillTo;

    return ArManager.loadArSummary(getActivity(), customerType, asOfDate);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<ARSummary> loader,
      ARSummary summary) {
    // The result goes to the adapter of the tab current when the load finishes. A tab switch
    // restarts the loader, so a result for the other tab is not delivered.
    ArSummaryAdapter adapter = tabHost.getCurrentTab() == 0 ? shipToAdapter : billToAdapter;

    // The loader reports failure through NovoLoader.getError rather than a null summary. On error
    // the tab's rows are cleared and the host shows its error state.
    if (NovoLoader.getError(loader) == null) {
      adapter.setSummary(summary);
      getContentHost().stopLoading();
    } else {
      adapter.setSummary(null);
      getContentHost().showError();
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<ARSummary> loader) {
    getContentHost().stopLoading();

    // A reset clears the rows of the current tab only.
    ArSummaryAdapter adapter = tabHost.getCurrentTab() == 0 ? shipToAdapter : billToAdapter;
    adapter.setSummary(null);
  }

  /**
   * Both lists share this page as click listener, and onItemClick works out the tab from tabHost.
   * Dividers are removed entirely.
   */
  private void configureListView(ListView listView, ListAdapter adapter) {
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setDivider(null);
    listView.setDividerHeight(0);
  }
}
