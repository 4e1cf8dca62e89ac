package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.holders.TextIconHolder;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.navigation.PageOptions;
import com.welviro.oetouch.ui.navigation.PageRegistry;
import com.welviro.oetouch.ui.search.SearchController;
import com.welviro.sdk.ui.adapter.ItemListAdapter;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The root page: one row for each page the registry lists but itself, with its icon, title and subtitle.
 * A tap opens that page.
 */
public class HomePage extends PageFragment
        implements ItemListAdapter.ViewBinder<PageOptions>, AdapterView.OnItemClickListener {

    @UIOutlet(R.id.list_view)
    private ListView listView;

    private ItemListAdapter<PageOptions> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);
        adapter = new ItemListAdapter<>(getActivity(), R.layout.list_item_page, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Lists the registry's pages again, since the user's flags decide which are shown.
     */
    public void refresh() {
        PageRegistry registry = getNavigator() != null ? getNavigator().getPageRegistry() : null;
        if (registry != null && adapter != null) {
            List<PageOptions> pages = new ArrayList<>();
            for (PageOptions options : registry.getPageOptions()) {
                if (options.getPageId() != PageId.Home) {
                    pages.add(options);
                }
            }
            adapter.setItems(pages);
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setMenuRes(R.menu.standard);
        config.setMode(SearchController.SearchType.Products);
    }

    @Override
    public void bindView(View view, PageOptions options, boolean dropDown) {
        TextIconHolder holder = TextIconHolder.fromView(view);
        holder.iconView.setImageResource(options.getIconRes());
        UIUtils.tintIcon(getActivity(), holder.iconView, options.getColorRes());
        holder.titleView.setText(options.getTitleRes());
        if (options.getSubtitleRes() != 0) {
            holder.subtitleView.setText(options.getSubtitleRes());
        } else {
            holder.subtitleView.setText(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getNavigator().navigateTo((PageOptions) parent.getItemAtPosition(position));
    }
}
