/*
 * Shows one contact as a grouped list: a name card, an address card, then optional sections for
 * phone numbers and email addresses. Tapping a phone or email row starts a dial or email intent.
 * The fragment gets its Contact through setContact or, after recreation, from the saved bundle,
 * and builds the inner ContactDetailAdapter from it in onCreateView. The adapter fixes its section
 * indexes once, in its constructor. The item ids it assigns are what onItemClick switches on to
 * tell phone rows from email rows. The action bar menu starts the ContactIntents insert intent for
 * the shown contact.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Email;
import com.welviro.oetouch.model.Phone;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.intents.ContactIntents;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailFragment extends PageFragment implements AdapterView.OnItemClickListener {

    /**
     * Section 0 is the name and section 1 the address, each turned into one display string up
     * front. The phone and email sections take the next indexes only when their lists have items.
     * The headings list is filled in that same order, so its size is the section count and a
     * section number indexes straight into it.
     */
    private class ContactDetailAdapter extends SectionedAdapter {
        private String name;
        private String address;
        private List<Phone> phones;
        private List<Email> emails;
        private List<String> headings;
        /**
         * A value of -1 marks a section that is absent, so the checks against these fields fall
         * through to the fixed sections or to nothing.
         */
        private int phonesSection = -1;
        private int emailsSection = -1;

        /**
         * The contact must not be null, because its phones and emails are read directly.
         */
        public ContactDetailAdapter(Contact contact) {
            this.name = buildDisplayName(contact);
            this.address = formatAddress(contact);
            this.phones = contact.getPhones();
            this.emails = contact.getEmails();
            Resources res = ContactDetailFragment.this.getResources();
            this.headings = new ArrayList<>();
            this.headings.add(res.getString(R.string.section_contact_name));
            this.headings.add(res.getString(R.string.section_addr));
            if (CollectionUtils.hasItems(this.phones)) {
                this.phonesSection = 2;
                this.headings.add(res.getString(R.string.section_phones));
            }
            if (CollectionUtils.hasItems(this.emails)) {
                // Emails follow phones when phones exist and otherwise take index 2. For example,
                // with both lists present, phones are 2 and emails 3; with emails only, emails are
                // 2.
                this.emailsSection = this.phonesSection > 0 ? this.phonesSection + 1 : 2;
                this.headings.add(res.getString(R.string.section_emails));
            }
        }

        @Override
        public int getSectionCount() {
            return this.headings.size();
        }

        @Override
        public int getItemViewTypeCount() {
            // Type 0 is the plain card used for name and address, and type 1 is the icon row used
            // for phones and emails. This keeps recycled views matched to the layout each builder
            // inflates.
            return 2;
        }

        @Override
        public int getSectionItemCount(int section) {
            if (section == this.phonesSection) {
                return this.phones.size();
            } else if (section == this.emailsSection) {
                return this.emails.size();
            } else {
                // The name and address sections hold exactly one row each, even when the address
                // string is empty.
                return 1;
            }
        }

        @Override
        public Object getSectionHeader(int section) {
            return this.headings.get(section);
        }

        @Override
        public int getItemViewTypeAt(SectionedAdapter.PositionInfo position) {
            if (position.section == this.emailsSection || position.section == this.phonesSection) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public long getItemIdAt(SectionedAdapter.PositionInfo position) {
            // All phone rows share one id and all email rows share another. onItemClick relies on
            // these two values, not on the row position, to choose its action. The card ids 0 and
            // 1 match neither case, so tapping them does nothing.
            if (position.section == 0 || position.section == 1) {
                return position.section;
            } else if (position.section == this.phonesSection) {
                return Long.MAX_VALUE;
            } else if (position.section == this.emailsSection) {
                return Long.MAX_VALUE - 1;
            }
            return -1L;
        }

        @Override
        public Object getItemObject(SectionedAdapter.PositionInfo position) {
            if (position.section == 0) {
                return this.name;
            } else if (position.section == 1) {
                return this.address;
            } else if (position.section == this.phonesSection) {
                return this.phones.get(position.itemIndex);
            } else if (position.section == this.emailsSection) {
                return this.emails.get(position.itemIndex);
            }
            return null;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // Headings are stored as strings, so this cast holds for every section.
            String text = (String) getSectionHeader(section);
            return StdListHeadings.cardHeading(ContactDetailFragment.this.getContext(), convertView, text);
        }

        @Override
        public View getItemView(SectionedAdapter.PositionInfo position, View convertView, ViewGroup parent) {
            if (position.section == 0) {
                return buildCardView(this.name, convertView, parent);
            } else if (position.section == 1) {
                return buildCardView(this.address, convertView, parent);
            } else if (position.section == this.phonesSection) {
                return buildPhoneView(position, convertView, parent);
            } else if (position.section == this.emailsSection) {
                return buildEmailView(position, convertView, parent);
            }
            return null;
        }

        /**
         * Reuses convertView when one is given, otherwise inflates the phone/email row. The icon
         * is set on every call because a recycled row may last have shown an email.
         */
        private View buildPhoneView(SectionedAdapter.PositionInfo position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ContactDetailFragment.this.getContext());
                convertView = inflater.inflate(R.layout.list_item_phone_email, parent, false);
            }
            Phone phone = this.phones.get(position.itemIndex);
            TextIconHolder holder = TextIconHolder.fromView(convertView);
            holder.iconView.setImageResource(R.drawable.ic_call);
            holder.titleView.setText(phone.getNumber());
            holder.subtitleView.setText(phone.getType());
            return convertView;
        }

        private View buildEmailView(SectionedAdapter.PositionInfo position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ContactDetailFragment.this.getContext());
                convertView = inflater.inflate(R.layout.list_item_phone_email, parent, false);
            }
            Email email = this.emails.get(position.itemIndex);
            TextIconHolder holder = TextIconHolder.fromView(convertView);
            holder.iconView.setImageResource(R.drawable.ic_email);
            holder.titleView.setText(email.getAddress());
            holder.subtitleView.setText(email.getType());
            return convertView;
        }

        /**
         * Only the title view is filled. The card layout is read through the same TextIconHolder
         * as the phone and email rows.
         */
        private View buildCardView(String text, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ContactDetailFragment.this.getContext());
                convertView = inflater.inflate(R.layout.simple_list_card, parent, false);
            }
            TextIconHolder holder = TextIconHolder.fromView(convertView);
            holder.titleView.setText(text);
            return convertView;
        }

        /**
         * Example: first name "Ann", last name "Lee" and title "Buyer" give "Ann Lee" on one line
         * and "Buyer" on the next. A null or empty title gives just "Ann Lee".
         */
        private String buildDisplayName(Contact contact) {
            String title = contact.getTitle();
            if (StringUtils.isNullOrEmpty(title)) {
                return String.format("%s %s", contact.getFirstName(), contact.getLastName());
            } else {
                return String.format("%s %s\n%s", contact.getFirstName(), contact.getLastName(), title);
            }
        }

        /**
         * Keeps only the non-empty street lines, then always appends a locality/region/postal
         * line, with nulls replaced by empty strings, and joins everything with newlines. Example:
         * line1 "12 Oak St", no line2, locality "Austin", region "TX", postal "78701" gives "12
         * Oak St" then "Austin, TX  78701", with two spaces before the postal code. A null address
         * gives an empty string.
         */
        private String formatAddress(Contact contact) {
            Address addr = contact.getAddress();
            if (addr != null) {
                List<String> lines = new ArrayList<>();
                if (!StringUtils.isNullOrEmpty(addr.getAddressLine1())) {
                    lines.add(addr.getAddressLine1());
                }
                if (!StringUtils.isNullOrEmpty(addr.getAddressLine2())) {
                    lines.add(addr.getAddressLine2());
                }
                String city = addr.getLocality();
                if (city == null) {
                    city = "";
                }
                String state = addr.getRegion();
                if (state == null) {
                    state = "";
                }
                String zip = addr.getPostalCode();
                if (zip == null) {
                    zip = "";
                }
                String last = String.format("%s, %s  %s", city, state, zip);
                lines.add(last);
                return StringUtils.makeString(lines, "\n");
            } else {
                return "";
            }
        }
    }

    @UIOutlet(R.id.list_view)
    private ListView listView;
    private ContactDetailAdapter adapter;
    /**
     * Kept on the fragment so it can be saved across recreation and used by the add-contact menu
     * action.
     */
    private Contact contact;

    /**
     * Must be called before the view is first created, because onCreateView builds the adapter
     * from whatever contact is set at that point.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            this.contact = savedInstanceState.getParcelable("contact");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflatePage(inflater, container, R.layout.simple_list_grouped);
        // The adapter is built from the current contact on each view creation. Calling setContact
        // later does not refresh a view that already exists.
        this.adapter = new ContactDetailAdapter(this.contact);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);
        this.listView.setBackgroundColor(UIUtils.getColor(getContext(), R.color.lt_gray_bg));
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Converts the flat list position into a section and item index, which callPhone and
        // sendEmail use to fetch the tapped phone or email.
        SectionedAdapter.PositionInfo posInfo = this.adapter.getPositionInfo(position);
        // Phone and email item ids (Long.MAX_VALUE and Long.MAX_VALUE - 1) truncate to -1 and -2
        switch ((int) id) {
            case -1:
                callPhone(posInfo);
                break;

            case -2:
                sendEmail(posInfo);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is reported as handled even when no contact is set; in that case nothing
        // starts.
        if (item.getItemId() == R.id.menu_add_contact) {
            Contact contact = this.contact;
            if (contact != null) {
                startActivity(ContactIntents.buildInsertIntent(contact));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when no contact is set. On recreation getParcelable then finds no entry and
        // contact stays null.
        if (this.contact != null) {
            outState.putParcelable("contact", this.contact);
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_contact_det);
        config.setMenuRes(R.menu.contact_detail);
    }

    private void callPhone(SectionedAdapter.PositionInfo posInfo) {
        // The cast holds because this is reached only for the id that getItemIdAt gives to phone
        // rows.
        Phone phone = (Phone) this.adapter.getItemObject(posInfo);
        if (!StringUtils.isNullOrEmpty(phone.getNumber())) {
            Intent callIntent = CommunicationIntents.buildDialIntent(getActivity(), phone.getNumber());
            // buildDialIntent may return null, and then the tap does nothing.
            if (callIntent != null) {
                startActivity(callIntent);
            }
        }
    }

    private void sendEmail(SectionedAdapter.PositionInfo posInfo) {
        Email email = (Email) this.adapter.getItemObject(posInfo);
        // A row with an empty address starts nothing.
        if (!StringUtils.isNullOrEmpty(email.getAddress())) {
            startActivity(CommunicationIntents.buildEmailIntent(email.getAddress(), null, null));
        }
    }
}
