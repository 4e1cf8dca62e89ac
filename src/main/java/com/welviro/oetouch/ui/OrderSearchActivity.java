/*
 * Relays a search intent to the main activity. It finishes at once and reads any saved
 * OrderSearchInfo from the search app data, or starts a fresh one. It fills in the query text
 * unless the action is a barcode scan, records the query with SearchController, and starts a
 * command intent for a plain or advanced order search.
 */
package com.welviro.oetouch.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.search.SearchController;

/**
 * Receives order search intents and forwards them as commands to the main activity.
 */
public class OrderSearchActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Nothing is shown here; the activity only relays the intent.
		finish();

		if (intent != null) {
			OrderManager.OrderSearchInfo searchInfo = null;

			Bundle data = intent.getBundleExtra(SearchManager.APP_DATA);
			if (data != null) {
				searchInfo = data.getParcelable("order_search_info");
			}
			if (searchInfo == null) {
				// Covers both a missing app data bundle and a bundle that holds no saved search
				// info.
				searchInfo = new OrderManager.OrderSearchInfo();
			}

			// OrderSearchFragment starts a barcode scan when includeReleased is set.
			searchInfo.includeReleased = "com.welviro.oetouch.actions.scan_barcode".equals(intent.getAction());
			if (!searchInfo.includeReleased) {
				searchInfo.searchText = intent.getStringExtra(SearchManager.QUERY);
				SearchController.setQuery(SearchController.SearchType.Orders, searchInfo.searchText);
			}

			// Only the advanced_search action picks the advanced command; every other action,
			// including the scan action, uses the plain order search.
			MainActivityIntents.MainActivityCommand command =
					"com.welviro.oetouch.actions.advanced_search".equals(intent.getAction())
							? MainActivityIntents.MainActivityCommand.SearchForOrdersAdv
							: MainActivityIntents.MainActivityCommand.SearchForOrders;
			Intent commandIntent = MainActivityIntents.buildCommandIntent(command, this);
			MainActivityIntents.putSearchInfo(commandIntent, searchInfo);
			startActivity(commandIntent);
		}
	}
}
