/*
 * Shows a paged product list for one SearchInfo, which holds a text query, a drill-down code or a
 * promotion code. runSearch picks a sort order and then inits or restarts loader 0. onCreateLoader
 * builds the product request, and onLoadFinished fills the PagingAdapter, the count label and the
 * non-stock button; onLoadMore asks that same loader for more results. A SearchInfo flagged for
 * capture opens the barcode scanner instead, and onActivityResult either searches for the barcode
 * or opens a detail page. A product click from a ProductHolder adds it to the cart as task 1.
 * searchInfo and sortOrder survive recreation through the saved state.
 */
package com.welviro.oetouch.ui;

import static com.welviro.sdk.util.StringUtils.isNullOrEmpty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.analytics.AnalyticsHelper;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartLineItem;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.ProductRequests.ProductSort;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable.DefaultType;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.ProductDetailPage.Origin;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog.OptionSelectedListener;
import com.welviro.oetouch.ui.holders.ProductHolder;
import com.welviro.oetouch.ui.holders.ProductHolder.ProductClickListener;
import com.welviro.oetouch.ui.search.AppDataProvider;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter.ViewBinder;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter.LoadMoreListener;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Lists the products matching a search, a drill-down or a promotion.
 */
public class ProductSearchPage extends PageFragment
		implements View.OnClickListener,
		AdapterView.OnItemClickListener,
		ProductClickListener,
		LoaderManager.LoaderCallbacks<List<Product>>,
		TaskManager.TaskManagerCallbacks,
		OptionSelectedListener,
		LoadMoreListener {


	@UIOutlet(R.id.search_text_label)
	private TextView searchLabel;

	@UIOutlet(R.id.search_text_detail)
	private TextView detailLabel;

	@UIOutlet(R.id.search_count_label)
	private TextView countLabel;

	@UIOutlet(R.id.list_view)
	private ListView resultsList;

	@UIOutlet(R.id.add_nonstock_btn)
	private Button addNonstockButton;

	/**
	 * Created in onCreateView; setSearchInfo treats a non-null adapter as proof that the views
	 * exist and a search may run now.
	 */
	private PagingAdapter<Product> resultAdapter;
	/**
	 * 48 dp in pixels, passed to every ProductHolder; at density 2.0 it is 96.
	 */
	private int rowHeightPx;
	/**
	 * True for a new fragment or a new SearchInfo, and cleared by logSearch so each search is
	 * tracked once; a restored fragment starts false so the restored search is not tracked again.
	 */
	private boolean searchPending;

	/**
	 * May stay null until setSearchInfo is called; most methods then do nothing.
	 */
	private SearchInfo searchInfo;

	/**
	 * Null until runSearch picks one; after that it is only replaced by the sort dialog or by
	 * restored state.
	 */
	private ProductSort sortOrder;

	/**
	 * Loader 0 is the only loader this page uses; before it exists there is nothing to page.
	 */
	private void loadMore() {
		Loader<List<Product>> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			NovoLoader.loadMoreResults(loader);
		}
	}

	/**
	 * The request code is never checked; onActivityResult relies on the result code and on parsing
	 * a BarcodeResult.
	 */
	private void launchBarcodeScanner() {
		Intent barcodeIntent = new Intent(getActivity(), BarcodeCaptureActivity.class);
		startActivityForResult(barcodeIntent, 0);
	}

	private void showSortDialog() {
		// No sort is chosen until a search has run (a capture search runs none).
		if (searchInfo == null || sortOrder == null) {
			return;
		}

		// Drill-downs get their own list of sort options; the current sort's code is preselected,
		// and onOptionSelected maps the chosen code back to a ProductSort.
		int optionsRes = isNullOrEmpty(searchInfo.searchDrill) ? R.array.prod_search_sortbys : R.array.drill_prods_sortbys;
		SingleChoiceDialog.showWithArrayRes(getFragmentManager(), R.string.action_sortby, optionsRes,
				sortOrder.getCode(), "sort-by", this);
	}

	/**
	 * Offers a non-stock line only for plain text searches, not for drill-downs or promotions, and
	 * only for users allowed to add products that were not found.
	 */
	private boolean canAddNonstock() {
		User user = SessionManager.getUser();
		return user != null &&
				user.getProductNotFoundAllowed() &&
				searchInfo != null &&
				isNullOrEmpty(searchInfo.searchDrill) &&
				!hasPromo();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void updateTitle() {
		if (searchInfo == null) {
			searchLabel.setText(R.string.title_product_search);
		} else if (!isNullOrEmpty(searchInfo.searchDrillName)) {
			searchLabel.setText(searchInfo.searchDrillName);
		} else if (!isNullOrEmpty(searchInfo.searchPromoName)) {
			searchLabel.setGravity(Gravity.CENTER);
			searchLabel.setText(searchInfo.searchPromoName);

			if (!isNullOrEmpty(searchInfo.getSearchString())) {
				String text = String.format("%s: %s",
						getResources().getString(R.string.prod_search_label),
						searchInfo.getSearchString());
				detailLabel.setVisibility(View.VISIBLE);
				detailLabel.setText(text);
				detailLabel.setOnTouchListener(new ClearButtonTouchListener());
				UIUtils.tintCompoundDrawables(getContext(), detailLabel, android.R.color.white);
			} else {
				detailLabel.setVisibility(View.GONE);
			}
		} else if (!isNullOrEmpty(searchInfo.searchString)) {
			searchLabel.setText(searchInfo.searchString);
		} else {
			searchLabel.setText(R.string.title_product_search);
		}
	}

	private void logSearch(int total) {
		// Drill-down and promotion loads are never tracked; a plain search is tracked once, on its
		// first finished load.
		boolean isDrilldown = !isNullOrEmpty(searchInfo.getSearchDrill());
		boolean isPromo = !isNullOrEmpty(searchInfo.getSearchPromo());
		if (searchPending && !isDrilldown && !isPromo) {
			searchPending = false;
			AnalyticsHelper.trackSearch(searchInfo.getSearchString(), "Products", total, getContext());
		}
	}

	private void updateResultCount(int count) {
		// A count of zero uses the no-products string; otherwise count is both the plural selector
		// and the format argument.
		String msg = UIUtils.getQuantityString(getResources(), R.plurals.products_found, R.string.no_products_found,
				count, count);
		countLabel.setText(msg);
	}

	private void clearSearch() {
		// Drill and promo codes are kept, so a promo list reloads unfiltered, while a plain search
		// falls back to an empty list; restarting replaces the old results.
		if (searchInfo != null) {
			searchInfo.setSearchString("");
			runSearch(true);
		}
	}

	private PagingAdapter<Product> createResultAdapter() {
		// Each row view gets one ProductHolder, cached in its tag, so recycled rows only rebind.
		ViewBinder<Product> viewBinder = new ViewBinder<Product>() {
			@Override
			public void bindView(View view, Product product, boolean dropDown) {
				ProductHolder holder = (ProductHolder) view.getTag();
				if (holder == null) {
					holder = new ProductHolder(view, getImageLoader(), rowHeightPx);
					holder.setSelectionEnabled(true);
					holder.setClickListener(ProductSearchPage.this);
					view.setTag(holder);
				}

				holder.bind(product);
			}
		};

		return new PagingAdapter<>(getActivity(), R.layout.list_item_product, this, viewBinder);
	}

	private void addNonstockToCart() {
		CartAction action = new CartAction();
		// The typed search text becomes the value of the new cart line.
		action.setTypeAndValue(CartAction.CartActionType.AddToCart, searchInfo != null ? searchInfo.searchString : null);
		getNavigator().pushPage(action);
	}

	private boolean hasPromo() {
		return searchInfo != null && !isNullOrEmpty(searchInfo.getSearchPromo());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Callbacks are registered before any task can finish; initLoader inside runSearch
		// reattaches an existing loader after recreation instead of reloading.
		super.onActivityCreated(savedInstanceState);

		getTaskManager().initManagerCallbacks(this);

		runSearch(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed scan is ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		BarcodeResult result = BarcodeResult.fromIntent(data);
		if (result == null) {
			return;
		}

		String barcode = result.getBarcode();
		if (!isNullOrEmpty(barcode)) {
			// With scan-as-description on, the barcode becomes the search text; otherwise a detail
			// page for that barcode is opened from the home page.
			if (SettingsManager.loadSettings(getContext()).isScanAsDescription()) {
				searchInfo.setCaptureBarcode(false);
				searchInfo.setSearchString(barcode);
				runSearch(false);
			} else {
				ProductDetailPage detailPage = new ProductDetailPage();
				detailPage.setProductInfo(barcode, barcode, null);
				detailPage.setFromScan(true);
				detailPage.setOrigin(Origin.Search);
				getNavigator().pushPageFromHome(detailPage);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.add_nonstock_btn:
				addNonstockToCart();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new fragment starts with no sort and a search waiting to be tracked.
		sortOrder = null;
		searchPending = true;
		if (savedInstanceState != null) {
			// Restore the state saved before the fragment was recreated.
			String sortValue = savedInstanceState.getString("sort_by");
			if (sortValue != null) {
				// The saved value is the string onSaveInstanceState wrote from
				// sortOrder.toString().
				sortOrder = ProductSort.valueOf(sortValue);
			}


			searchInfo = savedInstanceState.getParcelable("search_info");
			searchPending = false;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflatePage(inflater, container, R.layout.page_prd_search, R.id.content_host);

		rowHeightPx = UIUtils.dpToPixels(48, getActivity());

		resultAdapter = createResultAdapter();
		resultAdapter.attachTo(resultsList);
		resultsList.setOnItemClickListener(this);

		addNonstockButton.setOnClickListener(this);

		// The content host shows the adapter's rows and the loading or error state started in
		// onCreateLoader.
		getContentHost().setContentSource(resultAdapter);

		// Promotion lists show no result count.
		if (hasPromo()) {
			countLabel.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Rows with id -1 are skipped; every other row is treated as a Product.
		if (id != -1L) {
			Product product = (Product) adapterView.getItemAtPosition(position);

			ProductDetailPage detailPage = new ProductDetailPage();
			detailPage.setProductInfo(product.getProductId(), null, null);
			detailPage.setOrigin(Origin.Search);
			getNavigator().pushPage(detailPage);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sort:
				showSortDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (sortOrder != null) {
			outState.putString("sort_by", sortOrder.toString());
		}

		if (searchInfo != null) {
			outState.putParcelable("search_info", searchInfo);
		}
	}

	@Override
	public void onTaskFinished(int taskId, NovoTaskResult taskResult) {
		// Task id 1 is the add-to-cart task started in onProductClick.
		if (taskId == 1) {
			handleTaskResult(taskResult);
		}
	}

	/**
	 * force restarts loader 0 and drops its old results; otherwise an existing loader 0 is reused
	 * as it is.
	 */
	private void runSearch(boolean force) {
		if (searchInfo == null) {
			return;
		}

		if (searchInfo.captureBarcode) {
			// The flag is cleared first so a later runSearch does not reopen the scanner; no
			// loader starts and no sort is chosen.
			searchInfo.captureBarcode = false;
			launchBarcodeScanner();
		} else {
			updateTitle();

			boolean drilling = !isNullOrEmpty(searchInfo.searchDrill);
			// The user's stored default for drill-downs or for searches wins; if none exists,
			// drill-downs use RelevanceInCategory and searches use Description.
			if (sortOrder == null) {
				User user = SessionManager.getUser();
				if (user != null) {
					sortOrder = drilling ? user.getDefaultDrillProductSort() : user.getDefaultProductSort();
				}
			}

			if (sortOrder == null) {
				sortOrder = drilling ? ProductSort.RelevanceInCategory : ProductSort.Description;
			}

			if (force) {
				getLoaderManager().restartLoader(0, null, this);
			} else {
				getLoaderManager().initLoader(0, null, this);
			}
		}
	}

	@Override
	public void onLoadMore() {
		loadMore();
	}

	public void setSearchInfo(SearchInfo searchInfo) {
		this.searchInfo = searchInfo;
		// Before onCreateView the info is only stored, and onActivityCreated runs the search
		// later.
		if (resultAdapter != null) {
			searchPending = true;
			runSearch(true);
		}
	}

	@Override
	protected void configureActionBar(ActionBarConfig config) {
		SearchInfoExtras extras;
		int titleRes;
		// In promotion mode a new search from the action bar carries this SearchInfo as app data
		// under the key ProductSearchActivity reads, so the typed query keeps the promo code.
		if (hasPromo()) {
			titleRes = R.string.title_promos;
			extras = new SearchInfoExtras(searchInfo);
		} else {
			titleRes = R.string.title_product_search;
			extras = null;
		}

		config.setTitleRes(titleRes);
		config.setMenuRes(R.menu.standard_sort);
		config.setModeAndTarget(SearchController.SearchType.Products, extras);
	}

	@Override
	public void onOptionSelected(String tag, int value) {
		// A code matching no ProductSort changes nothing; a match restarts the loader because the
		// request was built with the old sort.
		ProductSort[] prodSorts = ProductSort.values();
		for (ProductSort sort : prodSorts) {
			if (sort.getCode() == value) {
				sortOrder = sort;
				getLoaderManager().restartLoader(0, null, this);
				break;
			}
		}
	}

	@Override
	public void onProductClick(Product product) {
		if (product == null) {
			return;
		}

		int qty;
		UOM uom;
		ProductPackInfo packInfo = product.getPackInfo();
		if (packInfo != null) {
			// resolveSellPack gives a quantity and a UOM code that is looked up in the product's
			// UOM table; without pack info one unit of the default sales UOM is added.
			Pair<Integer, String> result = ProductTextFormatter.resolveSellPack(packInfo.getSellPackQty(), packInfo.getSellPackUOM(), product.getUomTable());
			qty = result.first;
			uom = product.getUomTable().findUom(result.second);
		} else {
			// No packinfo; default to UOM table setting.
			qty = 1;
			uom = product.getUomTable().getDefaultUom(DefaultType.Sales);
		}

		NovoTask task = CartManager.addItem(new CartLineItem(product, qty, uom));
		// The product rides along with the task so handleTaskResult can find its related products.
		task.setExtraData(product);
		getTaskManager().startTask(task, 1);
	}

	@Override
	@NonNull
	public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
		// With no query, drill or promo code an empty loader is returned, so a cleared plain
		// search shows an empty list without a request; the loading state starts only for a real
		// request.
		if (searchInfo == null) {
			return NovoLoader.emptyListLoader(getContext());
		}

		Loader<List<Product>> loader;
		if (!isNullOrEmpty(searchInfo.searchString) ||
				!isNullOrEmpty(searchInfo.searchDrill) ||
				!isNullOrEmpty(searchInfo.searchPromo)) {
			loader = ProductRequests.loadProducts(getActivity(), searchInfo.searchString,
					searchInfo.searchDrill, searchInfo.searchPromo, sortOrder);
			getContentHost().startLoading();
		} else {
			loader = NovoLoader.emptyListLoader(getContext());
		}

		return loader;
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<Product>> loader, List<Product> data) {
		// A successful load uses the paging total for tracking, or the list size if there is no
		// paging info. A "narrow your search" error shows its own message and is tracked with a
		// total of 2000. Other errors show the generic error view.
		Exception error = NovoLoader.getError(loader);
		if (error == null) {
			PagingInfo pagingInfo = NovoLoader.getPagingInfo(loader);
			resultAdapter.setPagedItems(data, pagingInfo);
			if (CollectionUtils.isEmpty(data) && canAddNonstock()) {
				addNonstockButton.setVisibility(View.VISIBLE);
			} else {
				addNonstockButton.setVisibility(View.GONE);
			}

			getContentHost().stopLoading();
			logSearch(pagingInfo == null ? data.size() : pagingInfo.getTotalItems());
		} else if (error.getMessage() != null && error.getMessage().contains("Please narrow your search")) {
			getContentHost().setContentLoadingFailed(error.getMessage());
			logSearch(2000);
		} else {
			getContentHost().showError();
		}

		// This runs after success and after errors, so the count always reflects the adapter's
		// total.
		int visibleItemsCount = resultAdapter.getTotalItemCount();
		updateResultCount(visibleItemsCount);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
		// The adapter drops its rows once the loader's data is gone.
		getContentHost().stopLoading();
		updateResultCount(0);
		resultAdapter.setItems(null);
	}

	private void handleTaskResult(NovoTaskResult taskResult) {
		// On success the related-products screen opens if there is one, otherwise a toast reports
		// one added item; on failure an error dialog shows the task's error.
		if (taskResult.succeeded()) {
			Product product = (Product) taskResult.getExtraData();
			Intent relatedIntent = RelatedProductsFragment.relatedProductsIntent(product, getContext());
			if (relatedIntent == null) {
				int addedCount = 1;
				String msg = getResources().getQuantityString(R.plurals.toast_added_to_cart, addedCount, addedCount);
				showToast(msg);
			} else {
				startActivity(relatedIntent);
			}
		} else {
			OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_to_cart_error, taskResult.getError());
		}
	}

	/**
	 * Supplies the search info as app data for searches in promotions mode.
	 */
	private static class SearchInfoExtras implements AppDataProvider {

		private final SearchInfo searchInfo;

		public SearchInfoExtras(SearchInfo searchInfo) {
			this.searchInfo = searchInfo;
		}

		@Override
		public Bundle getAppData() {
			Bundle data = new Bundle();
			data.putParcelable("com.welviro.extra.search_info", searchInfo);
			return data;
		}
	}

	/**
	 * Describes one search. It is carried between activities and saved state as a Parcelable built
	 * by JsonParcelable. captureBarcode is a one-shot flag that runSearch clears.
	 */
	public static class SearchInfo extends JsonParcelable {
		@JsonIgnore
		public static final Parcelable.Creator<SearchInfo> CREATOR = JsonParcelable.creatorFor(SearchInfo.class);

		private String searchString;
		private String searchDrill;
		private String searchDrillName;
		private String searchPromo;
		private String searchPromoName;
		private boolean captureBarcode;

		public String getSearchDrill() {
			return searchDrill;
		}

		public String getSearchDrillName() {
			return searchDrillName;
		}

		public String getSearchPromo() {
			return searchPromo;
		}

		public String getSearchPromoName() {
			return searchPromoName;
		}

		public String getSearchString() {
			return searchString;
		}

		public boolean isCaptureBarcode() {
			return captureBarcode;
		}

		public void setCaptureBarcode(boolean captureBarcode) {
			this.captureBarcode = captureBarcode;
		}

		public void setSearchDrill(String searchDrill) {
			this.searchDrill = searchDrill;
		}

		public void setSearchDrillName(String searchDrillName) {
			this.searchDrillName = searchDrillName;
		}

		public void setSearchPromo(String promoCode) {
			this.searchPromo = promoCode;
		}

		public void setSearchPromoName(String searchPromoName) {
			this.searchPromoName = searchPromoName;
		}

		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}
	}

	private class ClearButtonTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Index 2 of the compound drawables is the right-hand one, which acts as the clear
			// control.
			Drawable[] drawables = detailLabel.getCompoundDrawables();
			Drawable crossDrawable = drawables.length >= 3 ? drawables[2] : null;

			if (event.getAction() == MotionEvent.ACTION_DOWN && crossDrawable != null) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				Rect bounds = crossDrawable.getBounds();

				int tolerance = 10;
				// Counts a press as a hit inside the drawable's area at the right padding edge,
				// widened by 10 px on each side; with width 400, right padding 16 and a 48-wide
				// drawable, x may be 326 to 394.
				if (x >= view.getWidth() - view.getPaddingRight() - bounds.width() - tolerance &&
						x <= view.getWidth() - view.getPaddingRight() + tolerance &&
						y >= view.getPaddingTop() - tolerance &&
						y <= view.getHeight() - view.getPaddingBottom() + tolerance) {
					clearSearch();
					return true;
				}
			}

			// Presses that miss are not consumed, so the label handles them as usual.
			return false;
		}
	}
}
