/*
 * Shows a searchable, sortable, paged list of products where the user sets an order quantity on
 * each row, then sends all entered quantities to the cart in one task. A single loader fetches
 * products using the search text and the current sort. That loader is restarted by a search
 * action, by clearing the search box, or by a pick in SortByDialog. Quantities live in
 * orderQuantities, keyed by product id and kept apart from the list items. Row pickers write to it
 * through QtyPickerCallbacks and createPickerItem reads it back when rows bind. It is pruned on
 * each load and cleared after an add-to-cart finishes, and it is kept with the sort choice in the
 * saved state bundle.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartLineItem;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.ProductRequests.ProductSort;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.ProductUOMTable.DefaultType;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.ReorderPadInfo;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.holders.ProductLineHolder;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.util.OrderQuantities;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.adapter.PagingAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ReorderPadFragment extends PageFragment
  implements ItemListAdapter.ViewBinder<Product>, QtyPickerDialog.QtyPickerCallbacksProvider,
  AdapterView.OnItemClickListener,
  LoaderManager.LoaderCallbacks<List<Product>>, TaskManager.TaskManagerCallbacks,
  TextView.OnEditorActionListener,
  ClearableEditText.OnTextClearedListener, PagingAdapter.LoadMoreListener {
  /**
   * The task id for the add-to-cart task, which onTaskFinished matches on.
   */
  private static final int TASK_ADD_TO_CART = 1;
  /**
   * One loader id serves initLoader, every restartLoader (including the one in SortByDialog) and
   * loadMore, so all product searches replace one another.
   */
  private static final int ALL_PRD_LOADER_ID = 0;
  /**
   * Used both by the fragment's saved state and by SortByDialog's own saved state; in both the
   * value is a ProductSort name read back with valueOf.
   */
  private static final String KEY_SORTBY = "sorbty";
  private static final String KEY_ORDER_QUANTITIES = "order_qtys";

  private static final String QTY_PICKER_DLG = "QTY_PICKER_DLG";

  /**
   * Set from 48 dp in onCreateView and passed to each new row holder for its thumbnail.
   */
  private int thumbnailSizePx;

  private ProductSort sortBy;

  @UIOutlet(R.id.search_text_input)
  private ClearableEditText searchInput;
  @UIOutlet(R.id.list_view)
  private ListView listView;
  @UIOutlet(R.id.search_count_label)
  private TextView searchCountLabel;

  private PagingAdapter<Product> adapter;

  /**
   * A product with no entry here shows quantity 0 in its default sales UOM and is left out of
   * addToCart; an entry with quantity 0 is still sent.
   */
  private OrderQuantities orderQuantities;

  private QtyPickerCallbacks qtyPickerCallbacks;

  @Override
  public QtyPickerViewCallbacks getQtyPickerCallbacks() {
    return qtyPickerCallbacks;
  }


  @Override
  public void bindView(View view, Product product, boolean dropDown) {
    // The holder is kept in the view's tag, so a recycled row view gets its holder, and its picker
    // callbacks, only once.
    ReorderPadViewHolder holder = (ReorderPadViewHolder) view.getTag();
    if (holder == null) {
      holder = new ReorderPadViewHolder(view, getImageLoader(), thumbnailSizePx);
      view.setTag(holder);
    }

    holder.bind(product);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // initLoader reuses an existing loader with this id and its results instead of starting a new
    // search.
    getLoaderManager().initLoader(ALL_PRD_LOADER_ID, null, this);

    getTaskManager().initManagerCallbacks(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Falls back to MostPopular when there is no saved state or the saved sort name is empty;
    // valueOf throws on a name that is not a ProductSort.
    sortBy = null;
    if (savedInstanceState != null) {
      final String sortByName = savedInstanceState.getString(KEY_SORTBY);
      if (!StringUtils.isNullOrEmpty(sortByName)) {
        sortBy = ProductSort.valueOf(sortByName);
      }

      orderQuantities = savedInstanceState.getParcelable(KEY_ORDER_QUANTITIES);
    }

    if (sortBy == null) {
      sortBy = ProductSort.MostPopular;
    }
    if (orderQuantities == null) {
      orderQuantities = new OrderQuantities();
    }


  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflatePage(inflater, container, R.layout.page_reorderpad, R.id.content_host);

    searchInput.setOnEditorActionListener(this);
    searchInput.setOnTextClearedListener(this);

    InputUtils.configureInputs(getContext(), searchInput);

    // Must exist before rows are bound, because each ReorderPadViewHolder constructor hands this
    // object to its row's picker.
    qtyPickerCallbacks = new QtyPickerCallbacks();

    adapter = createAdapter();
    adapter.attachTo(listView);

    listView.setOnItemClickListener(this);

    thumbnailSizePx = UIUtils.dpToPixels(48, getActivity());

    getContentHost().setContentSource(adapter);

    return view;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only a search action restarts the loader; returning false leaves any other editor action to
    // its default handling.
    if (UIUtils.isSearchAction(actionId, event)) {
      UIUtils.clearFocus(searchInput, getActivity());
      getLoaderManager().restartLoader(ALL_PRD_LOADER_ID, null, this);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Rows without a valid id are ignored; any other row opens the product's detail page, marked
    // as opened from the reorder pad.
    if (id != AdapterView.INVALID_ROW_ID) {
      final Product itemTag = (Product) parent.getItemAtPosition(position);
      final ProductDetailPage detail = new ProductDetailPage();
      detail.setProductInfo(itemTag.getProductId(), null, null);
      detail.setOrigin(ProductDetailPage.Origin.ReorderPad);
      getNavigator().pushPage(detail);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_sort:
        showSortDialog();
        return true;
      case R.id.menu_add_to_cart:
        addToCart();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // sortBy is made non-null in onCreate, so there is always a name to save here.
    outState.putString(KEY_SORTBY, sortBy.toString());
    outState.putParcelable(KEY_ORDER_QUANTITIES, orderQuantities);
  }

  @Override
  public void onTaskFinished(int taskId, NovoTaskResult result) {
    switch (taskId) {
      case TASK_ADD_TO_CART:
        showAddToCartResult(result);
        break;
      default:
        break;
    }
  }

  @Override
  public void onTextCleared(ClearableEditText view) {
    getLoaderManager().restartLoader(ALL_PRD_LOADER_ID, null, this);
  }

  /**
   * A stored entry supplies quantity and UOM; otherwise the picker starts at 0 in the product's
   * default sales UOM. In both cases it offers all of the product's UOMs as choices.
   */
  private QtyPickerItem createPickerItem(Product product) {
    UOM qtyItem = orderQuantities.get(product.getProductId());
    if (qtyItem == null) {
      UOM defaultUOM = product.getUomTable().getDefaultUom(DefaultType.Sales);
      qtyItem = new UOM();
      qtyItem.setUom(defaultUOM.getUom());
      qtyItem.setQuantity(0);
    }

    final QtyPickerItem pickerItem = new QtyPickerItem();
    pickerItem.itemTag = product;
    pickerItem.imageUrl = product.getThumbnailURL();
    pickerItem.description = product.getDescription();
    pickerItem.quantity = qtyItem.getQuantity();
    pickerItem.uom = qtyItem.getUom();
    pickerItem.uomChoices = product.getUomTable().getUoms();

    return pickerItem;
  }

  private PagingAdapter<Product> createAdapter() {
    return new PagingAdapter<>(getActivity(), R.layout.list_item_reorderpad, this, this);
  }

  /**
   * Walks every adapter position and skips items that are not Product. For each product with a
   * stored entry it resolves the stored UOM name to the product's own UOM with findUom. When no
   * line items result, no task starts and no toast or error is shown.
   */
  private void addToCart() {
    final List<CartLineItem> lineItems = new ArrayList<>();
    final int itemCount = adapter.getCount();
    for (int position = 0; position < itemCount; position++) {
      final Object item = adapter.getItem(position);
      if (item instanceof Product) {
        final Product product = (Product) item;
        final UOM qtyItem = orderQuantities.get(product.getProductId());
        if (qtyItem != null) {
          int quantity = qtyItem.getQuantity();
          final ProductUOMTable.UOM uom = product.getUomTable().findUom(qtyItem.getUom());
          lineItems.add(new CartLineItem(product, quantity, uom));
        }
      }
    }

    if (lineItems.size() > 0) {
      getTaskManager().startTask(CartManager.addItems(lineItems), TASK_ADD_TO_CART);
    }
  }

  @Override
  protected void configureActionBar(ActionBarConfig actionBar) {
    actionBar.setTitleRes(R.string.title_reorderpad);
    actionBar.setMenuRes(R.menu.reorderpad);
  }

  @Override
  @NonNull
  public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
    // Puts the content host into its loading state, which onLoadFinished ends with stopLoading or
    // setContentLoadingFailed.
    getContentHost().startLoading();

    // A missing search text is passed as an empty string.
    final String desc = StringUtils.emptyIfNull(UIUtils.getText(searchInput));
    return ProductRequests.loadProductSearch(getActivity(), sortBy, desc);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<Product>> loader, List<Product> data) {
    if (NovoLoader.getError(loader) == null) {
      // order quantities are kept apart from the products, so drop the ones
      // whose products are not in the new results.
      if (CollectionUtils.hasItems(data)) {
        // Copy the stored ids, then remove every loaded id so only stale ones remain. Example:
        // keys {A, B, C} and results {B, D} leave {A, C}, which are removed, so only B keeps its
        // quantity.
        final List<String> quantities = new ArrayList<>(orderQuantities.keySet());
        for (Product product : data) {
          quantities.remove(product.getProductId());
        }
        for (String id : quantities) {
          orderQuantities.remove(id);
        }
      } else {
        orderQuantities.clear();
      }

      adapter.setPagedItems(data, NovoLoader.getPagingInfo(loader));
      getContentHost().stopLoading();

    } else {
      // On a load error every quantity is dropped and the adapter keeps its old items, so the
      // count below reports its previous total.
      orderQuantities.clear();
      getContentHost().setContentLoadingFailed(R.string.msg_reorderpad_error);
    }

    final int visibleCount = adapter.getTotalItemCount();
    showResultCount(visibleCount);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
    getContentHost().stopLoading();
    orderQuantities.clear();
    // Rows go away with the loader's data, so their quantities are cleared too.
    adapter.setItems(null);
    showResultCount(0);
  }

  private void showResultCount(int count) {
    // count is passed twice: once to choose the plural form and once to fill the number into the
    // text.
    String label =
      UIUtils.getQuantityString(getResources(), R.plurals.products_found, R.string.no_products_found, count, count);

    searchCountLabel.setText(label);
  }

  /**
   * The toast count is the number of stored entries, not the number of products in the list.
   * Success or failure, quantities are cleared and rows rebound, so every picker returns to 0.
   */
  private void showAddToCartResult(NovoTaskResult result) {
    if (result.succeeded()) {
      final int count = orderQuantities.size();
      showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, count, count));

    } else {
      OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_to_cart_error, result.getError());
    }

    orderQuantities.clear();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onLoadMore() {
    loadMore();
  }

  private void loadMore() {
    // When no loader with this id exists, the request for more results is dropped.
    final Loader<List<Product>> loader = getLoaderManager().getLoader(ALL_PRD_LOADER_ID);
    if (loader != null) {
      NovoLoader.loadMoreResults(loader);
    }
  }

  private void showSortDialog() {
    // The dialog opens with the current sort checked.
    final SortByDialog dlg = new SortByDialog();
    dlg.setSortBy(sortBy);
    dlg.show(getFragmentManager(), "sorbty");
  }

  /**
   * Applies the pick by finding the current page through MainActivity's navigator. If that page is
   * a ReorderPadFragment, it sets the page's sortBy and restarts its loader. When the activity or
   * the current page is of any other type, a pick only dismisses the dialog.
   */
  public static class SortByDialog extends DialogFragment
    implements DialogInterface.OnClickListener {

    private ProductSort sortBy = ProductSort.MostPopular;

    public void setSortBy(ProductSort sortBy) {
      this.sortBy = sortBy;
    }

    /**
     * onClick inverts this mapping by scanning ProductSort.values() for the sort whose index
     * equals the clicked row, e.g. row 3 gives LastDate. The array rows must follow this order.
     */
    private int sortByIndex(ProductSort sortBy) {
      switch (sortBy) {
        case Description:
          return 1;
        case DescriptionDesc:
          return 2;
        case LastDate:
          return 3;
        case LastDateDesc:
          return 4;
        case MostPopular:
          return 0;
      }

      // Reached only by sorts not listed above, which then share row 0 with MostPopular.
      return 0;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // 0 == Most Popular
      // 1 == Description
      // 2 == Description desc
      // 3 == Last date
      // 4 == Last date desc
      //
      dialog.dismiss();

      final FragmentActivity activity = getActivity();
      if (activity instanceof MainActivity) {
        final MainActivity act = (MainActivity) activity;
        final PageFragment page = act.getNavigator().getCurrentPage();
        if (page instanceof ReorderPadFragment) {
          final ReorderPadFragment picker = (ReorderPadFragment) page;
          for (ProductSort sort : ProductSort.values()) {
            if (sortByIndex(sort) == which) {
              picker.sortBy = sort;
              picker.getLoaderManager().restartLoader(ALL_PRD_LOADER_ID, null, picker);
              return;
            }
          }
        }
      }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Restores the sort saved by onSaveInstanceState so the checked row survives recreation.
      if (savedInstanceState != null) {
        sortBy = ProductSort.valueOf(savedInstanceState.getString(KEY_SORTBY));
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.action_sortby)
             .setSingleChoiceItems(R.array.reorderpad_sortbys, sortByIndex(sortBy), this);

      return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString(KEY_SORTBY, sortBy.toString());
    }
  }

  /**
   * Connects the rows' quantity pickers and the quantity dialog to orderQuantities and to the
   * adapter's order.
   */
  private class QtyPickerCallbacks implements QtyPickerViewCallbacks {

    @Override
    public void onQtyChanged(QtyPickerItem qtyPickerItem, boolean hasFocus) {
      final Product itemTag = (Product) qtyPickerItem.itemTag;

      final ProductUOMTable.UOM qtyItem = new ProductUOMTable.UOM();
      qtyItem.setQuantity(qtyPickerItem.quantity);
      qtyItem.setUom(qtyPickerItem.uom);

      // Each change replaces the product's entry with a fresh UOM, even when the quantity is 0.
      orderQuantities.put(itemTag.getProductId(), qtyItem);

      // immediately refresh the adapter to display the quantity ordered
      adapter.notifyDataSetChanged();
    }

    @Override
    public QtyPickerItem getNextitem(QtyPickerItem item) {
      final Product itemTag = (Product) item.itemTag;
      // Next and previous are found from the product's position in the adapter. Null is returned
      // past the last or before the first item, which ends stepping in that direction.
      final int itemIdx = adapter.indexOf(itemTag);
      final int next = itemIdx + 1;
      if (next < adapter.getCount()) {
        return createPickerItem((Product) adapter.getItem(next));
      } else {
        return null;
      }
    }

    @Override
    public QtyPickerItem getPreviousItem(QtyPickerItem item) {
      final Product itemTag = (Product) item.itemTag;
      final int itemIdx = adapter.indexOf(itemTag);
      final int previous = itemIdx - 1;
      if (previous >= 0) {
        return createPickerItem((Product) adapter.getItem(previous));
      } else {
        return null;
      }
    }

    @Override
    public void showQtyPickerDialog(QtyPickerItem item) {
      // The fragment passes itself as the callbacks provider, so the dialog gets these same
      // callbacks through getQtyPickerCallbacks.
      QtyPickerDialog.showDialog(getFragmentManager(), item, QTY_PICKER_DLG, ReorderPadFragment.this);
    }
  }

  private class ReorderPadViewHolder extends ProductLineHolder {

    @UIOutlet(R.id.qty_picker)
    public QtyPickerView qtyPicker;

    @UIOutlet(R.id.last_sale_view)
    public TextView lastSaleView;

    /**
     * The picker item is rebuilt on each bind, so it always reflects the current orderQuantities
     * entry.
     */
    public void bind(Product product) {
      loadImage(product.getThumbnailURL());
      setDescription(product.getDescription());
      bindPrice(product);
      bindAvail(product);
      bindShipAvail(product);
      bindCustomerPartNumber(product.getCustomerPartNumber());
      bindLastSale(product);

      qtyPicker.setItem(createPickerItem(product));
    }

    /**
     * Without ReorderPadInfo the quantity shows as "0" and the text without a date is used. The
     * UOM label is the product's lowest UOM, or "ea" when the product has no UOM table.
     */
    private void bindLastSale(Product product) {
      String quantity = "";
      String saleDate = "";
      String uomLabel = "";

      final ProductUOMTable uomTable = product.getUomTable();
      final ReorderPadInfo reorderPadInfo = product.getReorderPadInfo();
      if (reorderPadInfo != null) {
        saleDate = DateFormatter.format(reorderPadInfo.getLastDate());
        quantity = DateFormatter.formatQuantity(reorderPadInfo.getLastQty());
      }

      if (uomTable != null) {
        uomLabel = uomTable.getLowestUom().getUom();

      } else {
        uomLabel = "ea";
      }

      if (StringUtils.isNullOrEmpty(quantity)) {
        quantity = "0";
      }

      if (StringUtils.isNullOrEmpty(saleDate)) {
        lastSaleView.setText(getResources().getString(R.string.value_last_sale, quantity, uomLabel));
      } else {
        lastSaleView.setText(getResources().getString(R.string.value_last_sale_dt, quantity, uomLabel, saleDate));
      }
    }

    public ReorderPadViewHolder(View view, ImageLoader imageLoader, int thumbSize) {
      super(view, imageLoader, thumbSize);
      // Every row shares the fragment's single qtyPickerCallbacks object.
      qtyPicker.setCallbacks(qtyPickerCallbacks);
    }
  }
}
