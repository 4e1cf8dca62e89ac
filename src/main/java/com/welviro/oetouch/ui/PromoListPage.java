/*
 * Lists promotions from a loader, sorted by description, and opening one pushes a product search
 * filtered by that promotion. The loader with id 0 starts in onActivityCreated, and onCreateLoader
 * shows the content host's loading state. onLoadFinished then either sorts and fills the adapter
 * or shows the error caption, and a loader reset empties the adapter. The content host also
 * receives the empty caption, the empty image and the adapter as its content source.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.PromoManager;
import com.welviro.oetouch.model.PromoInfo;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PromoListPage extends PageFragment
	implements  AdapterView.OnItemClickListener,
			ItemListAdapter.ViewBinder<PromoInfo>,
			LoaderManager.LoaderCallbacks<List<PromoInfo>>
{
	@UIOutlet(R.id.list_view)
	private ListView listView;
	private ItemListAdapter<PromoInfo> adapter;

	private ItemListAdapter<PromoInfo> createAdapter()
	{
		return new ItemListAdapter<>(getActivity(), R.layout.list_item_promo, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retval = inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);

		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		ContentHost contentHost = getContentHost();
		contentHost.setEmptyCaption(R.string.no_promos_found);
		contentHost.setEmptyImage(R.drawable.ic_promos_empty);
		contentHost.setErrorCaption(R.string.msg_promos_error);
		contentHost.setContentSource(adapter);

		return retval;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PromoInfo promo = (PromoInfo)listView.getItemAtPosition(position);
		// Rows with no item at that position are ignored.
		if(promo != null)
			openProductSearch(promo);
	}

	@Override
	protected void configureActionBar(ActionBarConfig actionBar)
	{
		actionBar.setTitleRes(R.string.title_promos);
		actionBar.setMenuRes(R.menu.cart_only);
	}

	@Override
	public void bindView(View view, PromoInfo item, boolean dropDown)
	{
		TextIconHolder holder = TextIconHolder.fromView(view);
		holder.titleView.setText(item.getDescription());
		// The subtitle is the product count formatted into the label string.
		holder.subtitleView.setText(getResources().getString(R.string.promo_prd_ct_label, item.getProductCount()));
	}

	@Override
	@NonNull
	public Loader<List<PromoInfo>> onCreateLoader(int id, Bundle args)
	{
		getContentHost().startLoading();
		return PromoManager.loadPromos(getActivity());
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<PromoInfo>> loader)
	{
		getContentHost().stopLoading();
		adapter.setItems(null);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<PromoInfo>> loader, List<PromoInfo> list)
	{
		Throwable error = NovoLoader.getError(loader);
		if(error == null) {
			// Sorts the loader's list in place, ignoring case, with null descriptions ordered as
			// empty, e.g. null, "Fall", "bulk" becomes null, "bulk", "Fall".
			Collections.sort(list, new DescriptionComparator());
			adapter.setItems(list);
			getContentHost().stopLoading();
		}
		else
			getContentHost().showError();
	}

	private static class DescriptionComparator implements Comparator<PromoInfo>
	{
		@Override
		public int compare(PromoInfo left, PromoInfo right)
		{
			String dl = getDescriptionOrEmpty(left);
			String dr = getDescriptionOrEmpty(right);

			return dl.compareToIgnoreCase(dr);
		}

		/**
		 * A null item or description counts as the empty string, so compare never meets a null.
		 */
		private String getDescriptionOrEmpty(PromoInfo poi)
		{
			String retval = "";

			if(poi != null)
			{
				String desc = poi.getDescription();
				if(desc != null)
					retval = desc;
			}

			return retval;
		}
	}

	private void openProductSearch(PromoInfo promoInfo)
	{
		ProductSearchPage.SearchInfo searchInfo = new ProductSearchPage.SearchInfo();
		// The promo's family is the search filter, and its description is the name shown for that
		// search.
		searchInfo.setSearchPromo(promoInfo.getFamily());
		searchInfo.setSearchPromoName(promoInfo.getDescription());

		ProductSearchPage psp = new ProductSearchPage();
		psp.setSearchInfo(searchInfo);

		getNavigator().pushPage(psp);
	}
}
