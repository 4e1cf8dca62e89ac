/*
 * Shows the signed-in session's profile as a sectioned card list with four sections: the user
 * name, the ship-to customer, the bill-to customer and, for sessions that are not customers, a
 * list of contacts loaded in the background. ProfileAdapter builds the first three sections from
 * SessionManager each time rebuild runs. The loader callbacks fill or clear only the contacts
 * section and switch the content host between loading, content and error states. A tapped row is
 * routed by its row id to a picker, a contact detail page, the dialer or an email composer. The
 * phone, email and map buttons inside rows start the same actions through small listener classes.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ContactManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Email;
import com.welviro.oetouch.model.Phone;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.ContactViewHolder;
import com.welviro.oetouch.ui.holders.CustomerViewHolder;
import com.welviro.oetouch.ui.holders.SplitFieldHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the list's item click listener and the contacts loader's callbacks, so the list
 * rows and the loader results meet here in one object.
 */
public class ProfileFragment extends PageFragment
    implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Contact>>
{
    @UIOutlet(R.id.list_view)
    private ListView listView;

    /**
     * Created in onCreateView, so the loader callbacks and onPageShown, which all use it, must
     * only run after the view exists.
     */
    private ProfileAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Only non-customer sessions load contacts. For customers the contacts section stays
        // empty, so getSectionCount hides it. Loader id 0 is the only loader used here, and
        // initLoader reuses an existing loader with that id instead of starting a new load.
        if (!SessionManager.isCustomer())
            getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // listView is never assigned in this class. It must already be filled when
        // inflatePage returns, since it is used on the next lines.
        View view = inflatePage(inflater, container, R.layout.simple_list_grouped, R.id.content_host);

        // The constructor already runs rebuild, so the session sections are filled before the list
        // first draws.
        adapter = new ProfileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Dividers and row spacing come from the card layouts and headings, so the list's own
        // divider is turned off.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(UIUtils.getColor(getContext(), R.color.lt_gray_bg));

        // The content host watches the adapter. Its error caption is what showError displays when
        // the contacts load fails.
        getContentHost().setContentSource(adapter);
        getContentHost().setErrorCaption(R.string.msg_profile_error);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Ids come from ProfileRow.id through getItemIdAt. Headers give -1, and title, bill-to
        // customer, salesperson and fixed ship-to rows carry 0, so taps on them match no branch
        // and do nothing.
        if (id == ProfileAdapter.CHANGE_CUST_ID) {
            // Only the ship-to row of a customer session with more than one ship-to carries
            // CHANGE_CUST_ID.
            getMainActivity().showShipToPicker();
        } else if (id == ProfileAdapter.DETAILS_ID) {
            // DETAILS_ID is given only to rows added by setContacts, whose value is always a
            // Contact, so the cast holds.
            Contact contact = (Contact) adapter.getItem(position);
            ContactDetailFragment detailFragment = new ContactDetailFragment();
            detailFragment.setContact(contact);
            getNavigator().pushPage(detailFragment);
        } else if (id == ProfileAdapter.PHONE_ID) {
            Contact contact = (Contact) adapter.getItem(position);
            // PHONE_ID rows always hold a Contact built in rebuild. Only the first phone is
            // dialled, and an empty phone list is ignored.
            if (CollectionUtils.hasItems(contact.getPhones()))
                dialPhone(contact.getPhones().get(0).getNumber());
        } else if (id == ProfileAdapter.EMAIL_ID) {
            Contact contact = (Contact) adapter.getItem(position);
            if (CollectionUtils.hasItems(contact.getEmails()))
                composeEmail(contact.getEmails().get(0).getAddress());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false for any other item lets other handlers in the chain take it. This item
        // exists only in the employee menu set in configureActionBar.
        if (item.getItemId() != R.id.menu_change_cust)
            return false;
        getMainActivity().showCustomerPicker(true);
        return true;
    }

