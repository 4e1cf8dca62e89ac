/*
 * Base AsyncTaskLoader that caches the last result with its error and paging info, and reloads
 * when observed content changes. Subclasses set error in loadInBackground and call observeUri
 * after a successful load. A reset clears the cache and stops observing.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

public abstract class NovoLoaderBase<T> extends AsyncTaskLoader<T> implements NovoLoaderExtensions {

	protected ContentObserver contentObserver;

	protected Exception error;
	protected PagingInfo pagingInfo;
	protected T data;

	public NovoLoaderBase(Context context) {
		super(context);
		// A ForceLoadContentObserver makes the loader reload when a registered URI reports a
		// change.
		contentObserver = new ForceLoadContentObserver();
	}

	protected void observeUri(String classUri) {
		if (StringUtils.isNullOrEmpty(classUri)) {
			return;
		}
		Uri uri = NovoLoader.createContentUri(classUri);
		// Watching with descendants set to true also reacts to changes under child paths of the
		// resource URI.
		getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
	}

	@Override
	protected void onAbandon() {
		super.onAbandon();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
		pagingInfo = null;
		error = null;
		unobserve();
	}

	@Override
	public void deliverResult(T data) {
		// Results that arrive after a reset are dropped; while stopped they are cached but not
		// delivered.
		if (isReset()) {
			return;
		}
		this.data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		// A null cache counts as no result, so a loader whose last load returned null loads again
		// on every start.
		if (takeContentChanged() || data == null) {
			forceLoad();
		} else {
			deliverResult(data);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public Exception getError() {
		return error;
	}

	@Override
	public PagingInfo getPagingInfo() {
		return pagingInfo;
	}

	protected void unobserve() {
		getContext().getContentResolver().unregisterContentObserver(contentObserver);
	}

	@Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		unobserve();
	}

	@Override
	public boolean loadMoreResults() {
		return false;
	}
}
