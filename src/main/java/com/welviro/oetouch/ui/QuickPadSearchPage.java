/*
 * Shows the results of a product search handed in through applySearch, and adds the tapped product
 * to ProductCart before going back. The search text and results live in a SearchInfo kept in the
 * instance state, and createAdapter seeds the paging adapter from it. When the adapter asks for
 * more, startSearch runs fetch task 1 with the last paging info. onTaskFinished passes the result
 * to mergeResults, which puts the earlier products ahead of the new page and stores the combined
 * list. applySearch must come before the view is created, because only createAdapter copies the
 * stored results into the adapter.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ProductCart;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.ProductRequests.ProductSort;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.Product.ProductList;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.ProductHolder;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class QuickPadSearchPage extends PageFragment
    implements AdapterView.OnItemClickListener, TaskManager.TaskManagerCallbacks,
    PagingAdapter.LoadMoreListener {

  /**
   * Holds the search text and the results gathered so far, and is written into the instance state
   * as a parcelable. CREATOR is excluded from JSON so only the two fields are stored. The outer
   * page reads and writes the private fields directly.
   */
  public static class SearchInfo extends JsonParcelable {
    @JsonIgnore
    public static final Parcelable.Creator<SearchInfo> CREATOR = JsonParcelable.creatorFor(SearchInfo.class);

    private String searchText;
    private ProductList searchResults;

    public ProductList getSearchResults() {
      return searchResults;
    }

    public String getSearchText() {
      return searchText;
    }

    public void setSearchResults(ProductList searchResults) {
      this.searchResults = searchResults;
    }

    public void setSearchText(String searchText) {
      this.searchText = searchText;
    }
  }

  @UIOutlet(R.id.search_text_label)
  private TextView searchTextLabel;
  @UIOutlet(R.id.search_count_label)
  private TextView searchCountLabel;
  @UIOutlet(R.id.list_view)
  private ListView listView;

  private PagingAdapter<Product> productAdapter;
  private int imageSizePx;
  private SearchInfo searchInfo;

  private PagingAdapter<Product> createAdapter() {
    PagingAdapter<Product> adapter =
        new PagingAdapter<Product>(getActivity(), R.layout.list_item_product, this,
            new ItemListAdapter.ViewBinder<Product>() {
              @Override
              public void bindView(View view, Product product, boolean dropDown) {
                ProductHolder holder = (ProductHolder) view.getTag();
                if (holder == null) {
                  holder = new ProductHolder(view, getImageLoader(), imageSizePx);
                  holder.setSelectionEnabled(false);
                  view.setTag(holder);
                }

                holder.bind(product);
              }
            });

    // Seeds the adapter from stored results, so a restored page shows every page already fetched
    // without a new request.
    if (searchInfo != null && searchInfo.searchResults != null) {
      adapter.setPagedItems(searchInfo.searchResults.getProducts(),
          searchInfo.searchResults.getPagingInfo());
    }

    return adapter;
  }

  private void startSearch() {
    if (searchInfo == null)
      return;

    // Paging info comes from the last results received and stays null when there are none, so the
    // fetch has no page position to continue from.
    PagingInfo pagingInfo = null;
    if (searchInfo.searchResults != null)
      pagingInfo = searchInfo.searchResults.getPagingInfo();

    // Task id 1 is the only id onTaskFinished handles.
    getTaskManager().startTask(ProductRequests.fetchProducts(searchInfo.searchText, null,
        ProductSort.Description, pagingInfo), 1);
  }

  private void updateCountLabel() {
    // getTotalItemCount returns the count. At zero the label is hidden, and the content host's
    // empty caption is left to show.
    int visibleCount = productAdapter.getTotalItemCount();
    String countText = UIUtils.getQuantityString(getResources(), R.plurals.products_found,
        R.string.no_products_found, visibleCount, visibleCount);
    searchCountLabel.setText(countText);
    searchCountLabel.setVisibility(visibleCount > 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onLoadMore() {
    startSearch();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Registers this page for task callbacks so a finished fetch reaches onTaskFinished.
    getTaskManager().initManagerCallbacks(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the search text and results, which createAdapter then loads into the adapter.
    if (savedInstanceState != null)
      searchInfo = (SearchInfo) savedInstanceState.getParcelable("search_info");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_search, R.id.content_host);

    imageSizePx = UIUtils.dpToPixels(48, getActivity());
    searchTextLabel.setText(R.string.title_sel_product);

    productAdapter = createAdapter();
    productAdapter.attachTo(listView);
    listView.setOnItemClickListener(this);

    ContentHost contentHost = getContentHost();
    contentHost.setEmptyCaption(R.string.no_products_found);
    contentHost.setErrorCaption(R.string.title_prod_search_error);
    contentHost.setContentSource(productAdapter);

    updateCountLabel();

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (id == -1) {
      return; // row without an item
    }

    Product product = (Product) parent.getItemAtPosition(position);
    // The product is added, then the page goes back, and the toast counts the cart after the add.
    // For example, a cart that held 2 items shows the plural message for 3.
    ProductCart.addToCart(product);
    getNavigator().navigateBack();

    int itemCount = ProductCart.size();
    String message = getResources().getQuantityString(R.plurals.toast_qp_items_added, itemCount,
        itemCount);
    showToast(message, false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (searchInfo != null)
      outState.putParcelable("search_info", searchInfo);
  }

  @Override
  public void onTaskFinished(int taskId, NovoTaskResult result) {
    // Results from any other task id are ignored.
    if (taskId == 1) {
      onSearchResult(result);
    }
  }

  /**
   * Replaces any earlier search completely but does not touch the adapter, so the results only
   * appear once createAdapter runs.
   */
  public void applySearch(String searchText, ProductList results) {
    searchInfo = new SearchInfo();
    searchInfo.searchText = searchText;
    searchInfo.searchResults = results;
  }

  @Override
  protected void configureActionBar(ActionBarConfig config) {
    config.setTitleRes(R.string.title_quickpad);
  }

  private void onSearchResult(NovoTaskResult result) {
    // On failure the stored results and list stay as they were and only the error state shows.
    if (result.succeeded()) {
      getContentHost().stopLoading();
      mergeResults((ProductList) result.getValue());
    } else {
      getContentHost().showError();
    }
  }

  /**
   * Appends a new page behind the products already held. For example, with 20 stored products and
   * a 20-product page, the earlier 20 are inserted at the front, and the new results object,
   * holding 40 products and the new paging info, becomes the stored results and feeds the adapter.
   * A null result is ignored.
   */
  private void mergeResults(ProductList results) {
    if (results == null)
      return;

    if (searchInfo == null)
      searchInfo = new SearchInfo();

    if (searchInfo.searchResults != null) {
      List<Product> products = searchInfo.searchResults.getProducts();
      if (CollectionUtils.hasItems(products)) {
        List<Product> moreProducts = results.getProducts();
        if (moreProducts != null)
          moreProducts.addAll(0, products);
      }
    }

    searchInfo.searchResults = results;
    productAdapter.setPagedItems(results.getProducts(), results.getPagingInfo());
  }
}