    @Override
    public void onPageShown()
    {
        // The session's user or ship-to may have changed while the page was hidden. Rebuilding
        // also replaces the contacts list with an empty one, so the loader is restarted to fill it
        // again.
        adapter.rebuild();
        if (!SessionManager.isCustomer())
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void configureActionBar(ActionBarConfig actionBar)
    {
        actionBar.setTitleRes(R.string.title_profile);

        // Customers get no menu, so the change-customer item is only reachable by employees.
        if (!SessionManager.isCustomer())
            actionBar.setMenuRes(R.menu.profile_employee);
    }

    @NonNull
    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args)
    {
        // Each load turns on the host's loading state here. onLoadFinished and onLoaderReset are
        // what turn it off again.
        getContentHost().startLoading();
        return ContactManager.loadContacts(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Contact>> loader, List<Contact> data)
    {
        // Failures are read from the loader itself, not from the data. A null error means the load
        // succeeded, even if data is null or empty.
        Exception error = NovoLoader.getError(loader);
        if (error == null) {
            // A null or empty result clears the contacts section, which then hides itself.
            adapter.setContacts(data);
            getContentHost().stopLoading();
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, error);
            // Clears any contacts from an earlier load so no stale rows remain beside the error
            // state.
            adapter.setContacts(null);
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Contact>> loader)
    {
        // After a reset the old list must not be shown, so loading stops and the contacts section
        // is emptied.
        getContentHost().stopLoading();
        adapter.setContacts(null);
    }

    private void dialPhone(String phoneNumber)
    {
        // Null or empty numbers are skipped. The dial intent builder may return null, and then
        // nothing is started.
        if (!StringUtils.isNullOrEmpty(phoneNumber)) {
            Intent intent = CommunicationIntents.buildDialIntent(getActivity(), phoneNumber);
            if (intent != null)
                startActivity(intent);
        }
    }

    private void composeEmail(String emailAddress)
    {
        // Null or empty addresses are skipped. Subject and body are passed as null.
        if (!StringUtils.isNullOrEmpty(emailAddress))
            startActivity(CommunicationIntents.buildEmailIntent(emailAddress, null, null));
    }

    private void openAddressMap(Address address)
    {
        // If no map intent can be built for the address, nothing is started.
        Intent intent = CommunicationIntents.buildMapIntent(address);
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Holds the address of the customer bound at bind time. A new listener is set on every bind,
     * so a recycled card never opens the previous row's address.
     */
    private class AddressClickListener implements View.OnClickListener
    {
        private final Address address;

        public AddressClickListener(Address address)
        {
            this.address = address;
        }

        @Override
        public void onClick(View v)
        {
            openAddressMap(address);
        }
    }

    private class ContactClickListener implements View.OnClickListener
    {
        /**
         * Holds a phone number or an email address. The button's view id, not the text, decides
         * whether it dials or composes, so a listener on any other view does nothing.
         */
        private String text;

        public ContactClickListener(String text)
        {
            this.text = text;
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.email_button:
                    composeEmail(text);
                    break;
                case R.id.phone_button:
                    dialPhone(text);
                    break;
            }
        }
    }

    /**
     * Keeps section headers and row lists side by side, both indexed by section. The id of each
     * row tells onItemClick what a tap means, and the type of each row chooses both its view type
     * and its binder.
     */
    private class ProfileAdapter extends SectionedAdapter
    {
        /**
         * The ids start at 1 because 0 marks rows that ignore taps and -1 is returned for header
         * positions.
         */
        public static final long CHANGE_CUST_ID = 1;
        public static final long PHONE_ID = 2;
        public static final long EMAIL_ID = 3;
        public static final long DETAILS_ID = 4;

        /**
         * Must equal the index of contactsSec in the list built by rebuild, and that
         * section must stay last: getSectionCount hides it by dropping the final header, so any
         * other position would hide the wrong section.
         */
        public static final int CONTACTS_SECTION = 3;

        private List<String> headers = new ArrayList<>();
        /**
         * Null until rebuild runs. The constructor calls rebuild, so every other method sees four
         * lists.
         */
        private List<List<ProfileRow>> sections;

        public ProfileAdapter()
        {
            rebuild();
        }

        public void setContacts(List<Contact> contacts)
        {
            // The contacts list is edited in place, so the other sections keep their rows. It is a
            // fresh ArrayList from rebuild, so clear and add work on it.
            List<ProfileRow> rows = sections.get(CONTACTS_SECTION);
            rows.clear();
            if (CollectionUtils.hasItems(contacts)) {
                for (Contact contact : contacts)
                    rows.add(new ProfileRow(ProfileRow.CONTACT_ROW, DETAILS_ID, contact));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getSectionCount()
        {
            // The contacts section is hidden while it has no rows
            if (CollectionUtils.isEmpty(sections.get(CONTACTS_SECTION)))
                return headers.size() - 1;
            return headers.size();
        }

        @Override
        public int getSectionItemCount(int section)
        {
            return sections.get(section).size();
        }

        @Override
        public long getItemIdAt(PositionInfo position)
        {
            // An item index of -1 marks a header position. Returning -1 keeps it clear of every
            // click id.
            if (position.itemIndex == -1)
                return -1;
            return sections.get(position.section).get(position.itemIndex).id;
        }

        @Override
        public int getItemViewTypeAt(PositionInfo position)
        {
            // The row type is used directly as the ListView view type, so convertView is only ever
            // a view built by the same binder.
            return sections.get(position.section).get(position.itemIndex).type;
        }

        @Override
        public Object getSectionHeader(int section)
        {
            return headers.get(section);
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent)
        {
            String text = (String) getSectionHeader(section);
            // Headers are drawn as card headings and may reuse convertView.
            return StdListHeadings.cardHeading(ProfileFragment.this.getActivity(), convertView, text);
        }

        @Override
        public Object getItemObject(PositionInfo position)
        {
            return sections.get(position.section).get(position.itemIndex).value;
        }

        @Override
        public View getItemView(PositionInfo pos, View cv, ViewGroup parent)
        {
            // The switch picks one binder per row type. All four ProfileRow types are covered.
            final ProfileRow row = sections.get(pos.section).get(pos.itemIndex);
            View v = null;
            switch (row.type) {
                case ProfileRow.TITLE_HEADING:
                    v = bindTitleView((String) row.value, cv, parent);
                    break;
                case ProfileRow.CUSTOMER_INFO:
                    // A ship-to row marked CHANGE_CUST_ID is drawn with the change-customer
                    // styling.
                    boolean canChangeCust = (row.id == CHANGE_CUST_ID);
                    v = bindCustomerView((Customer) row.value, canChangeCust, cv, parent);
                    break;
                case ProfileRow.CONTACT_ROW:
                    v = bindContactView((Contact) row.value, cv, parent);
                    break;
                case ProfileRow.SALES_INFO:
                    // SALES_INFO rows always hold the pair of inside and outside salesperson names
                    // made in rebuild. Either name may be empty.
                    v = bindSalespersonView((Pair<String, String>) row.value, cv, parent);
                    break;
            }

            return v;
        }

        @Override
        public int getItemViewTypeCount()
        {
            // Matches the four ProfileRow types, 0 to 3.
            return 4;
        }

        public void rebuild()
        {
            // Everything is read again from SessionManager on each call. Only the contacts section
            // is left empty, waiting for setContacts.
            Resources res = ProfileFragment.this.getResources();

            // The header order must match the order of the four section lists joined at the end of
            // this method, because both are looked up by the same section index.
            headers.clear();
            headers.add(res.getString(R.string.section_user_name));
            headers.add(res.getString(R.string.section_shipto_addr));
            headers.add(res.getString(R.string.section_billto_addr));
            headers.add(res.getString(R.string.section_contacts));

            ProfileRow row;
            List<ProfileRow> usernameSec = new ArrayList<>();
            List<ProfileRow> shiptoSec = new ArrayList<>();
            List<ProfileRow> billtoSec = new ArrayList<>();
            List<ProfileRow> contactsSec = new ArrayList<>();

            // The user name and bill-to info are only added when a user is logged in.
            boolean canChangeCust = false;
            User user = SessionManager.getUser();
            if (user != null) {
                // A first name of "Ann" and a last name of "Lee" gives the title "Ann Lee".
                String displayName = String.format("%s %s", user.getContactFirstName(), user.getContactLastName());
                usernameSec.add(new ProfileRow(ProfileRow.TITLE_HEADING, 0, displayName));

                // The logged-in user's own customer goes into the bill-to section
                Customer billTo = new Customer();
                // The bill-to card comes from the user's own customer fields, not from the
                // session's ship-to.
                billTo.setName(user.getCustomerName());
                billTo.setCustomerId(user.getCustomerId());
                billTo.setAddress(user.getAddress());
                row = new ProfileRow(ProfileRow.CUSTOMER_INFO, 0, billTo);
                billtoSec.add(row);

                // The phone is wrapped in a contact with no name, so bindContactView wires its
                // button to dial directly. PHONE_ID also makes a tap on the row dial.
                if (!StringUtils.isNullOrEmpty(user.getBillToPhone())) {
                    Contact contact = new Contact();
                    contact.setPhones(CollectionUtils.listOf(new Phone(user.getBillToPhone())));
                    billtoSec.add(new ProfileRow(ProfileRow.CONTACT_ROW, PHONE_ID, contact));
                }
                if (!StringUtils.isNullOrEmpty(user.getBillToEmail())) {
                    Contact contact = new Contact();
                    contact.setEmails(CollectionUtils.listOf(new Email(user.getBillToEmail())));
                    billtoSec.add(new ProfileRow(ProfileRow.CONTACT_ROW, EMAIL_ID, contact));
                }
                // One name is enough. An inside name "Kim" and an empty outside name still add a
                // row holding ("Kim", "").
                if (!StringUtils.isNullOrEmpty(user.getInsideSalesperson())
                        || !StringUtils.isNullOrEmpty(user.getOutsideSalesperson())) {
                    billtoSec.add(new ProfileRow(ProfileRow.SALES_INFO, 0,
                        Pair.create(user.getInsideSalesperson(), user.getOutsideSalesperson())));
                }
                // For example, a customer session with two ship-tos may change ship-to from the
                // card, but one with a single ship-to may not. Employees use the menu instead.
                if (SessionManager.isCustomer() && CollectionUtils.itemCount(user.getShipTos()) > 1) {
                    canChangeCust = true;
                }
            }

            // The session's customer goes into the ship-to section
            Customer shipTo = SessionManager.getShipTo();
            if (shipTo == null)
                shipTo = new Customer();

            // canChangeCust is still false here when no user is logged in.
            row = new ProfileRow(ProfileRow.CUSTOMER_INFO, canChangeCust ? CHANGE_CUST_ID : 0, shipTo);
            shiptoSec.add(row);

            // Phone and email rows are added only when the ship-to has entries. Each row wraps the
            // whole list, but only the first entry is shown or used.
            if (CollectionUtils.hasItems(shipTo.getPhones())) {
                Contact contact = new Contact();
                contact.setPhones(shipTo.getPhones());
                shiptoSec.add(new ProfileRow(ProfileRow.CONTACT_ROW, PHONE_ID, contact));
            }
            if (CollectionUtils.hasItems(shipTo.getEmails())) {
                Contact contact = new Contact();
                contact.setEmails(shipTo.getEmails());
                shiptoSec.add(new ProfileRow(ProfileRow.CONTACT_ROW, EMAIL_ID, contact));
            }
            if (!StringUtils.isNullOrEmpty(shipTo.getInsideSalesperson())
                    || !StringUtils.isNullOrEmpty(shipTo.getOutsideSalesperson())) {
                shiptoSec.add(new ProfileRow(ProfileRow.SALES_INFO, 0,
                    Pair.create(shipTo.getInsideSalesperson(), shipTo.getOutsideSalesperson())));
            }

            // This order makes contactsSec index 3, which CONTACTS_SECTION relies on. With no
            // user, the user name and bill-to lists stay empty, but their headers are still
            // counted.
            sections = CollectionUtils.listOf(usernameSec, shiptoSec, billtoSec, contactsSec);
            // Tells the list that the sections were replaced so it redraws.
            notifyDataSetChanged();
        }

        private View bindTitleView(String title, View cv, ViewGroup parent)
        {
            // A view is inflated only when there is none to reuse. attachToRoot is false because
            // the ListView adds the row itself.
            if (cv == null) {
                LayoutInflater inflater = LayoutInflater.from(ProfileFragment.this.getContext());
                cv = inflater.inflate(R.layout.simple_list_card, parent, false);
            }

            TextIconHolder holder = TextIconHolder.fromView(cv);
            // Size, weight and color are set on every bind, since a reused view keeps whatever was
            // set on it last. setTextSize with a bare number uses sp units.
            holder.titleView.setTextSize(17);

            TextView titleView = holder.titleView;
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            holder.titleView.setTextColor(UIUtils.getColor(ProfileFragment.this.getContext(), R.color.app_primary));

            holder.titleView.setText(title);
            return cv;
        }

        private View bindCustomerView(Customer customer, boolean canChangeCustomer, View cv, ViewGroup parent)
        {
            if (cv == null) {
                LayoutInflater inflater = LayoutInflater.from(ProfileFragment.this.getContext());
                cv = inflater.inflate(R.layout.list_item_customer_card, parent, false);
            }

            CustomerViewHolder holder = CustomerViewHolder.fromView(cv);
            // canChangeCustomer is passed as the last style flag, so only CHANGE_CUST_ID ship-to
            // rows get the change styling.
            holder.applyStyle(CustomerViewHolder.Style.Underline, false, true, canChangeCustomer);
            holder.bind(customer);

            // Without an address the map button is hidden. This keeps a recycled card from showing
            // the previous customer's map button.
            if (customer.getAddress() != null) {
                holder.mapButton.setVisibility(View.VISIBLE);
                holder.mapButton.setImageResource(R.drawable.ic_map);
                holder.mapButton.setOnClickListener(new AddressClickListener(customer.getAddress()));
            } else {
                holder.mapButton.setVisibility(View.GONE);
            }

            return cv;
        }

        private View bindContactView(Contact contact, View cv, ViewGroup parent)
        {
            if (cv == null) {
                LayoutInflater inflater = LayoutInflater.from(ProfileFragment.this.getContext());
                cv = inflater.inflate(R.layout.list_item_contact, parent, false);
            }

            ContactViewHolder itemHolder = ContactViewHolder.fromView(cv);
            // Only contacts with a name use blocks. The phone and email rows built in
            // rebuild have no name, so their buttons dial or compose directly.
            boolean useBlocks = false;

            if (StringUtils.isNullOrEmpty(contact.getFirstName())
                && StringUtils.isNullOrEmpty(contact.getLastName())) {
                itemHolder.nameView.setVisibility(View.GONE);
            } else {
                useBlocks = true;
                itemHolder.nameView.setVisibility(View.VISIBLE);
                String name = String.format("%s %s", contact.getFirstName(), contact.getLastName());
                itemHolder.nameView.setText(name);
            }

            List<Phone> phones = contact.getPhones();
            if (CollectionUtils.hasItems(phones)) {
                Phone phone = phones.get(0);
                itemHolder.phoneRow.setVisibility(View.VISIBLE);
                itemHolder.phoneView.setText(phone.getNumber());
                // The button cannot take focus, so the ListView can still deliver taps on the row
                // to onItemClick.
                itemHolder.phoneButton.setFocusable(false);
                itemHolder.phoneButton.setFocusableInTouchMode(false);

                if (!useBlocks) {
                    itemHolder.phoneButton.setOnClickListener(new ContactClickListener(phone.getNumber()));
                } else {
                    // Clearing the listener stops a recycled view from keeping an earlier row's
                    // dial action.
                    itemHolder.phoneButton.setOnClickListener(null);
                }
            } else {
                itemHolder.phoneRow.setVisibility(View.GONE);
            }

            List<Email> emails = contact.getEmails();
            if (CollectionUtils.hasItems(emails)) {
                Email email = emails.get(0);
                itemHolder.emailRow.setVisibility(View.VISIBLE);
                itemHolder.emailView.setText(email.getAddress());
                itemHolder.emailButton.setFocusable(false);
                itemHolder.emailButton.setFocusableInTouchMode(false);
                if (!useBlocks) {
                    itemHolder.emailButton.setOnClickListener(new ContactClickListener(email.getAddress()));
                } else {
                    // The email button is cleared for the same reason as the phone button above.
                    itemHolder.emailButton.setOnClickListener(null);
                }
            } else {
                itemHolder.emailRow.setVisibility(View.GONE);
            }

            return cv;
        }

        private View bindSalespersonView(Pair<String, String> salespersons, View cv, ViewGroup parent)
        {
            if (cv == null) {
                LayoutInflater inflater = LayoutInflater.from(ProfileFragment.this.getContext());
                cv = inflater.inflate(R.layout.list_item_slspsn_card, parent, false);
            }

            SplitFieldHolder fieldHolder = SplitFieldHolder.fromView(cv);
            // first is the inside salesperson and second the outside, as paired in rebuild.
            fieldHolder.bind(salespersons.first, salespersons.second);
            return cv;
        }
    }

    /**
     * One immutable list row. type picks the view and binder, id tells onItemClick what a tap
     * does, and value holds the data, whose class depends on type.
     */
    private static class ProfileRow
    {
        /**
         * These values double as ListView view types, so they must stay from 0 to one less than
         * getItemViewTypeCount.
         */
        public final static int TITLE_HEADING = 0;
        public final static int CUSTOMER_INFO = 1;
        public final static int CONTACT_ROW = 2;
        public final static int SALES_INFO = 3;

        public final int type;
        public final long id;
        public final Object value;

        public ProfileRow(int row_type, long id, Object value)
        {
            this.type = row_type;
            this.id = id;
            this.value = value;
        }
    }
}
