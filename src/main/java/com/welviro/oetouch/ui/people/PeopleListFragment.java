/*
 * Lists device contacts under letter headers, filters them by the search field and opens a
 * contact's detail on tap. The loader starts only once READ_CONTACTS is granted, either at once or
 * after the permission request. Each text change restarts it, so onCreateLoader reads the current
 * search text. ContactsAdapter groups the cursor rows into letter sections and highlights the
 * search text in each name. A tap passes the row's name, id and picture URI to the host through
 * PeopleCallbacks.
 */
package com.welviro.oetouch.ui.people;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.IdRegistry;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ContactsLoaderFactory;
import com.welviro.oetouch.ui.AppFragment;
import com.welviro.oetouch.ui.adapters.SectionCursorAdapter;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.BaseRowHolder;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PeopleListFragment extends AppFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
                   TextView.OnEditorActionListener {

    @UIOutlet(R.id.search_text_input)
    private EditText searchInput;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private ContactsAdapter adapter;
    private PeopleCallbacks listener;

    /**
     * Starts the loader if the permission is already granted; otherwise requests it with code 1,
     * which onRequestPermissionsResult handles. When IdRegistry.registerId(1) returns false, no
     * request is made and the empty view is shown.
     */
    private void checkContactsPermission() {
        int grant = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().initLoader(0, null, this);
            return;
        }

        if (IdRegistry.registerId(1)) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS
            }, 1);

            return;
        }

        showEmptyView();
    }

    private void showEmptyView() {
        getContentHost().setIsEmpty(true);
    }

    /**
     * Column 3 of the search cursor holds the picture URI, used both for row images and for the
     * detail screen.
     */
    private String getPictureUri(Cursor cursor) {
        return cursor.getString(3);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Restarting, unlike initLoader, rebuilds the loader with the new text; this runs on every
        // edit.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        checkContactsPermission();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PeopleCallbacks) {
            listener = (PeopleCallbacks) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.fragment_people_list, R.id.content_host);

        final ImageLoader imageLoader = getImageLoader();
        imageLoader.setLoadingImage(R.drawable.ic_people_no_picture);
        imageLoader.setErrorImage(R.drawable.ic_people_no_picture);
        // Row pictures are sized to the theme's preferred list item height.
        imageLoader.setImageSize(UIUtils.getThemeDimension(getActivity(), android.R.attr.listPreferredItemHeight));

        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);

        InputUtils.configureInputs(getContext(), searchInput);

        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action on the search field only drops focus and is consumed; the search
        // already runs as the text changes.
        if (v == searchInput) {
            UIUtils.clearFocus(searchInput, getActivity());
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SectionedAdapter.PositionInfo posInfo = adapter.getPositionInfo(position);
        // itemIndex -1 marks a section header row, which opens nothing.
        if (posInfo.itemIndex == -1) return;

        if (listener != null) {
            Cursor cursor = adapter.getCursorAt(posInfo);
            if (cursor == null) return;

            String name = cursor.getString(2);
            // Column 1 reaches the detail fragment as contactId, which passes it to
            // ContactsLoaderFactory.loadContactByLookup.
            String contactId = cursor.getString(1);

            String pictureUri = getPictureUri(cursor);
            listener.showDetail(name, contactId, pictureUri);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result, READ_CONTACTS, decides; an empty array, as when the
                // request is interrupted, shows the empty view.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    showEmptyView();
                }

                return;
        }

        // Other request codes fall through to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ContactsLoaderFactory.searchContacts(getActivity(), searchInput.getText().toString());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private static class ContactHolder extends BaseRowHolder {
        @UIOutlet(R.id.picture)
        public ImageView photo;

        @UIOutlet(R.id.displayname)
        public TextView displayName;

        @UIOutlet(R.id.divider)
        public View divider;

        public ContactHolder(View v) {
            super(v);
        }

        public static ContactHolder from(View v) {
            ContactHolder holder = (ContactHolder) v.getTag();
            if (holder == null) {
                holder = new ContactHolder(v);
                v.setTag(holder);
            }

            return holder;
        }
    }

    /**
     * A cursor-backed adapter whose sections come from buildSections. Headers show the letter, and
     * each row shows the picture, the name with any search match highlighted, and a divider except
     * on a section's last row.
     */
    private class ContactsAdapter extends SectionCursorAdapter {
        private TextAppearanceSpan highlightSpan;

        public ContactsAdapter() {
            highlightSpan = new TextAppearanceSpan(PeopleListFragment.this.getActivity(), R.style.textSearchHighlight);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected List<Section> buildSections(Cursor cursor) {
            // Groups consecutive rows by the upper-cased first character of column 4, and a null
            // or empty term keeps the current letter. For example, the terms anna, Bob, bill give
            // sections (A, 0, 1) and (B, 1, 2). A letter that appears again after another letter
            // starts a new section.
            char currentLabel = ' ';
            char label;
            int start = -1;
            int count = 0;
            int index = 0;
            String termColumn;
            List<Section> sections = new ArrayList<>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                termColumn = cursor.getString(4);
                label = termColumn != null && termColumn.length() > 0 ?
                        termColumn.toUpperCase().charAt(0) :
                        currentLabel;

                if (label != currentLabel) {
                    // start stays -1 until the first letter change, so nothing is emitted before
                    // it.
                    if (start >= 0) {
                        Section section = new Section(Character.toString(currentLabel), start, count);
                        sections.add(section);
                    }

                    start = index;
                    currentLabel = label;
                    count = 0;
                }

                ++count;
                ++index;
            }

            // Emits the last open group; an empty cursor yields no sections.
            if (count > 0 && start >= 0) {
                Section section = new Section(Character.toString(currentLabel), start, count);
                sections.add(section);
            }

            return sections;
        }

        @Override
        public View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PeopleListFragment.this.getContext());
                convertView = inflater.inflate(R.layout.list_item_people_hdr, parent, false);
            }

            String label = (String) getSectionHeader(position);
            TextIconHolder holder = TextIconHolder.fromView(convertView);
            holder.titleView.setText(label);

            return convertView;
        }

        @Override
        public View bindItemView(SectionedAdapter.PositionInfo posInfo, Cursor cursor, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PeopleListFragment.this.getContext());
                convertView = inflater.inflate(R.layout.list_item_people, parent, false);
            }

            Section section = getSectionInfo(posInfo);

            ContactHolder holder = ContactHolder.from(convertView);

            String name = cursor.getString(2);
            CharSequence displayName = name;

            // For example, the name Maria Lopez with the search lo gives a span from 6 to 8, over
            // "Lo".
            Pair<Integer, Integer> highlight = findHighlight(name);
            if (highlight != null) {
                SpannableString buf = new SpannableString(displayName);
                buf.setSpan(highlightSpan, highlight.first, highlight.second, 0);

                displayName = buf;
            }

            ImageLoader imageLoader = PeopleListFragment.this.getImageLoader();
            imageLoader.loadImage(PeopleListFragment.this.getPictureUri(cursor), holder.photo);

            holder.displayName.setText(displayName);
            // The last row of each section hides its divider.
            holder.divider.setVisibility(posInfo.itemIndex == section.itemCount - 1 ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        @SuppressLint("DefaultLocale")
        private Pair<Integer, Integer> findHighlight(String name) {
            Editable search = searchInput.getText();
            if (search == null || search.length() <= 0) {
                return null;
            }

            String searchText = search.toString().toLowerCase();
            int index = name.toLowerCase().indexOf(searchText);
            if (index >= 0) {
                return Pair.create(index, index + searchText.length());
            }

            return null;
        }
    }
}
