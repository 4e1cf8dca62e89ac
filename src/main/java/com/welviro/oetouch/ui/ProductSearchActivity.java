/*
 * Acts as a pass-through screen that finishes itself at once and turns the launching intent into a
 * command for the main activity. An add-as-comment action becomes an AddOrderComment command that
 * carries the intent's data string as its text. Any other action becomes a SearchForProducts
 * command. That command carries a SearchInfo read back from the search app data, or a fresh one,
 * and turns on barcode capture only for the scan action.
 */
package com.welviro.oetouch.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.search.SearchController;

/**
 * Receives search intents and forwards them as commands to the main activity.
 */
public class ProductSearchActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// finish() only marks the activity to close, so the code below still runs and starts the
		// command activity.
		finish();

		if (intent != null) {
			if ("com.welviro.actions.add_as_cmt".equals(intent.getAction())) {
				Intent commandIntent = MainActivityIntents.buildCommandIntent(
						MainActivityIntents.MainActivityCommand.AddOrderComment, this);
				commandIntent.putExtra(Intent.EXTRA_TEXT, intent.getDataString());
				startActivity(commandIntent);
			} else {
				ProductSearchPage.SearchInfo searchInfo = null;

				Bundle data = intent.getBundleExtra(SearchManager.APP_DATA);
				if (data != null) {
					searchInfo = (ProductSearchPage.SearchInfo) data.getParcelable("com.welviro.extra.search_info");
				}

				if (searchInfo == null) {
					searchInfo = new ProductSearchPage.SearchInfo();
				}

				searchInfo.setCaptureBarcode("com.welviro.actions.scan_barcode".equals(intent.getAction()));
				searchInfo.setSearchString(intent.getStringExtra(SearchManager.QUERY));
				// Only typed queries are stored in SearchController; a scan request carries no
				// query text to keep.
				if (!searchInfo.isCaptureBarcode()) {
					SearchController.setQuery(SearchController.SearchType.Products, searchInfo.getSearchString());
				}

				Intent commandIntent = MainActivityIntents.buildCommandIntent(
						MainActivityIntents.MainActivityCommand.SearchForProducts, this);
				MainActivityIntents.putSearchInfo(commandIntent, searchInfo);
				startActivity(commandIntent);
			}
		}
	}
}
