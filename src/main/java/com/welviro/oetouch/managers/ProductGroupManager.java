/*
 * Builds REST requests, loaders and background tasks for product groups, which are scoped to the
 * current ship-to customer from SessionManager. Each change call is wrapped in a NovoRestCall that
 * sends content-change notices for the changed resource and the customer's group list. Loaders on
 * those paths can then reload. Saving items either posts to an existing group or, when the group
 * has no id yet, creates it with the items in one request. A refresh task fetches current product
 * data for group items, chooses a unit of measure for each, and inserts the results into the cart.
 * A helper also reports the user's group view-only status.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.Product.ProductList;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroup.ProductGroupList;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.ProductGroupItem.ProductGroupItemList;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.ProductUOMTable.DefaultType;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.SimpleStringValue;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestCall.Response;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manager and Providers class for Product Groups
 */
public class ProductGroupManager {

	/**
	 * The search in containsReservedChar requires this array to be sorted.
	 */
	private static final char[] reservedChars = new char[]{'_', '~'};

	// # Product Groups
	// these are lists of product groups available for the user to select
	public static NovoTask newProductGroupsTask(boolean addlCopy, boolean userLimit, boolean selectView) {
		return new NovoRestTask<List<ProductGroup>>(buildProductGroupsRequest(addlCopy, userLimit, selectView));
	}

	public static Loader<List<ProductGroup>> productGroupsLoader(Context context, boolean addlCopy, boolean userLimit, boolean selectView) {
		return NovoLoader.loaderFor(context, buildProductGroupsRequest(addlCopy, userLimit, selectView));
	}

	/**
	 * Each flag adds one query parameter, e.g. all true gives
	 * ".../{shipTo}/productgroups?type=all&limit=user&view=select"; with all false the server
	 * defaults apply.
	 */
	private static ObjectListRequest<ProductGroup, ProductGroupList> buildProductGroupsRequest(boolean addlCopy, boolean userLimit, boolean selectView) {

		ObjectListRequest request = ObjectListRequest.GET("/commerce/customers",
				ProductGroup.class, ProductGroupList.class)
				.appendPathComponent(SessionManager.getShipToId())
				.appendPathComponent("productgroups");
		if (addlCopy) {
			request.addQueryParam("type", "all");
		}
		if (userLimit) {
			request.addQueryParam("limit", "user");
		}
		if (selectView) {
			request.addQueryParam("view", "select");
		}
		return request;
	}



	/**
	 * Each constant's sortOrder is sent as the "sort" query parameter of the items loader; id and
	 * sortOrder currently hold the same value.
	 */
	public enum ProductGroupSort {

		Default(0, 0),
		Description(1, 1),
		DescriptionDesc(2, 2),
		CustPN(3, 3),
		CustPNDesc(4, 4);

		private int id;
		private int sortOrder;

		private ProductGroupSort(int id, int sortOrder) {
			this.id = id;
			this.sortOrder = sortOrder;
		}

		public int getId() {
			return id;
		}

		public int getSortOrder() {
			return sortOrder;
		}
	}

	public static Loader<List<ProductGroupItem>> productGroupItemsLoader(Context context, String groupId, ProductGroupSort sort) {
		return NovoLoader.loaderFor(context,
				ObjectListRequest.GET("/commerce/productgroups",
						ProductGroupItem.class, ProductGroupItemList.class)
						.appendPathComponent(groupId).appendPathComponent("items")
						.addQueryParam("sort", Integer.toString(sort.getSortOrder())));
	}

	public static NovoTask renameProductGroupTask(String groupId, String name) {

		ObjectRequest request = ObjectRequest.PUT("/commerce/productgroups", Void.class)
				.appendPathComponent(groupId)
				.appendPathComponent("name").setRequestObject(new SimpleStringValue(name));

		NovoRestCall rcc = new NovoRestCall(request);
		// Notifies observers of the renamed group and of the customer's group list, so both views
		// refresh.
		rcc.sendContentChangedToThisResource(true);
		rcc.sendContentChangeToAddlPaths(String.format("/commerce/customers/%s/productgroups", SessionManager.getShipToId()));
		return new NovoRestTask(rcc);
	}

	public static NovoTask deleteProductGroupsTask(List<String> groupIds) {

		// All ids go into one path segment joined by "+", e.g. ["12","34"] becomes
		// "/commerce/productgroups/12+34".
		String ids = StringUtils.makeString(groupIds, "+");
		ObjectRequest request = ObjectRequest.DELETE("/commerce/productgroups").appendPathComponent(ids);

		NovoRestCall rcc = new NovoRestCall(request);
		rcc.sendContentChangedToThisResource(true);
		rcc.sendContentChangeToAddlPaths(String.format("/commerce/customers/%s/productgroups", SessionManager.getShipToId()));
		return new NovoRestTask(rcc);
	}

	public static NovoTask createProductGroupTask(String name) {
		return createProductGroupWithItemsTask(name, null);
	}

