/*
 * Edits an order's shipping instructions and internal notes in two tabbed text fields. The order
 * submittal is fetched through a loader, and each text change is copied into that object.
 * updatingText keeps the loader's own setText calls from being copied back. On navigation, a save
 * task for the edited submittal is handed to the navigation request. For customer sessions the tab
 * strip is hidden and internal notes are never copied into the submittal.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.animation.SlideAnimationBase;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.views.RuledEditText;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

public class ShipInfoNotesFragment extends PageFragment
  implements TextWatcher, LoaderManager.LoaderCallbacks<OrderSubmittal> {
  private static final int ORDER_LOADER_ID = 0;

  @UIOutlet(R.id.tab_view)
  private TabHost tabHost;
  @UIOutlet(android.R.id.tabs)
  private TabWidget tabWidget;

  @UIOutlet(R.id.instrs_input)
  private RuledEditText instrsInput;
  @UIOutlet(R.id.notes_input)
  private RuledEditText notesInput;

  /**
   * True only while updateViews fills the fields, so onTextChanged does not write the loaded text
   * back.
   */
  private boolean updatingText;

  private OrderSubmittal orderSubmittal;

  private void setupTabs() {
    final FragmentActivity activity = getActivity();

    tabHost.setup();

    final TabHost.TabSpec instrs = tabHost.newTabSpec("ship_instrs");
    instrs.setIndicator(TabViewFactory.newTabView(activity, R.string.ship_info_instrs));
    instrs.setContent(R.id.instrs_input);
    tabHost.addTab(instrs);

    final TabHost.TabSpec notes = tabHost.newTabSpec("int_notes");
    notes.setIndicator(TabViewFactory.newTabView(activity, R.string.ship_info_notes));
    notes.setContent(R.id.notes_input);
    tabHost.addTab(notes);

    // With the strip hidden, customers cannot leave the first tab, the instructions.
    if (SessionManager.isCustomer()) {
      tabWidget.setVisibility(View.GONE);
    }

    // The listener reads its activity when constructed, so tabs must be set up after the fragment
    // is attached.
    tabHost.setOnTabChangedListener(new TabChangeListener());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader reuses an existing loader and its submittal when one exists with this id.
    getLoaderManager().initLoader(ORDER_LOADER_ID, null, this);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_checkout_notes);

    setupTabs();

    instrsInput.addTextChangedListener(this);
    notesInput.addTextChangedListener(this);

    InputUtils.configureInputs(getContext(), instrsInput, notesInput);

    return view;
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Each change copies both fields into the submittal in memory; nothing is stored until
    // handleNavigation runs the save task.
    if (!updatingText) {
      saveViews();
    }
  }

  @Override
  protected void configureActionBar(ActionBarConfig actionBarConfig) {
    actionBarConfig.setTitleRes(R.string.ship_info_instrs);
  }

  @Override
  public void handleNavigation(NavigationRequest navReq) {
    UIUtils.hideKeyboard(this);
    // The keyboard is hidden before the save task is handed to the navigation request, along with
    // the message shown if the save fails.
    navReq.runTask(OrderManager.saveOrder(orderSubmittal), false, -1, R.string.msg_addl_upd_error);
  }

  @Override
  @NonNull
  public Loader<OrderSubmittal> onCreateLoader(int id, Bundle args) {
    return OrderManager.loadOrderSubmittal(getActivity());
  }

  @Override
  public void onLoadFinished(@NonNull Loader<OrderSubmittal> loader, OrderSubmittal data) {
    orderSubmittal = data;
    updateViews();
  }

  @Override
  public void onLoaderReset(@NonNull Loader<OrderSubmittal> loader) {
    orderSubmittal = null;
    updateViews();
  }

  private void updateViews() {
    // Skips filling while the input outlets are unbound.
    if (instrsInput == null) {
      return;
    }
    updatingText = true;
    if (orderSubmittal != null) {
      instrsInput.setText(orderSubmittal.getShipInstr());
      notesInput.setText(orderSubmittal.getInternalNotes());
    } else {
      // When the loader resets, both fields are emptied.
      instrsInput.setText(null);
      notesInput.setText(null);
    }
    updatingText = false;
  }

  private void saveViews() {
    // With no submittal loaded, edits are not kept anywhere.
    if (orderSubmittal == null) {
      return;
    }
    orderSubmittal.setShipInstr(StringUtils.emptyIfNull(UIUtils.getText(instrsInput)));
    // Internal notes are only copied for non-customer sessions, matching the hidden tab.
    if (!SessionManager.isCustomer()) {
      orderSubmittal.setInternalNotes(StringUtils.emptyIfNull(UIUtils.getText(notesInput)));
    }
  }

  private class TabChangeListener extends SlideAnimationBase
    implements TabHost.OnTabChangeListener {

    @Override
    public void onTabChanged(String tabId) {
      final Animation instrsAnimation;
      final Animation notesAnimation;

      // Going to notes slides instructions out left and notes in from the right; any other tab id
      // plays the reverse.
      if ("int_notes".equals(tabId)) {
        instrsAnimation = slideOutToLeft();
        notesAnimation = slideInFromRight();
      } else {
        instrsAnimation = slideInFromLeft();
        notesAnimation = slideOutToRight();
      }

      instrsInput.setAnimation(instrsAnimation);
      notesInput.setAnimation(notesAnimation);
    }

    private TabChangeListener() {
      super(ShipInfoNotesFragment.this.getActivity());
    }
  }

}
