/*
 * Lets the user choose a customer in one of two modes, decided by whether the
 * "cust_search.ship_addrs" list is passed in. With that list it shows the addresses sorted with
 * the user's default ship-to first, filters them locally and pre-checks the current selection;
 * without it, typed or scanned text drives a server search through loader id 1. Every exit goes
 * through finishWithSelection, which returns an ACTION_PICK intent with the chosen id and whether
 * a previous address was given. The scan button launches BarcodeCaptureActivity, and its result is
 * written into the search field before searching.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.holders.CustomerViewHolder;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.oetouch.util.CartUtils;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomerSearchActivity extends OETActivity
implements TextView.OnEditorActionListener,
		   ClearableEditText.OnTextClearedListener,
		   View.OnClickListener,
		   AdapterView.OnItemClickListener,
		   LoaderManager.LoaderCallbacks<List<Customer>>,
		   OptionDialog.OnOptionSelectedListener
{
	@UIOutlet(R.id.search_text_input)
	private ClearableEditText searchInput;
	@UIOutlet(R.id.scan_button)
	private ImageButton scanButton;
	@UIOutlet(R.id.list_view)
	private ListView listView;
	@UIOutlet(R.id.content_host)
	private ContentHost contentHost;

	/**
	 * Null means server-search mode; otherwise the sorted ship-to list that local filtering works
	 * on.
	 */
	private ArrayList<Customer> customers;
	/**
	 * When false, the back key does nothing and the Up button is hidden, so the user must pick a
	 * row.
	 */
	private boolean backAllowed;
	/**
	 * Id of the ship address to pre-check in the list; it also decides the cust_search.had_prev
	 * result flag.
	 */
	private String selectedShipAddr;

	private CustomerListAdapter adapter;


	private class CustomerListAdapter extends ItemListAdapter<Customer> implements ItemListAdapter.ViewBinder<Customer>
	{
		private final boolean highlightSelected;

		public CustomerListAdapter(Context context, boolean highlightSelected, boolean singleChoice)
		{
			// The single-choice layout is used for the ship-to list, whose ListView runs in
			// CHOICE_MODE_SINGLE.
			super(context, (singleChoice)?(R.layout.list_item_customer_single_choice):(R.layout.list_item_customer), null);

			this.setViewBinder(this);

			this.highlightSelected=highlightSelected;
		}

		@Override
		public void bindView(View view, Customer customer, boolean dropDown)
		{
			CustomerViewHolder holder=CustomerViewHolder.fromView(view);

			holder.applyStyle(CustomerViewHolder.Style.Highlight, true, this.highlightSelected, false);
			holder.bind(customer);
		}
	}


	/**
	 * Puts the customer whose id equals customerId first and the rest in name order; with id "B"
	 * and customers Carl(C), Bob(B), Alice(A) the result is Bob, Alice, Carl. A null id matches no
	 * one, giving plain name order.
	 */
	private static class CustomerComparator implements Comparator<Customer>
	{
		private final String customerId;

		public CustomerComparator(String custId)
		{
			this.customerId=custId;
		}

		@Override
		public int compare(Customer lhs, Customer rhs)
		{
			boolean selectedL=lhs.getCustomerId().equals(this.customerId);
			boolean selectedR=rhs.getCustomerId().equals(this.customerId);

			if(selectedL && selectedR)
				return 0;
			else if(selectedL)
				return -1;
			else if(selectedR)
				return 1;

			// String.compareTo is case-sensitive, so upper-case names sort before lower-case ones.
			return lhs.getName().compareTo(rhs.getName());
		}
	}


	/**
	 * The user's default ship-to index refers to the unsorted incoming list; for example, index 2
	 * picks customers.get(2) before sorting, and an index outside 0..size-1 leaves no preferred
	 * entry.
	 */
	private ArrayList<Customer> sortCustomers(List<Customer> customers)
	{
		if(customers==null)
			return null;

		String prefShipTo=null;
		User user=SessionManager.getUser();
		if(user!=null)
		{
			Integer prefShipToIndex=user.getDefaultShipToIndex();

			int index=CartUtils.valueOrDefault(prefShipToIndex, -1);
			if(index>=0 && index<customers.size())
				prefShipTo=customers.get(index).getCustomerId();
		}

		// Sorting a copy leaves the list read from the intent in its original order.
		ArrayList<Customer> sorted=new ArrayList<>(customers);
		Collections.sort(sorted, new CustomerComparator(prefShipTo));

		return sorted;
	}

	/**
	 * Only called in ship-to mode, where customers is non-null; an empty term restores the full
	 * list.
	 */
	private void filterCustomers(String term)
	{
		List<Customer> filtered;

		if(StringUtils.isNullOrEmpty(term))
			filtered=this.customers;
		else
		{
			filtered=new ArrayList<>();

			for(Customer customer : this.customers)
			{
				if(customer.matches(term))
					filtered.add(customer);
			}
		}

		this.showCustomers(filtered);
	}

	/**
	 * A null or empty id leaves out the custId extra, so the caller gets no new selection; every
	 * exit path sets RESULT_OK.
	 */
	private void finishWithSelection(String custId)
	{
		Intent result=new Intent(Intent.ACTION_PICK);

		if(!StringUtils.isNullOrEmpty(custId))
			result.putExtra("cust_search.custId", custId);

		result.putExtra("cust_search.had_prev", !StringUtils.isNullOrEmpty(this.selectedShipAddr));
		this.setResult(AppCompatActivity.RESULT_OK, result);
		this.finish();
	}

	private void confirmClearCart(String custId)
	{
		OptionDialog dlg=OptionDialog.showConfirmDialog(this.getSupportFragmentManager(), OptionDialog.NO_TEXT, R.string.message_confirm_clear_cart, "confirm-clear");

		// The customer id travels in the dialog's extra data, so onOptionSelected can finish with
		// it once the user answers.
		dlg.getExtraData().putString("cust_search.custId", custId);
		dlg.setOnOptionSelectedListener(this);
	}


	private void setupList()
	{
		if(this.customers!=null)
		{
			this.setTitle(R.string.title_sel_shipto);

			this.adapter=new CustomerListAdapter(this, false, true);
			this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			this.showCustomers(this.customers);
		}
		else
		{
			this.setTitle(R.string.title_cust_search);

			this.adapter=new CustomerListAdapter(this, true, false);
			this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

			UIUtils.requestFocus(this.searchInput, this);
			// With the search field empty, onCreateLoader hands back an empty-list loader, so no
			// request is made until text is entered.
			this.getSupportLoaderManager().initLoader(1, null, this);
		}
	}

	private void performSearch()
	{
		UIUtils.clearFocus(this.searchInput, this);

		if(this.customers!=null)
			this.filterCustomers(UIUtils.getText(this.searchInput));
		else
		{
			// initLoader reuses an existing loader with the same id, so destroying it first forces
			// onCreateLoader to run again with the current text.
			this.getSupportLoaderManager().destroyLoader(1); //cancel any pending load
			this.getSupportLoaderManager().initLoader(1, null, this); //reload
		}
	}

	@Override
	public boolean onSearchQuery(String query)
	{
		UIUtils.clearFocus(this.searchInput, this);
		this.searchInput.setText(query);
		this.performSearch();

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode!=AppCompatActivity.RESULT_OK)
			return;

		// Request code 1 is the barcode scan started from onClick.
		if(requestCode==1)
			this.handleBarcodeResult(data);
	}

	@Override
	public void onBackPressed()
	{
		if(this.backAllowed)
			this.finishWithSelection(null);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.scan_button:
			this.startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), 1);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if(UIUtils.isSearchAction(actionId, event))
			this.performSearch();
		else
			return false;

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows with negative ids are skipped.
		if(id<0)
			return;

		Customer selected=(Customer)this.listView.getItemAtPosition(position);
		if(selected==null)
			return;

		// Picking the current ship-to returns no id. Server-search mode has a null customers list,
		// so a non-empty cart there asks for confirmation before switching.
		if(selected.getCustomerId().equals(SessionManager.getShipToId()))
			this.finishWithSelection(null);
		else if(CollectionUtils.isEmpty(this.customers) && CartManager.getCartCount()>0)
			this.confirmClearCart(selected.getCustomerId());
		else
			this.finishWithSelection(selected.getCustomerId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up button leaves without a selection, like an allowed back press.
		if(item.getItemId()==android.R.id.home)
		{
			this.finishWithSelection(null);
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}


	@Override
	public void onTextCleared(ClearableEditText view)
	{
		if(this.customers!=null)
			this.filterCustomers(null);
	}

	@Override
	protected void onSetupActivity(Bundle savedInstanceState)
	{
		super.onSetupActivity(savedInstanceState);

		this.setContentView(R.layout.simple_list_with_search);
		UIUtils.connectUIOutlets(this);

		this.searchInput.setOnEditorActionListener(this);
		this.searchInput.setOnTextClearedListener(this);
		this.searchInput.setHint(R.string.cust_search_hint);
		InputUtils.configureInputs(this, this.searchInput);
		this.scanButton.setOnClickListener(this);

		this.backAllowed=false;
		// Defaults set before reading the intent mean a missing intent gives server-search mode
		// with back disabled.
		this.customers=null;
		this.selectedShipAddr=null;

		Intent startIntent=this.getIntent();
		if(startIntent!=null)
		{
			this.backAllowed=startIntent.getBooleanExtra("cust_search.backAllowed", false);
			this.customers=this.sortCustomers(startIntent.getParcelableArrayListExtra("cust_search.ship_addrs"));
			this.selectedShipAddr=startIntent.getStringExtra("cust_search.sel_ship_addr");
		}

		ActionBar ab=this.getSupportActionBar();
		if(ab!=null)
		{
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(this.backAllowed);
		}

		// setupList creates the adapter, so it must run before the adapter is handed to the
		// ListView and ContentHost.
		this.setupList();
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.adapter);

		this.contentHost.setEmptyCaption(R.string.no_customers_found);
		this.contentHost.setEmptyImage(R.drawable.ic_search_empty);
		this.contentHost.setErrorCaption(R.string.msg_cust_search_error);
		this.contentHost.setContentSource(this.adapter);
	}

	private void handleBarcodeResult(Intent data)
	{
		BarcodeResult barcode=BarcodeResult.fromIntent(data);

		if(barcode==null)
			return;

		String text=barcode.getBarcode();

		if(!StringUtils.isNullOrEmpty(text))
		{
			this.searchInput.setText(text);
			this.performSearch();
		}
	}

	@Override
	@NonNull
	public Loader<List<Customer>> onCreateLoader(int id, Bundle args)
	{
		Loader<List<Customer>> loader;

		// The term is read when the loader is created, which is why callers set the search text
		// before reloading.
		final String term=UIUtils.getText(this.searchInput);
		if(!StringUtils.isNullOrEmpty(term))
		{
			NovoUser user = NovoUser.getCurrentUser();
			String alias = user.getAlias();
			// The alias is used as salesperson id when present, otherwise the user's identity; the
			// request queries that salesperson's customers with the term as keywords.
			String salespersonId = StringUtils.isNullOrEmpty(alias)?(NovoUser.getCurrentUser().getIdentity()):(alias);

			ObjectListRequest<Customer, Customer.CustomerList> request = ObjectListRequest.GET(
					"/salesperson/",
					Customer.class,
					Customer.CustomerList.class);
			request.appendPathComponent(salespersonId);
			request.appendPathComponent("/customers");
			request.addQueryParam("keywords", term);

			loader = NovoLoader.loaderFor(this, request);
			// The loading state is only shown for a real request; the empty-list loader skips it.
			this.contentHost.startLoading();
		}
		else
			loader = NovoLoader.emptyListLoader(this);

		return loader;
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<Customer>> loader, List<Customer> customers)
	{
		// On error the adapter keeps its previous items and the host switches to the error
		// caption.
		if(NovoLoader.getError(loader)==null)
		{
			this.adapter.setItems(customers);
			this.contentHost.stopLoading();
		}
		else
			this.contentHost.showError();
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<Customer>> loader)
	{
		this.contentHost.stopLoading();
		this.adapter.setItems(null);
	}

	@Override
	public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.Option opt)
	{
		// Only YES on the confirm-clear dialog finishes; any other answer leaves the list open.
		if("confirm-clear".equals(tag) && opt== OptionDialog.Option.YES)
		{
			Bundle extra=dialog.getExtraData();
			this.finishWithSelection(extra.getString("cust_search.custId"));
		}
	}

	private void showCustomers(List<Customer> customers)
	{
		this.adapter.setItems(customers);

		final int itemCount=this.adapter.getCount();
		int selectedIndex=-1;

		// Finds the first row whose id equals selectedShipAddr; with no selection, equals(null) is
		// false for each row and nothing gets checked.
		for(int idx=0; idx<itemCount; ++idx)
		{
			Customer customer=(Customer)this.adapter.getItem(idx);
			if(customer.getCustomerId().equals(this.selectedShipAddr))
			{
				selectedIndex=idx;
				break;
			}
		}

		if(selectedIndex>=0)
		{
			final int posNo=selectedIndex;

			// Posting delays the check until the ListView has handled the new adapter items; for
			// example, a match at index 3 checks row 3 on the next UI pass.
			this.listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setItemChecked(posNo, true);
				}
			});
		}
	}
}
