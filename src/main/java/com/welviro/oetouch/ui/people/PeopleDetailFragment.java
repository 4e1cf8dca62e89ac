/*
 * Shows one contact's phone numbers, e-mail addresses and postal addresses as a sectioned list,
 * and lets the user pick an e-mail. The host calls setContact first; onActivityCreated then starts
 * a loader, and DetailAdapter splits its cursor by MIME type into sections. When the layout has no
 * separate picture view, the contact picture becomes the list's first section header instead. A
 * click on an e-mail row hands that address to the host through PeopleCallbacks.
 */
package com.welviro.oetouch.ui.people;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ContactsLoaderFactory;
import com.welviro.oetouch.ui.AppFragment;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PeopleDetailFragment extends AppFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    /**
     * Optional: when the layout lacks it, the picture is shown inside the list instead (see
     * DetailAdapter.bindCursor).
     */
    @UIOutlet(value = R.id.picture, required = false)
    private ImageView pictureView;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    /**
     * Stays null if the host does not implement PeopleCallbacks, and then clicks do nothing.
     */
    private PeopleCallbacks listener;

    /**
     * Comes from setContact or from saved state; onCreateLoader reads it, so it must be present
     * before onActivityCreated.
     */
    private String contactId;
    private String pictureUri;
    private DetailAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0; its cursor reaches the adapter in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PeopleCallbacks) {
            listener = (PeopleCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores what setContact gave the first instance, because a recreated fragment is built
        // without that call.
        if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("contact-id");
            pictureUri = savedInstanceState.getString("picture-uri");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.fragment_people_detail);

        // The large no-picture drawable shows while the picture loads and if it fails.
        final ImageLoader imageLoader = getImageLoader();
        imageLoader.setLoadingImage(R.drawable.ic_people_no_picture_lg);
        imageLoader.setErrorImage(R.drawable.ic_people_no_picture_lg);

        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Each row draws its own divider view instead, hidden on a section's last row.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        if (pictureView != null) {
            // The picture is requested at 128 dp converted to pixels.
            int px = UIUtils.dpToPixels(128, getActivity());
            imageLoader.loadImage(pictureUri, pictureView, px);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // DetailAdapter.getItemIdAt gives id 1 only to rows of the e-mail section, so any other
        // row, or a missing listener, ends here.
        if (id != 1 || listener == null) return;

        DetailEntry de = (DetailEntry) adapter.getItem(position);
        if (de == null) return;

        listener.returnEmail(de.value);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty values are not saved, so a restored instance keeps those fields null.
        if (!StringUtils.isNullOrEmpty(contactId)) {
            outState.putString("contact-id", contactId);
        }

        if (!StringUtils.isNullOrEmpty(pictureUri)) {
            outState.putString("picture-uri", pictureUri);
        }
    }

    /**
     * Call before the fragment reaches onActivityCreated, where the loader reads contactId; the
     * values survive recreation only through onSaveInstanceState.
     */
    public void setContact(String contactId, String pictureUri) {
        this.contactId = contactId;
        this.pictureUri = pictureUri;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The adapter reads this cursor's columns as 1 MIME type, 2 value, 3 type code and 4
        // custom label.
        return ContactsLoaderFactory.loadContactByLookup(getActivity(), contactId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.bindCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's cursor reference and empties all sections, so no row reads the
        // cursor being reset.
        adapter.bindCursor(null);
    }

    /**
     * One list row: value is the number, address or e-mail, and type is the label shown for its
     * kind.
     */
    private static class DetailEntry {
        public String value;
        public String type;
    }

    private static class PictureHolder extends BaseRowHolder {
        @UIOutlet(R.id.picture)
        public ImageView photo;

        public PictureHolder(View v) {
            super(v);
        }

        public static PictureHolder from(View v) {
            PictureHolder holder = (PictureHolder) v.getTag();
            if (holder == null) {
                holder = new PictureHolder(v);
                v.setTag(holder);
            }

            return holder;
        }
    }

    private static class DetailHolder extends BaseRowHolder {
        @UIOutlet(android.R.id.text1)
        public TextView label;

        @UIOutlet(android.R.id.text2)
        public TextView value;

        @UIOutlet(R.id.divider)
        public View divider;

        public DetailHolder(View v) {
            super(v);
        }

        public static DetailHolder from(View v) {
            DetailHolder holder = (DetailHolder) v.getTag();
            if (holder == null) {
                holder = new DetailHolder(v);
                v.setTag(holder);
            }

            return holder;
        }
    }

    /**
     * Turns the contact cursor into sections: an optional picture header, then Phone, E-mail and
     * Address, each added only when it has entries. emailSection and headerPosition record where
     * the e-mail section and the picture header ended up, and are -1 when absent.
     */
    private class DetailAdapter extends SectionedAdapter {
        private Cursor cursor;
        private int emailSection = -1;
        private int headerPosition = -1;
        private Resources resources;

        private List<DetailEntry> phoneEntries;
        private List<DetailEntry> emailEntries;
        private List<DetailEntry> addressEntries;
        private List<String> sectionTitles;
        private List<List<DetailEntry>> sectionItems;

        public DetailAdapter() {
            phoneEntries = new ArrayList<>();
            emailEntries = new ArrayList<>();
            addressEntries = new ArrayList<>();
            sectionTitles = new ArrayList<>();
            sectionItems = new ArrayList<>();
            resources = PeopleDetailFragment.this.getResources();
        }

        public void bindCursor(Cursor cursor) {
            phoneEntries.clear();
            emailEntries.clear();
            addressEntries.clear();
            sectionTitles.clear();
            sectionItems.clear();
            // Reset so that a cursor with no e-mails, or a layout with a picture view, leaves them
            // at -1.
            headerPosition = emailSection = -1;

            this.cursor = cursor;
            if (this.cursor != null) {
                // Rewinds first, because a cursor handed over again may already sit past its rows.
                this.cursor.moveToPosition(-1);
                while (this.cursor.moveToNext()) {
                    // Rows whose MIME type matches none of the three are skipped.
                    String mime = this.cursor.getString(1);
                    if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        addPhone(this.cursor);
                        continue;
                    }

                    if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                        addEmail(this.cursor);
                        continue;
                    }

                    if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                        addAddress(this.cursor);
                        continue;
                    }
                }

                // Without a picture view in the layout, the picture is shown as the first section header.
                if (pictureView == null) {
                    // The picture section's title is the picture URI, or empty when there is none,
                    // and it has no items, so it shows as a header only.
                    headerPosition = 0;

                    String value = pictureUri != null ? pictureUri : "";
                    sectionTitles.add(value);
                    sectionItems.add(new ArrayList<DetailEntry>());
                }

                if (phoneEntries.size() > 0) {
                    String title = resources.getString(R.string.people_det_type_phone);
                    sectionTitles.add(title);
                    sectionItems.add(phoneEntries);
                }

                if (emailEntries.size() > 0) {
                    // The index is taken before the add. With a picture slot, phones and e-mails,
                    // the sections are [picture, Phone, E-mail] and this is 2; with a picture view
                    // in the layout they are [Phone, E-mail] and this is 1.
                    emailSection = sectionTitles.size();

                    String title = resources.getString(R.string.people_det_type_email);
                    sectionTitles.add(title);
                    sectionItems.add(emailEntries);
                }

                if (addressEntries.size() > 0) {
                    String title = resources.getString(R.string.people_det_type_addr);
                    sectionTitles.add(title);
                    sectionItems.add(addressEntries);
                }
            }

            // Also runs for a null cursor, which leaves zero sections.
            notifyDataSetChanged();
        }

        private void addPhone(Cursor cursor) {
            DetailEntry de = new DetailEntry();
            de.value = cursor.getString(2);

            // Column 3 holds the type code. Each family of fax, work and main variants shares one
            // label, and any code not listed, such as an assistant number, shows as other.
            switch (cursor.getInt(3)) {
                case Phone.TYPE_HOME:
                    de.type = resources.getString(R.string.people_entry_type_home);
                    break;

                case Phone.TYPE_FAX_WORK:
                case Phone.TYPE_FAX_HOME:
                case Phone.TYPE_OTHER_FAX:
                    de.type = resources.getString(R.string.people_entry_type_fax);
                    break;

                case Phone.TYPE_MOBILE:
                    de.type = resources.getString(R.string.people_entry_type_mobile);
                    break;

                case Phone.TYPE_WORK:
                case Phone.TYPE_WORK_MOBILE:
                case Phone.TYPE_WORK_PAGER:
                    de.type = resources.getString(R.string.people_entry_type_work);
                    break;

                case Phone.TYPE_MAIN:
                case Phone.TYPE_COMPANY_MAIN:
                    de.type = resources.getString(R.string.people_entry_type_main);
                    break;

                case Phone.TYPE_CUSTOM:
                    // Custom types carry their own label in column 4; e-mails and addresses below
                    // do the same.
                    de.type = cursor.getString(4);
                    break;

                default:
                    de.type = resources.getString(R.string.people_entry_type_other);
                    break;
            }

            phoneEntries.add(de);
        }

        private void addEmail(Cursor cursor) {
            DetailEntry de = new DetailEntry();
            de.value = cursor.getString(2);

            switch (cursor.getInt(3)) {
                case Email.TYPE_HOME:
                    de.type = resources.getString(R.string.people_entry_type_home);
                    break;

                case Email.TYPE_MOBILE:
                    de.type = resources.getString(R.string.people_entry_type_mobile);
                    break;

                case Email.TYPE_WORK:
                    de.type = resources.getString(R.string.people_entry_type_work);
                    break;

                case Email.TYPE_CUSTOM:
                    de.type = cursor.getString(4);
                    break;

                default:
                    de.type = resources.getString(R.string.people_entry_type_other);
                    break;
            }

            emailEntries.add(de);
        }

        private void addAddress(Cursor cursor) {
            DetailEntry de = new DetailEntry();
            de.value = cursor.getString(2);

            switch (cursor.getInt(3)) {
                case StructuredPostal.TYPE_HOME:
                    de.type = resources.getString(R.string.people_entry_type_home);
                    break;

                case StructuredPostal.TYPE_WORK:
                    de.type = resources.getString(R.string.people_entry_type_work);
                    break;

                case StructuredPostal.TYPE_CUSTOM:
                    de.type = cursor.getString(4);
                    break;

                default:
                    de.type = resources.getString(R.string.people_entry_type_other);
                    break;
            }

            addressEntries.add(de);
        }

        @Override
        public Object getSectionHeader(int position) {
            return sectionTitles.get(position);
        }

        @Override
        public int getSectionHeaderViewType(int position) {
            // View type 0 is the picture header and 1 a text title, matching the count of 2 from
            // getHeaderViewTypeCount.
            return position == headerPosition ? 0 : 1;
        }

        @Override
        public int getSectionCount() {
            return sectionItems.size();
        }

        @Override
        public long getItemIdAt(PositionInfo posInfo) {
            // Only e-mail rows can be picked.
            if (posInfo.section == emailSection) {
                return 1;
            }

            return -1;
        }

        @Override
        public int getSectionItemCount(int position) {
            return sectionItems.get(position).size();
        }

        @Override
        public Object getItemObject(PositionInfo posInfo) {
            // Section -1 means the position maps to no section, and null is returned then.
            if (posInfo.section == -1) return null;

            return sectionItems.get(posInfo.section).get(posInfo.itemIndex);
        }

        @Override
        public View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
            return position == headerPosition
                    ? pictureView(position, convertView, parent)
                    : headerView(position, convertView, parent);
        }

        @Override
        public View getItemView(PositionInfo posInfo, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PeopleDetailFragment.this.getContext()).inflate(R.layout.list_item_people_det, parent, false);
            }

            DetailEntry de = (DetailEntry) getItemObject(posInfo);
            DetailHolder holder = DetailHolder.from(convertView);
            holder.label.setText(de.value);
            holder.value.setText(de.type);
            // Hides the divider under a section's last row; in a three-item section only itemIndex
            // 2 hides it.
            holder.divider.setVisibility(posInfo.itemIndex == getSectionItemCount(posInfo.section) - 1 ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        @Override
        public int getHeaderViewTypeCount() {
            return 2;
        }

        private View pictureView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PeopleDetailFragment.this.getContext());
                convertView = inflater.inflate(R.layout.list_item_people_picture, parent, false);
            }

            // This section's title holds the picture URI, not display text.
            String uri = (String) getSectionHeader(position);

            PictureHolder holder = PictureHolder.from(convertView);
            ImageLoader imageLoader = PeopleDetailFragment.this.getImageLoader();
            imageLoader.loadImage(uri, holder.photo);

            return convertView;
        }

        private View headerView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PeopleDetailFragment.this.getContext());
                convertView = inflater.inflate(R.layout.list_item_people_hdr, parent, false);
            }

            String title = (String) getSectionHeader(position);
            TextIconHolder holder = TextIconHolder.fromView(convertView);
            holder.titleView.setText(title);
            return convertView;
        }
    }
}