	public static NovoTask createProductGroupWithItemsTask(String name, List<ProductGroupItem> items) {
		ProductGroup g = new ProductGroup();
		g.setName(name);
		g.setItems(items);
		ObjectRequest request = buildCreateGroupRequest(g);
		NovoRestCall rcc = new NovoRestCall(request);
		// The POST target is the customer's group list itself, so notifying this resource is
		// enough to refresh it.
		rcc.sendContentChangedToThisResource(true);
		return new NovoRestTask(rcc);
	}

	private static ObjectRequest<ProductGroup> buildCreateGroupRequest(ProductGroup g) {
		return ObjectRequest.POST("/commerce/customers", ProductGroup.class)
				.appendPathComponent(SessionManager.getShipToId())
				.appendPathComponent("productgroups")
				.setRequestObject(g);
	}

	public static boolean containsReservedChar(String s) {

		// The array is sorted before each search so that binarySearch gives defined results.
		Arrays.sort(reservedChars);
		char[] compare = s.toCharArray();
		for (char c : compare) {
			if (Arrays.binarySearch(reservedChars, c) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * create a copy of a product group, and associate it with the current customer
	 */
	public static NovoTask copyProductGroupTask(String groupId, String name) {

		String customerId = SessionManager.getShipToId();
		ObjectRequest request = ObjectRequest.PUT("commerce/productgroups", ProductGroup.class)
				.appendPathComponent(groupId)
				.appendPathComponent("customer").appendPathComponent(customerId)
				.appendPathComponent("copy")
				.setRequestObject(new SimpleStringValue(name));

		//# push a content change to this resource, and /commerce/customers/custId/productgroups
		NovoRestCall rcc = new NovoRestCall(request);
		rcc.sendContentChangedToThisResource(true);
		// Uses the same customerId as the request path, so the notified list matches the customer
		// the copy belongs to.
		rcc.sendContentChangeToAddlPaths(String.format("/commerce/customers/%s/productgroups", customerId));
		return new NovoRestTask(rcc);
	}

	public static NovoTask addItemToGroupTask(ProductGroupItem item, ProductGroup g) {
		List<ProductGroupItem> items = new ArrayList<>();
		items.add(item);
		return saveGroupItemsTask(items, g);
	}

	/**
	 * Call this when adding a new item to a group,
	 * or when saving a group that wasn't already saved
	 * this can handle the case where the group exists either locally or as a new one to be saved
	 */
	public static NovoTask saveGroupItemsTask(List<ProductGroupItem> items, ProductGroup g) {

		// A group with a null or empty id has not been created on the server yet, so it is created
		// together with the items.
		if (StringUtils.isNullOrEmpty(g.getId())) {
			return new ProductGroupSaveTask(g, items);
		}

		ObjectRequest request = ObjectRequest.POST("/commerce/productgroups", ProductGroupItemList.class)
				.appendPathComponent(g.getId()).appendPathComponent("items");

		ProductGroupItemList body = new ProductGroupItemList();
		body.setItems(items);
		request.setRequestObject(body);

		NovoRestCall rcc = new NovoRestCall(request);
		rcc.sendContentChangedToThisResource(true);
		rcc.sendContentChangeToAddlPaths(String.format("/commerce/customers/%s/productgroups", SessionManager.getShipToId()));
		return new NovoRestTask(rcc);
	}

	public static NovoTask replaceGroupItemsTask(List<ProductGroupItem> items, String groupId) {
		ObjectRequest request = ObjectRequest.PUT("/commerce/productgroups", ProductGroupItemList.class)
				.appendPathComponent(groupId)
				.appendPathComponent("items");

		ProductGroupItemList body = new ProductGroupItemList();
		body.setItems(items);
		request.setRequestObject(body);

		NovoRestCall rcc = new NovoRestCall(request);
		// Only the customer's group list is notified, not the items resource that was replaced.
		rcc.sendContentChangedToThisResource(false);
		rcc.sendContentChangeToAddlPaths(String.format("/commerce/customers/%s/productgroups", SessionManager.getShipToId()));
		return new NovoRestTask(rcc);
	}

	///----- On Demand Rescan of a list of items for current products
	public static NovoTask refreshGroupItemsTask(List<ProductGroupItem> items) {
		return new ProductGroupRefreshTask(items);
	}

	//--- update cart items

	private static class ProductGroupRefreshTask extends NovoAsyncTask<Integer> {

		private final List<ProductGroupItem> items;

		public ProductGroupRefreshTask(List<ProductGroupItem> items) {
			this.items = items;
		}

		@Override
		protected Integer performTask(Context context) throws Exception {

			// short cut -- if nothing to refresh, just leave
			if (!CollectionUtils.hasItems(items)) return 0;

			List<String> pns = new ArrayList<>();
			for (ProductGroupItem item : items) {
				// Ids are deduplicated so each product is requested only once, keeping the
				// first-seen order.
				if (!pns.contains(item.getId()))
					pns.add(item.getId());
			}

			//# get products from the service
			Response response = ProductRequests.fetchProductsByPns(context, pns, 10);
			// On failure the error is recorded on the task and 0 is returned, so nothing is
			// inserted into the cart.
			if (response.error != null) {
				setError(response.error);
				return 0;
			}

			//# insert them into the cart
			List<Product> products = ((ProductList) response.result).getProducts();
			if (!CollectionUtils.hasItems(products)) return 0;

			List<CartManager.CartLineItem> cartItems = buildItemUpdates(products);
			// The count is the number of cart lines built; group items with no matching product
			// are not counted, and repeated ids each add a line.
			int count = cartItems.size();
			CartManager.insertItems(cartItems, context.getContentResolver());
			return count;
		}

		@Override
		protected void onResult(Integer result, Exception error) {
			//# notify that the cart changed (in case we have any newly scanned items)
			CartManager.notifyCartCountChanged();
			super.onResult(result, error);
		}

		/**
		 * For each group item with a returned product, builds a cart line with the item's quantity
		 * and a chosen unit of measure.
		 */
		private List<CartManager.CartLineItem> buildItemUpdates(List<Product> products) {

			List<CartManager.CartLineItem> cartItems = new ArrayList<CartManager.CartLineItem>();
			for (ProductGroupItem item : items) {

				Product match = null;
				for (Product product : products) {
					if (product.getProductId().equals(item.getId())) {
						match = product;
						break;
					}
				}

				if (match == null)
					continue;

				//# now take the best match UOM/Qty
				UOM uom = new UOM();
				ProductUOMTable table = match.getUomTable();
				UOM lowest = table.getLowestUom();
				UOM sales = table.getDefaultUom(DefaultType.Sales);
				ProductPackInfo packInfo = match.getPackInfo();

				// Keeps the sales UOM when its quantity divides sellPackQty evenly, or when
				// sellPackQty is at most 1; otherwise falls back to the lowest UOM with quantity
				// 1.
				if (sales != null && packInfo != null) {
					//# ok to go for direct sales UOM; just make sure that
					//# either int(sellPackQty/SalesUOMQty)==sellPackQty/SalesUOMQty
					//# or sellPackQty is only 1
					//# switch to lowest if not and sellpackqty > 1
					int qty = sales.getQuantity() != null ? sales.getQuantity() : 0;
					int sellPackQty = packInfo.getSellPackQty();
					int adj = Math.max(1, qty);
					// "&&" binds tighter than "||". With qty=6: sellPackQty=12 keeps the sales
					// UOM; sellPackQty=4 falls back to lowest; sellPackQty=1 keeps the sales UOM.
					if (sellPackQty % adj == 0 && qty != 0 || sellPackQty <= 1) {
						// A pack smaller than the UOM quantity (only possible here when
						// sellPackQty <= 1) keeps the sales UOM and its own quantity unchanged.
						if (sellPackQty < adj) {
							uom.setUom(sales.getUom());
							uom.setQuantity(sales.getQuantity());
						} else {
							// Changes the product's pack info in place. With sellPackQty=12 and
							// adj=6, the pack becomes 2 and the line UOM quantity becomes 6.
							packInfo.setSellPackQty(sellPackQty / adj);
							uom.setUom(sales.getUom());
							uom.setQuantity(adj);
						}
					} else {
						uom.setUom(lowest.getUom());
						uom.setQuantity(1);
					}
				} else {
					//# no sales UOM or pack info; just fall back on the item's default UOM
					uom.setQuantity(1);
					uom.setUom(item.getDefaultUom());
				}

				cartItems.add(new CartManager.CartLineItem(match, item.getQuantity(), uom));
			}

			return cartItems;
		}
	}

	//#  Save Helper Task

	/**
	 * Creates the group with the given items and returns the items of the saved group
	 */
	private static class ProductGroupSaveTask extends NovoAsyncTask<ProductGroupItemList> {

		private final ProductGroup group;
		private final List<ProductGroupItem> items;

		public ProductGroupSaveTask(ProductGroup group, List<ProductGroupItem> items) {
			this.group = group;
			this.items = items;
		}

		@Override
		protected ProductGroupItemList performTask(Context context) throws Exception {

			//# build a new group holding only the name and the given items
			ProductGroup g = new ProductGroup();
			g.setName(group.getName());
			g.setItems(items);

			ObjectRequest request = buildCreateGroupRequest(g);
			NovoRestCall rcc = new NovoRestCall(request);
			rcc.sendContentChangedToThisResource(true);

			Response response = rcc.execute(context);
			// Any error is recorded, and the result is still read below if present.
			if (response.error != null)
				setError(response.error);

			ProductGroupItemList returns = null;
			if (response.result != null) {
				returns = new ProductGroupItemList();
				// Returns the items as the server saved them, or null when there is no response
				// body.
				returns.setItems(((ProductGroup) response.result).getItems());
			}

			return returns;
		}
	}

	/**
	 * @return the current state of the group-view-only setting
	 */
	public static GroupViewOnlyStatus getCurrentViewOnlyStatus() {
		User user = SessionManager.getUser();
		// With no session user the status is ViewOnly; a user with no setting counts as
		// NotViewOnly.
		GroupViewOnlyStatus status = user == null ? GroupViewOnlyStatus.ViewOnly : user.getGroupViewOnlyStatus();
		if (status == null) status = GroupViewOnlyStatus.NotViewOnly;
		return status;
	}
}
