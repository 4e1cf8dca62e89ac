/*
 * Shows a product's specifications as a sectioned list, with a links section placed before a
 * technical specs section, each present only when its list has entries. The specs object comes
 * from setSpecs or from saved state, where it is kept as a parcelable. The SpecsSectionAdapter
 * built in onCreateView reads it to assign section indices, in its constructor and whenever
 * rebuild is called. Tapping a link builds a Uri and launches a viewer if the package manager
 * finds an activity for it, otherwise it shows an error dialog. Taps on spec rows do nothing.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.ProductSpecifications;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.adapters.SectionedAdapter.PositionInfo;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.util.LinkUtils;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * Fragment used to display product specifications to the user.
 */
public class ProductDetailFragment extends PageFragment implements AdapterView.OnItemClickListener
{
    @UIOutlet(R.id.list_view)
    private ListView vContent;
    private ProductSpecifications specs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restoring here sets specs before onCreateView builds the adapter from it.
        if (savedInstanceState != null)
            specs = savedInstanceState.getParcelable("specs");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View thisView = inflater.inflate(R.layout.simple_list, container, false);
        // Outlets must be bound by hand here, before vContent is used below.
        UIUtils.connectUIOutlets(thisView, this);

        // Do NOT show dividers
        vContent.setDivider(null);
        vContent.setDividerHeight(0);
        // The adapter reads specs when it is constructed; a later setSpecs changes the list only
        // after rebuild is called.
        vContent.setAdapter(new SpecsSectionAdapter());
        vContent.setOnItemClickListener(this);
        return thisView;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id)
    {
        Object item = adapterView.getItemAtPosition(position);
        // Only external link items react; spec rows and headers are ignored.
        if (item instanceof ProductSpecifications.ExternalLink)
        {
            Uri uri;
            String url = ((ProductSpecifications.ExternalLink) item).getUrl();
            // URLs that LinkUtils flags go through its own Uri builder; all others are parsed as
            // given.
            if (LinkUtils.requiresSpecialUri(url))
                uri = LinkUtils.buildUri(url);
            else
                uri = Uri.parse(url);

            Intent launch = new Intent(Intent.ACTION_VIEW, uri);
            // Checking first avoids the ActivityNotFoundException that startActivity throws when
            // nothing can handle the intent.
            if (isIntentHandled(launch))
                startActivity(launch);
            else
                OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_cannot_disp_url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (specs != null)
            outState.putParcelable("specs", specs);
    }

    public void setSpecs(ProductSpecifications specs)
    {
        this.specs = specs;
    }

    @Override
    protected void configureActionBar(ActionBarConfig cfg)
    {
        cfg.setTitleRes(R.string.title_product_detail);
    }

    /*
     * Helper method to verify that some activity can handle the given Intent.
     */
    private boolean isIntentHandled(Intent intent)
    {
        Activity myActivity = getActivity();
        // MATCH_DEFAULT_ONLY restricts the query to activities that accept the default category,
        // which startActivity with an implicit intent requires; a detached fragment reports false.
        return (myActivity != null && myActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    private class SpecsSectionAdapter extends SectionedAdapter
    {
        /**
         * App primary color, applied to link titles in createLinkView.
         */
        private int accentColor;

        private String specsTitle = "";
        private String linksTitle = "";
        /**
         * Section indices, -1 while the section is absent; only rebuild assigns them.
         */
        private int specsSection = -1;
        private int linksSection = -1;

        public SpecsSectionAdapter()
        {
            // When the fragment is detached, both titles stay empty strings.
            if (getActivity() != null)
            {
                Resources res = getActivity().getResources();
                specsTitle = res.getString(R.string.section_tech_specs);
                linksTitle = res.getString(R.string.section_links);
            }

            accentColor = UIUtils.getColor(getActivity(), R.color.app_primary);
            rebuild();
        }

        @Override
        public int getSectionCount()
        {
            // Counts only the sections that rebuild gave an index.
            int count = 0;
            if (linksSection >= 0)
                count++;
            if (specsSection >= 0)
                count++;
            return count;
        }

        @Override
        public int getSectionItemCount(int section)
        {
            int itemCount = 0;
            if (specs != null)
            {
                // Example: with no links and three specs, rebuild sets specsSection to 0 and
                // linksSection to -1, so section 0 reports three items and getSectionCount returns
                // 1.
                if (section == linksSection)
                    itemCount = specs.getExternalLinks().size();
                else if (section == specsSection)
                    itemCount = specs.getTechSpecs().size();
            }
            return itemCount;
        }

        @Override
        public long getItemIdAt(PositionInfo pos)
        {
            // Ids are item indices within their section, so a link and a spec can have the same
            // id.
            return pos.itemIndex;
        }

        @Override
        public int getItemViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewTypeAt(PositionInfo pos)
        {
            // Type 1 marks link rows and type 0 spec rows; these values must stay below the count
            // of 2 above for view recycling to work.
            return (pos.section == linksSection) ? 1 : 0;
        }

        @Override
        public View getItemView(PositionInfo pos, View convertView, ViewGroup parent)
        {
            if (pos.section == linksSection)
                return createLinkView(pos, convertView, parent);
            else if (pos.section == specsSection)
                return createSpecView(pos, convertView, parent);
            else
                return null;
        }

        @Override
        public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent)
        {
            String title = (String) getSectionHeader(sectionIndex);

            TextIconHolder holder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_section_header, parent, false);
                convertView.setTag(holder = new TextIconHolder(convertView));
            }
            else
                holder = (TextIconHolder) convertView.getTag();

            holder.titleView.setText(title);
            return convertView;
        }

        @Override
        public Object getItemObject(PositionInfo pos)
        {
            Object item = null;
            // Reached only for positions inside an assigned section, and rebuild assigns sections
            // only when specs is non-null.
            if (pos.section == linksSection)
                item = specs.getExternalLinks().get(pos.itemIndex);
            else if (pos.section == specsSection)
                item = specs.getTechSpecs().get(pos.itemIndex);
            return item;
        }

        @Override
        public Object getSectionHeader(int sectionIndex)
        {
            String title = null;
            if (sectionIndex == linksSection)
                title = linksTitle;
            else if (sectionIndex == specsSection)
                title = specsTitle;
            return ((title != null) ? title : "");
        }

        public void rebuild()
        {
            linksSection = -1;
            specsSection = -1;
            if (specs != null)
            {
                // Indices are handed out in order with links first, so whichever section is
                // present alone becomes section 0.
                int sectionIndex = 0;
                if (CollectionUtils.hasItems(specs.getExternalLinks()))
                    linksSection = sectionIndex++;
                if (CollectionUtils.hasItems(specs.getTechSpecs()))
                    specsSection = sectionIndex++;
            }
            // Makes the list query the counts and views again after the indices change.
            notifyDataSetChanged();
        }

        private View createSpecView(PositionInfo pos, View convertView, ViewGroup parent)
        {
            TextIconHolder holder;

            ProductSpecifications.TechSpec spec = (ProductSpecifications.TechSpec) getItemObject(pos);
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tech_spec, parent, false);
                convertView.setTag(holder = new TextIconHolder(convertView));
            }
            else
                holder = (TextIconHolder) convertView.getTag();

            holder.titleView.setText(spec.getTitle());
            holder.subtitleView.setText(spec.getValue());
            return convertView;
        }

        @SuppressLint("InflateParams")
        private View createLinkView(PositionInfo pos, View convertView, ViewGroup parent)
        {
            TextIconHolder holder;

            ProductSpecifications.ExternalLink link = (ProductSpecifications.ExternalLink) getItemObject(pos);
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false);
                convertView.setTag(holder = new TextIconHolder(convertView));
            }
            else
                holder = (TextIconHolder) convertView.getTag();

            // Show the link title underlined in the accent color
            SpannableString str = new SpannableString(link.getTitle());
            // The underline covers the whole title, from index 0 to its length.
            str.setSpan(new UnderlineSpan(), 0, link.getTitle().length(), 0);
            // Size, text and color are set on every bind, so a recycled row always shows link
            // styling.
            holder.titleView.setTextSize(17f);
            holder.titleView.setText(str);
            holder.titleView.setTextColor(accentColor);
            return convertView;
        }
    }
}
