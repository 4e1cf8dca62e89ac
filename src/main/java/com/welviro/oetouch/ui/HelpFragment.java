/*
 * Lists the app's help entries in three sections and opens the one the user taps. HelpListAdapter
 * builds the fixed contact and feedback rows from string resources when it is constructed. The
 * document rows start empty and are filled when loader 0, started in onActivityCreated, delivers
 * page names from HelpManager. onLoadFinished drops the two pages that already have fixed rows,
 * hands the rest to the adapter and ends the loading state on the content host. Clicks are routed
 * by the row id that getItemIdAt derives, so row order in the adapter and the cases in onItemClick
 * must change together.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.FeedbackEmailBuilder;
import com.welviro.oetouch.managers.HelpManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HelpFragment extends PageFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<String>> {

    @UIOutlet(R.id.list_view) private ListView listView;

    /**
     * Created in onCreateView; the loader callbacks later write document names into it.
     */
    private HelpListAdapter adapter;


    /**
     * Section headers come from sectionTitles. The header order must match the switch in
     * getSectionItemCount and getItemObject: contact, feedback, documents.
     */
    private class HelpListAdapter extends SectionedAdapter {

        private List<String> sectionTitles;
        private List<String> contactItems;
        private List<String> documentItems;
        private List<String> feedbackItems;

        public HelpListAdapter() {

            Resources resources = HelpFragment.this.getResources();
            sectionTitles = new ArrayList<>();
            sectionTitles.add(resources.getString(R.string.section_help));
            sectionTitles.add(resources.getString(R.string.section_forms));
            sectionTitles.add(resources.getString(R.string.section_info));

            contactItems = new ArrayList<>();
            contactItems.add(resources.getString(R.string.contact_label));
            contactItems.add(resources.getString(R.string.faq_label));
            contactItems.add(resources.getString(R.string.title_socket_scanners));
            // The app version from UIUtils is formatted into the version_label string, giving the
            // fourth contact row.
            contactItems.add(resources.getString(R.string.version_label, UIUtils.getAppVersion(getActivity())));

            feedbackItems = new ArrayList<>();
            feedbackItems.add(resources.getString(R.string.feedback_label));
            feedbackItems.add(resources.getString(R.string.nonstaock_label));

            // Starts empty so the documents section reports zero rows until the loader delivers
            // names.
            documentItems = Collections.emptyList();
        }

        /**
         * Replaces the document rows, turning null into an empty list. The given list is sorted in
         * place ignoring case, so "b.pdf", "A.pdf" becomes "A.pdf", "b.pdf", and then the list
         * views are told to refresh.
         */
        public void setDocuments(List<String> documents) {

            documentItems = documents;
            if (documentItems == null) {
                documentItems = Collections.emptyList();
            }
            Collections.sort(documentItems, String.CASE_INSENSITIVE_ORDER);
            notifyDataSetChanged();
        }

        @Override
        public Object getSectionHeader(int section) {
            return sectionTitles.get(section);
        }

        @Override
        public int getSectionCount() {
            return sectionTitles.size();
        }

        @Override
        public long getItemIdAt(PositionInfo positionInfo) {

            // Ids are section * 10 + row index, so the contact rows get 0 to 3 and the feedback
            // rows get 10 and 11. Every document row is capped at 20 (section 2, index 3 gives 23,
            // which becomes 20), which is why onItemClick finds a document by its position rather
            // than its id.
            long id = (positionInfo.section * 10) + positionInfo.itemIndex;
            if (id > 20) {
                id = 20;
            }
            return id;
        }

        @Override
        public int getSectionItemCount(int section) {

            // Section numbers here must map to the same lists as in getItemObject; any other
            // section reports zero rows.
            switch (section) {

                case 0:
                    return contactItems.size();
                case 1:
                    return feedbackItems.size();
                case 2:
                    return documentItems.size();
                default:
                    return 0;
            }
        }

        @Override
        public Object getItemObject(PositionInfo positionInfo) {

            switch (positionInfo.section) {

                case 0:
                    return contactItems.get(positionInfo.itemIndex);
                case 1:
                    return feedbackItems.get(positionInfo.itemIndex);
                case 2:
                    return documentItems.get(positionInfo.itemIndex);
                default:
                    return null;
            }
        }

        @Override
        public View getSectionHeaderView(int section, View reuseView, ViewGroup parent) {

            String headerText = (String)getSectionHeader(section);
            TextIconHolder holder;
            // A header view is inflated only when none is offered for reuse; its TextIconHolder is
            // kept in the view tag so recycled headers skip the lookup.
            if (reuseView == null) {
                reuseView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_section_header, parent, false);
                holder = new TextIconHolder(reuseView);
                reuseView.setTag(holder);
            }
            else {
                holder = (TextIconHolder)reuseView.getTag();
            }

            holder.titleView.setText(headerText);
            return reuseView;
        }

        @Override
        public View getItemView(PositionInfo positionInfo, View reuseView, ViewGroup parent) {

            String itemText = (String)getItemObject(positionInfo);
            TextView textView = (TextView)reuseView;

            // Inflates only when no recycled view is offered; otherwise the recycled TextView is
            // simply relabelled.
            if (textView == null) {
                textView = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false);
            }
            // This is a document item, so figure out where the extension starts
            // and remove it to make the display a bit cleaner
            if (positionInfo.section == 2) {
               // Only the last dot is cut, so "Price List.pdf" shows as "Price List" and
               // "v1.2.doc" as "v1.2"; a name with no dot is shown unchanged.
               int extensionStart = itemText.lastIndexOf('.');
               if (extensionStart >= 0) {
                   itemText = itemText.substring(0, extensionStart);
               }
            }
            textView.setText(itemText);
            return textView;
        }
    }

    /**
     * Pushes a HelpPageFragment for the named page file onto the navigator stack.
     */
    private void openHelpPage(String pageName) {

        HelpPageFragment frag = new HelpPageFragment();
        frag.setPage(pageName);
        getNavigator().pushPage(frag);
    }

    private void openFeedbackEmail() {

        // Without a signed-in user there is no recipient, so no email is opened. The body joins
        // the user's details with the feedback template text through FeedbackEmailBuilder.
        User user = SessionManager.getUser();
        if (user == null) {
            return;
        }
        Resources res = getResources();
        String emailText = FeedbackEmailBuilder.buildBody(user, res.getString(R.string.feedback_email_txt));
        String recipient = user.getFeedbackEmail();
        String subject = res.getString(R.string.feedback_email_sub);
        Intent intent = CommunicationIntents.buildEmailIntent(recipient, subject, emailText);
        startActivity(intent);
    }

    private void openNonStock() {
        getNavigator().pushPage(new CartAction());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with this fragment as callbacks; initLoader reuses an existing loader with
        // that id instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureActionBar(ActionBarConfig actionBar) {

        actionBar.setTitleRes(R.string.title_help);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);
        adapter = new HelpListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getContentHost().setContentSource(adapter);
        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id comes from getItemIdAt: for example, the second feedback row is 1 * 10 + 1 = 11,
        // which opens the non-stock page. Ids not listed do nothing.
        switch ((int)id) {
            case 0:
                openHelpPage("Contact Us.html");
                break;
            case 1:
                openHelpPage("FAQ.html");
                break;
            case 2:
                ScannerConfigFragment scanner = new ScannerConfigFragment();
                getNavigator().pushPage(scanner);
                break;
            case 10:
                openFeedbackEmail();
                break;
            case 11:
                openNonStock();
                break;
            case 20:
                // All document rows share id 20, so the document name is taken from the row's
                // position in the list.
                String document = (String)listView.getItemAtPosition(position);
                if (document != null) {
                    openHelpPage(document);
                }
                break;
            default:
        }
    }

    @Override
    @NonNull
    public Loader<List<String>> onCreateLoader(int id, Bundle bundle) {

        // The loading state is shown before the loader is returned; onLoadFinished or
        // onLoaderReset ends it.
        getContentHost().startLoading();
        return HelpManager.loadHelpPages(getActivity());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<String>> loader) {
        getContentHost().stopLoading();
        // When the loader's data is discarded, the documents section is emptied by passing null.
        adapter.setDocuments(null);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onLoadFinished(@NonNull Loader<List<String>> loader, List<String> documentNames) {

        // On failure the document rows are left as they were and the content host shows its error
        // state instead.
        if (NovoLoader.loadSucceeded(loader)) {
            List<String> filteredNames = new ArrayList<>();
            if (documentNames != null) {
                for (String name : documentNames) {
                    // Omit the canned 'FAQ' and 'Contact Us' pages since they have their own items
                    String lowerName = name.toLowerCase();
                    // The comparison is lower-cased, so "FAQ.HTML" is dropped as well as
                    // "FAQ.html", leaving those pages only on their fixed rows.
                    if (!(lowerName.equals("contact us.html") || lowerName.equals("faq.html"))) {
                        filteredNames.add(name);
                    }
                }
            }
            adapter.setDocuments(filteredNames);
            getContentHost().stopLoading();
        }
        else {
            getContentHost().showError();
        }
    }
}
