/*
 * Loads a list from a paged REST resource and can append further pages to it. loadMoreResults sets
 * a flag that the next loadInBackground reads to ask for the page after the last one.
 * deliverResult takes paging info from the delivered PagedList, and that info drives the next page
 * request.
 */
package com.welviro.sdk.rest;

import android.content.Context;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.model.PagingInfoProvider;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class NovoObjectListLoader<I, W extends ItemsContainer<I>> extends NovoLoaderBase<List<I>> implements
		NovoLoaderExtensions {

	private ObjectListRequest<I, W> request;
	/**
	 * Set by loadMoreResults on the calling thread and read and cleared on the loader's background
	 * thread, hence volatile.
	 */
	private volatile boolean loadingMore;

	public NovoObjectListLoader(Context context, ObjectListRequest<I, W> request) {
		super(context);
		this.request = request;
	}

	@Override
	public boolean loadMoreResults() {
		// Starts a load only when the last page reported more results; with no paging info it
		// returns false.
		boolean loading = pagingInfo != null && pagingInfo.areMoreResults();
		if (loading) {
			loadingMore = true;
			forceLoad();
		}
		return loading;
	}

	/**
	 * Lets a caller install its own list and paging info, so later page loads continue from them.
	 */
	public void replaceItems(List<I> items, PagingInfo pagingInfo) {
		deliverResult(new PagedList<I>(items, pagingInfo));
	}

	@Override
	public void deliverResult(List<I> data) {
		if (isReset()) {
			return;
		}

		// Any list that is not a PagedList clears the paging info, which turns off further page
		// loads.
		pagingInfo = null;
		if (data != null && data instanceof PagedList) {
			PagedList<I> pagedList = (PagedList<I>) data;
			pagingInfo = pagedList.getPagingInfo();
		}


		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	private static class PagedList<T> extends ArrayList<T> {

		private PagingInfo pagingInfo;

		public PagedList(List<T> wrapped, PagingInfo pagingInfo) {
			super(wrapped);
			this.pagingInfo = pagingInfo;
		}

		public PagingInfo getPagingInfo() {
			return pagingInfo;
		}
	}

	@Override
	public List<I> loadInBackground() {
		boolean more = loadingMore;
		loadingMore = false;
		// Request the page that follows the last loaded item
		if (more && pagingInfo != null) {
			// E.g. a previous page ending at index 19 requests startindex 20 with the same page
			// size.
			int startParam = pagingInfo.getEndIndex() + 1;
			request.replaceQueryParam("startindex", Integer.toString(startParam));
			request.replaceQueryParam("maxresults", Integer.toString(pagingInfo.getMaxResults()));
		} else if (pagingInfo != null) {
			// A reload after paging starts again from the first page
			request.replaceQueryParam("startindex", "0");
		}

		NovoRestCall.Response response = new NovoRestCall<W>(request).execute(getContext());
		error = response.error;
		// A failed page load keeps the list already shown; the error is still exposed through
		// getError.
		if (error != null && more) {
			return data;
		}
		W results = (W) response.result;
		List<I> items = results instanceof ItemsContainer ? results.getItems() : null;
		if (results instanceof PagingInfoProvider) {
			// Wrapping in a PagedList copies the items and carries the paging info through to
			// deliverResult.
			items = new PagedList<I>(items, ((PagingInfoProvider) results).getPagingInfo());
		}
		// Keep the items already loaded in front of the new page
		if (more && pagingInfo != null && CollectionUtils.hasItems(data) && items != null) {
			// E.g. 20 loaded items plus a new page of 20 yields a 40-item list.
			items.addAll(0, data);
		}
		if (error == null) {
			observeUri(request.getResourceUri());
		}
		return items;
	}

}
