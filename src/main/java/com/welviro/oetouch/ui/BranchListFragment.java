/*
 * Lists the branches that stock one product, with each branch's available quantity, address and
 * phone. The product id is set through setProductId or restored from saved state before the loader
 * is created, and without an id the loader returns an empty list. onCreateView reads the user's
 * default branch id from the session. That id moves the matching branch to the top of the loaded
 * results and marks its row with an asterisk and an indicator. Tapping a phone number opens a dial
 * intent.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.BranchViewHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

import java.util.List;

public class BranchListFragment extends PageFragment 
	implements ItemListAdapter.ViewBinder<BranchAvail>, LoaderManager.LoaderCallbacks<List<BranchAvail>> {
	
	@UIOutlet(R.id.list_view)
	private ListView listView;
	@UIOutlet(R.id.title_view)
	private TextView titleView;
	
	private ItemListAdapter<BranchAvail> adapter;

	/**
	 * Null or empty means no branch request is made.
	 */
	private String productId;
	/**
	 * Stays null when there is no user or no default branch, and then isDefaultBranch is false for
	 * every row.
	 */
	private String defaultBranchId;
	
	/**
	 * Non-static inner class because onClick calls the fragment's dialPhone.
	 */
	private class PhoneClickListener implements View.OnClickListener {

        private String phone;
		
		public PhoneClickListener(String phone) {
			this.phone = phone;
			}
		
		@Override
		public void onClick(View v) {
			dialPhone(phone);
		}
	}
	
	/**
	 * Empty numbers are ignored, and if buildDialIntent returns null no activity is started.
	 */
	private void dialPhone(String phone) {
		if(StringUtils.isNullOrEmpty(phone)) { return; }
		
		Intent intent = CommunicationIntents.buildDialIntent(getActivity(), phone);
		if(intent != null) {
			startActivity(intent);
		}
	}
	
	private ItemListAdapter<BranchAvail> createAdapter() {
		return new ItemListAdapter<BranchAvail>(getActivity(), R.layout.list_item_branch, this);
	}
	
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initiate the asynctask loader if needed
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			// Uses the same "product_id" key that onSaveInstanceState writes; onCreate runs before
			// onActivityCreated starts the loader, so the restored id is in place.
			productId = savedInstanceState.getString("product_id");
		}
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View rv = super.inflatePage(inflater, parent, R.layout.simple_titled_list, R.id.content_host);
		
		titleView.setText(R.string.title_branch_avail);
		
		adapter = createAdapter();
		listView.setAdapter(adapter);
		
		ContentHost contentHost = getContentHost();
		contentHost.setEmptyCaption(R.string.no_branches_found);
		contentHost.setEmptyImage(R.drawable.ic_branches_empty);
		contentHost.setErrorCaption(R.string.msg_branches_error);
		contentHost.setContentSource(adapter);
		
		User user = SessionManager.getUser();
		if(user != null) {
			AuthBranch defaultBranch = user.getDefaultBranch();
			if(defaultBranch != null) {
				// Read here, before onActivityCreated starts the loader, so onLoadFinished can
				// compare each row against it.
				this.defaultBranchId = defaultBranch.getId();
			}
		}

		return rv;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Skipped when null, so a restore yields null again.
		if(productId != null) {
			outState.putString("product_id", productId);
		}
	}
	
	@Override
	protected void configureActionBar(ActionBarConfig config) {
		config.setTitleRes(R.string.title_product_detail);
	}
	
	@Override
	public void bindView(View rowView, BranchAvail branch, boolean dropDown) {
		BranchViewHolder holder = BranchViewHolder.fromView(rowView);
		Resources res = getResources();
		
		Address branchAddr = branch.getAddress();
		String branchName = branch.getName();
		boolean isDefault = isDefaultBranch(branch);
		
		if(isDefault) {
			// The default branch gets a leading asterisk, so "Main St" is shown as "*Main St".
			branchName = "*" + branchName;
		}
		
		holder.nameView.setText(branchName);
		holder.availabilityView.setText(
				ProductTextFormatter.getQtyAvailText(branch.getAvailQty(), 
						branch.getAvailUom(), branch.getAvailDate(), 
						null, getActivity()));
		
		// The address is assumed non-null; an empty one hides the address line.
		if(branchAddr.isEmpty()) {
			holder.addressView.setVisibility(View.GONE);
		}
		else {
			holder.addressView.setVisibility(View.VISIBLE);
			holder.addressView.setText(
					res.getString(
							R.string.single_line_addr, 
							branchAddr.getAddressLine1(),
							branchAddr.getLocality(),
							branchAddr.getRegion(), 
							branchAddr.getPostalCode()));
		}
		
		holder.detailView.setVisibility(View.GONE);
		holder.defaultIndicator.setVisibility(isDefault ? View.VISIBLE : View.GONE);
		
		String phone = branch.getPhone();
		if(StringUtils.isNullOrEmpty(phone)) {
			holder.phoneView.setVisibility(View.GONE);
		}
		else {
			holder.phoneView.setVisibility(View.VISIBLE);
			holder.phoneView.setText(phone);
			holder.phoneView.setOnClickListener(new PhoneClickListener(phone));
		}
	}

	@NonNull
	@Override
	public android.support.v4.content.Loader<List<BranchAvail>> onCreateLoader(
			int id, Bundle args) {
		// The empty loader is returned without startLoading, so no progress indicator is shown.
		if(StringUtils.isNullOrEmpty(productId)) {
			// Just return an empty loader in this case
			return NovoLoader.emptyListLoader(getContext());
		}
		
		android.support.v4.content.Loader<List<BranchAvail>> loader =
			BranchManager.loadBranchAvail(getActivity(), 
						productId);
		
		getContentHost().startLoading();
		return loader;
	}

	@Override
	public void onLoaderReset(@NonNull android.support.v4.content.Loader<List<BranchAvail>> loader) {
		getContentHost().stopLoading();
		adapter.setItems(null);
	}

	@Override
	public void onLoadFinished(
			@NonNull android.support.v4.content.Loader<List<BranchAvail>> loader,
			List<BranchAvail> items) {
		if(NovoLoader.getError(loader) == null) {
			// See if we can move the default branch to the top of the list
			BranchAvail defaultBranch = null;
			// Only the first matching branch is moved, so [A, B, Default, C] becomes [Default, A,
			// B, C]. The list must be non-null and modifiable.
			for(BranchAvail branch : items) {
				if(isDefaultBranch(branch)) {
					defaultBranch = branch;
					break;
				}
			}
			
			if(defaultBranch != null) {
				items.remove(defaultBranch);
				items.add(0, defaultBranch);
			}
			
			listView.setAdapter(adapter);
			adapter.setItems(items);
			getContentHost().stopLoading();
		}
		else {
			getContentHost().showError();
		}
	}
	
	/**
	 * Compares the row's getBranch value with the id taken from the user's default branch; false
	 * when no default was found.
	 */
	private boolean isDefaultBranch(BranchAvail branch) {
		return defaultBranchId != null && defaultBranchId.equals(branch.getBranch());
	}
}
