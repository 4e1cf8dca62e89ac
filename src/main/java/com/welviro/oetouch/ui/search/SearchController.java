/*
 * Connects one SearchView action item at a time to the app's search activities and launches
 * searches from it. attach moves the listeners from the previous menu item to the new one and
 * picks the target activity from the SearchType; reset detaches by attaching nothing. Submitted
 * queries and chosen suggestions go through launchSearch, which collapses the item, stores a
 * submitted query per type in static fields shared across instances, and starts the searchable
 * activity with the provider's app data. Each query change, submit and suggestion event also
 * refreshes the session timeout.
 */
package com.welviro.oetouch.ui.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.welviro.oetouch.managers.SessionTimeout;
import com.welviro.oetouch.ui.OrderSearchActivity;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.oetouch.util.InputUtils;

@SuppressWarnings("WeakerAccess")
public class SearchController implements MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener,
	SearchView.OnSuggestionListener {

	/**
	 * With None, no search activity and no stored query are used, so attaching with it leaves the
	 * view without listeners.
	 */
	public static enum SearchType {
		Products,
		Orders,
		None
	}

	/**
	 * These are static so the last submitted query for each type outlives a controller. Reads and
	 * writes go through the synchronized static getQuery and setQuery.
	 */
	private static String productsQuery;
	private static String ordersQuery;
	private final AppCompatActivity activity;
	private SearchType searchType;
	private MenuItem searchMenuItem;
	private AppDataProvider appDataProvider;
	/**
	 * This is set only when attach wires a view and is not cleared by reset. After reset,
	 * launchSearch stops at the null searchMenuItem check and never reaches this field.
	 */
	private SearchableInfo searchableInfo;

	public SearchController(AppCompatActivity activity) {
		searchType = SearchType.None;
		this.activity = activity;
	}

	public synchronized static String getQuery(SearchType type) {
		switch (type) {
		case Products:
			return productsQuery;
		case Orders:
			return ordersQuery;
		default:
			return null;
		}
	}

	private SearchView getSearchView() {
		return (searchMenuItem != null) ? ((SearchView) MenuItemCompat.getActionView(searchMenuItem)) : null;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		SessionTimeout.refreshSession(activity);
		return launchSearch(Intent.ACTION_SEARCH, query, true);
	}

	@Override
	public boolean onMenuItemActionExpand(final MenuItem item) {
		final SearchView view = getSearchView();
		// The type is captured now, and the query is set in a posted runnable that runs after
		// expansion, so the field shows the last query submitted for that type. Passing false only
		// fills the text and does not submit it.
		final SearchType type = searchType;
		if (view != null)
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setQuery(getQuery(type), false);
				}
			});
		// Returning true lets the item expand.
		return true;
	}

	/**
	 * Reads the intent action column of the suggestion row at position and launches a search with
	 * that action and no query. It returns false when the item, view, adapter, cursor or action
	 * column is missing, which leaves the suggestion to SearchView's own handling.
	 */
	private boolean submitSuggestion(int position) {
		if (searchMenuItem != null) {
			SearchView view = getSearchView();
			if (view != null) {
				CursorAdapter adapter = view.getSuggestionsAdapter();
				if (adapter != null) {
					Cursor cursor = (Cursor) adapter.getItem(position);
					if (cursor != null) {
						int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION);
						if (column >= 0)
							return launchSearch(cursor.getString(column), null, false);
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		SessionTimeout.refreshSession(activity);
		return submitSuggestion(position);
	}

	public synchronized static void setQuery(SearchType type, String query) {
		switch (type) {
		case Products:
			productsQuery = query;
			break;
		case Orders:
			ordersQuery = query;
			break;
		default:
			break;
		}
	}

	private ComponentName getSearchComponent() {
		switch (searchType) {
		case Products:
			return new ComponentName(activity, ProductSearchActivity.class);
		case Orders:
			return new ComponentName(activity, OrderSearchActivity.class);
		default:
			return null;
		}
	}

	public void reset() {
		attach(null, SearchType.None, null);
	}

	public void attach(MenuItem menuItem, SearchType searchType, AppDataProvider appDataProvider) {
		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		// Listeners are removed from the previous item's view first, so that view no longer calls
		// back into this controller after the swap.
		if (searchMenuItem != null) {
			SearchView view = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
			if (view != null) {
				view.setOnQueryTextListener(null);
				view.setOnSuggestionListener(null);
				MenuItemCompat.setOnActionExpandListener(searchMenuItem, null);
			}
		}
		searchMenuItem = menuItem;
		this.searchType = searchType;
		this.appDataProvider = appDataProvider;
		if (searchMenuItem != null) {
			SearchView view = getSearchView();
			ComponentName componentName = getSearchComponent();
			// Without a view, or with type None and so no component, the new item is stored but
			// left unwired, and searchableInfo keeps its previous value.
			if (view != null && componentName != null) {
				searchableInfo = searchManager.getSearchableInfo(componentName);
				view.setSearchableInfo(searchableInfo);
				view.setOnQueryTextListener(this);
				view.setOnSuggestionListener(this);
				MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
				InputUtils.configureSearchView(activity, view);
			}
		}
	}

	@Override
	public boolean onQueryTextChange(String s) {
		SessionTimeout.refreshSession(activity);
		// Returning false leaves SearchView to its default handling of the text change.
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		SessionTimeout.refreshSession(activity);
		return submitSuggestion(position);
	}

	/**
	 * The item is collapsed first. On a submit, the query is stored under the current type even if
	 * no intent is then sent. The intent is sent only when the provider returns a bundle and
	 * searchableInfo is set; otherwise the method returns false.
	 */
	private boolean launchSearch(String action, String query, boolean isSubmit) {
		if (searchMenuItem != null) {
			MenuItemCompat.collapseActionView(searchMenuItem);
			if (isSubmit)
				setQuery(searchType, query);
			Bundle bundle = (appDataProvider) == null ? null : appDataProvider.getAppData();
			if (bundle != null && searchableInfo != null) {
				Intent intent = new Intent(action);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (query != null)
					intent.putExtra(SearchManager.QUERY, query);
				// The target is the search activity named by the searchableInfo looked up in
				// attach, and the provider's bundle goes under SearchManager.APP_DATA.
				intent.setComponent(searchableInfo.getSearchActivity());
				intent.putExtra(SearchManager.APP_DATA, bundle);
				activity.startActivity(intent);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuitem) {
		// Returning true lets the item collapse.
		return true;
	}
}
