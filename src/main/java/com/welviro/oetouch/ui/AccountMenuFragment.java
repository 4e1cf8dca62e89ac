/*
 * Builds the account menu as a sectioned list: a profile section that is always present, and an
 * account review section whose rows depend on the session user's hide flags. The adapter gives
 * each row a stable numeric id no matter which optional rows are present. onItemClick switches on
 * that id to push a profile page, log out, open an order search of a given type, or open the AR
 * inquiry page. Typed search terms also open an order search over all order types. Pages are
 * pushed through the navigator inherited from PageFragment.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager.OrderSearchInfo;
import com.welviro.oetouch.managers.OrderManager.OrderType;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

import java.util.ArrayList;
import java.util.List;

public class AccountMenuFragment extends PageFragment implements android.widget.AdapterView.OnItemClickListener
{
    @UIOutlet(R.id.list_view) private ListView listView;

    /**
     * Keeps one list of row titles per section plus the section titles. A section exists only if
     * its title was added, so getSectionCount is 1 when account review is hidden and 2 otherwise.
     */
    private static class AccountMenuAdapter extends SectionedAdapter
    {
        private Activity activity;
        private List<String> profileItems;
        private List<String> accountReviewItems;
        private List<String> sectionTitles;

        /**
         * Index within the account review section of the optional rows. The value stays -1 when a
         * row is not shown, and no real item index matches -1.
         */
        private int invoicesPosition = -1;
        private int arInquiryPosition = -1;

        public AccountMenuAdapter(Activity activity)
        {
            this.activity = activity;

            Resources resources = activity.getResources();
            User user = SessionManager.getUser();

            sectionTitles = new ArrayList<>();
            profileItems = new ArrayList<>();
            accountReviewItems = new ArrayList<>();

            sectionTitles.add(resources.getString(R.string.section_profile));
            profileItems.add(resources.getString(R.string.acct_profile));
            profileItems.add(resources.getString(R.string.acct_logout));

            // When account review is hidden, no second section title is added, so section 1 is
            // never queried and its item list stays empty.
            if (!user.getHideAccountReview())
            {
                sectionTitles.add(resources.getString(R.string.section_acct_review));
                accountReviewItems.add(resources.getString(R.string.order_type_bids));
                accountReviewItems.add(resources.getString(R.string.order_type_open));

                if (!user.getHideHistory())
                {
                    accountReviewItems.add(resources.getString(R.string.order_type_inv));

                    // Bids and open orders always occupy indexes 0 and 1, so invoices, when shown,
                    // is always at index 2.
                    invoicesPosition = 2;
                }

                if (!user.getHideARInquiry())
                {
                    accountReviewItems.add(resources.getString(R.string.ar_inq));

                    // AR inquiry follows invoices when invoices is present, and otherwise takes
                    // index 2. With both rows shown, invoicesPosition is 2 and AR inquiry is 3;
                    // with history hidden, AR inquiry is 2.
                    arInquiryPosition = (invoicesPosition > 0) ? invoicesPosition + 1 : 2;
                }
            }
        }

        @Override
        public int getSectionItemCount(int section)
        {
            // Section 0 is profile and section 1 is account review; any other section reports zero
            // items.
            switch (section)
            {
                case 0:
                    return profileItems.size();
                case 1:
                    return accountReviewItems.size();

                default:
                    return 0;
            }
        }

        @Override
        public Object getSectionHeader(int section)
        {
            return sectionTitles.get(section);
        }

        @Override
        public int getSectionCount()
        {
            return sectionTitles.size();
        }

        // Ids match the actions handled in onItemClick
        @Override
        public long getItemIdAt(PositionInfo position)
        {
            // Profile rows map directly to ids 0 (profile) and 1 (log out).
            if (position.section == 0)
                return position.itemIndex;

            // The optional rows are checked before the fallback, so they keep ids 4 and 5 whatever
            // index they landed on. For example, AR inquiry at index 2 with invoices hidden still
            // gets 5, not 4.
            if (position.itemIndex == invoicesPosition)
                return 4;

            if (position.itemIndex == arInquiryPosition)
                return 5;

            // Only bids and open orders reach this line: index 0 gives id 2 and index 1 gives id
            // 3, which places them after the two profile ids.
            return position.itemIndex + 2;
        }

        @Override
        public Object getItemObject(PositionInfo position)
        {
            switch (position.section)
            {
                case 0:
                    return profileItems.get(position.itemIndex);
                case 1:
                    return accountReviewItems.get(position.itemIndex);

                default:
                    return null;
            }
        }

        @Override
        public View getSectionHeaderView(int section, View view, ViewGroup parent)
        {
            String headerData = (String) getSectionHeader(section);

            TextIconHolder holder;

            // A new header view is inflated only when none is offered for reuse; its holder is
            // stored as the tag so a reused view skips the lookup.
            if (view == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.list_item_section_header, parent, false);
                holder = new TextIconHolder(view);
                view.setTag(holder);
            }
            else
                holder = (TextIconHolder) view.getTag();

            holder.titleView.setText(headerData);

            return view;
        }

        @Override
        public View getItemView(PositionInfo position, View view, ViewGroup parent)
        {
            String title = (String) getItemObject(position);

            // Item rows are plain TextViews, so a reused view is cast directly and inflated only
            // when absent.
            TextView titleView = (TextView) view;

            if (titleView == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                titleView = (TextView) inflater.inflate(R.layout.simple_list_item, parent, false);
            }

            titleView.setText(title);

            return titleView;
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig builder)
    {
        User user = SessionManager.getUser();
        // A missing user counts as not hidden and gets the standard menu.
        boolean accountReviewIsHidden = (user != null && user.getHideAccountReview());

        builder.setTitleRes(R.string.title_account);
        builder.setMenuRes(accountReviewIsHidden ? R.menu.cart_only : R.menu.standard);
        builder.setMode(SearchController.SearchType.Orders);
    }

    @Override
    public boolean search(String terms)
    {
        // Returns true only when terms are non-empty; it then opens a search across all order
        // types filtered by the text. An empty query returns false and opens nothing.
        if (!StringUtils.isNullOrEmpty(terms))
        {
            openOrders(OrderType.All, terms);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflatePage(inflater, parent, R.layout.simple_list, R.id.content_host);

        // The adapter reads the session user when the view is created, so the rows reflect the
        // user's hide flags at that moment.
        listView.setAdapter(new AccountMenuAdapter(getActivity()));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cases are keyed on the adapter's row ids, not on list positions, so inserted header
        // rows and omitted optional rows do not shift the actions.
        switch ((int) id)
        {
            case 0:
                openProfile();
                break;
            case 1:
                getMainActivity().logOut();
                break;
            case 2:
                openOrders(OrderType.Bids, null);
                break;
            case 3:
                openOrders(OrderType.Open, null);
                break;
            case 4:
                openOrders(OrderType.Invoices, null);
                break;
            case 5:
                openSettings();
                break;
        }
    }

    private void openProfile()
    {
        getNavigator().pushPage(new ProfileFragment());
    }

    private void openOrders(OrderType type, String terms)
    {
        OrderSearchInfo info = new OrderSearchInfo();
        info.orderType = type;
        // Closed orders are included; menu entries pass null terms, so they list every order of
        // the chosen type.
        info.includeClosed = true;
        info.searchText = terms;

        OrderSearchFragment searchFrag = new OrderSearchFragment();
        searchFrag.setSearchInfo(info);

        getNavigator().pushPage(searchFrag);
    }

    private void openSettings()
    {
        getNavigator().pushPage(new ArInquiryPage());
    }
}
