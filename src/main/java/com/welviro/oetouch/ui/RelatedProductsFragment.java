/*
 * Shows a list of products related to another product, lets the user pick a quantity and unit for
 * each, and adds one or all of them to the cart. The related entries arrive as parcelables in the
 * arguments and are keyed by product id; a loader then fetches the full products for those ids.
 * The adapter groups the loaded products by related product type and seeds a per-product quantity
 * entry, which the quantity pickers edit in place and which survives recreation through the saved
 * state. Adding to the cart runs a background task whose extra data says whether the activity
 * should close on success.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.util.OrderQuantities;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartLineItem;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable.DefaultType;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.RelatedProduct;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.holders.ProductLineHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager.TaskManagerCallbacks;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RelatedProductsFragment extends PageFragment
    implements OnItemClickListener, QtyPickerDialog.QtyPickerCallbacksProvider, QtyPickerViewCallbacks,
    LoaderManager.LoaderCallbacks<List<Product>>, TaskManagerCallbacks {

  /**
   * Loader id used in onActivityCreated, and the task id that onTaskFinished uses to route cart
   * results to handleTaskResult.
   */
  private static final int ID_PROD_LOADER = 0;
  private static final int TASK_ADD_TO_CART = 1;

  public static final String PARAM_PRODUCTS = "products";

  private static final String KEY_PROD_QTYS = "prod_qtys";

  @UIOutlet(R.id.list_view)
  private ListView listView;

  /**
   * Related entries keyed by product id; the keys are the ids the loader requests, and setProducts
   * reads each product's type and default quantity from here.
   */
  private Map<String, RelatedProduct> relatedProducts;

  /**
   * Chosen quantity and unit per product id, shared by the adapter, the pickers and addToCart; it
   * is the only state written to the saved bundle.
   */
  private OrderQuantities quantities;

  private RelatedProductsAdapter adapter;

  @Override
  @Nullable
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
      @Nullable final Bundle savedInstanceState) {
    final View result = inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);

    // This must run before onActivityCreated starts the loader, because onCreateLoader reads
    // relatedProducts to decide what to load.
    if (getArguments() != null) {
      // initialize list of related products
      relatedProducts = toProductMap(getArguments().getParcelableArrayList(PARAM_PRODUCTS));
    }
    else {
      // no arguments: use an empty map
      relatedProducts = new HashMap<>();
    }

    // Restored quantities keep the user's edits across recreation, because setProducts only
    // creates entries for ids that have none yet.
    if (savedInstanceState != null) {
      // restore state
      quantities = savedInstanceState.getParcelable(KEY_PROD_QTYS);
    }
    else {
      // create new state
      quantities = new OrderQuantities();
    }

    // initialize table
    listView.setOnItemClickListener(this);
    adapter = new RelatedProductsAdapter();
    listView.setAdapter(adapter);

    return result;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // init loader manager and task manager
    getLoaderManager().initLoader(ID_PROD_LOADER, null, this);
    getTaskManager().initManagerCallbacks(this);
  }

  @Override
  public void onSaveInstanceState(@NonNull final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(KEY_PROD_QTYS, quantities);
  }

  @Override
  public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id) {
    // Only product rows open a detail page; getItemIdAt gives header rows ID_HEADING and every
    // other row ID_PRODUCT.
    if (id == RelatedProductsAdapter.ID_PRODUCT) {
      final Product product = (Product) parent.getItemAtPosition(position);

      final ProductDetailPage productDetail = new ProductDetailPage();
      productDetail.setProductInfo(product.getProductId(), null, null);
      productDetail.setOrigin(ProductDetailPage.Origin.RelatedProducts);

      getNavigator().pushPage(productDetail);
    }
  }

  /**
   * Used by a row's add button; it wraps the single product and keeps the activity open, so
   * success shows a toast instead of finishing.
   */
  private void addProduct(final Product product) {
    final List<Product> prodList = CollectionUtils.listOf(product);
    addToCart(prodList, false);
  }

  /**
   * Turns the chosen quantities into cart lines and starts one task for all of them. A product
   * with no quantity entry is skipped, and the unit code is resolved against the product's own
   * unit table. If no lines result, no task starts, so the activity stays open even when closing
   * was requested.
   */
  private void addToCart(final List<Product> products, final boolean closeActivity) {
    // determine which items and quantities should be added
    final List<CartLineItem> lineItems = new ArrayList<>();
    for (final Product prod : products) {
      final UOM quantityInfo = quantities.get(prod.getProductId());
      if (quantityInfo != null) {
        // add to cart
        final int quantity = quantityInfo.getQuantity();
        final UOM importedUOM = prod.getUomTable().findUom(quantityInfo.getUom());
        final CartLineItem line = new CartLineItem(prod, quantity, importedUOM);
        lineItems.add(line);
      }
    }

    // add item(s) to cart
    if (CollectionUtils.hasItems(lineItems)) {
      final NovoTask task = CartManager.addItems(lineItems);
      // The close flag travels with the task so handleTaskResult can tell the bulk path from the
      // single-product path.
      task.setExtraData(closeActivity);
      getTaskManager().startTask(task, TASK_ADD_TO_CART);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    boolean handled = false;
    switch (id) {
    // close
    case android.R.id.home: {
      handled = true;
      getActivity().finish();
      break;
    }

    // add to cart
    case R.id.menu_add_to_cart:
      handled = true;
      // Adds every loaded product in section order and asks for the activity to finish once the
      // cart task succeeds.
      addToCart(adapter.getAllProducts(), true);
      break;
    }

    // Only items not handled here go to the superclass.
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // hide sort
    final MenuItem menuItem = menu.findItem(R.id.menu_sort);
    // The menu comes from the reorderpad resource set in configureActionBar, which has a sort item
    // this screen does not use.
    if (menuItem != null) {
      menuItem.setVisible(false);
    }
  }

  @Override
  @NonNull
  public Loader<List<Product>> onCreateLoader(final int id, @Nullable final Bundle args) {

    final Context context = getContext();
    Loader<List<Product>> result;

    // The requested ids are the keys of relatedProducts. With no entries, an empty-list loader is
    // used, so onLoadFinished still runs and the loading state still ends.
    if (CollectionUtils.hasItems(relatedProducts)) {
      final List<String> partNumbers = new ArrayList<>(relatedProducts.keySet());
      result = ProductRequests.loadProductsByPns(context, partNumbers);
    }
    // return an empty data loader
    else {
      result = NovoLoader.emptyListLoader(context);
    }

    return result;
  }

  @Override
  public void onLoadFinished(@NonNull final Loader<List<Product>> loader, final List<Product> data) {
    // On failure the error state is shown and the list is cleared by passing null, which
    // setProducts treats like an empty list.
    if (NovoLoader.loadSucceeded(loader)) {
      getContentHost().stopLoading();
      adapter.setProducts(data);
    }
    else {
      getContentHost().showError();
      adapter.setProducts(null);
    }
  }

  @Override
  public void onLoaderReset(@NonNull final Loader<List<Product>> loader) {
    getContentHost().stopLoading();
    adapter.setProducts(null);
  }

  @Override
  public void onTaskFinished(final int taskId, final NovoTaskResult taskResult) {
    // add product to cart
    if (taskId == TASK_ADD_TO_CART) {
      handleTaskResult(taskResult);
    }
  }

  private void handleTaskResult(final NovoTaskResult taskResult) {
    if (taskResult.succeeded()) {
      // isTrue reads the Boolean flag set in addToCart. true means the whole list was submitted
      // and the screen closes; otherwise one product was added, so the toast uses a count of 1.
      final boolean closeActivity = CartUtils.isTrue((Boolean) taskResult.getExtraData());
      if (closeActivity) {
        getActivity().finish();
      }
      else {
        final String msg = getResources().getQuantityString(R.plurals.toast_added_to_cart, 1, 1);
        showToast(msg);
      }
    }
    else {
      // A failed task leaves the screen open and shows the task's error.
      OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, taskResult.getError());
    }
  }

  // ---------------------------- QtyPicker Support ---------------------------

  @Override
  public void showQtyPickerDialog(final QtyPickerItem pickerItem) {
    QtyPickerDialog.showDialog(getFragmentManager(), pickerItem, "QTY_PICKER_DLG", this);
  }

  @Override
  public void onQtyChanged(final QtyPickerItem pickerItem, final boolean isUserChange) {
    // The picker item's tag is the Product set in createPickerItem. The quantity entry it reads
    // was seeded by setProducts, and because it is changed in place, addToCart and later rebinds
    // see the new values.
    final Product prod = (Product) pickerItem.itemTag;
    final UOM quantityInfo = quantities.get(prod.getProductId());
    quantityInfo.setQuantity(pickerItem.quantity);
    quantityInfo.setUom(pickerItem.uom);

    // update display to reflect modified quantity/UOM immediately
    adapter.notifyDataSetChanged();
  }

  @Override
  public QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks() {
    return this;
  }

  @Override
  public QtyPickerItem getPreviousItem(final QtyPickerItem pickerItem) {
    final Product currProd = (Product) pickerItem.itemTag;
    // Lets the picker dialog step back through products in list order; null at the first product
    // ends the stepping.
    final Product prevProd = adapter.findPrevious(currProd);
    return prevProd != null ? createPickerItem(prevProd) : null;
  }

  @Override
  public QtyPickerItem getNextitem(final QtyPickerItem pickerItem) {
    final Product currProd = (Product) pickerItem.itemTag;
    // Same as getPreviousItem but forward; null after the last product.
    Product nextProduct = adapter.findNext(currProd);
    return nextProduct != null ? createPickerItem(nextProduct) : null;
  }

  /**
   * Builds the picker item from the product and its current quantity entry. It expects setProducts
   * to have created that entry already, which holds for every product the adapter shows.
   */
  public QtyPickerItem createPickerItem(final Product product) {
    final UOM uom = quantities.get(product.getProductId());

    final QtyPickerItem pickerItem = new QtyPickerItem();
    pickerItem.itemTag = product;
    pickerItem.imageUrl = product.getThumbnailURL();
    pickerItem.description = product.getDescription();
    pickerItem.quantity = uom.getQuantity();
    pickerItem.uom = uom.getUom();
    pickerItem.uomChoices = product.getUomTable().getUoms();

    return pickerItem;
  }

  // ------------------------------- Table Adapter ------------------------------

  private class RelatedProductsAdapter extends SectionedAdapter {

    private static final int ID_HEADING = 0;
    private static final int ID_PRODUCT = 1;

    /**
     * Row image size: 48 dp converted to pixels for the device.
     */
    private int itemHeight;

    /**
     * Null until the first load, so getSectionCount reports zero before then.
     */
    private List<SectionGroup> sections;

    public RelatedProductsAdapter() {
      final Context context = getContext();
      itemHeight = UIUtils.dpToPixels(48, context);
    }

    /**
     * Rebuilds the sections from loaded products. The LinkedHashMap keeps groups in the order
     * their type first appears: A(Tools), B(no type), C(Tools) gives sections Tools:[A, C] and
     * then an untitled group with [B]. Products without a type share one group. Each group gets a
     * product when it is created, so no group is ever empty.
     */
    public void setProducts(final List<Product> products) {
      final Map<String, SectionGroup> groupsMap = new LinkedHashMap<>();

      if (CollectionUtils.hasItems(products)) {
        for (final Product prod : products) {
          final String pn = prod.getProductId();
          // Looks up the related entry by the loaded product's id; its type picks the group and
          // its quantity is the default amount.
          final RelatedProduct related = relatedProducts.get(pn);
          final String prodType = related.getProductType();

          // create and register new group
          String groupKey = prodType != null ? prodType : "";
          SectionGroup group = groupsMap.get(groupKey);
          if (group == null) {
            group = new SectionGroup(groupKey);
            groupsMap.put(groupKey, group);
          }

          // register product within group
          group.products.add(prod);

          // create quantity info from the sales UOM if missing
          UOM uomInfo = quantities.get(prod.getProductId());
          // Only missing entries are created, so restored or edited quantities are kept. The
          // default uses the product's sales unit with the related entry's quantity, for example
          // sales unit CS and quantity 2. A new UOM object is stored so that picker edits never
          // change the product's own unit table.
          if (uomInfo == null) {
            uomInfo = prod.getUomTable().getDefaultUom(DefaultType.Sales);
            final UOM baseUomInfo = new UOM();
            baseUomInfo.setUom(uomInfo.getUom());
            baseUomInfo.setQuantity(related.getQuantity());
            quantities.put(pn, baseUomInfo);
          }
        }
      }

      // Groups are copied into a list so positions can be looked up by index.
      sections = new ArrayList<>(groupsMap.values());
      notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
      return sections == null ? 0 : sections.size();
    }

    @Override
    public int getSectionItemCount(final int section) {
      final SectionGroup group = sections.get(section);
      return group.products.size();
    }

    @Override
    public View getSectionHeaderView(final int section, final View view, final ViewGroup parent) {
      View result = view;

      if (result == null) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        result = inflater.inflate(R.layout.list_item_section_header, parent, false);
      }

      final SectionGroup group = sections.get(section);
      final TextIconHolder holder = TextIconHolder.fromView(result);
      holder.titleView.setText(group.title);

      return result;
    }

    @Override
    public Object getSectionHeader(final int section) {
      final SectionGroup group = sections.get(section);
      return group.title;
    }

    @Override
    public View getItemView(final PositionInfo position, final View view, final ViewGroup parent) {
      // Rows are recycled; a new view gets a holder stored in its tag, and a reused view gets its
      // holder back from the tag.
      View result = view;
      ProductViewHolder holder = null;

      if (result == null) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        result = inflater.inflate(R.layout.list_item_rel_product, parent, false);
        holder = new ProductViewHolder(result, getImageLoader(), itemHeight);
        result.setTag(holder);
      }
      else {
        holder = (ProductViewHolder) result.getTag();
      }

      final Product product = (Product) getItemObject(position);
      holder.bind(product);

      return result;
    }

    @Override
    public Object getItemObject(final PositionInfo position) {
      final SectionGroup group = sections.get(position.section);
      return group.products.get(position.itemIndex);
    }

    @Override
    public long getItemIdAt(final PositionInfo position) {
      final long result;
      // An item index of -1 marks a section header.
      if (position.itemIndex == -1) {
        result = ID_HEADING;
      }
      else {
        result = ID_PRODUCT;
      }
      return result;
    }

    /**
     * Scans sections in order for a matching product id and returns the product after it, crossing
     * into the next section at a section's end. With sections [A, B] and [C], findNext(B) gives C
     * and findNext(C) gives null. An id that is not found also gives null.
     */
    public Product findNext(final Product currProduct) {
      Product result = null;

      int groupCount = sections.size();
      for (int i = 0; i < groupCount; i++) {
        final SectionGroup group = sections.get(i);
        final int prodCount = group.products.size();

        for (int j = 0; j < prodCount; j++) {
          final Product product = group.products.get(j);
          if (currProduct.getProductId().equals(product.getProductId())) {
            // is last item in group
            if (j == group.products.size() - 1) {
              // also last group
              if (i == sections.size() - 1) {
                result = null;
              }
              else {
                // return first item in next group
                final SectionGroup nextGroup = sections.get(i + 1);
                // Safe to take index 0, since setProducts never creates an empty group.
                result = nextGroup.products.get(0);
              }
            }
            // get next item
            else {
              result = group.products.get(j + 1);
            }

            return result;
          }
        }
      }

      return result;
    }

    /**
     * Mirror of findNext: with sections [A, B] and [C], findPrevious(C) gives B and
     * findPrevious(A) gives null.
     */
    public Product findPrevious(final Product currProduct) {
      Product result = null;

      int groupCount = sections.size();
      for (int i = 0; i < groupCount; i++) {
        final SectionGroup group = sections.get(i);
        final int prodCount = group.products.size();

        for (int j = 0; j < prodCount; j++) {
          final Product product = group.products.get(j);

          if (currProduct.getProductId().equals(product.getProductId())) {
            // is first in group
            if (j == 0) {
              // also first group
              if (i == 0) {
                result = null;
              }
              else {
                // return last item in previous group
                final SectionGroup prevGroup = sections.get(i - 1);
                result = prevGroup.products.get(prevGroup.products.size() - 1);
              }
            }
            // get previous item
            else {
              result = group.products.get(j - 1);
            }

            return result;
          }
        }
      }

      return result;
    }

    /**
     * Flattens all sections in display order; with no sections it returns an empty list, so
     * addToCart starts no task.
     */
    public List<Product> getAllProducts() {
      final List<Product> result = new ArrayList<>();

      if (CollectionUtils.hasItems(sections)) {
        for (final SectionGroup group : sections) {
          result.addAll(group.products);
        }
      }

      return result;
    }
  }

  /**
   * One header and its products; the title is the grouping key from setProducts.
   */
  private static class SectionGroup {
    public final String title;
    public final List<Product> products;

    public SectionGroup(final String title) {
      this.title = title;
      products = new ArrayList<>();
    }
  }

  /**
   * Row holder built once per row view. It keeps the bound product so the add button acts on
   * whatever product the recycled row currently shows.
   */
  private class ProductViewHolder extends ProductLineHolder implements OnClickListener {

    @UIOutlet(R.id.qty_picker)
    public QtyPickerView qtyPicker;

    private Product product;

    public ProductViewHolder(final View view, final ImageLoader imageLoader, final int imageSize) {
      super(view, imageLoader, imageSize);

      // view config
      setAddToCartVisible(true);
      // The inherited quantity display is hidden, and the qty picker in this layout is used
      // instead.
      setQtyVisible(false);

      // listeners
      addToCartView.setOnClickListener(this);
      // Picker changes and dialog requests go to the fragment, which owns the shared quantities.
      qtyPicker.setCallbacks(RelatedProductsFragment.this);
    }

    public void bind(final Product product) {
      this.product = product;

      // image
      final String thumbUrl = product.getThumbnailURL();
      loadImage(thumbUrl);

      // description
      final String desc = product.getDescription();
      setDescription(desc);

      bindPrice(product);

      bindAvail(product);

      bindShipAvail(product);

      // customer part number
      bindCustomerPartNumber(product.getCustomerPartNumber());

      // qty picker
      final QtyPickerItem qtyPickerItem = createPickerItem(product);
      qtyPicker.setItem(qtyPickerItem);
    }

    @Override
    public void onClick(final View v) {
      addProduct(product);
    }
  }

  // ---------------------------- Message Factory ----------------------------

  @Nullable
  public static Intent relatedProductsIntent(final Product product, final Context context) {
    Intent result = null;

    // only launch message if related products are available
    if (CollectionUtils.hasItems(product.getRelatedProducts())) {
      final ArrayList<RelatedProduct> relatedProds = new ArrayList<>();
      for (final RelatedProduct relatedProd : product.getRelatedProducts()) {
        if (relatedProd.isShouldPrompt()) {
          relatedProds.add(relatedProd);
        }
      }

      // create intent if any relateds configured to prompt
      if (!CollectionUtils.isEmpty(relatedProds)) {
        result = CommunicationIntents.buildBasicModalIntent(context, RelatedProductsFragment.class);
        result.putParcelableArrayListExtra(PARAM_PRODUCTS, relatedProds);
      }
    }

    return result;
  }

  // ---------------------------- Helpers ----------------------------

  private Map<String, RelatedProduct> toProductMap(@Nullable final List<RelatedProduct> prodList) {
    // Keys are product ids; if an id appears twice, the later entry replaces the earlier one.
    final Map<String, RelatedProduct> result = new HashMap<>();
    if (CollectionUtils.hasItems(prodList)) {
      for (final RelatedProduct prod : prodList) {
        result.put(prod.getProductId(), prod);
      }
    }

    return result;
  }

  @Override
  protected void configureActionBar(final ActionBarConfig config) {
    config.setTitleRes(R.string.title_related_prducts);
    config.setShowSearch(true);
    // The close icon shows on the right, and the home case in onOptionsItemSelected finishes the
    // activity.
    config.setRightIconRes(R.drawable.ic_close);
    config.setMenuRes(R.menu.reorderpad);
  }

}
