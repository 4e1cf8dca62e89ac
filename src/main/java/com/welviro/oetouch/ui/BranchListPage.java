/*
 * Shows the branch list delivered by a loader and lets the user filter or reorder it. Typed
 * letters filter live by city prefix, and a submitted five-digit or ZIP+4 code is geocoded on a
 * background task. Clearing or submitting an empty search falls back to the device location. The
 * loader result lands in branches, and every change to searchText, searchAddress or
 * currentLocation goes through updateList, which picks the filter and sort order and hands the
 * rows to the adapter. The location and geocode tasks run under ids 1 and 2, and their results
 * return through onTaskFinished. Location permission is rechecked on each resume, and pending
 * location updates are stopped on pause.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.IdRegistry;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.BranchViewHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.oetouch.util.DistanceFormatter;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoCallbackTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BranchListPage extends PageFragment
	implements TextView.OnEditorActionListener,
		ClearableEditText.OnTextClearedListener,
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Branch>>,
		TaskManager.TaskManagerCallbacks, ItemListAdapter.ViewBinder<Branch>,
		TextWatcher
{
	@UIOutlet(R.id.search_text_input)
	private ClearableEditText searchInput;
	@UIOutlet(R.id.list_view)
	private ListView listView;
	@UIOutlet(R.id.loading_loc_view)
	private View loadingView;

	private ItemListAdapter<Branch> adapter;
	private DistanceFormatter distanceFormatter;

	/**
	 * City-prefix filter; when non-empty it takes precedence over any coordinates in updateList
	 * and switches the order to name.
	 */
	private String searchText;
	/**
	 * Device position as an Address, which may carry no coordinates (see toAddress); in that case
	 * updateList and bindView ignore it.
	 */
	private Address currentLocation;
	/**
	 * Geocoded result of a ZIP search; whenever it has coordinates it is preferred over
	 * currentLocation for sorting and row distances.
	 */
	private Address searchAddress;
	/**
	 * Null until the loader delivers and again after a loader reset; updateList then hands the
	 * adapter null.
	 */
	private List<Branch> branches;
	private boolean hasLocationPermission = false;

	@Override
	public void afterTextChanged(Editable editable)
	{
		String text = UIUtils.getText(searchInput);
		// Only empty or letters-only text filters live, e.g. "Spr" filters at once, while "123" (a
		// ZIP being typed) leaves the current filter until the editor action submits it.
		if(StringUtils.isNullOrEmpty(text) || Pattern.matches("[a-zA-Z]*", text))
		{
			searchText = text;
			updateList();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
	{
	}

	private void dialPhone(String phoneNumber)
	{
		// Nothing is started for an empty number or when no dial intent could be built.
		if(StringUtils.isNullOrEmpty(phoneNumber))
			return;

		Intent dial = CommunicationIntents.buildDialIntent(getActivity(), phoneNumber);
		if(dial != null)
			startActivity(dial);
	}

	private ItemListAdapter<Branch> createAdapter()
	{
		return new ItemListAdapter<>(getActivity(), R.layout.list_item_branch, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Registering the task callbacks is what routes finished location and geocode tasks into
		// onTaskFinished.
		getLoaderManager().initLoader(0, null, this);
		getTaskManager().initManagerCallbacks(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the search text and address are restored; currentLocation is fetched again by
		// refreshLocation on resume.
		if(savedInstanceState != null)
		{
			searchText = savedInstanceState.getString("search_text");
			searchAddress = savedInstanceState.getParcelable("search_addr");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retval = inflatePage(inflater, container, R.layout.page_branches, R.id.content_host);

		distanceFormatter = new DistanceFormatter(getActivity(), 100.0);

		searchInput.setOnEditorActionListener(this);
		searchInput.addTextChangedListener(this);
		searchInput.setOnTextClearedListener(this);
		searchInput.setHint(R.string.branch_search_hint);
		InputUtils.showKeyboard(getContext(), searchInput);

		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		ContentHost contentHost = getContentHost();
		contentHost.setContentSource(adapter);

		return retval;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
	{
		if(view.getId() == R.id.search_text_input)
		{
			UIUtils.clearFocus(searchInput, getActivity());
			String text = UIUtils.getText(searchInput);

			// Both search fields are reset first so that only the branch taken below decides the
			// list order.
			searchAddress = null;
			searchText = null;

			if(StringUtils.isNullOrEmpty(text))
				refreshLocation();
			else if(Pattern.matches("[0-9]{5}(-[0-9]{4})?", text))
			{
				// The location task is stopped before geocoding, which also hides the location
				// loading view. Examples are "12345" or "12345-6789".
				cancelLocationTask();
				startGeocode(text);
			}
			else
			{
				// Any other text, such as "St. Louis", which the live filter would have skipped,
				// is applied as a city prefix here.
				searchText = text;
				updateList();
			}

			// Returning true consumes the editor action for the search field; other views fall
			// through to false.
			return true;
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Branch branch = (Branch) listView.getItemAtPosition(position);

		final BranchDetailFragment fragment = new BranchDetailFragment();
		fragment.setBranch(branch);
		this.getNavigator().pushPage(fragment);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops live location updates while the page is not visible.
		cancelLocationTask();
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			// Location permission request
			case 3:
				// grantResults can be empty when the request is interrupted, which counts as
				// denied.
				hasLocationPermission = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (hasLocationPermission) {
					refreshLocation();
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The flag is recomputed on every resume, since permission may have been revoked while the
		// page was paused.
		hasLocationPermission = false;
		// Check if the Location permission has been granted
		int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Permission is already available
			hasLocationPermission = true;
			refreshLocation();
		}
		else
		{
			// Permission is missing and must be requested.
			if(IdRegistry.registerId(3))
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
			else
				cancelLocationTask();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// An empty search text is not saved, so onCreate reads it back as null.
		if(!StringUtils.isNullOrEmpty(searchText))
			outState.putString("search_text", searchText);

		if(searchAddress != null)
			outState.putParcelable("search_addr", searchAddress);
	}

	@Override
	public void onTaskFinished(int taskId, NovoTaskResult result)
	{
		// Ids match the startTask calls: 2 from startGeocode and 1 from refreshLocation.
		if(taskId == 2)
			onGeocodeResult(result);
		else if(taskId == 1)
			onLocationResult(result);
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count)
	{
	}

	@Override
	public void onTextCleared(ClearableEditText v)
	{
		// Clearing resets both search fields and re-sorts by the device location, or by name
		// without one.
		searchAddress = null;
		searchText = null;
		refreshLocation();
	}

	@Override
	protected void configureActionBar(ActionBarConfig actionBar)
	{
		actionBar.setTitleRes(R.string.title_branches);
		actionBar.setMenuRes(R.menu.standard);
		actionBar.setMode(SearchController.SearchType.Products);
	}

	@SuppressLint("DefaultLocale")
	private void updateList()
	{
		// Choice order: non-empty searchText filters by city and sorts by name; otherwise all
		// branches are sorted by distance from searchAddress, then from currentLocation, and
		// finally by name. With no branches loaded, items stays null.
		List<Branch> items = null;
		Comparator<Branch> comparator = null;

		if(branches != null)
		{
			if(!StringUtils.isNullOrEmpty(searchText))
			{
				items = new ArrayList<>();
				// Matching is a case-insensitive prefix test, e.g. "spr" becomes "SPR" and matches
				// "Springfield". Branches with no address or locality are left out.
				String searchUpper = searchText.toUpperCase();

				for(Branch branch : branches)
				{
					com.welviro.oetouch.model.Address addr = branch.getAddress();
					if(addr != null)
					{
						String city = addr.getLocality();
						if(!StringUtils.isNullOrEmpty(city) && city.toUpperCase().startsWith(searchUpper))
							items.add(branch);
					}
				}

				comparator = new NameComparator();
			}
			else if(hasCoordinates(searchAddress))
			{
				// In these branches, Collections.sort reorders the loader's own list in place
				// rather than a copy.
				items = branches;
				comparator = new DistanceComparator(searchAddress);
			}
			else if(hasCoordinates(currentLocation))
			{
				items = branches;
				comparator = new DistanceComparator(currentLocation);
			}
			else
			{
				items = branches;
				comparator = new NameComparator();
			}
		}

		if(items != null)
			Collections.sort(items, comparator);

		adapter.setItems(items);
	}

	@Override
	public void bindView(View view, Branch item, boolean dropDown)
	{
		BranchViewHolder holder = BranchViewHolder.fromView(view);
		Resources resources = getResources();
		com.welviro.oetouch.model.Address branchAddress = item.getAddress();

		holder.nameView.setText(item.getName());
		holder.secondaryView.setVisibility(View.GONE);
		if(branchAddress != null)
		{
			String dadd = branchAddress.getAddressLine1();
			holder.addressView.setText(dadd);
			holder.cityView.setText(resources.getString(R.string.city_st_zip_label, branchAddress.getLocality(), branchAddress.getRegion(), branchAddress.getPostalCode()));
		}
		else
		{
			holder.addressView.setText("");
			holder.cityView.setText("");
		}

		// Distance stays 0 with no usable origin, and a zero distance hides the view, so a branch
		// exactly at the origin also shows none.
		float distance = 0.0f;
		if(hasCoordinates(searchAddress))
			distance = DistanceComparator.distanceMeters(searchAddress, item);
		else if(hasCoordinates(currentLocation))
			distance = DistanceComparator.distanceMeters(currentLocation, item);

		if(distance > 0.0f)
		{
			holder.distanceView.setVisibility(View.VISIBLE);
			holder.distanceView.setText(distanceFormatter.format(distance));
		}
		else
			holder.distanceView.setVisibility(View.GONE);

		String phoneNumber = item.getPhone();
		if(StringUtils.isNullOrEmpty(phoneNumber))
			holder.phoneView.setVisibility(View.GONE);
		else
		{
			holder.phoneView.setVisibility(View.VISIBLE);
			holder.phoneView.setText(phoneNumber);
			// A fresh listener is bound on every call because recycled row views must dial the
			// current row's number.
			holder.phoneView.setOnClickListener(new PhoneClickListener(phoneNumber));
		}
	}

	@Override
	@NonNull
	public Loader<List<Branch>> onCreateLoader(int id, Bundle args)
	{
		// Loading is shown before the loader is returned; onLoadFinished or onLoaderReset stops
		// it.
		getContentHost().startLoading();
		return BranchManager.loadBranches(getActivity());
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<Branch>> loader)
	{
		getContentHost().stopLoading();
		branches = null;
		updateList();
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<Branch>> loader, List<Branch> data)
	{
		// On a loader error, branches keeps its previous value and the content host shows its
		// error state instead of the list.
		Throwable error = NovoLoader.getError(loader);
		if(error == null)
		{
			branches = data;
			updateList();
			getContentHost().stopLoading();
		}
		else
			getContentHost().showError();
	}

	private void onLocationResult(NovoTaskResult result)
	{
		loadingView.setVisibility(View.GONE);
		// A location result always drops the city filter, even though the search field still shows
		// its text.
		searchText = null;
		if(result.failed())
		{
			currentLocation = null;
			// On failure the list falls back to name order, because currentLocation is null.
			OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_curr_loc_error, result.getError());
		}
		else
			currentLocation = (Address)result.getValue();

		updateList();
	}

	private boolean hasCoordinates(Address addr)
	{
		if(addr == null)
			return false;

		// Both coordinates must be set; the empty Address built when there is no fix or geocode
		// match fails this test.
		return addr.hasLongitude() && addr.hasLatitude();
	}

	private void startGeocode(String query)
	{
		// The content host shows loading until onGeocodeResult stops it.
		getContentHost().startLoading();
		getTaskManager().startTask(new GeocodeTask(query), 2);
	}

	private void onGeocodeResult(NovoTaskResult result)
	{
		getContentHost().stopLoading();
		searchText = null;

		if(result.failed())
		{
			searchAddress = null;
			OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_geo_error, result.getError());
		}
		else
			searchAddress = (Address)result.getValue();
		// An empty geocode match yields an Address without coordinates, so the list then sorts by
		// the device location or by name.
		updateList();
	}

	private void refreshLocation()
	{
		// Cancelling first keeps at most one task with id 1 in use.
		cancelLocationTask();

		if(hasLocationPermission) {
			LocationTask task = new LocationTask(getActivity());
			// The last known fix is applied at once so the list is distance-sorted before a fresh
			// fix arrives.
			currentLocation = task.getLastLocation();
			updateList();

			// A live request only starts when GPS or network is enabled; the loading view stays up
			// until the result or a cancel hides it.
			if(task.isProviderAvailable())
			{
				loadingView.setVisibility(View.VISIBLE);
				getTaskManager().startTask(task, 1);
			}
		}
		else
		{
			currentLocation = null;
			updateList();
		}
	}

	private void cancelLocationTask()
	{
		loadingView.setVisibility(View.GONE);

		// The completion receives null when no task 1 is pending. Otherwise finishLocating removes
		// the listener and completes the task with the last known location.
		getTaskManager().findPendingTask(1, new Completion<NovoTask, Throwable>() {
			@Override
			public void onComplete(NovoTask ref, Throwable err)
			{
				if(ref != null)
					((LocationTask)ref).finishLocating();
			}
		});
	}

	/**
	 * Sorts branches by ascending distance from origin; callers only pass an origin that passes
	 * hasCoordinates.
	 */
	private static class DistanceComparator implements Comparator<Branch>
	{
		private Address origin;

		public DistanceComparator(Address ori)
		{
			origin = ori;
		}

		@Override
		public int compare(Branch left, Branch right)
		{
			float dl = distanceMeters(origin, left);
			float dr = distanceMeters(origin, right);

			return Float.compare(dl, dr);
		}

		public static float distanceMeters(Address orig, Branch branch)
		{
			Double bLat = branch.getLatitude();
			Double bLon = branch.getLongitude();

			float[] results = new float[1];

			// A branch with a null latitude or longitude is measured as if it stood at 0.0 for
			// that value; results[0] receives the distance in meters.
			Location.distanceBetween(
					orig.getLatitude(), orig.getLongitude(),
					bLat == null ? 0.0 : bLat, bLon == null ? 0.0 : bLon,
					results
			);

			return results[0];
		}
	}

	private static class NameComparator implements Comparator<Branch>
	{
		@Override
		public int compare(Branch left, Branch right)
		{
			return left.getName().compareToIgnoreCase(right.getName());
		}
	}

	/**
	 * One-shot location fix: execute registers for updates, and the first onLocationChanged, or
	 * finishLocating, unregisters and completes with an Address.
	 */
	private static class LocationTask extends NovoCallbackTask<Address> implements LocationListener
	{
		private final Context context;
		private LocationManager locationManager;

		public LocationTask(Context ctx)
		{
			context = ctx;

			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}

		private String activeProvider()
		{
			// GPS is preferred over the network provider; null means neither is enabled.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return LocationManager.GPS_PROVIDER;
			}

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				return LocationManager.NETWORK_PROVIDER;
			}

			return null;
		}

		public boolean isProviderAvailable()
		{
			return activeProvider() != null;
		}

		public void finishLocating()
		{
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				locationManager.removeUpdates(this);

			// Completes the task with the last known location, so a cancelled fix still yields a
			// result.
			onResult(getLastLocation(), null);
		}

		public Address getLastLocation()
		{
			String provider = activeProvider();
			Location result = null;

			if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && provider != null)
				result = locationManager.getLastKnownLocation(provider);

			return toAddress(result);
		}

		@Override
		public void execute(Context context, NovoTask.OnTaskCompleteListener listener)
		{
			super.execute(context, listener);

			String provider = activeProvider();
			// Zero time and distance thresholds deliver the first available fix; without
			// permission or a provider the task completes at once with an Address that has no
			// coordinates.
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && provider != null)
				locationManager.requestLocationUpdates(provider, 0, 0f, this);
			else
				onResult(toAddress(null), null);
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// The listener is removed after the first fix, which makes the request one-shot.
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				locationManager.removeUpdates(this);

			onResult(toAddress(location), null);
		}

		private Address toAddress(Location loc)
		{
			Address retval;

			// A missing location becomes an Address with no coordinates rather than null, so
			// callers can cast the result without a null check.
			if(loc == null)
				retval = new Address(Locale.getDefault());
			else
			{
				retval = new Address(Locale.getDefault());
				retval.setLongitude(loc.getLongitude());
				retval.setLatitude(loc.getLatitude());
			}

			return retval;
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	private static class GeocodeTask extends NovoAsyncTask<Address>
	{
		private String query;

		public GeocodeTask(String q)
		{
			query = q;
		}

		@Override
		protected Address performTask(Context context) throws Exception
		{
			Geocoder coder = new Geocoder(context);
			// Only the first match is requested; an empty or null result becomes an Address
			// without coordinates.
			List<Address> addresses = coder.getFromLocationName(query, 1);
			if(CollectionUtils.hasItems(addresses))
				return addresses.get(0);

			return new Address(Locale.getDefault());
		}
	}

	/**
	 * Carries the row's own number so a tap dials that branch.
	 */
	private class PhoneClickListener implements View.OnClickListener
	{
		private String phone;

		public PhoneClickListener(String phoneNumber)
		{
			phone = phoneNumber;
		}

		@Override
		public void onClick(View view)
		{
			dialPhone(phone);
		}
	}
}
