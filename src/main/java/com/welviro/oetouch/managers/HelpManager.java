/*
 * Creates a loader that fetches the custom help pages as a list of HTML strings via a GET request.
 * HtmlPagesList is the response container whose pages list is exposed as its items so the list
 * request can pull the strings out.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class HelpManager {
	
	public static Loader<List<String>> loadHelpPages(Context context) {
		ObjectListRequest<String, HtmlPagesList> request = ObjectListRequest.GET("/oetouch/customhelppages", String.class, HtmlPagesList.class);
		return NovoLoader.loaderFor(context, request);
	}
	
	public static class HtmlPagesList implements ItemsContainer<String> {
		private List<String> pages;

		@Override
		public List<String> getItems() {
			return pages;
		}
		
		public List<String> getPages() {
			return pages;
		}
		
		public void setPages(List<String> pages) {
			this.pages = pages;
		}
	}

}
