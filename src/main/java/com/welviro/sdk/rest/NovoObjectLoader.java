/*
 * Loads one object from a REST request in the background and records any error for the NovoLoader
 * helpers. After a successful load it watches the request's resource URI, so content changes
 * trigger a reload.
 */
package com.welviro.sdk.rest;

import android.content.Context;

public class NovoObjectLoader<T> extends NovoLoaderBase<T> implements NovoLoaderExtensions {

	private ObjectRequest<T> request;

	public NovoObjectLoader(Context context, ObjectRequest<T> request) {
		super(context);
		this.request = request;
	}

	@Override
	public T loadInBackground() {

		NovoRestCall.Response response = new NovoRestCall<T>(request).execute(getContext());
		error = response.error;
		T result = (T) response.result;
		if (error == null) {
			observeUri(request.getResourceUri());
		}
		return result;
	}

}
