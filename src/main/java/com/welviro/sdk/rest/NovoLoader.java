/*
 * Static helpers that build Loaders for REST requests or fixed values, and that read error, paging
 * and load-more state from them. Loaders that implement NovoLoaderExtensions report their own
 * state. For any other loader the helpers fall back to no error, no paging info and no further
 * page.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

import java.util.Collections;
import java.util.List;

public class NovoLoader {

	private NovoLoader() {
	}

	public static Uri createContentUri(String path) {
		if (StringUtils.isNullOrEmpty(path)) {
			return null;
		}
		Uri authority = NovoSdk.getConfiguration().getAppContentAuthority();
		if(authority != null){
			return Uri.withAppendedPath(authority, path);
		}
		return Uri.parse("content://" + path);
	}

	public static Loader<Cursor> emptyCursorLoader(Context context) {
		// A cursor with one _id column and no rows, so callers get an empty result rather than
		// null.
		MatrixCursor c = new MatrixCursor(new String[]{"_id"});
		return new ResultLoader<Cursor>(c, context);
	}

	public static <T> Loader<List<T>> emptyListLoader(Context context) {
		return new ResultLoader<List<T>>(Collections.<T>emptyList(), context);
	}

	public static Exception getError(Loader<?> loader) {
		if (loader instanceof NovoLoaderExtensions) {
			return ((NovoLoaderExtensions) loader).getError();
		} else {
			return null;
		}
	}

	public static PagingInfo getPagingInfo(Loader<?> loader) {
		if (loader instanceof NovoLoaderExtensions) {
			return ((NovoLoaderExtensions) loader).getPagingInfo();
		} else {
			return null;
		}
	}

	public static boolean loadFailed(Loader<?> loader) {
		return getError(loader) != null;
	}

	/**
	 * Returns whether another page load was started; false for loaders without the extensions.
	 */
	public static boolean loadMoreResults(Loader<?> loader) {
		if (loader instanceof NovoLoaderExtensions) {
			return ((NovoLoaderExtensions) loader).loadMoreResults();
		} else {
			return false;
		}
	}

	/**
	 * Success only means that no error is recorded, so any loader without the extensions counts as
	 * succeeded.
	 */
	public static boolean loadSucceeded(Loader<?> loader) {
		return getError(loader) == null;
	}

	public static <T> Loader<T> loaderFor(Context context, ObjectRequest<T> request) {
		return new NovoObjectLoader<T>(context, request);
	}

	public static <T> Loader<T> nullLoader(Context context) {
		return new ResultLoader<T>(null, context);
	}

	public static <T> Loader<T> singleObjectLoader(T data, Context context) {
		return new ResultLoader<T>(data, context);
	}

	/**
	 * Overload for list requests whose response wraps its items in an ItemsContainer; the loader
	 * yields the items, not the wrapper.
	 */
	public static <I, W extends ItemsContainer<I>> Loader<List<I>> loaderFor(Context context, ObjectListRequest<I, W> request) {
		return new NovoObjectListLoader<I, W>(context, request);
	}

}
