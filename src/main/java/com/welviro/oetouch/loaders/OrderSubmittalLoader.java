/*
 * Builds an order ready to submit from the current session, saved order details and the cart, as a
 * loader that reruns on its own when cart or order data changes. loadInBackground fills the header
 * first, then the lines, on a fresh OrderSubmittal each time. Both steps catch their own
 * exceptions into loadError and keep going, so a result can still arrive, partly filled, while
 * getError reports the failure. The last built order is cached in cachedSubmittal and handed back
 * at once on each start.
 */
package com.welviro.oetouch.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.AuthorizedBuyer;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoaderExtensions;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderSubmittalLoader extends AsyncTaskLoader<OrderSubmittal> implements
		NovoLoaderExtensions {
	
	/**
	 * Both observers are created together in onStartLoading and dropped together in onReset, so a
	 * null cartObserver means neither is registered.
	 */
	private Loader<OrderSubmittal>.ForceLoadContentObserver cartObserver;
	private Loader<OrderSubmittal>.ForceLoadContentObserver orderObserver;

	private OrderSubmittal cachedSubmittal;
	/**
	 * Cleared at the start of each load; a later step's failure replaces an earlier one's, so only
	 * the last error survives.
	 */
	private Exception loadError;

	public OrderSubmittalLoader(Context context) {
		super(context);
	}

	/**
	 * Order matters: session defaults are set first, then the saved order may overwrite them, and
	 * the ship instructions and buyer fallbacks run last so they only fill what is still empty.
	 */
	private void populateHeader(OrderSubmittal submittal) {
		Customer shipTo = SessionManager.getShipTo();
		User user = SessionManager.getUser();

		submittal.setCustomerId(shipTo.getCustomerId());
		submittal.setHomeBranch(user.getHomeBranch());
		// Orderer contact details come from the user only for customer sessions; the authorized
		// buyer step below may still replace phone and email.
		if (SessionManager.isCustomer()) {
			submittal.setOrderByFirstName(user.getContactFirstName());
			submittal.setOrderByLastName(user.getContactLastName());
			submittal.setOrderByPhone(user.getPhone());
			submittal.setOrderByEmail(user.getEmail());
		}
		submittal.setShippingAddress(Address.fromCustomerAddress(shipTo
				.getAddress()));
		submittal.setCustomerPo(user.getDefaultPO());
		submittal.setReleaseNumber(user.getDefaultRelease());
		submittal.setRequiredDate(defaultRequiredDate());
		List<ShipVia> shipVias = user.getValidShipVias();
		// The first valid ship via and status act as defaults; with an empty or null list the
		// field is left unset.
		if (CollectionUtils.hasItems(shipVias)) {
			submittal.setShipVia(shipVias.get(0).getId());
		}
		List<String> statusList = user.getValidStatuses();
		if (CollectionUtils.hasItems(statusList)) {
			submittal.setOrderStatus(statusList.get(0));
		}

		// A database failure is kept for getError instead of aborting, so the order still carries
		// the session defaults.
		try {
			OrderManager.loadSubmittalFromDb(getContext(), submittal);
		} catch (Exception e) {
			loadError = e;
		}

		// populate ship instructions if not in db
		if (submittal.getShipInstr() == null) {
			submittal.setShipInstr(user.getDefaultShipInstructions());
		}

		// Applies the first authorized buyer only when no override was set by the defaults or the
		// saved order, using its contact id or, if that is empty, its buyer value.
		if (SessionManager.hasAuthorizedBuyers()
				&& StringUtils.isNullOrEmpty(submittal.getOrderByOverride())) {
			List<AuthorizedBuyer> buyers = SessionManager.getUser()
					.getAuthorizedBuyers();
			if (CollectionUtils.hasItems(buyers)) {
				AuthorizedBuyer buyer = buyers.get(0);
				submittal.setOrderByOverride(StringUtils.firstNonEmpty(
						buyer.getContactId(), buyer.getBuyer()));
				submittal.setOrderByPhone(buyer.getPhone());
				submittal.setOrderByEmail(buyer.getEmail());
			}
		}
	}

	/**
	 * Walks the cart rows in order, adding each top-level row and then its children right after
	 * it, so kit components follow their parent in the list. A single OrderTotals numbers every
	 * line and sums every extended price, children included.
	 */
	private void populateOrderLines(OrderSubmittal submittal) {
		ContentResolver resolver = getContext().getContentResolver();
		OrderTotals orderTotals = new OrderTotals();
		List<OrderLine> orderLines = new ArrayList<OrderLine>();

		try {
			List<CartRow> cartRows = CartManager.loadCartRows(resolver);
			if (CollectionUtils.hasItems(cartRows)) {
				for (CartRow cartRow : cartRows) {
					OrderLine line = buildOrderLine(cartRow, null, orderTotals);
					orderLines.add(line);
					if (CollectionUtils.hasItems(cartRow.children)) {
						for (CartRow child : cartRow.children) {
							OrderLine kit = buildOrderLine(child,
									line.getLineItemId(), orderTotals);
							orderLines.add(kit);
						}
					}
				}
			}
		} catch (Exception ex) {
			loadError = ex;
		}

		submittal.setOrderLines(orderLines);
		submittal.setOrderTotal(orderTotals.getTotal());
	}

	/**
	 * Counts from now, so a user with three required days gets this time of day three days ahead;
	 * with no user or no value it is one day.
	 */
	private static Date defaultRequiredDate() {
		User currentUser = SessionManager.getUser();
		int requiredDays = currentUser != null ? CartUtils.valueOrDefault(
				currentUser.getRequiredDays(), 1) : 1;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, requiredDays);
		return cal.getTime();
	}

	/**
	 * The result is cached even while stopped so the next start can hand it back, but is dropped
	 * once the loader is reset.
	 */
	@Override
	public void deliverResult(OrderSubmittal data) {
		if (isReset()) {
			return;
		}

		cachedSubmittal = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// make sure loader is stopped
		onStopLoading();

		cachedSubmittal = null;
		loadError = null;

		if (cartObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					cartObserver);
			getContext().getContentResolver().unregisterContentObserver(
					orderObserver);
			
			cartObserver = null;
			orderObserver = null;
		}
	}

	@Override
	protected void onStartLoading() {
		if (cachedSubmittal != null) {
			deliverResult(cachedSubmittal);
		}

		// Observers are registered once per start cycle and watch only the exact cart-items and
		// order-additional URIs, not their descendants.
		if (cartObserver == null) {
			cartObserver = new ForceLoadContentObserver();
			orderObserver = new ForceLoadContentObserver();
			
			getContext().getContentResolver().registerContentObserver(ProviderContract.CartItemsContract.contentUri, false, cartObserver);
			getContext().getContentResolver().registerContentObserver(ProviderContract.OrderAddlContract.contentUri, false, orderObserver);
		}

		// A change seen while stopped is only flagged by the observer; taking the flag here turns
		// it into a reload on the next start.
		boolean contentChanged = takeContentChanged();

		if (contentChanged || cachedSubmittal == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public Exception getError() {
		return this.loadError;
	}

	@Override
	public OrderSubmittal loadInBackground() {
		// Cleared first so an error from a previous run does not outlive a clean load.
		loadError = null;
		OrderSubmittal submittal = new OrderSubmittal();
		populateHeader(submittal);
		populateOrderLines(submittal);
		return submittal;
	}

	/**
	 * Extended price is quantity times unit-of-measure quantity times unit price, rounded to
	 * cents: 2 × 1 × 3.337 = 6.674, times 100 is 667.4, rounded to 667, giving 6.67.
	 */
	private OrderLine buildOrderLine(CartRow cartRow, String parentLineItemId,
			OrderTotals orderTotals) {
		double extendedPrice = Math.round((cartRow.quantity * cartRow.uomQty)
				* cartRow.unitPrice * 100) / 100.0;
		orderTotals.addToTotal(extendedPrice);

		OrderLine ol = new OrderLine();
		ol.setCartId(cartRow.id);
		// Ids count up across the whole order, so a parent with two children gets 1, the children
		// 2 and 3, and the next parent 4.
		ol.setLineItemId(orderTotals.nextLineItemId());
		ol.setThumbnailURL(cartRow.thumbnailUrl);
		ol.setProductId(cartRow.productId);
		ol.setProductDescription(cartRow.productDesc);
		ol.setExtendedPrice(extendedPrice);
		ol.setOrderQuantity(cartRow.quantity);
		ol.setOrderUom(cartRow.uom);
		ol.setOrderUomQty(cartRow.uomQty);
		ol.setProductComment(cartRow.comment);
		ol.setAvailType(cartRow.availType);
		ol.setAvailComment(cartRow.availComment);
		ol.setCogsCost(cartRow.cogsCost);
		ol.setCommCost(cartRow.commCost);
		ol.setGpCogs(cartRow.cogsGp);
		ol.setGpComm(cartRow.commGp);
		ol.setParentLineItemId(parentLineItemId);
		// The unit price is copied onto the line only when the cart row was overridden; otherwise
		// it stays unset.
		if (cartRow.hasPriceOverride) {
			ol.setPriceOverride(true);
			ol.setUnitPrice(cartRow.unitPrice);
		}

		return ol;

	}

	/**
	 * This loader does not page, so it has no paging info and never loads more.
	 */
	@Override
	public PagingInfo getPagingInfo() {
		return null;
	}

	@Override
	public boolean loadMoreResults() {
		return false;
	}

	/**
	 * Holds the running total and line counter for one pass over the cart; a new one is made per
	 * load so numbering restarts at 1.
	 */
	private static class OrderTotals {
		private double total = 0;
		private int lineCounter = 1;

		public void addToTotal(double amount) {
			total += amount;
		}

		public String nextLineItemId() {
			return Integer.toString(lineCounter++);
		}

		public double getTotal() {
			return total;
		}
	}
}
