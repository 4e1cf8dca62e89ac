/*
 * Lets the user search products by text and pick one, then hands it back to an
 * AdvancedOrderSearchFragment on the page behind. Pressing the keyboard's search action replaces
 * loader 0. Its onCreateLoader reads the text field and either starts a product request sorted by
 * description or returns an empty-list loader for blank text. Results fill a paging adapter, and
 * when it asks for more, the same loader is told to load more results. Search text can be preset
 * with setSearchText and survives instance state, but on a fresh page nothing loads until the user
 * searches.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.ProductRequests.ProductSort;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.ProductHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.List;

public class OrderProductSearchPage extends PageFragment implements AdapterView.OnItemClickListener,
    TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<List<Product>>,
    PagingAdapter.LoadMoreListener {

  @UIOutlet(R.id.search_text_input)
  private EditText searchTextInput;
  @UIOutlet(R.id.list_view)
  private ListView listView;

  private PagingAdapter<Product> productAdapter;
  /**
   * Size of product images, 48 dp converted to pixels for the current display.
   */
  private int imageSizePx;
  private String searchText;

  /**
   * Each row view keeps its ProductHolder in its tag, so a holder is built once per inflated view
   * and reused when the view is recycled. Selection is turned off because a tap returns the
   * product instead.
   */
  private PagingAdapter<Product> createAdapter() {
    return new PagingAdapter<Product>(getActivity(), R.layout.list_item_product, this,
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
  }

  /**
   * The loader is null until a first search has run, and then a load-more request is ignored.
   */
  private void loadMoreProducts() {
    Loader<List<Product>> loader = getLoaderManager().getLoader(0);
    if (loader != null)
      NovoLoader.loadMoreResults(loader);
  }

  @Override
  public void onLoadMore() {
    loadMoreProducts();
  }

  public void setSearchText(String searchText) {
    this.searchText = searchText;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only a restored page reconnects to loader 0. A fresh page waits for the search action.
    if (savedInstanceState != null)
      getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the preset text that onSaveInstanceState kept.
    if (savedInstanceState != null)
      searchText = savedInstanceState.getString("search_text");
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_order_search_adv_prd_sel,
        R.id.content_host);

    productAdapter = createAdapter();
    productAdapter.attachTo(listView);
    listView.setOnItemClickListener(this);

    getContentHost().setContentSource(productAdapter);

    imageSizePx = UIUtils.dpToPixels(48, getActivity());
    searchTextInput.setOnEditorActionListener(this);

    UIUtils.requestFocus(searchTextInput, getContext());
    // The preset text goes into the field only on a fresh creation, and the field is focused with
    // the keyboard shown in both cases.
    if (savedInstanceState == null)
      searchTextInput.setText(searchText);
    InputUtils.showKeyboard(getContext(), searchTextInput);
    return view;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Destroy then init gives a new loader whose onCreateLoader reads the field's current text and
    // starts from the first page. The old results and paging state are discarded.
    if (UIUtils.isSearchAction(actionId, event)) {
      UIUtils.clearFocus(searchTextInput, getActivity());
      getLoaderManager().destroyLoader(0);
      getLoaderManager().initLoader(0, null, this);
      return true;
    }

    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Rows whose id is INVALID_ROW_ID carry no product and are ignored.
    if (id != AdapterView.INVALID_ROW_ID) {
      UIUtils.clearFocus(searchTextInput, getActivity());

      Product selectedProduct = (Product) parent.getItemAtPosition(position);
      returnSelectedProduct(selectedProduct);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a non-null preset is saved, so onCreate leaves the field null when there was none.
    if (searchText != null)
      outState.putString("search_text", searchText);
  }

  private void returnSelectedProduct(Product product) {
    if (product == null)
      return;

    // Goes back first, then hands the product to the first AdvancedOrderSearchFragment found. If
    // none is found, the product is dropped. The pop is carried out at once, as only the pages it
    // shows again are among the manager's fragments.
    android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
    getNavigator().navigateBack();
    fragmentManager.executePendingTransactions();
    for (android.support.v4.app.Fragment frag : fragmentManager.getFragments()) {
      if (frag instanceof AdvancedOrderSearchFragment) {
        ((AdvancedOrderSearchFragment) frag).applyProduct(product);
        break;
      }
    }
  }

  @Override
  protected void configureActionBar(ActionBarConfig config) {
    config.setTitleRes(R.string.title_order_search_adv_prd_sel);
  }

  @Override
  @NonNull
  public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
    Loader<List<Product>> loader = null;

    // This local shadows the searchText field: the query always comes from what is typed in the
    // field, not from the preset.
    String searchText = searchTextInput.getText().toString();
    // Blank text gets an empty-list loader and no loading state, so the list is cleared without a
    // request.
    if (!StringUtils.isNullOrEmpty(searchText)) {
      loader = ProductRequests.loadProducts(getActivity(), searchText, null, null,
          ProductSort.Description);

      getContentHost().startLoading();
    } else {
      loader = NovoLoader.emptyListLoader(getContext());
    }

    return loader;
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<Product>> loader,
      List<Product> results) {
    if (NovoLoader.getError(loader) == null) {
      // Paging info goes with the items so the adapter can tell whether to ask for more through
      // onLoadMore.
      productAdapter.setPagedItems(results, NovoLoader.getPagingInfo(loader));
      getContentHost().stopLoading();
    } else {
      // On error the adapter keeps whatever items it already showed.
      getContentHost().showError();
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
    // A reset clears the list and ends any loading state.
    getContentHost().stopLoading();
    productAdapter.setItems(null);
  }
}
